/*
 * Checks under Robolectric that binding a CustomCheckboxPreference to a row turns off single-line
 * mode on the row's android.R.id.title view, so a long title can wrap onto more lines.
 */
package com.caldedex.tibbilqulub;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

  @Test
  public void boundTitleWraps() {
    Context context = RuntimeEnvironment.getApplication();
    LinearLayout row = new LinearLayout(context);
    TextView title = new TextView(context);
    title.setId(android.R.id.title);
    // The title starts out single-line, so the final assertion can only pass if binding changes
    // it.
    title.setSingleLine(true);
    row.addView(title);
    CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
    preference.setTitle("A title long enough to need a second line");

    // The hand-built row stands in for an inflated preference layout, and the title is reached
    // through the id set above.
    preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

    assertFalse(title.isSingleLine());
  }
}
