// Stands in for the support library's MenuItemCompat helper under its obfuscated name, which the
// app's code calls; it hands on to android.support.v4.view.MenuItemCompat.
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    /**
     * Expands the item's action view (the refresh progress).
     */
    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }

    /**
     * Collapses the item's action view.
     */
    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }
}
