package com.ixlevan.android.titlebar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.ixlevan.android.R;
import com.ixlevan.android.utils.ui.widget.HeaderPhotoView;

/**
 * Title bar with the user's photo (the keypad screen).
 */
public class RCProfileTitle extends LorsaTecTitleBar {
    public RCProfileTitle(Context context) {
        this(context, null);
    }

    public RCProfileTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        // the user's avatar, which RCFragment finds by its id and keeps up to date
        HeaderPhotoView photo = new HeaderPhotoView(context, null);
        photo.setId(R.id.title_bar_photo);
        photo.setContentDescription(context.getString(R.string.my_profile_title));
        ((ViewGroup) findViewById(R.id.layout_photo)).addView(photo);
    }
}
