/*
 * A three-button bar that tracks which filter is active (1 documents, 2 drafts, 3 outbox) and
 * reports clicks to a DocumentsFilterCallback. onClick maps a button id to a filter number and
 * runs setActiveFilter, which stores the number and unchecks the other two buttons. It then calls
 * the matching callback method. Owners can also set check state directly with setFiltered, the
 * set…Checked methods and setFilterOnCheckedState, and can show an outbox count on the right
 * button.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.appdynamics.eumagent.runtime.g;
import com.ixlevan.android.R;

public class DocumentsFilterBar extends LinearLayout implements View.OnClickListener {

	public interface DocumentsFilterCallback {
		void onDocumentsSelected();
		void onDraftsSelected();
		void onOutboxSelected();
	}
	
	/**
	 * Optional; it is cleared on detach, so it must be set again after reattaching.
	 */
	private DocumentsFilterCallback callback = null;
	
	// 1 = left (documents), 2 = middle (drafts), 3 = right (outbox)
	private int filterType = 1;
	
	private MessagesBarControl leftButton = null;
	private MessagesBarControl middleButton= null;
	private MessagesBarControl rightButton= null;
	
	
	/**
	 * Inflates nothing, so the button fields stay null; only the two-argument constructor builds
	 * the children.
	 */
	public DocumentsFilterBar(Context context) {
		super(context);
	}

	public DocumentsFilterBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initViews(context,attrs);
	}
	
	private void initViews(Context context, AttributeSet attrs) {
		DocumentsFilterBar.inflate(context,R.layout.documents_bar,this);
		
		leftButton = (MessagesBarControl)this.findViewById(R.id.btn_left);
		middleButton = (MessagesBarControl)this.findViewById(R.id.btn_middle);
		rightButton = (MessagesBarControl)this.findViewById(R.id.btn_right);

        g.a(leftButton, this);
        g.a(middleButton,this);
        g.a(rightButton,this);

		this.setClickable(true);
		this.setFocusable(true);
		
		setFiltered(1);
		leftButton.setUnchecked();
		middleButton.setUnchecked();
		rightButton.setUnchecked();
		
	}

	
	public void setDocumentsCallback(DocumentsFilterCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * Does nothing when the filter is already active, and never touches the chosen button's own
	 * check state. Since filterType starts at 1, a first click on the left button changes no
	 * button but still reaches the callback.
	 */
	public void setActiveFilter(int filter) {
		if (filter != filterType) {
			filterType = filter;
			switch (this.filterType) {
			case 1:
				middleButton.setUnchecked();
				rightButton.setUnchecked();
				break;
			case 2:
				leftButton.setUnchecked();
				rightButton.setUnchecked();
				break;
			case 3:
				leftButton.setUnchecked();
				middleButton.setUnchecked();
				break;
			}
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		callback = null;
	}
	
	@Override
	public void onClick(View v) {
		// Any id other than the three buttons falls back to the documents filter.
		switch (v.getId()) {
		case R.id.btn_left:
			setActiveFilter(1);
			if (callback != null) {
				callback.onDocumentsSelected();
				}
			break;
		case R.id.btn_middle:
			setActiveFilter(2);
			if (callback != null) {
				callback.onDraftsSelected();
				}
			break;
		case R.id.btn_right:
			setActiveFilter(3);
			if (callback != null) {
				callback.onOutboxSelected();
			}
			break;
		default:
			setActiveFilter(1);
			if (callback != null) {
				callback.onDocumentsSelected();
			}
			break;
		}

	}

	/**
	 * Checks one button without unchecking the others or updating filterType; numbers outside 1–3
	 * do nothing.
	 */
	public synchronized void setFiltered(int type) {
		switch (type) {
		case 1:
			leftButton.setChecked();
			break;
		case 2:
			middleButton.setChecked();
			break;

		case 3:
			rightButton.setChecked();
			break;
		}
	}

	public int getFilterType() {
		return filterType;
	}
	
	/**
	 * The count is shown on the right (outbox) button; setOutboxRead sets it back to 0.
	 */
	public void setCountOutbox(int count) {
		rightButton.setIndicationValue(count);
	}
	public void setOutboxRead() {
		rightButton.setIndicationValue(0);	
	}
	
	
	public boolean isAllUnchecked() {
		return !leftButton.isChecked() && !middleButton.isChecked() && !rightButton.isChecked();
	}
	
	public boolean isAllChecked() {
		return leftButton.isChecked() && middleButton.isChecked() && rightButton.isChecked();
	}
	
	public void setDocumentsChecked() {
		leftButton.setChecked();
		middleButton.setUnchecked();
		rightButton.setUnchecked();
	}
	
	public void setDraftsChecked() {
		leftButton.setUnchecked();
		middleButton.setChecked();
		rightButton.setUnchecked();
	}
	
	public void setOutboxChekced() {
		leftButton.setUnchecked();
		middleButton.setUnchecked();
		rightButton.setChecked();
	}
	
	/**
	 * Same unchecking as setActiveFilter, but without the equality guard and without storing the
	 * filter.
	 */
	public void setFilterOnCheckedState(int filter) {
		switch (filter) {
		case 1:
			middleButton.setUnchecked();
			rightButton.setUnchecked();
			break;
		case 2:
			leftButton.setUnchecked();
			rightButton.setUnchecked();
			break;
		case 3:
			leftButton.setUnchecked();
			middleButton.setUnchecked();
			break;
		}
	}
}
