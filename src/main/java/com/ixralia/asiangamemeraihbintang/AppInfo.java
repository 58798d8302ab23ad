package com.ixralia.asiangamemeraihbintang;

import android.content.Context;

/**
 * An index here is the string resource of a label; the default is the app's own.
 */
public class AppInfo {
    public static int getDefaultIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getTitle(Context context, int index) {
        return context.getString(index);
    }
}
