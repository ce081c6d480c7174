/*
 * Row layout whose whole area toggles a CheckBox child found by R.id.checkbox.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.ixlevan.android.R;

public class CheckBoxWidget extends LinearLayout {

  private CheckBox checkBox;

  public CheckBoxWidget(Context context) {
    super(context);
  }

  public CheckBoxWidget(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onFinishInflate() {
    setDrawingCacheEnabled(true);
    setAlwaysDrawnWithCacheEnabled(true);
    this.checkBox = (CheckBox) findViewById(R.id.checkbox);
    // The box takes no clicks or focus of its own, so taps land on the row and toggle it through
    // performClick.
    this.checkBox.setClickable(false);
    this.checkBox.setFocusable(false);
  }

  @Override
  public boolean performClick() {
    // Toggled before super.performClick, so a click listener sees the new checked state.
    checkBox.setChecked(!checkBox.isChecked());
    return super.performClick();
  }

  @Override
  public void setPressed(boolean pressed) {
    super.setPressed(pressed);
  }
}
