/*
 * No state is kept; any call order is a no-op.
 */
package net.mivorio.dev260045.app460951;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ad and leaves the ad layout as it is. It is compiled
 * with the app (stubs/java is a source root in pom.xml).
 */
public final class AdManager {
    private AdManager() {
    }

    /** Would load a content ad into adLayout. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would refresh the ads when a screen comes back. */
    public static void refresh() {
    }
}
