package com.ixlevan.android.eventdetail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.ixlevan.android.R;

/**
 * The details' favourite button: under the star image that the code sets, it shows what a touch
 * does, "Add to favorite" or "Remove from favorite", and says the same as its description.
 */
public class FavoriteButton extends ImageButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FavoriteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        paint.setColor(0xFF212121);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        setContentDescription(getContext().getString(resId == R.drawable.contact_detail_fav_yes_selector
                ? R.string.accessibility_remove_from_favorite : R.string.accessibility_add_to_favorite));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getContentDescription() != null) {
            canvas.drawText(getContentDescription().toString(), getWidth() / 2f,
                    getHeight() - getPaddingBottom() / 3f, paint);
        }
    }
}
