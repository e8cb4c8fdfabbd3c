/*
 * Reads the adaptive-grid switch and preferred grid width from app resources on each call, through
 * the given context, so the values follow its current configuration.
 */
package com.ralrorel.badbunny;

import android.content.Context;

/**
 * Grid settings, from resources.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    public static boolean isAdaptiveGridEnabled(final Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_grid_enabled);
    }

    public static int getPreferredGridWidth(final Context context) {
        return context.getResources().getInteger(R.integer.preferred_grid_width);
    }
}
