/*
 * Checkbox preference whose title can wrap over several lines instead of being cut to one; each
 * constructor just passes its arguments to the superclass.
 */
package com.ralrorel.badbunny;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context,
            AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context,
            AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
            int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * The title is changed after the superclass has bound the row; the null check covers layouts
     * without an android.R.id.title view.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView title = (TextView) holder.findViewById(android.R.id.title);
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
