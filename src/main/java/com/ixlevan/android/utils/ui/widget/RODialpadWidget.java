/*
 * Stacks its children in a single column from top to bottom, filling the whole height: the height
 * is split into one more share than there are rows, each row takes one share and the second row
 * takes two plus the rounding remainder. Measurement sizes each child unconstrained and bases the
 * requested height on the first child.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RODialpadWidget extends ViewGroup {

	private final int columns = 1;
	private int paddingTop = 0;
	private int paddingLeft = 0;
	private int paddingRight = 0;
    private int paddingBottom = 0;

    public RODialpadWidget(Context context) {
		super(context);
	}

	public RODialpadWidget(Context context, AttributeSet attributes) {
		super(context, attributes);
	}

	public RODialpadWidget(Context context, AttributeSet attributes,
			int defaultTheme) {
		super(context, attributes, defaultTheme);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		int cellTop = paddingTop;
		int rows = getRowCount();
		// With a height of 1000 and six children, the share is 1000 / 7 = 142 and the remainder
		// 1000 - 7 * 142 = 6, so the second row is 290 and the rows add up to 1000.
		int cellHeight = (getHeight() - paddingBottom - paddingTop) / (rows + 1);
		int cellWidth = (getWidth() - paddingLeft - paddingRight) / columns;

		int newCellHeight = getHeight() - (rows+1)*cellHeight;
		for (int row = 0; row < rows; row++) {

      int cellLeft = paddingLeft;
      // The second row gets twice the cell height plus the rounding remainder.
      int rowHeight = cellHeight;
      if (row == 1) {
          rowHeight = 2 * cellHeight;
          rowHeight = rowHeight + newCellHeight;
      }

			for (int col = 0; col < columns; col++) {
				final int index = row * columns + col;
				if (index >= getChildCount()) {
					break;
				}
				getChildAt(index).layout(cellLeft, cellTop, cellLeft + cellWidth,
						cellTop + rowHeight);
				cellLeft += cellWidth;
			}
			cellTop += rowHeight;
		}
	}

	private int getRowCount() {
		// With one column the row count equals the child count.
		return (getChildCount() + 1 - 1) / columns;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		final int availableWidth = paddingLeft + paddingRight;
		final int availableHeight = paddingTop + paddingBottom;

		// At least one child is needed, since getChildAt(0) returns null otherwise.
		View childView = getChildAt(0);
		// A spec of 0 is UNSPECIFIED, so each child reports its preferred size.
		childView.measure(0, 0);

		for (int idx = 1; idx < getChildCount(); idx++) {
			getChildAt(idx).measure(0, 0);
		}

		// resolveSize fits the wanted size to the parent's spec; this height counts the second row
		// once, not twice.
		final int height = resolveSize(availableHeight
				+ (childView.getMeasuredHeight() * getRowCount()), heightSpec);
		final int width = resolveSize(availableWidth
				+ (childView.getMeasuredWidth() * columns), widthSpec);
		setMeasuredDimension(width, height);
	}
}
