/*
 * Wraps the inflated item layout, whose root is a CardView, and looks up its image and title views
 * once so callers reach them as fields instead of searching each time. Instances come only from
 * inflate, which hands the inflater's result to the private constructor; the cast throws if that
 * view is not a CardView.
 */
package com.ralrorel.badbunny.databinding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrorel.badbunny.R;

/**
 * Binding of layout item, written by hand since no data-binding compiler runs here.
 */
public class ItemBinding extends ViewDataBinding {
    public final CardView itemRoot;
    public final ImageView itemImage;
    public final TextView itemTitle;

    private ItemBinding(final CardView root) {
        super(root);
        itemRoot = root;
        itemImage = root.findViewById(R.id.item_image);
        itemTitle = root.findViewById(R.id.item_title);
    }

    public static ItemBinding inflate(final LayoutInflater inflater, final ViewGroup parent, final boolean attachToParent) {
        return new ItemBinding((CardView) inflater.inflate(R.layout.item, parent, attachToParent));
    }
}
