package com.ixlevan.android.eventdetail;

import android.content.Context;
import android.util.AttributeSet;

import com.ixlevan.android.R;
import com.ixlevan.android.titlebar.CaptionedImageButton;

/**
 * The details' favourite button: under the star image that the code sets, it shows what a touch
 * does, "Add to favorite" or "Remove from favorite", and says the same as its description.
 */
public class FavoriteButton extends CaptionedImageButton {

    public FavoriteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        setContentDescription(getContext().getString(resId == R.drawable.contact_detail_fav_yes_selector
                ? R.string.accessibility_remove_from_favorite : R.string.accessibility_add_to_favorite));
    }
}
