/*
 * Configures a dashboard screen by answering DashboardActivity's hooks with fixed values for
 * layout, decoration, ads, toolbar, sharing and analytics, and turns taps on its items into
 * launches of other activities. Items map by position onto the class names in
 * R.array.activity_000_classes, and a tap at a valid position starts the class at that index
 * through ActivityLauncher. The activity serves the adapter as binding provider and click
 * listener, casting bindings to ItemBinding. When shared elements are on, the tapped card's views
 * get per-item transition names and are paired with names picked from the target theme's app bar
 * layout.
 */
package com.ralrorel.badbunny;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity  implements ItemBindingProvider, ItemClickListener {

    private boolean transitionsEnabled = true, animationsEnabled = true;
    private static final boolean rootDashboard = true;

    private static DefaultItemBindingUtils itemBindingUtils;
    private static AndromoActivity.Navigator navigator = new AndromoActivity.Navigator();

    /**
     * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing instance in the task rather
     * than stacking another copy on top of them.
     */
    public static Intent createIntent(final Context context) {
        final Intent intent = new Intent(context, Dashboard_000.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private void unbindDrawables(final View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    @Override
    protected DashboardAdapter createAdapter() {
        // The activity passes itself twice because it implements both ItemBindingProvider and
        // ItemClickListener.
        return new DashboardAdapter(this, this,"16:9");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    public com.ralrorel.badbunny.databinding.ItemBinding getBinding(final ViewDataBinding binding) {
        // Class.cast throws ClassCastException when the binding is not an ItemBinding and passes
        // null through as null.
        return com.ralrorel.badbunny.databinding.ItemBinding.class.cast(binding);
    }

    @Override
    public String[] getClassNamesArray(final Context context) {
        // Adapter positions index into this array, and onItemClick reads the same array, so its
        // order is the order of launch targets.
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected float getDecorationSize() {
        return 4f;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    public Class<com.ralrorel.badbunny.databinding.ItemBinding> getItemBindingClass() {
        return com.ralrorel.badbunny.databinding.ItemBinding.class;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Created on first use and kept in a static field, so every instance of this activity
        // shares one DefaultItemBindingUtils.
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }
        return itemBindingUtils;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0f;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180f;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // isRootDashboard returns the constant true here, so this is false and the navigator is
        // never asked unless a subclass overrides isRootDashboard.
        return !isRootDashboard() && navigator.hasParent(this, "material");
    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    /**
     * Only positions from 0 to below the length of R.array.activity_000_classes do anything; a
     * click at an unresolved position (-1) or at or past the end of the array is ignored.
     */
    public void onItemClick(final View view, final int position, final long itemId, final ViewDataBinding viewDataBinding) {
        final String[] classNamesArray = getResources().getStringArray(R.array.activity_000_classes);
        if (position >= 0 && position < classNamesArray.length) {
            // Shared-element setup runs only when the inherited useSharedElements flag is set; the
            // launch below happens either way.
            if (useSharedElements) {
                boolean toolbarCollapsed = false, backgroundImage = true;
                // Reads the app_bar_layout attribute from the theme declared for the target class;
                // that layout id decides which target names the title and image are paired with.
                final int appBarLayout = ThemeUtils.resolveResourceId(ThemeUtils.getActivityTheme(this, classNamesArray[position]), R.attr.app_bar_layout);
                // collapsing_app_bar_no_image sets a collapsed toolbar and no background image,
                // collapsing_app_bar_with_image only collapses, standard_app_bar_no_image only
                // drops the image, and any other id keeps a plain toolbar with an image.
                switch (appBarLayout) {
                    case R.layout.collapsing_app_bar_no_image:
                        toolbarCollapsed = true;
                        backgroundImage = false;
                        break;
                    case R.layout.collapsing_app_bar_with_image:
                        toolbarCollapsed = true;
                        break;
                    case R.layout.standard_app_bar_no_image:
                        backgroundImage = false;
                        break;
                    default:
                        break;
                }
                final com.ralrorel.badbunny.databinding.ItemBinding binding = (com.ralrorel.badbunny.databinding.ItemBinding) viewDataBinding;
                final CardView item = binding.itemRoot;
                if (item != null) {
                    // Names carry the item id, so each card's views get names distinct from other
                    // cards'; item id 7 gives item_root_7.
                    ViewCompat.setTransitionName(item, "item_root_" + itemId);
                }
                final ImageView image = binding.itemImage;
                if (image != null) {
                    ViewCompat.setTransitionName(image, "item_image_" + itemId);
                }
                final View statusBar = findViewById(android.R.id.statusBarBackground);
                final View navigationBar = findViewById(android.R.id.navigationBarBackground);
                // Shared element pairs for the transition into the selected activity
                final List<Pair<View, String>> pairs = new ArrayList<>(8);
                if (image != null) {
                    // The image maps to activity_image only when it shows a real picture rather
                    // than a ColorDrawable and the target has a background image; for a
                    // collapsing_app_bar_no_image target it maps to app_bar_layout even for a
                    // photo.
                    pairs.add(Pair.create(image, !(image.getDrawable() instanceof ColorDrawable) && backgroundImage ? "activity_image" : "app_bar_layout"));
                }
                final TextView title = binding.itemTitle;
                if (title != null) {
                    ViewCompat.setTransitionName(title, "item_title_" + itemId);
                    pairs.add(Pair.create(title, toolbarCollapsed ? "collapsing_toolbar" : "toolbar"));
                }
                // The system bar backgrounds use the platform's own transition names for the
                // status and navigation bar backgrounds.
                pairs.add(Pair.create(statusBar, "android:status:background"));
                pairs.add(Pair.create(navigationBar, "android:navigation:background"));
                pairs.add(Pair.create(toolbar, "toolbar"));
                pairs.toArray(new Pair[pairs.size()]);
            }
            // Launch is by class name from the array; afterwards the shared NavigationState fields
            // are reset to pending false and counter 0.
            ActivityLauncher.launch(this, classNamesArray[position]);
            NavigationState.pending = false;
            NavigationState.counter = 0;
        }
    }

    @Override
    public void onItemClick(final View view, final ItemViewHolder holder) {
        // The adapter position can be -1 while the holder's position is unresolved.
        onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }
}
