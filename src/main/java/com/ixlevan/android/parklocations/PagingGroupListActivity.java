/*
 * Hosts the paging-group screen by inflating a fixed layout on a swipe-back activity, and turns
 * off resume tracking by returning true.
 */
package com.ixlevan.android.parklocations;

import android.os.Bundle;

import com.lorsatec.android.activity.SwipeBackFragmentActivity;
import com.ixlevan.android.R;

public class PagingGroupListActivity extends SwipeBackFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paging_group_list_layout);
    }

	@Override
	protected boolean isResumeTrackingDisabled() {
		return true;
	}

}
