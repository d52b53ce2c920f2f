/*
 * A checkbox preference whose title may wrap onto several lines instead of being cut to a single
 * line.
 */
package com.caldedex.tibbilqulub;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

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

  public CustomCheckboxPreference(Context context, AttributeSet attrs,
      int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public final void onBindViewHolder(PreferenceViewHolder viewHolder) {
    super.onBindViewHolder(viewHolder);
    // The framework title id is looked up after super has bound the view; layouts without that
    // view are left unchanged.
    TextView titleView = (TextView) viewHolder.findViewById(android.R.id.title);
    if (titleView != null) {
      titleView.setSingleLine(false);
    }
  }

}
