package com.ralrorel.badbunny;

import android.databinding.ViewDataBinding;

/**
 * Binds the dashboard entry that launches the given activity class to its item.
 */
public interface ItemBindingUtils {
    void bind(ViewDataBinding binding, String className);
}
