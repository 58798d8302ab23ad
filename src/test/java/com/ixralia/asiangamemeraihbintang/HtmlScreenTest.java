/*
 * Drives the Html102799 screen under Robolectric and checks the page loads, started intents and
 * toasts that result. Each test builds the activity through start, optionally with a
 * NAVIGATION_PAGE extra. It then calls the WebViewClient, WebChromeClient and download listener
 * the screen gave its WebView. start refreshes the shared controller, screen and client fields
 * that tap, web and back read, so a second start in one test redirects all of them. install
 * registers fake apps so links resolve; without one, checkActivities makes startActivity throw and
 * the screen toasts instead.
 */
package com.ixralia.asiangamemeraihbintang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The HTML archive screen's jobs, through the screen and the clients it gives its WebView. A
 * missing app makes startActivity throw, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlScreenTest {
    /**
     * Asset-folder prefix of the pages the screen loads; expected URLs append a page name to it.
     */
    private static final String ARCHIVE = "file:///android_asset/Html102799/";
    /**
     * Reassigned by every start call, so after a second start these point at the newer activity.
     */
    private ActivityController<Html102799> controller;
    private Html102799 screen;
    private WebViewClient client;

    @Before
    public void open() {
        // Set before the first start so that every activity in the test sees startActivity fail
        // for intents no registered activity handles.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // A null page opens the screen on its default page.
        start(null);
    }

    private void start(String page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Html102799.class);
        // setup runs create through resume and visible, so the WebView already has its first load
        // and its clients when start returns.
        controller = Robolectric.buildActivity(Html102799.class,
                intent.putExtra("com.ixralia.asiangamemeraihbintang.NAVIGATION_PAGE", page)).setup();
        screen = controller.get();
        // Tests call this client's methods directly instead of letting the WebView navigate.
        client = web().getWebViewClient();
    }

    private ShadowWebView web() {
        return shadowOf(screen.webView);
    }

    /**
     * Installs an app whose activity takes these actions on these schemes (and MIME type).
     */
    private static void install(String name, String[] actions, String[] schemes, String type) throws Exception {
        // Names are derived from the name argument, so installing the same name twice keeps one
        // component and only adds another filter.
        ComponentName app = new ComponentName("other." + name, "other." + name + ".Main");
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        if (type != null) {
            filter.addDataType(type);
        }
        // Implicit intents given to startActivity only match filters carrying CATEGORY_DEFAULT, so
        // without it no tap would resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /**
     * Taps the link and returns the number or address the started intent carries.
     */
    private String tap(String url, String action) {
        // True means the screen handled the link itself instead of letting the WebView load it.
        assertTrue(client.shouldOverrideUrlLoading(screen.webView, url));
        Intent started = shadowOf(screen).getNextStartedActivity();
        // The URL is the failure message, so a wrong action names the link that caused it.
        assertEquals(url, action, started.getAction());
        return started.getData().getSchemeSpecificPart();
    }

    @Test
    public void navigationPageOpensAndAPathClimbingOutIsRefused() {
        // A leading slash is resolved against the archive folder.
        start("/second.html");
        assertEquals(ARCHIVE + "second.html", web().getLastLoadedUrl());
        // This path would resolve to second.html inside the archive, yet because it contains ..
        // the screen loads index.html instead.
        start("/x/../second.html");
        assertEquals(ARCHIVE + "index.html", web().getLastLoadedUrl());
    }

    @Test
    public void rotationRestoresTheHistory() {
        // Two history entries give the WebView one back step, which recreate must carry into the
        // new activity.
        web().pushEntryToHistory(ARCHIVE + "index.html");
        web().pushEntryToHistory(ARCHIVE + "second.html");
        controller.recreate();
        // recreate builds a new activity, so the old reference would still point at the destroyed
        // one.
        screen = controller.get();
        assertEquals(ARCHIVE + "second.html", screen.webView.getUrl());
        assertTrue(screen.webView.canGoBack());
    }

    @Test
    public void backWalksTheHistoryBeforeLeaving() {
        web().pushEntryToHistory(ARCHIVE + "index.html");
        web().pushEntryToHistory(ARCHIVE + "second.html");
        // With history left, back steps to the previous page and the activity stays. With none
        // left, the second back finishes it.
        back();
        assertEquals(ARCHIVE + "index.html", screen.webView.getUrl());
        assertFalse(screen.isFinishing());
        back();
        assertTrue(screen.isFinishing());
    }

    private void back() {
        // A full key press is a down event followed by an up event.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void refreshReloadsAndShowsProgressWhileAPageLoads() {
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertEquals(1, web().getReloadInvocations());
        // A page start expands the refresh item's action view as a progress indicator, and a page
        // finish collapses it.
        client.onPageStarted(screen.webView, ARCHIVE + "index.html", null);
        assertTrue(screen.refreshItem.isActionViewExpanded());
        client.onPageFinished(screen.webView, ARCHIVE + "index.html");
        assertFalse(screen.refreshItem.isActionViewExpanded());
        // A menu made while the first page loads shows the progress at once.
        controller = Robolectric.buildActivity(Html102799.class).create();
        screen = controller.get();
        assertNull(screen.refreshItem);
        // The new activity's own client; the client field still belongs to the earlier screen.
        web().getWebViewClient().onPageStarted(screen.webView, ARCHIVE + "index.html", null);
        // Finishing the lifecycle builds the menu, which must pick up the loading state recorded
        // before the item existed.
        controller.start().postCreate(null).resume().visible();
        assertTrue(screen.refreshItem.isActionViewExpanded());
    }

    @Test
    public void linksOpenTheirAppsAndWebLinksLoadInTheView() throws Exception {
        // One fake app takes all three actions on every special scheme, so each tap below
        // resolves.
        install("phone", new String[]{Intent.ACTION_DIAL, Intent.ACTION_SENDTO, Intent.ACTION_VIEW},
                new String[]{"tel", "sms", "smsto", "mailto", "geo", "market", "vnd.youtube"}, null);
        // The dial number is percent-decoded and stripped of spaces, brackets, dashes and dots:
        // *31%23+1%20(555)%20010-01.99 becomes *31#+15550100199.
        assertEquals("*31#+15550100199", tap("tel:*31%23+1%20(555)%20010-01.99", Intent.ACTION_DIAL));
        assertEquals("+15550100199", tap("sms:+15550100199", Intent.ACTION_SENDTO));
        assertEquals("+15550100199", tap("smsto:+15550100199", Intent.ACTION_SENDTO));
        // These schemes go out as ACTION_VIEW with their scheme-specific part unchanged.
        for (String url : new String[]{"mailto:info@example.com", "geo:0,0?q=Jakarta",
                "market://details?id=x", "vnd.youtube:abc"}) {
            assertEquals(Uri.parse(url).getSchemeSpecificPart(), tap(url, Intent.ACTION_VIEW));
        }
        // A web link returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(screen.webView, "http://127.0.0.1/"));
    }

    @Test
    public void aLinkNoAppTakesToastsWhatIsMissing() {
        // No app is installed here, so startActivity throws: a tel link toasts about the dialer,
        // while other schemes get the general message.
        assertTrue(client.shouldOverrideUrlLoading(screen.webView, "tel:5550100"));
        assertEquals("Dialer not available", ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(screen.webView, "sms:5550100"));
        assertEquals("No app found to open the link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLinkOpensTheScreenItNamesOrToasts() {
        // The part after the scheme names the activity to start, here Audio382714.
        assertTrue(client.shouldOverrideUrlLoading(screen.webView, UrlHelper.APP_LINK_SCHEME + "://Audio382714"));
        assertEquals(Audio382714.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // An unknown name starts nothing and toasts the whole failed link.
        assertTrue(client.shouldOverrideUrlLoading(screen.webView, UrlHelper.APP_LINK_SCHEME + "://Nowhere"));
        assertEquals("Failed to open " + UrlHelper.APP_LINK_SCHEME + "://Nowhere", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aboutBlankReplaysTheLastSpecialLinkOrReloadsTheLastPage() throws Exception {
        install("phone", new String[]{Intent.ACTION_DIAL}, new String[]{"tel"}, null);
        // The dash is stripped, so 555-0100 is dialled as 5550100.
        assertEquals("5550100", tap("tel:555-0100", Intent.ACTION_DIAL));
        // about:blank after a special link starts the same dial again instead of loading a blank
        // page.
        assertEquals("5550100", tap("about:blank", Intent.ACTION_DIAL));
        // The return value is ignored. The web link becomes the last page, so the next about:blank
        // reloads it by URL.
        client.shouldOverrideUrlLoading(screen.webView, "http://127.0.0.1/");
        assertTrue(client.shouldOverrideUrlLoading(screen.webView, "about:blank"));
        assertEquals("http://127.0.0.1/", web().getLastLoadedUrl());
    }

    @Test
    public void downloadGoesToAViewerOfItsTypeElseToTheBrowser() throws Exception {
        // At first only an http browser exists, so the download opens the URL with no type set.
        install("browser", new String[]{Intent.ACTION_VIEW}, new String[]{"http"}, null);
        String url = "http://127.0.0.1/a.pdf";
        // User agent and content disposition are empty; only the URL and MIME type are checked on
        // the started intent.
        web().getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 1);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(url, started.getDataString());
        assertNull(started.getType());
        // Once an app takes application/pdf, the intent carries that MIME type.
        install("reader", new String[]{Intent.ACTION_VIEW}, new String[]{"http"}, "application/pdf");
        web().getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 1);
        assertEquals("application/pdf", shadowOf(screen).getNextStartedActivity().getType());
    }

    @Test
    public void aLocationRequestIsRefused() {
        Bundle answer = new Bundle();
        // The callback writes its answer into a Bundle the test can read afterwards.
        web().getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1",
                (origin, allow, retain) -> answer.putBoolean(origin, allow));
        // The default true would make a missing answer fail, so this passes only if the screen
        // answered false.
        assertFalse(answer.getBoolean("http://127.0.0.1", true));
        // Nor is the location permission asked of the user.
        assertNull(shadowOf(screen).getLastRequestedPermission());
    }
}
