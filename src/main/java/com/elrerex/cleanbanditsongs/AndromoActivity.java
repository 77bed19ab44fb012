/*
 * Base activity for the app's screens: onCreate calls the subclass's setContentView hook right
 * after the framework's onCreate, and onPostCreate reports that no toolbar swatch exists and then
 * posts onDelayedAdLoad to run after the first layout pass. Subclasses supply their parent class
 * names, which ReachabilityChecker looks up through the package manager. A subclass may keep an
 * object across configuration changes through onRetainCustomNonConfigurationInstance, which the
 * final framework override forwards to.
 */
package com.elrerex.cleanbanditsongs;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It loads the subclass's layout, sets the toolbar (action bar) title
 * and calls the subclass's hooks at the points of the activity life cycle they belong to.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Tells whether a screen's parent screens can be reached from it.
     */
    public static class ReachabilityChecker {

        /**
         * A parent is reachable when one of the classes the screen names as its parents is an
         * activity of this app. The navigation style (e.g. "material") selects nothing here, as
         * the app has a single one.
         */
        public boolean isReachable(Context context, String navigationStyle) {
            // Any other context has no parent list, so the check answers false for it.
            if (context instanceof AndromoActivity) {
                // Names are tried in array order; an empty array skips the loop and yields false.
                String[] classNames = ((AndromoActivity) context).getParentClassNamesArray();
                PackageManager packageManager = context.getPackageManager();
                for (String className : classNames) {
                    try {
                        // getActivityInfo throws NameNotFoundException when no such component is
                        // declared in this package's manifest; flags 0 asks for no extra data.
                        packageManager.getActivityInfo(new ComponentName(context, className), 0);
                        // The first declared name settles it; later names are not looked at.
                        return true;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not an activity of this app: try the next name.
                    }
                }
            }
            return false;
        }
    }

    /** Loads the screen's layout; called from onCreate, which nothing else does. */
    protected abstract void setContentView();

    /** The class names of the screen's parent screens. */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the window exists when the subclass sets its layout.
        setContentView();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar has no image to take a palette swatch from, so the screen is told that no
        // swatch colour exists (-1, -1) and keeps its theme-derived colours.
        onToolbarSwatchReady(-1, -1);
        // The ad is loaded again once the first layout pass has run.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable may run after the screen began finishing or was destroyed;
                // the ad hook is skipped then.
                if (isFinishing() == false && isDestroyed() == false) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Sets the toolbar's title. */
    protected void setToolbarTitle(int titleId) {
        // getActionBar returns null when the theme has no action bar; the title is then not set
        // and nothing fails.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * Called once the toolbar colours are known; -1 stands for "no colour" in either argument.
     */
    protected void onToolbarSwatchReady(int defaultColor, int detailColor) {
    }

    /** Called after the screen is laid out, when a postponed ad may be loaded. */
    public void onDelayedAdLoad() {
    }

    /**
     * Completes the subclass's options menu. The base adds no items of its own, so the flag for
     * them changes nothing; the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // Both the inflater and addBaseItems are ignored; the result is the framework default for
        // Activity, which is true.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * As in the support library, the retained non-configuration instance comes from
     * onRetainCustomNonConfigurationInstance, which subclasses override.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final, so subclasses cannot skip the custom hook; whatever it returns is what
        // getLastNonConfigurationInstance gives the new instance.
        return onRetainCustomNonConfigurationInstance();
    }

    /** The object to keep across a configuration change; none by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
