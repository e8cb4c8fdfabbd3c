/*
 * Keeps a card's data binding next to its root view, which RecyclerView holds as itemView, so
 * binding code reaches the card's views through the binding.
 */
package com.ralrorel.badbunny;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    public final ViewDataBinding binding;

    public ItemViewHolder(final ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
