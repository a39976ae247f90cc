/*
 * Lets a checkbox preference show its title on several lines by changing the title view each time
 * the row is bound; the four constructors just pass their arguments to the superclass.
 */
package com.tortenia.alaza;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Customised {@link CheckBoxPreference} for allowing the title to be shown as multi-line.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The superclass binds the row first, so the title text is set before its line mode is
        // changed.
        super.onBindViewHolder(holder);
        // Get the title view (if present).
        final TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        // A layout with no view of this id is left as it is.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }

}
