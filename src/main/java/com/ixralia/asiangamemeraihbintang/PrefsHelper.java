package com.ixralia.asiangamemeraihbintang;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Gives code without a context of its own the application context and the app's preferences.
 * Nothing is available until setContext has been called.
 */
public final class PrefsHelper {
    private static volatile Context context;

    private PrefsHelper() {
    }

    public static void setContext(Context value) {
        context = value.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isAvailable() {
        return context != null;
    }

    /**
     * Reads the default preferences file, so a settings screen writing "auto_cache" there turns
     * automatic downloads of queued tracks on.
     */
    public static boolean isAutoCacheEnabled() {
        Context c = context;
        return c != null && PreferenceManager.getDefaultSharedPreferences(c).getBoolean("auto_cache", false);
    }
}
