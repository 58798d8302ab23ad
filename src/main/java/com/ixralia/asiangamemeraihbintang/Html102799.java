/*
 * Shows a page archive from the app's assets, or a start URL from resources, in a WebView inside a
 * toolbar activity that has a refresh menu item and an ad slot. onCreate configures the view and
 * installs two clients. ChromeClient handles database quota and location prompts, and
 * NavigationClient handles page progress and link routing. onCreate then picks the first page from
 * an intent extra, saved state or a string resource. NavigationClient hands phone, SMS, mail, map,
 * store and video links to other apps, and it keeps lastUrl so that an about:blank navigation can
 * replay or reload the previous target. Location prompts share pendingGeoCallback and
 * pendingGeoOrigin with onRequestPermissionsResult, which completes them under request code 1,
 * while lifecycle callbacks pause and resume the WebView and cookie syncing.
 */
package com.ixralia.asiangamemeraihbintang;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html102799 extends AndromoActivity {
   protected String getActivityTypeForAnalytics() {
      return "HTML Archive";
   }

   protected boolean isParentReachable() {
      // The answer comes from the single static checker, which is given this activity and the
      // fixed key "material".
      return parentChecker.isReachable(this, "material");
   }

   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   protected boolean isDetailActivity() {
      return false;
   }

   protected boolean isToolbarEnabled() {
      return true;
   }

   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Html102799_activity_title);
   }

   protected void setContentView() {
      this.setContentView(R.layout.webview_main);
   }

   WebView webView;
   MenuItem refreshItem;
   /**
    * A value of -1 means no style has been resolved yet. onCreate asks ThemeHelper only while the
    * field still holds -1, so a value set earlier is kept.
    */
   int styleResId = -1;
   private int lastRequestCode = -1;
   /**
    * When true, ordinary links leave the WebView and open outside, and sms/smsto links skip their
    * own branch and fall into that outside handling. The field starts false.
    */
   private boolean externalHandling = false;
   /**
    * NavigationClient sets this when a page starts and clears it when the page finishes.
    * onCreateOptionsMenu reads it so that a menu built during a load shows the refresh item
    * already expanded.
    */
   private boolean pageLoading = false;
   /**
    * This flag gates both the WebView geolocation setting in onCreate and the prompt handling in
    * ChromeClient. While it is false, every origin is denied without asking the user.
    */
   private boolean geolocationEnabled = false;
   /**
    * The flag drives built-in zoom, zoom support, overview mode and the wide viewport together.
    */
   private boolean zoomEnabled = true;
   /**
    * Both location permissions are requested as one pair. onRequestPermissionsResult approves only
    * when every returned result is granted.
    */
   private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
   /**
    * ChromeClient stores the WebView's prompt callback and origin here while a permission request
    * is open. onRequestPermissionsResult later consumes both and sets them to null.
    */
   private GeolocationPermissions.Callback pendingGeoCallback = null;
   private String pendingGeoOrigin = null;
   /**
    * The field is static, so every instance of this activity shares one checker.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if(this.styleResId == -1) {
         this.styleResId = ThemeHelper.getStyleResId(this);
      }

      this.setToolbarTitle(R.string.Html102799_activity_title);
      // The sync manager must exist before onPause, onResume and onPageFinished call
      // CookieSyncManager.getInstance.
      CookieSyncManager.createInstance(this);
      this.webView = this.findViewById(R.id.webView1);
      this.webView.setWebChromeClient(new Html102799.ChromeClient());
      // The setting is changed only when the flag is on. Otherwise the WebView default stays in
      // place.
      if(this.geolocationEnabled) {
         this.webView.getSettings().setGeolocationEnabled(true);
      }

      this.webView.setWebViewClient(new Html102799.NavigationClient());
      this.webView.getSettings().setJavaScriptEnabled(true);
      this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      this.webView.getSettings().setLightTouchEnabled(true);
      this.webView.getSettings().setDatabaseEnabled(true);
      this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
      this.webView.getSettings().setDomStorageEnabled(true);

      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         // The mixed-content mode and the third-party cookie setting exist only from API 21.
         this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
      }

      // The plugin state is set only on API levels above ECLAIR_MR1.
      if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
         this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
      // Pinch zoom can stay enabled while the on-screen zoom buttons remain hidden.
      this.webView.getSettings().setDisplayZoomControls(false);

      this.webView.getSettings().setSupportZoom(this.zoomEnabled);
      this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
      this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
      // A download is handed to another app as ACTION_VIEW with the reported MIME type. When no
      // activity matches that pair, only the URL is passed to IntentHelper.openExternalUrl.
      this.webView.setDownloadListener(new DownloadListener() {
         public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);

            try {
                Html102799.this.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                IntentHelper.openExternalUrl(Html102799.this.webView.getContext(), url);
            }

         }
      });
      String navigationPage = "";
      Intent intent = this.getIntent();
      if(intent != null) {
         navigationPage = intent.getStringExtra("com.ixralia.asiangamemeraihbintang.NAVIGATION_PAGE");
      }

      if(navigationPage != null && !navigationPage.equals("") && isAssetPagePath("file:///android_asset/Html102799" + navigationPage)) {
         this.webView.loadUrl("file:///android_asset/Html102799" + navigationPage);
      } else if(savedInstanceState != null) {
         this.webView.restoreState(savedInstanceState);
      } else {
         this.webView.loadUrl(this.getString(R.string.Html102799_webview_content));
      }

      // No ad position is given here. onDelayedAdLoad repeats this same call later.
      AdManager.loadAd(this, this.findViewById(R.id.contentAdLayout), AdSettings.AdPosition.NONE);
   }

   public void onSaveInstanceState(Bundle outState) {
      // The WebView's back/forward state is written into the bundle. onCreate restores it when no
      // valid navigation extra is present.
      webView.saveState(outState);
   }

   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Request code 1 belongs to the location prompt. Any other code, or code 1 with no prompt
      // pending, is passed to super.
      switch (requestCode) {
         case 1: {
            if (pendingGeoCallback != null && pendingGeoOrigin != null) {
               boolean approved = false;

               if (grantResults.length > 0) {
                  approved = true;
                  for (int index = 0; index < grantResults.length; ++index) {
                     if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        approved = false;
                        break;
                     }
                  }
               }

               // Location is granted only if at least one result came back and every result is
               // PERMISSION_GRANTED. An empty array counts as a denial. Both pending fields are
               // then cleared, so a later result with code 1 goes to super.
               this.pendingGeoCallback.invoke(this.pendingGeoOrigin, approved, false);
               this.pendingGeoCallback = null;
               this.pendingGeoOrigin = null;
            } else {
               super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
         }
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

   }

   /**
    * Loading is shown by expanding the refresh action view. Nothing happens until
    * onCreateOptionsMenu has stored the item.
    */
   protected final void startRefreshing() {
      if(this.refreshItem != null) {
         MenuItemCompat.expandActionView(this.refreshItem);
      }
   }

   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back first steps through the WebView history. The base class handles the key only when
      // there is no page to go back to.
      if(keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
         this.webView.goBack();
         return true;
      } else {
         return super.onKeyDown(keyCode, event);
      }
   }

   protected void onStart() {
      super.onStart();
   }

   protected void onStop() {
      super.onStop();
   }

   public boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
      // The item is kept so that the page callbacks in NavigationClient can expand and collapse
      // it.
      this.refreshItem = menu.findItem(R.id.refresh);
      if(this.pageLoading) {
         this.startRefreshing();
      }

      return super.onCreateOptionsMenu(menu);
   }

   public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      if(id == R.id.refresh) {
         // Reload is only possible once onCreate has assigned the view.
         if(this.webView != null) {
            this.webView.reload();
         }

         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   protected void onPause() {
      super.onPause();
      // The WebView's onPause is called by name through invokeWebViewMethod. If it cannot be found
      // or called, that is ignored and not treated as an error.
      this.invokeWebViewMethod("onPause");
      CookieSyncManager.getInstance().stopSync();
   }

   protected void onDestroy() {
      super.onDestroy();
   }

   protected void onResume() {
      super.onResume();
      // This mirrors onPause: the WebView resumes first, then cookie syncing restarts.
      this.invokeWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();
   }

   public void onBackPressed() {
      super.onBackPressed();
   }

   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // The ad reloads into the same layout and position used in onCreate.
      AdManager.loadAd(this, this.findViewById(R.id.contentAdLayout), AdSettings.AdPosition.NONE);
   }

   // Returns whether the page URL stays within the archive's asset folder.
   private static boolean isAssetPagePath(String pageUrl) {
      // getPath drops the query and fragment and returns the decoded path. The code turns
      // backslashes into slashes before splitting, so "/a\..\b" is rejected just like "/a/../b".
      // An empty path without ".." segments passes the check.
      String path = Uri.parse(pageUrl).getPath();
      if(path == null) {
         return false;
      }

      for(String segment : path.replace('\\', '/').split("/")) {
         if("..".equals(segment)) {
            return false;
         }
      }

      return true;
   }

   // Calls a no-argument WebView method by name via reflection, ignoring failures.
   private void invokeWebViewMethod(String methodName) {
      // Calls made before onCreate has assigned the view are skipped.
      if(this.webView != null) {
         try {
            WebView.class.getMethod(methodName).invoke(this.webView);
         } catch (NoSuchMethodException ignored) {
         } catch (IllegalAccessException ignored) {
         } catch (InvocationTargetException ignored) {
         }
      }

   }

   private final class ChromeClient extends WebChromeClient {
      private ChromeClient() {
      }

      public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // Each time the quota runs out, it is raised to twice the estimated size. For example, an
         // estimate of 5 MB grants 10 MB.
         quotaUpdater.updateQuota(estimatedSize * 2L);
      }

      public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
         // There are three outcomes. The origin is denied when the feature is off, granted at once
         // when both permissions are already held, and otherwise left pending until the user
         // answers.
         if(!Html102799.this.geolocationEnabled) {
            callback.invoke(origin, false, false);
         } else if(ContextCompat.checkSelfPermission(Html102799.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html102799.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(origin, true, false);
         } else {
            // The callback and origin are stored before any request, so that
            // onRequestPermissionsResult or the dialog can complete the prompt.
            Html102799.this.pendingGeoCallback = callback;
            Html102799.this.pendingGeoOrigin = origin;
            // If neither permission calls for a rationale, the system request is made directly.
            // Otherwise an explanatory dialog comes first.
            if(!ActivityCompat.shouldShowRequestPermissionRationale(Html102799.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html102799.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
               ActivityCompat.requestPermissions(Html102799.this, Html102799.locationPermissions, 1);
            } else {
               final String rationale = Html102799.this.getString(R.string.location_permission_request);
               DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                  public final void onClick(DialogInterface dialog, int which) {
                     // Negative denies the pending origin. Positive asks for the permissions, and the
                     // answer arrives in onRequestPermissionsResult with code 1.
                     switch(which) {
                     case DialogInterface.BUTTON_NEGATIVE:
                        Html102799.this.pendingGeoCallback.invoke(Html102799.this.pendingGeoOrigin, false, false);
                        return;
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Html102799.this, Html102799.locationPermissions, 1);
                        return;
                     default:
                     }
                  }
               };
               // Dismissing the dialog without pressing a button denies the origin, just as Cancel
               // does.
               DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                  public final void onCancel(DialogInterface dialog) {
                     Html102799.this.pendingGeoCallback.invoke(Html102799.this.pendingGeoOrigin, false, false);
                  }
               };
               new AlertDialog.Builder(Html102799.this).setMessage(rationale)
                     .setPositiveButton(android.R.string.ok, onClickListener)
                     .setNegativeButton(android.R.string.cancel, onClickListener)
                     .setOnCancelListener(cancelListener).show();
            }
         }
      }
   }

   private final class NavigationClient extends WebViewClient {
      /**
       * This holds the last target that was handled or let through. The about:blank branch uses it
       * to replay or reload that target, and it starts as an empty string.
       */
      String lastUrl;

      private NavigationClient() {
         this.lastUrl = "";
      }

      public final void onPageStarted(WebView view, String url, Bitmap favicon) {
         // The flag is set before startRefreshing is called, so a menu created during the load
         // also appears expanded.
         Html102799.this.pageLoading = true;
         Html102799.this.startRefreshing();
      }

      public final void onPageFinished(WebView view, String url) {
         Html102799.this.pageLoading = false;
         if(Html102799.this.refreshItem != null) {
            MenuItemCompat.collapseActionView(Html102799.this.refreshItem);
         }

         // Cookies are synced after every finished page.
         CookieSyncManager.getInstance().sync();
      }

      public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      }

      public final void onLoadResource(WebView view, String url) {
      }

      public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         return super.shouldInterceptRequest(view, url);
      }

      public final boolean shouldOverrideUrlLoading(WebView view, String url) {
         // In this older String overload, a null or empty URL is recorded and returned as handled,
         // so the WebView does not load it.
         if(url != null && !url.equals("")) {
            return this.handleUrlOverride(view, Uri.parse(url));
         } else {
            this.lastUrl = url;
            return true;
         }
      }

      /**
       * The API 24 request-based overload sends the request URL through the same handler as the
       * String overload.
       */
      @TargetApi(Build.VERSION_CODES.N)
      public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         return this.handleUrlOverride(view, request.getUrl());
      }

      /**
       * lastUrl is set before the launch, so a failed target is still remembered. The method
       * returns true when the activity starts. On any exception it returns false and shows the
       * toast, unless the string id is 0.
       */
      private boolean launchActionIntent(String action, Uri uri, int toastedStringId) {
         this.lastUrl = uri.toString();

         try {
            Html102799.this.startActivity(new Intent(action, uri));

            return true;
         } catch (Exception e) {
            if(toastedStringId != 0) {
               Toast.makeText(Html102799.this.getApplicationContext(), toastedStringId, Toast.LENGTH_SHORT).show();
            }

            return false;
         }
      }

      /**
       * The intent comes from IntentHelper.createSchemeIntent. If starting it throws, the method
       * shows the generic no-app toast and returns false.
       */
      private boolean launchSchemeIntent(Uri uri, String scheme) {
         this.lastUrl = uri.toString();

         try {
            Html102799.this.startActivity(IntentHelper.createSchemeIntent(uri, scheme));

            return true;
         } catch (Exception e) {
            Toast.makeText(Html102799.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
         }
      }

      /**
       * Returning true means the link was handled here and the WebView does not load it; false
       * lets the WebView load it. The checks run in this order: app link, tel, sms/smsto, mailto,
       * geo, market, vnd.youtube, external mode, the webkit asset URL, about:blank, and finally a
       * plain load.
       */
      private boolean handleUrlOverride(WebView view, Uri uri) {
         String scheme = uri.getScheme();
         String url = uri.toString();
         if(UrlHelper.isAppLink(uri)) {
            if(!IntentHelper.launchUri(Html102799.this, uri)) {
               Toast.makeText(Html102799.this.getApplicationContext(), Html102799.this.getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
            }

            this.lastUrl = uri.toString();
            return true;
         } else if("tel".equals(scheme)) {
            // The phone URI is normalised and rewritten, then passed to ACTION_DIAL, which opens
            // the dialer without placing a call.
            this.launchActionIntent(Intent.ACTION_DIAL, UriHelper.rewrite(UrlHelper.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
            return true;
         } else if(!Html102799.this.externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            this.launchSchemeIntent(UriHelper.rewrite(uri, 5432), scheme);
            return true;
         } else if("mailto".equals(scheme)) {
            this.launchActionIntent(Intent.ACTION_VIEW, UriHelper.rewrite(uri, 5418), R.string.no_email_clients_configured);
            return true;
         } else if("geo".equals(scheme)) {
            this.launchActionIntent(Intent.ACTION_VIEW, UriHelper.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
            return true;
         } else if("market".equals(scheme)) {
            this.launchActionIntent(Intent.ACTION_VIEW, UriHelper.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
            return true;
         } else if("vnd.youtube".equals(scheme)) {
            this.launchActionIntent(Intent.ACTION_VIEW, UriHelper.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
            return true;
         } else if(Html102799.this.externalHandling) {
            Uri externalUri = null;
            String externalUrl = null;
            try {
               if(UrlHelper.isLocalUrl(uri)) {
                  this.lastUrl = url;
                  return false;
               }

               externalUri = UriHelper.toExternalUri(uri);
               externalUrl = externalUri.toString();

               try {
                  IntentHelper.openExternalUrl(view.getContext(), externalUrl);
               } catch (ActivityNotFoundException e) {
                  Toast.makeText(Html102799.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               }

               this.lastUrl = externalUrl;
            } catch (Exception e) {
               // The failure toast shows the original URL when it is local, the converted URL when
               // conversion succeeded, and the original URL otherwise. lastUrl is set to the same
               // URL the toast shows.
               if(UrlHelper.isLocalUrl(uri)) {
                  Toast.makeText(Html102799.this.getApplicationContext(), Html102799.this.getString(R.string.failed_to_open_url, UrlHelper.formatForDisplay(UrlHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                  this.lastUrl = url;
               } else if(externalUri != null) {
                  Toast.makeText(Html102799.this.getApplicationContext(), Html102799.this.getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                  this.lastUrl = externalUrl;
               } else {
                  Toast.makeText(Html102799.this.getApplicationContext(), Html102799.this.getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                  this.lastUrl = url;
               }
            }

            return true;
         } else if("file:///android_asset/webkit/".equals(url)) {
            return false;
         } else if("about:blank".equalsIgnoreCase(url)) {
            boolean handled = false;
            Uri lastUri = Uri.parse(this.lastUrl);

            if(lastUri != null) {
               String lastScheme = lastUri.getScheme();
               boolean isKnownScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme);
               isKnownScheme = isKnownScheme || "sms".equals(lastScheme) || "smsto".equals(lastScheme);

               if (isKnownScheme) {
                  handled = true;
               }
            }

            if(handled) {
               this.handleUrlOverride(view, lastUri);
            } else {
               view.loadUrl(this.lastUrl);
            }

            return true;
         } else {
            // Every other URL loads in the WebView and becomes the new lastUrl.
            this.lastUrl = url;
            return false;
         }
      }
   }
}
