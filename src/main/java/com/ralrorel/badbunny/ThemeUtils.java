package com.ralrorel.badbunny;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The theme the manifest gives the named activity, or the application's when it gives none.
     */
    public static Resources.Theme getActivityTheme(final Context context, final String className) {
        final Resources.Theme theme = context.getResources().newTheme();
        try {
            final int themeResId = context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
            theme.applyStyle(themeResId, true);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return theme;
    }

    /**
     * The resource id the theme gives the attribute, or 0 when it gives none.
     */
    public static int resolveResourceId(final Resources.Theme theme, final int attr) {
        final TypedValue value = new TypedValue();
        return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }
}
