package com.ralrorel.badbunny;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

/**
 * Base of the app's screens: the subclass sets its content, and the app bar layout that the
 * activity's theme names (attribute app_bar_layout) is put above it, its toolbar serving as the
 * action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isShareActionEnabled();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the content view; its root must be a vertical LinearLayout, which takes the app bar
     * as its first child.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            final ViewGroup content = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            final int appBarLayout = ThemeUtils.resolveResourceId(getTheme(), R.attr.app_bar_layout);
            content.addView(getLayoutInflater().inflate(appBarLayout, content, false), 0);
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(final int titleResId) {
        if (toolbar != null) {
            toolbar.setTitle(titleResId);
        }
    }

    public static class Navigator {
        /**
         * True when the manifest names a parent activity for the given one; the style is the
         * navigation style that asks.
         */
        public boolean hasParent(final Activity activity, final String style) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }
}
