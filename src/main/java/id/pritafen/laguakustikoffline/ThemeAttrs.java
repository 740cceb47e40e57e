/*
 * Resolves theme attributes to colours or resource ids, and reads a style's two text colours.
 * resolveResourceId gives a style id, obtainStyle turns it into a TypedArray, and getTextColor and
 * getSecondaryTextColor read that array at indexes 0 and 1, in TEXT_COLORS order. The caller owns
 * the returned TypedArray and is expected to recycle it.
 */
package id.pritafen.laguakustikoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme. A style is read as a TypedArray of its primary
 * and secondary text colours.
 */
public final class ThemeAttrs {
    // Sorted ascending, as obtainStyledAttributes expects.
    private static final int[] TEXT_COLORS = {
            android.R.attr.textColorPrimary, android.R.attr.textColorSecondary };

    private ThemeAttrs() {
    }

    /**
     * The colour the theme attribute names, or -1 when the theme does not define it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();

        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        // A nonzero resourceId means the value came from a colour resource, which getColor
        // resolves for this context. Zero means the colour is held inline in data.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /**
     * The resource (a style, for example) the theme attribute points to, or 0 when there is none.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();

        // Even when the attribute resolves, a resourceId of 0 (an inline value) also gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static TypedArray obtainStyle(Context context, int styleId) {
        return context.obtainStyledAttributes(styleId, TEXT_COLORS);
    }

    /**
     * The style's primary text colour, or -1 when the style has none.
     */
    public static int getTextColor(TypedArray style) {
        // Index 0 is textColorPrimary because TEXT_COLORS lists it first.
        return style.getColor(0, -1);
    }

    public static int getSecondaryTextColor(TypedArray style, int defaultColor) {
        // Index 1 is textColorSecondary; the caller chooses the fallback.
        return style.getColor(1, defaultColor);
    }
}
