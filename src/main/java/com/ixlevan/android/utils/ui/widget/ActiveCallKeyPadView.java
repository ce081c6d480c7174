/*
 * Compound call-screen button made of an icon ImageView and a label TextView inside a container
 * LinearLayout inflated from a layout. Label, icon, background and whether to announce selection
 * state come from styled attributes. Enabled state, label text and clicks are routed to the inner
 * views. Each enable or text change rebuilds the container's accessibility description from the
 * label and the button's selected state.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.ixlevan.android.R;
import com.ixlevan.android.ResourceIds;

public class ActiveCallKeyPadView extends LinearLayout {

  private ImageView button;
  private TextView textView;
  private LinearLayout container;

  private String label = "";
  private Drawable background;
  private Drawable icon;
  private boolean announceSelectionStatus;

  public ActiveCallKeyPadView(Context context, AttributeSet attrs) {
    super(context, attrs);

    setOrientation(VERTICAL);

    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(R.layout.active_call_key_pad_view, this);

    this.button = (ImageView) findViewById(R.id.btn);
    this.textView = (TextView) findViewById(R.id.text);
    this.container = (LinearLayout) findViewById(R.id.pad_view_container);

    // Indices 0 to 3 of this styleable array are read below; selection announcing defaults to true
    // when that attribute is absent.
    TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.activeCallKeyPadViewAttrs, 0, 0);

    label = a.getString(3);
    icon = a.getDrawable(2);
    background = a.getDrawable(1);
    announceSelectionStatus = a.getBoolean(0, true);

    // Recycled only after every value has been read into a field, since the array cannot be used
    // afterwards.
    a.recycle();

    updateViews();
  }

  private void updateViews() {
    // Only attributes that were supplied override the layout's own icon and background.
    if (icon != null) {
      button.setImageDrawable(icon);
    }

    if (background != null) {
      button.setBackgroundDrawable(background);
    }

    textView.setText(label);
  }

  /**
   * Hands the listener to g.a with the inner container instead of calling the superclass, so this
   * view's own click listener is never set.
   */
  public void setOnClickListener(OnClickListener l) {
    g.a(container, l);
  }

  public void setText(int resId) {
    textView.setText(resId);
    refreshContentDescription();
  }

  /**
   * Only the three inner views change state; this layout's own enabled flag is left as it was. The
   * description is refreshed because it depends on whether the label is enabled.
   */
  public void setEnabled(boolean enabled) {
    button.setEnabled(enabled);
    textView.setEnabled(enabled);
    container.setEnabled(enabled);
    refreshContentDescription();
  }

  public void setIsNeedAnnounceSelectionStatus(boolean isNeedAnnounceSelectionStatus) {
    this.announceSelectionStatus = isNeedAnnounceSelectionStatus;
  }

  public void setDrawable(int id) {
    button.setImageResource(id);
  }

  public void setBackground(int id) {
    button.setBackgroundResource(id);
  }

  /**
   * An empty description falls back to the label text. Example: enabled, announcing and selected
   * gives the accessibility_call_button_on string with the label. Disabled or not announcing uses
   * the plain description.
   */
  public void setContentDescription(String description, boolean isSelected) {
    if (TextUtils.isEmpty(description)) {
      description = textView.getText().toString();
    }
    if (textView.isEnabled() && announceSelectionStatus) {
      if (isSelected) {
        container.setContentDescription(
            getContext().getString(R.string.accessibility_call_button_on, description));
      } else {
        container.setContentDescription(
            getContext().getString(R.string.accessibility_call_button_off, description));
      }
    } else {
      container.setContentDescription(description);
    }
  }

  /**
   * Overload taking a String; it reads the selected state from the icon button.
   */
  public void setContentDescription(String description) {
    setContentDescription(description, button.isSelected());
  }

  private void refreshContentDescription() {
    setContentDescription(null);
  }
}
