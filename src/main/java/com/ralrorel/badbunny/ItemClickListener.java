/*
 * Receives clicks on dashboard items; DashboardAdapter calls only the form that takes the view
 * holder.
 */
package com.ralrorel.badbunny;

import android.databinding.ViewDataBinding;
import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position, long itemId, ViewDataBinding viewDataBinding);

    void onItemClick(View view, ItemViewHolder holder);
}
