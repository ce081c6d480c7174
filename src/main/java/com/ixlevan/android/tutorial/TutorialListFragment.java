package com.ixlevan.android.tutorial;

import android.support.v4.app.ListFragment;

/**
 * List fragment whose views the host's tips may point at: it becomes the host's tip fragment while
 * resumed and shown.
 */
public class TutorialListFragment extends ListFragment {

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            becomeTipFragment();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && isResumed()) {
            becomeTipFragment();
        }
    }

    private void becomeTipFragment() {
        if (getActivity() instanceof TutorialFragmentActivity) {
            ((TutorialFragmentActivity) getActivity()).setFragment(this);
        }
    }
}
