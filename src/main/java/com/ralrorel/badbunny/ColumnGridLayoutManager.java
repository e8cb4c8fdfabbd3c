/*
 * Grid layout manager that chooses its column count from the RecyclerView's width when it is
 * attached. If the view has not been measured yet, it registers a one-shot global layout listener
 * that repeats the calculation after layout. When the adaptive grid setting is on, columns are
 * fitted to a preferred grid width read through ScreenUtils. setSpanCount keeps a copy of each
 * value in the spanCount field.
 */
package com.ralrorel.badbunny;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
        this.defaultSpanCount = spanCount;
    }
    /**
     * Held weakly and cleared on detach; while it is empty, calculateSpanCount returns the
     * default.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Mirrors the last value passed to setSpanCount.
     */
    protected int spanCount;

    /**
     * The span count given at construction, which every recalculation starts from.
     */
    protected final int defaultSpanCount;

    /**
     * Returns the default when no view is attached or the adaptive grid is off. With a zero width
     * it also returns the default and leaves the real calculation to the layout listener.
     */
    protected final int calculateSpanCount(final int defaultSpanCount) {
        int result = defaultSpanCount;

        final RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView != null) {
            if (recyclerView.getWidth() == 0) {
                recyclerView.getViewTreeObserver().
                        addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            } else {
                final Context context = recyclerView.getContext();

                if (ScreenUtils.isAdaptiveGridEnabled(context)) {
                    final int recyclerViewWidth = recyclerView.getWidth();

                    // The preferred grid width split over the default count gives the target width
                    // of one column.
                    final int columnWidthDp = ScreenUtils.getPreferredGridWidth(context) / defaultSpanCount;

                    // At most nine counts are tried, from the default up to the default plus 8.
                    final int maxSpanCount = defaultSpanCount + 9;

                    int bestSpanCount = defaultSpanCount;
                    int smallestDiff = Integer.MAX_VALUE;
                    int prevDiff = Integer.MAX_VALUE;

                    // Pick the span count whose column width comes closest to the preferred column width.
                    for (int spanCount = defaultSpanCount; spanCount < maxSpanCount; spanCount++) {
                        final int columnWidthPx = recyclerViewWidth / spanCount;
                        final int diff = Math.abs(columnWidthPx - columnWidthDp);

                        // Example: width 1080, default 2, preferred grid width 600, so the target
                        // is 300. Counts 2, 3 and 4 give 540, 360 and 270, with diffs 240, 60 and
                        // 30. Count 5 gives 216, diff 84, which is above 30, so the loop stops and
                        // 4 is chosen.
                        if (diff < smallestDiff) {
                            smallestDiff = diff;
                            bestSpanCount = spanCount;
                        } else if (diff > prevDiff) {
                            break;
                        }

                        prevDiff = diff;
                    }
                    result = bestSpanCount;
                }
            }
        }

        return result;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);

        this.recyclerViewRef = new WeakReference<>(view);

        // The span count given at construction is the starting point for the recalculation, so a
        // re-attach does not start from an earlier result.
        final int spanCount = this.calculateSpanCount(this.defaultSpanCount);
        this.setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // Later calculations then fall back to the default.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    /**
     * Runs once: it removes itself before recalculating, so later layouts do not reset the span
     * count.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener only exists from API 16, so older versions use the
            // deprecated name.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(
                    ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.defaultSpanCount));
        }
    }
}
