/*
 * Resolves theme attributes to resource ids and colours. getThemeStyle builds a copy of a
 * context's theme with a style layered on top. getTextColor and getTintColor then read one colour
 * attribute from such a theme through getColor, each with its own fallback.
 */
package net.mivorio.dev260045.app460951;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Looks up a theme attribute such as R.attr.toolbar_theme and the colours of the theme it names. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource that attr names in the context's theme, or 0 when the theme sets none. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows references, so an attribute pointing at a style yields that
        // style's id; 0 comes back when the attribute is unset or holds a plain value rather than
        // a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the style styleId applied over it. */
    public static Resources.Theme getThemeStyle(Context context, int styleId) {
        // A new theme copied from the context's leaves the context's own theme unchanged, and
        // force=true lets the style replace values already set.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleId, true);
        return theme;
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's tint for controls (colorControlNormal), or color when the theme sets none. */
    public static int getTintColor(Resources.Theme theme, int color) {
        return getColor(theme, R.attr.colorControlNormal, color);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        // The TypedArray must be recycled after use, so finally returns it even when getColor
        // throws.
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
