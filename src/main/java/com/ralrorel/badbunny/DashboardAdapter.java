/*
 * Turns the provider's list of activity class names into dashboard cards: the list is fetched when
 * the adapter is attached to a RecyclerView, each card is inflated as an ItemBinding with a click
 * handler that hands the view and holder to the listener, and binding goes to the provider's
 * ItemBindingUtils with the class name at the card's position.
 */
package com.ralrorel.badbunny;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrorel.badbunny.databinding.ItemBinding;

/**
 * One card an entry of the provider's class names; a click on a card goes to the listener.
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    private final ItemBindingProvider provider;
    private final ItemClickListener listener;
    /**
     * Empty rather than null, so getItemCount reports 0 before attachment.
     */
    private String[] classNames = new String[0];

    /**
     * The aspect ratio, such as "16:9", is not applied: the item layout gives its image a fixed
     * height.
     */
    public DashboardAdapter(final ItemBindingProvider provider, final ItemClickListener listener, final String aspectRatio) {
        this.provider = provider;
        this.listener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Read here because the provider needs a Context; attaching to another RecyclerView reads
        // the list again.
        classNames = provider.getClassNamesArray(recyclerView.getContext());
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // attachToParent is false because RecyclerView adds the item view itself.
        final ItemViewHolder holder = new ItemViewHolder(ItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Passes the holder rather than a position fixed at creation, since the same
                // holder is reused for other positions.
                listener.onItemClick(view, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ItemViewHolder holder, final int position) {
        provider.getItemBindingUtils().bind(holder.binding, classNames[position]);
    }

    @Override
    public int getItemCount() {
        return classNames.length;
    }
}
