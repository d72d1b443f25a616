/*
 * Reads the app's label resource id and turns such an id into its text; the id from getAppId is
 * meant to be passed to getAppName.
 */
package net.mivorio.dev260045.app460951;

import android.content.Context;

/** The app's name, for the texts that name the app (such as the share text). */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's name (its label). */
    public static int getAppId(Context context) {
        // ApplicationInfo.labelRes is 0 when the label is a literal string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The name that string resource appId holds. */
    public static String getAppName(Context context, int appId) {
        return context.getString(appId);
    }
}
