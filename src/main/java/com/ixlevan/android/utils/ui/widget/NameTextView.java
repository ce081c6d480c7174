/*
 * Shows a list of names as a comma-separated line fitted to the view's width. The text is rebuilt
 * whenever the name list, the width or the padding changes, measuring each piece with the view's
 * paint. When all names fit they are joined; otherwise as many whole names as fit are kept with
 * room for an "and more" suffix giving the count left out, or the first name is cut short when not
 * even it fits.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.ixlevan.android.R;

import java.util.ArrayList;
import java.util.List;

public class NameTextView extends AppCompatTextView {

    private List<String> names = null;

    public NameTextView(Context context) {
        super(context);
    }

    public NameTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NameTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only width changes matter, since the fitted text depends on horizontal space alone.
        if (w != oldw) {
            updateText(w);
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        // Padding narrows the usable width, so the text is refitted at once.
        updateText(getWidth());
    }

    public void setNameList(List<String> nameList) {
        // Compared by reference: passing the same list again after changing its contents does not
        // refit. Before the view has a width, fitting waits for onSizeChanged.
        if (names != nameList) {
            names = nameList;

            if (getWidth() > 0) {
                updateText(getWidth());
            }
        }
    }

    private void updateText(int width) {
        if (names != null && names.size() != 0) {
            setText(buildEllipsizedText(width - (getPaddingLeft() + getPaddingRight()), getPaint(), names));
        } else {
            // With no names the current text is set again unchanged.
            CharSequence text = getText();
            if (text != null) {
                setText(text);
            }
        }
    }

    private String buildEllipsizedText(int maxWidth, Paint paint, List<String> names) {
        if (maxWidth <= 0) {
            return "";
        }

        // Empty names are dropped first, so counts and commas below only cover real names.
        List<String> nonEmptyNames = new ArrayList<>();
        for (String n : names) {
            if (!TextUtils.isEmpty(n)) {
                nonEmptyNames.add(n);
            }
        }
        names = nonEmptyNames;

        boolean isFullTextUsed = true;

        List<Integer> nameWidthList = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        int fullTextWidth = 0;

        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);

            if (TextUtils.isEmpty(name)) {
                continue;
            }

            if (i > 0) {
                name = ", " + name;
            }
            builder.append(name);

            // Each measured width includes the ", " prefix for every name after the first,
            // matching what the second pass appends.
            int nameWidth = (int) paint.measureText(name);
            nameWidthList.add(nameWidth);

            fullTextWidth += nameWidth;

            // Measuring stops at the first name that overflows, so the width list may be shorter
            // than the name list.
            if (fullTextWidth > maxWidth) {
                isFullTextUsed = false;
                break;
            }
        }

        if (isFullTextUsed) {
            return builder.toString();
        } else {
            String andMoreSample = getContext().getString(R.string.expandable_and_more_sample);
            String ellipsisFormat = getContext().getString(R.string.expandable_ellipsis);
            String ellipsisAndMoreFormat = getContext().getString(R.string.expandable_and_more_ellipsis);
            String ellipsisAndMoreBeforeTheFirstNameFormat = getContext().getString(R.string.expandable_ellipsis_and_more);

            float sampleWidth = paint.measureText(andMoreSample);
            float ellipsisWidth = paint.measureText(ellipsisFormat);
            builder.delete(0, builder.length());

            fullTextWidth = 0;

            for (int i = 0; i < nameWidthList.size(); i++) {
                String name = names.get(i);
                fullTextWidth += nameWidthList.get(i);

                // Example: maxWidth 100, widths 40, 50 and 30, suffix sample 20: the first name
                // fits (60), the second does not (110), so the text is the first name plus the
                // "and more" format with 2.
                if (fullTextWidth + sampleWidth <= maxWidth) {
                    if (i == 0) {
                        builder.append(name);
                    } else {
                        builder.append(", ").append(name);
                    }
                } else {
                    // Counts every name from i on, including those never measured.
                    int namesSkipped = names.size() - i;
                    if (i == 0) {
                        // A single name too wide is cut to leave room for the ellipsis; with more
                        // names it is cut to leave room for the suffix, whose count covers the
                        // names after the first.
                        if (names.size() == 1) {
                            String truncated = truncateToWidth(names.get(i), maxWidth - ellipsisWidth);

                            builder.append(truncated).append(ellipsisFormat);
                        } else if (names.size() > 1) {
                            String truncated = truncateToWidth(names.get(i), maxWidth - sampleWidth);

                            builder.append(truncated).append(String.format(ellipsisAndMoreBeforeTheFirstNameFormat, namesSkipped - 1));
                        }
                    } else {
                        builder.append(String.format(ellipsisAndMoreFormat, namesSkipped));
                    }
                    break;
                }
            }

            return builder.toString();
        }
    }

    /**
     * Returns the longest prefix of the text whose width stays below maxWidth.
     */
    private String truncateToWidth(String text, float maxWidth) {
        String truncated = "";

        // Grows the prefix one character at a time and drops the last character at the first
        // prefix whose width reaches maxWidth.
        for (int i = 1; i < text.length(); i++) {
            truncated = text.substring(0, i);

            if (getPaint().measureText(truncated) >= maxWidth) {
                truncated = text.substring(0, i - 1);
                break;
            }
        }

        return truncated;
    }

}
