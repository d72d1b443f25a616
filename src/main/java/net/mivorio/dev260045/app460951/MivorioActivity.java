/*
 * Base activity for the app's screens. onCreate installs the subclass's layout and toolbar and
 * shows the Up arrow when a parent is reachable, and onPostCreate reports the theme's primary
 * colour. A handler runs a deferred ad-load hook, which onDestroy withdraws. Subclasses answer the
 * abstract questions, and onOptionsItemSelected uses ParentChecker to turn Up into the first
 * declared parent activity, opened with CLEAR_TOP unless the screen is a detail one, before
 * finishing.
 */
package net.mivorio.dev260045.app460951;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * The screens' base. onCreate sets the screen's content and its toolbar (R.id.toolbar, themed by
 * R.attr.toolbar_theme in the layout), with Up to the parent screen when that is reachable. Once
 * the screen is created, the toolbar's colour goes to onToolbarSwatchReady, and the ad is loaded a
 * moment later through onDelayedAdLoad.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Created on the thread that builds the activity, so delayedAdLoad runs on that thread's
     * looper; one instance per activity lets onDestroy remove just the callback posted here.
     */
    private final Handler handler = new Handler();
    /**
     * Kept in a field so removeCallbacks can match the posted Runnable by identity.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout, which holds the toolbar. */
    protected abstract void setContentView();

    /**
     * When false the toolbar is hidden and no action bar is set up.
     */
    protected abstract boolean isToolbarEnabled();

    /** Whether Up leads to a parent screen; screens ask their ParentChecker. */
    protected abstract boolean isParentReachable();

    /** A detail screen goes Up by closing itself, back to the screen it came from. */
    protected abstract boolean isDetailActivity();

    /** The class names of the parent screen; Up opens the first one the app declares. */
    public abstract String[] getParentClassNamesArray();

    /** True when the status bar takes the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById can find the toolbar.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                // The Up arrow follows the same check that onOptionsItemSelected uses to handle
                // home.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
        // Posted once per creation; a screen destroyed within the delay never gets
        // onDelayedAdLoad.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's colour is the theme's colorPrimary; -1 lets the screen take its tint from
        // R.attr.toolbar_theme.
        TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme lacks colorPrimary, and the colour then
        // falls back to -1.
        int color = getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
        if (color != -1 && getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(color);
        }
        onToolbarSwatchReady(color, -1);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Called with the toolbar's colour (-1 for none) and a tint (-1: the toolbar theme's). */
    protected void onToolbarSwatchReady(int color, int tint) {
    }

    /** Called a moment after onCreate; screens load their ad here. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Ends a screen's onCreateOptionsMenu; forceMenuIcons shows the icons of overflow items. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean forceMenuIcons) {
        // Only the support library's MenuBuilder has setOptionalIconsVisible; any other Menu keeps
        // its default.
        if (forceMenuIcons && menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Resolved again on each tap, giving the first declared class name or null.
            String parent = ParentChecker.findParent(this);
            if (!isDetailActivity() && parent != null) {
                // CLEAR_TOP brings back an existing parent instance by removing the activities
                // above it, rather than stacking a new copy.
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // Runs in every Up case, so a detail screen, or one whose parent is not declared,
            // returns to whatever is beneath it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Finds whether a screen's parent is an activity this app declares. */
    public static class ParentChecker {
        /** variant names the screen's UI flavour; the app has one, so it does not change the answer. */
        public boolean isReachable(MivorioActivity activity, String variant) {
            // An empty names array gives false.
            return findParent(activity) != null;
        }

        static String findParent(MivorioActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    // getActivityInfo throws NameNotFoundException when this package declares no
                    // such activity; success means setClassName can use the name.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared: try the next name.
                }
            }
            // No name is declared, or the array is empty.
            return null;
        }
    }
}
