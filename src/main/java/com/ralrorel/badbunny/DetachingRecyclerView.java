/*
 * A RecyclerView that drops its adapter whenever it leaves the window.
 */
package com.ralrorel.badbunny;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    /**
     * Three constructors mirror RecyclerView's, for creation in code or inflation from XML.
     */
    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detach the adapter so its views are released once the list leaves the window
        swapAdapter(null, true);
    }
}
