package com.ixralia.asiangamemeraihbintang;

import android.app.Activity;
import android.content.pm.PackageManager;

public class ThemeHelper {
    /**
     * The activity's own theme from the manifest, or the application's when it declares none.
     */
    public static int getStyleResId(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return activity.getApplicationInfo().theme;
        }
    }
}
