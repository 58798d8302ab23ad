package com.ixralia.asiangamemeraihbintang;

import android.net.Uri;

public class UrlHelper {
    /**
     * The scheme of app links: the first one the about:blank replay lists.
     */
    static final String APP_LINK_SCHEME = "andromo";

    public static boolean isAppLink(Uri uri) {
        return APP_LINK_SCHEME.equals(uri.getScheme());
    }

    /**
     * The URL with its percent escapes decoded, as a user would type it.
     */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * A local URL's folders mean nothing to a user, so only its last part (the file name) is
     * shown.
     */
    public static String formatForDisplay(String url) {
        int slash = url.lastIndexOf('/');
        return slash >= 0 && slash < url.length() - 1 ? url.substring(slash + 1) : url;
    }

    /**
     * tel:(555) 123-4567 becomes tel:5551234567: the visual separators go. The number is encoded
     * again, so a # in it (tel:*31%23) stays in the number instead of starting a fragment.
     */
    public static Uri normalizePhoneUri(Uri uri) {
        return Uri.fromParts(uri.getScheme(), uri.getSchemeSpecificPart().replaceAll("[\\s\\-.()]", ""), null);
    }

    /**
     * Files (the bundled assets among them) and content providers are read on the device.
     */
    public static boolean isLocalUrl(Uri uri) {
        return "file".equals(uri.getScheme()) || "content".equals(uri.getScheme());
    }
}
