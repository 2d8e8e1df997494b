package com.dorlelia.gustavilimabz;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colours read from the app theme and its toolbar theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, or 0. */
    static int resolveAttrId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true resolves references through to the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour value of a theme attribute, or 0. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // A colour of 0 cannot be told apart from an attribute the theme lacks.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** A toolbar theme's colours: its text colour and its primary colour. */
    static int[] loadThemeColor(Context context, int themeRes) {
        TypedArray a = context.obtainStyledAttributes(themeRes,
                new int[]{android.R.attr.textColorPrimary, R.attr.colorPrimary});
        // Without these attributes the theme gives white text and a black primary. The values must
        // be read before recycle().
        int[] colors = {a.getColor(0, 0xFFFFFFFF), a.getColor(1, 0xFF000000)};
        a.recycle();
        return colors;
    }

    static int extractPrimary(int[] themeColors) {
        // Index 1 is the primary colour, as loadThemeColor orders them.
        return themeColors[1];
    }

    /** Half way from a colour to the toolbar's text colour: the colour of a control that is off. */
    static int blendColor(int[] themeColors, int color) {
        int text = themeColors[0];
        int blended = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            // Averages the blue, green and red channels; alpha is always opaque. For example, a
            // channel of 0x20 with text 0xFF gives (32 + 255) / 2 = 143, which is 0x8F.
            blended |= ((((color >> shift) & 0xFF) + ((text >> shift) & 0xFF)) / 2) << shift;
        }
        return blended;
    }
}
