/*
 * Robolectric tests of Dashboard_000 and CustomCheckboxPreference. The first test checks the
 * toolbar title, one grid card per entry of activity_000_titles, and that clicking a card starts
 * the class at the same index of activity_000_classes, while positions outside the list start
 * nothing. It also checks that the span count survives detaching and reattaching the grid and that
 * Glide's manifest parsing yields GlideConfiguration first. The second checks that binding the
 * preference turns off single-line mode on its title.
 */
package com.ralrorel.badbunny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.module.ManifestParser;
import com.ralrorel.badbunny.databinding.ItemBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    @Config(qualifiers = "w1080dp")
    public void showsOneCardPerEntryAndLaunchesItsActivity() {
        final Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dashboard.getString(R.string.Dashboard_000_activity_title), dashboard.toolbar.getTitle());
        final RecyclerView grid = dashboard.findViewById(R.id.recycler_view);
        final String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        assertEquals(titles.length, grid.getChildCount());
        final ItemBinding second = (ItemBinding) ((ItemViewHolder) grid.getChildViewHolder(grid.getChildAt(1))).binding;
        assertEquals(titles[1], second.itemTitle.getText().toString());

        second.itemRoot.performClick();
        final Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(dashboard.getResources().getStringArray(R.array.activity_000_classes)[1], started.getComponent().getClassName());

        // Position titles.length is one past the end and -1 is before the start; neither may
        // launch an activity.
        dashboard.onItemClick(grid, titles.length, 0, second);
        dashboard.onItemClick(grid, -1, 0, second);
        assertNull(shadowOf(dashboard).getNextStartedActivity());

        // A grid attached again keeps its span count.
        final int spans = ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
        final ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(spans, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // The first module Glide reads from the manifest must be GlideConfiguration.
        assertTrue(new ManifestParser(dashboard).parse().get(0) instanceof GlideConfiguration);
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        final Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        final CustomCheckboxPreference preference = new CustomCheckboxPreference(dashboard);
        final PreferenceViewHolder holder = PreferenceViewHolder.createInstanceForTests(
                LayoutInflater.from(dashboard).inflate(android.support.v7.preference.R.layout.preference, null));
        final TextView title = (TextView) holder.findViewById(android.R.id.title);
        // Forced single-line first, so the assertion shows that onBindViewHolder turned it off.
        title.setSingleLine(true);
        preference.onBindViewHolder(holder);
        assertFalse(title.isSingleLine());
    }
}
