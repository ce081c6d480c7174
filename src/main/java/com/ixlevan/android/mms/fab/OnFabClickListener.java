package com.ixlevan.android.mms.fab;

import android.view.View;

/**
 * 可用于定制FAB实现的点击事件回调接口
 */
public interface OnFabClickListener {
    /**
     * FAB被点击时执行的操作。
     *
     * @param fab 被点击的浮动按钮
     */
    void onClick(View fab);
}
