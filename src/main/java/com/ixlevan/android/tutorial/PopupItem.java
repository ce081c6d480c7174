package com.ixlevan.android.tutorial;

import android.view.View;

/**
 * A popup shown over a given view, with its content inflated from a layout.
 */
public class PopupItem extends TipItem {
    private final View targetView;
    private final int contentLayout;

    public PopupItem(View targetView, int contentLayout) {
        this.targetView = targetView;
        this.contentLayout = contentLayout;
    }

    public View getTargetView() {
        return targetView;
    }

    public int getContentLayout() {
        return contentLayout;
    }
}
