// Stands in for the ad service, which is not part of this app: it shows no ad, so the ad slot a
// screen hands over is collapsed instead of filled.
package com.ixralia.asiangamemeraihbintang;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public class AdManager {
    private static WeakReference<LinearLayout> slot = new WeakReference<>(null);

    public static void loadAd(Activity activity, LinearLayout layout, AdSettings.AdPosition position) {
        attach(activity, layout);
    }

    public static void attach(Activity activity, LinearLayout layout) {
        slot = new WeakReference<>(layout);
        refresh();
    }

    /**
     * Where an ad would reload, the last slot stays collapsed.
     */
    public static void refresh() {
        LinearLayout layout = slot.get();
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }
}
