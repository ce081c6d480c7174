package com.ixlevan.android.ibo;

import android.os.Bundle;
import android.view.Window;

import com.lorsatec.android.activity.SwipeBackFragmentActivity;
import com.ixlevan.android.R;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

/**
 * Hosts DialingPlanFragment. The header shows the fragment's title and its save action, and the
 * action hands back to the fragment.
 */
public class DialingPlanActivity extends SwipeBackFragmentActivity implements HeaderViewBase.HeaderButtons {

    /**
     * Implemented by the hosted fragment.
     */
    public interface Callbacks {
        int getTitleResId();

        int getHeaderActionResId();

        void onSave();
    }

    protected HeaderViewBase titleBar;
    private Callbacks callbacks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialing_plan_activity);
        titleBar = (HeaderViewBase) findViewById(R.id.header);
        titleBar.setButtonsClickCallback(this);
        titleBar.setTitleLayoutOnClickListener(null);
        DialingPlanFragment fragment = (DialingPlanFragment) getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
        if (fragment == null) {
            fragment = new DialingPlanFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, fragment).commitNow();
        }
        callbacks = fragment;
    }

    /**
     * Called before onCreate by the tablet screen, which shows as a dialog-sized window.
     */
    protected void prepareWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void refreshHeader() {
        titleBar.setText(callbacks.getTitleResId());
        titleBar.setRightText(callbacks.getHeaderActionResId());
    }

    protected boolean isRightTextEnabled() {
        return callbacks.getHeaderActionResId() != 0;
    }

    @Override
    public void onBackButtonClick() {
        finish();
    }

    @Override
    public void onRightButtonClick() {
        callbacks.onSave();
    }
}
