/*
 * Fills a dashboard card from this app's manifest entry for the named activity: the binding is
 * cast to ItemBinding, so only cards inflated from that layout fit, then the ActivityInfo's label
 * becomes the title and its icon resource id goes to Glide for the image.
 */
package com.ralrorel.badbunny;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.databinding.ViewDataBinding;

import com.bumptech.glide.Glide;
import com.ralrorel.badbunny.databinding.ItemBinding;

/**
 * Shows the entry's activity label as the title and its icon, loaded through Glide, as the image.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {

    @Override
    public void bind(final ViewDataBinding viewDataBinding, final String className) {
        final ItemBinding binding = (ItemBinding) viewDataBinding;
        final Context context = binding.getRoot().getContext();
        try {
            final PackageManager packageManager = context.getPackageManager();
            final ActivityInfo info = packageManager.getActivityInfo(new ComponentName(context, className), 0);
            binding.itemTitle.setText(info.loadLabel(packageManager));
            Glide.with(context).load(info.getIconResource()).into(binding.itemImage);
        } catch (final PackageManager.NameNotFoundException e) {
            // An undeclared class only prints the trace; the card keeps whatever title and image
            // it already showed.
            e.printStackTrace();
        }
    }
}
