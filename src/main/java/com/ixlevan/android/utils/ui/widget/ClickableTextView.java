/*
 * Shows text on one line, cut to a pixel width, with a separate dots view shown when the text was
 * cut. Tapping the dots expands the text to up to ten lines and locks it. availableWidth starts as
 * the screen width minus three times the dots text width, and setWidth can subtract more once.
 * While locked, setText is ignored. setDotsGone redoes the view setup and unlocks.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.ixlevan.android.DisplayConfig;
import com.ixlevan.android.R;
import com.ixlevan.android.ResourceIds;

/**
 * Shows ellipsized text with appended tap for more link. Manages internal text view and logic of
 * clicking, ellipsizing of long text, etc.
 */
public class ClickableTextView extends LinearLayout {
  private static int defaultColor = Color.BLACK;

  private int textColor = defaultColor;
  private float textSize = 0;
  private TextView mainTextView;
  private TextView dotsTextView;
  private String fullText = "";
  private boolean expanded = false;
  private String currentText;
  private View customView;
  private int availableWidth = 0;
  private String fontStyle = "";
  private boolean widthAdjusted = false;
  private boolean locked = false;

  public ClickableTextView(Context context) {
    super(context);
    initViews(context);
  }

  public ClickableTextView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Only indices 4 (size, default 16), 5 (font style) and 2 (colour) are read; an absent size
    // leaves textSize at 0.
    TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.clickableTextViewAttrs, 0, 0);

    int N = a.getIndexCount();
    for (int i = 0; i < N; ++i) {
      int attr = a.getIndex(i);

      switch (attr) {
        case 4:
          textSize = a.getDimension(attr, 16);
          break;
        case 5:
          fontStyle = a.getString(5);
          break;
        case 2:
          textColor = a.getColor(attr, defaultColor);
          break;
      }
    }
    a.recycle();

    initViews(context);
  }

  /**
   * Re-running initViews restores the single-line layout, the hidden dots and the base width,
   * undoing expandText. Resetting the flags lets setWidth and setText act again.
   */
  public void setDotsGone(Context context) {
    initViews(context);
    widthAdjusted = false;
    locked = false;
  }

  private void initViews(Context context) {
    // Inflated only once, so repeated calls reuse the same children instead of adding more.
    if (customView == null) {
      customView = inflate(context, R.layout.customtext, this);
    }

    customView.setFocusable(true);
    customView.setFocusableInTouchMode(true);
    dotsTextView = (TextView) findViewById(R.id.mainDots);
    dotsTextView.setVisibility(GONE);
    dotsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    dotsTextView.setTextColor(textColor);
    dotsTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    g.a(dotsTextView, new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!expanded) {
          expandText();
        }
      }
    });

    mainTextView = (TextView) findViewById(R.id.mainText);
    if ("bold".equals(fontStyle)) {
      mainTextView.getPaint().setFakeBoldText(true);
    }
    mainTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    mainTextView.setTextColor(textColor);

    // Depends on the dots view's text, so it runs after the dots view has been looked up.
    availableWidth = DisplayConfig.screenWidth - measureDotsWidth() * 3;
    LayoutParams params = new LayoutParams(availableWidth, LayoutParams.WRAP_CONTENT);

    mainTextView.setSingleLine(true);
    mainTextView.setLayoutParams(params);
  }

  /**
   * Applies only on the first call since the last reset; later calls are ignored until
   * setDotsGone.
   */
  public void setWidth(int width) {
    if (!widthAdjusted) {
      widthAdjusted = true;
      availableWidth -= width;
      LayoutParams params = new LayoutParams(availableWidth, LayoutParams.WRAP_CONTENT);
      mainTextView.setSingleLine(true);
      mainTextView.setLayoutParams(params);
    }
  }

  private int measureDotsWidth() {
    return (int) dotsTextView.getPaint().measureText(dotsTextView.getText().toString());
  }

  public void setText(String text) {
    if (!locked) {
      if (text == null) {
        text = "";
      }
      currentText = text;
      expanded = false;
      fullText = text;
      mainTextView.setText(currentText);
      mainTextView.measure(getMeasuredWidth(), getMeasuredHeight());
      dotsTextView.setVisibility(GONE);

      // breakText counts the characters that fit in availableWidth, and fewer than the full length
      // means the text was cut. Example: 40 characters of which 25 fit shows the dots and the
      // first 25 characters.
      if (ellipsizeText(currentText, mainTextView).length() < mainTextView.length()) {
        dotsTextView.setVisibility(VISIBLE);
        mainTextView.measure(getMeasuredWidth(), getMeasuredHeight());

        String truncated = ellipsizeText(currentText, mainTextView);

        mainTextView.setText(truncated);
      }
    }
  }

  private void expandText() {
    // Locking first keeps any later setText from collapsing the expanded text.
    locked = true;
    // INVISIBLE rather than GONE keeps the space the dots took in the layout.
    dotsTextView.setVisibility(INVISIBLE);
    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    mainTextView.setSingleLine(false);
    mainTextView.setMaxLines(10);
    mainTextView.setLayoutParams(params);
    mainTextView.setText(currentText);
    expanded = true;
  }

  private String ellipsizeText(String text, TextView textView) {
    // Measures forward from the start of the text, so the kept part is always a prefix.
    return text.substring(0, textView.getPaint().breakText(text, true, availableWidth, null));
  }
}
