package com.ixralia.asiangamemeraihbintang;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class IntentHelper {
    /**
     * Throws ActivityNotFoundException when no app can view the URL.
     */
    public static void openExternalUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Only sms: and smsto: links come here; they address a message, which SENDTO opens in a
     * messaging app.
     */
    public static Intent createSchemeIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /**
     * An app link's host names a screen class of this app, as in <app-link scheme>://Audio382714. False
     * when the manifest declares no such activity.
     */
    public static boolean launchUri(Activity activity, Uri uri) {
        if (uri.getHost() == null) {
            return false;
        }
        ComponentName screen = new ComponentName(activity, activity.getPackageName() + "." + uri.getHost());
        try {
            activity.getPackageManager().getActivityInfo(screen, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        activity.startActivity(new Intent().setComponent(screen));
        return true;
    }
}
