/*
 * Fragment pager adapter that reports zero pages and returns no fragment, so a pager using it
 * shows nothing unless a subclass overrides both methods.
 */
package com.ixlevan.android.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class RCPagerAdapter extends FragmentPagerAdapter {

	public RCPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Fragment getItem(int pos) {
		return null;
	}

}
