/*
 * Base for dashboard screens: subclasses supply the adapter and the layout, background, decoration
 * and ads settings through the abstract getters, and onCreate wires the screen's RecyclerView to a
 * ColumnGridLayoutManager and to the adapter from createAdapter().
 */
package com.ralrorel.badbunny;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

/**
 * Dashboard screen: a grid of the entries that its adapter binds, laid out in getLayoutColumns()
 * columns or more, as ColumnGridLayoutManager finds fits the width.
 */
public abstract class DashboardActivity extends AndromoActivity {

    protected boolean useSharedElements = true;

    protected abstract DashboardAdapter createAdapter();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    protected abstract int getLayoutColumns();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutStyle();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isRootDashboard();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This method sets no content view, so R.id.recycler_view must already be in the layout by
        // the time super.onCreate returns; otherwise the view is null and the next line throws.
        final RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, getLayoutColumns()));
        // createAdapter is called once per onCreate, so a recreated activity binds a new adapter.
        recyclerView.setAdapter(createAdapter());
    }
}
