/*
 * Runs under JUnit as a launcher rather than a check: it resolves every activity of the app's
 * package that answers MAIN/LAUNCHER, builds each with that launcher intent, and prints what it
 * shows. print() writes the WebView page's text with the markup removed, or the playlist rows and
 * the player line. Broadcasts from the playlist manager are recorded for the whole run, printed
 * after each opening and then cleared. Each opening is destroyed before the next one starts.
 */
package com.ixralia.asiangamemeraihbintang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

/**
 * The app's start on the Robolectric host (not a test): opens each launcher screen from the
 * manifest's MAIN/LAUNCHER intent, plays the host's part, and prints what the screen shows. The
 * audio screen is opened twice, the second time with the saved playlist file present.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // The five recorded actions share the manager's prefix, which is stripped again when they
        // are printed.
        String manager = Audio382714_PlaylistManager.getActionPrefix();
        List<Intent> replies = host.record(manager + "broadcast.PLAYLIST_LOADED",
                manager + "broadcast.PLAYLIST_NOT_LOADED", manager + "broadcast.PLAYLIST_EXPANDED",
                manager + "broadcast.PLAYLIST_SAVED", manager + "broadcast.ERROR");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Matching on the class name's ending picks out the audio screen for its second
            // opening.
            int opens = info.activityInfo.name.endsWith("Audio382714") ? 2 : 1;
            for (int open = 1; open <= opens; open++) {
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                        Class.forName(info.activityInfo.name).asSubclass(Activity.class),
                        new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name));
                Activity screen = controller.setup().get();
                host.settle();
                System.out.println("== " + screen.getTitle() + " (" + info.activityInfo.name + ", opening " + open + ")");
                print(screen);
                for (Intent reply : replies) {
                    System.out.println("Playlist manager: " + reply.getAction().replace(manager + "broadcast.", ""));
                }
                // Clearing after printing limits each opening's list to its own broadcasts.
                replies.clear();
                // A full teardown, then settling, ends each opening before the next one starts.
                controller.pause().stop().destroy();
                host.settle();
            }
        }
    }

    private static void print(Activity screen) throws Exception {
        WebView webView = screen.findViewById(R.id.webView1);
        // Screens without this WebView skip the page dump.
        if (webView != null) {
            String url = shadowOf(webView).getLastLoadedUrl();
            System.out.println("WebView: " + url);
            try (InputStream page = screen.getAssets().open(url.replace("file:///android_asset/", ""));
                 Scanner scanner = new Scanner(page, "UTF-8").useDelimiter("\\A")) {
                // Removes the head and every tag, then folds runs of blank lines:
                // "<head>..</head><p>Hi</p>\n\n\n<p>There</p>" becomes "Hi\nThere".
                System.out.println(scanner.next().replaceAll("(?s)<head>.*</head>|<[^>]+>", "")
                        .replaceAll("\\n\\s*\\n+", "\n").trim());
            }
        }
        // Screens with a recycler print one line for each row title, then the player's title and
        // times.
        if (screen.findViewById(R.id.recycler) != null) {
            for (String title : Host.rowTitles(screen)) {
                System.out.println("  " + title);
            }
            System.out.println("Player: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
                    + "  " + ((TextView) screen.findViewById(R.id.time_current)).getText()
                    + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText());
        }
    }
}
