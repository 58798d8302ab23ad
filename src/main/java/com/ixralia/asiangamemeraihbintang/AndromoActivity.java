package com.ixralia.asiangamemeraihbintang;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of both screens: it sets the content view, sets up the action bar with Up, and hands
 * the toolbar theme's colours to the screen.
 */
public abstract class AndromoActivity extends FragmentActivity {
    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar bar = isToolbarEnabled() ? getActionBar() : null;
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The swatch is handed over after the screen's own onCreate, since the views it colours (such
     * as the audio screen's inflated control bar) only exist then.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int inversePrimary = -1;
        int primary = -1;
        int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context toolbar = ThemeUtils.wrapTheme(this, theme);
            inversePrimary = ThemeUtils.getColor(toolbar, android.R.attr.colorBackground);
            primary = ThemeUtils.getPrimaryColor(toolbar);
        }
        onToolbarSwatchReady(inversePrimary, primary);
    }

    /**
     * Hook for screens that colour their own views from the toolbar theme (-1 where it has no
     * colour); the framework action bar keeps its theme's colours, so the base has nothing to do.
     */
    protected void onToolbarSwatchReady(int inversePrimary, int primary) {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    public void onDelayedAdLoad() {
        AdManager.refresh();
    }

    /**
     * addBaseItems asks for the base's own menu items; it has none, so only the framework's part
     * runs.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up opens the first declared parent screen, clearing the screens above it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String parent = item.getItemId() == android.R.id.home ? ParentChecker.findParent(this) : null;
        if (parent == null) {
            return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        return true;
    }

    public static class ParentChecker {
        /**
         * The style names the theme family; the parents do not depend on it.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * The first class of getParentClassNamesArray() that the manifest declares as an
         * activity, other than the activity itself; null when there is none.
         */
        static String findParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                if (name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared in this app: try the next name.
                }
            }
            return null;
        }
    }
}
