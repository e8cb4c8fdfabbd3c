package com.ralrorel.badbunny;

import android.content.Context;

/**
 * Supplies a dashboard's entries, the activity class names, and the utils that bind each one.
 */
public interface ItemBindingProvider {
    String[] getClassNamesArray(Context context);

    ItemBindingUtils getItemBindingUtils();

    String[] getParentClassNamesArray();
}
