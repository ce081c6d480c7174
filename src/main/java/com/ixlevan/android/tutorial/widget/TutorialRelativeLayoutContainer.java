/*
 * RelativeLayout that wraps its click listener in a GroupClickListener and pushes every visibility
 * change down to its direct children before applying it to itself.
 */
package com.ixlevan.android.tutorial.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ixlevan.android.tutorial.GroupClickListener;

public class TutorialRelativeLayoutContainer extends RelativeLayout {


    public TutorialRelativeLayoutContainer(Context context) {
        super(context);
    }

    public TutorialRelativeLayoutContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TutorialRelativeLayoutContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs,defStyleAttr);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Unlike the tutorial widgets, this uses GroupClickListener and offers no public wrap
        // method; a null listener is wrapped too.
        super.setOnClickListener(new GroupClickListener(l));
    }

    @Override
    public void setVisibility(int visibility) {
        // Only direct children are set, and each child's own value is overwritten, so a child
        // hidden on its own becomes visible again when the container is shown.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(visibility);
        }
        // Children change first, then the container itself.
        super.setVisibility(visibility);
    }
}
