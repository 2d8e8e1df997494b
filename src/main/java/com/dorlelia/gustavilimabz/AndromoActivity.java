package com.dorlelia.gustavilimabz;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: the content view, the action bar with its title and up
 * navigation to a parent screen, and the delayed ad load.
 */
public abstract class AndromoActivity extends Activity {

    private static final long AD_DELAY_MILLIS = 1000L;

    /**
     * Set on the first resume only, so the delayed ad load is posted once for each instance of the
     * screen.
     */
    private boolean adLoadPosted;

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void onToolbarSwatchReady(int titleColor, int bodyColor);

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (getHandleCustomWindowColor()) {
            // The status bar takes the theme's primary colour only when the subclass asks for it.
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The up arrow shows only when a parent screen can be reached.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                // With the toolbar disabled the action bar is hidden, and there is no up arrow.
                actionBar.hide();
            }
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!adLoadPosted) {
            adLoadPosted = true;
            getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The screen may close during the delay, and then no ad is loaded.
                    if (!isFinishing()) {
                        onDelayedAdLoad();
                    }
                }
            }, AD_DELAY_MILLIS);
        }
    }

    /** Called once, a moment after the screen first shows, to load its ad. */
    public void onDelayedAdLoad() {
    }

    /**
     * Creates the options menu through the framework, so that it is kept.
     * @param hideWhenEmpty True to show no menu when it has no visible item.
     * @return Whether the menu shows.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideWhenEmpty) {
        boolean shown = super.onCreateOptionsMenu(menu);
        // The framework's answer decides. When hideWhenEmpty is true, a menu with no visible item
        // does not show either.
        return hideWhenEmpty ? shown && menu.hasVisibleItems() : shown;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A detail screen only finishes. Other screens first start their first parent that
            // loads, and CLEAR_TOP brings an open instance of it forward.
            if (!isDetailActivity()) {
                Class<?> parent = ParentHelper.firstParent(this);
                if (parent != null) {
                    startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            }
            // Finishes in both cases, so this screen never stays under its parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final, so subclasses hand their retained state through
        // onRetainCustomNonConfigurationInstance instead.
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Finds the screen a screen goes up to: the first of its parent classes that exists.
     */
    public static class ParentHelper {

        /**
         * Returns the first name that loads, in array order. Returns null when the array is empty
         * or no name loads.
         */
        static Class<?> firstParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // Not in this app: try the next.
                }
            }
            return null;
        }

        public boolean isParentReachable(AndromoActivity activity, String theme) {
            return firstParent(activity) != null;
        }
    }
}
