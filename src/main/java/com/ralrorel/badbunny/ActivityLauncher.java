/*
 * Starts an activity in the same app chosen by its class name, with no extras or flags.
 */
package com.ralrorel.badbunny;

import android.app.Activity;
import android.content.Intent;

public final class ActivityLauncher {
    private ActivityLauncher() {
    }

    public static void launch(final Activity activity, final String className) {
        activity.startActivity(new Intent().setClassName(activity, className));
    }
}
