package com.ixralia.asiangamemeraihbintang;

import android.net.Uri;

public class UriHelper {
    /**
     * The rule id names no rewrite the app defines, so the URI goes on as it is.
     */
    public static Uri rewrite(Uri uri, int rule) {
        return uri;
    }

    /**
     * Intent filters match schemes case-sensitively, so HTTP://x is handed out as http://x.
     */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
