/*
 * Inflates the bar's layout into itself and finds its seven clickable views. Every click goes
 * through one onClick, which calls the matching entry method of TitleBarCallback. Each entry
 * method heads a chain of default methods, so a screen can override whichever name it uses and the
 * click still reaches it. Overriding an earlier name in a chain stops the later ones from being
 * called. The remaining methods set text, images, visibility and enabled state on the child views,
 * and showing the left text hides the left image and the reverse.
 */
package com.ixlevan.android.titlebar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.android.R;

/**
 * The screens' top bar: a left text or image button, the title, a right text button and up to three
 * right images (first, second, and the "more" image). Clicks go to the TitleBarCallback.
 */
public class LorsaTecTitleBar extends RelativeLayout implements View.OnClickListener {

    /**
     * The bar's clicks. Each click calls the first method; its default hands on to the names that
     * screens implement for the same button.
     */
    public interface TitleBarCallback {
        /**
         * The left image and the left text both lead to onLeftButtonClick, then
         * onLeftButtonClicked, onBackClicked and onCancelClicked, which does nothing.
         */
        default void onLeftImageClick() { onLeftButtonClick(); }
        default void onLeftTextClick() { onLeftButtonClick(); }
        default void onLeftButtonClick() { onLeftButtonClicked(); }
        default void onLeftButtonClicked() { onBackClicked(); }
        default void onBackClicked() { onCancelClicked(); }
        default void onCancelClicked() { }
        /**
         * The right text passes through onRightButtonClick, onRightButtonClicked, onRightClick and
         * onSendClicked before entering the More chain.
         */
        default void onRightTextClick() { onRightButtonClick(); }
        default void onRightButtonClick() { onRightButtonClicked(); }
        default void onRightButtonClicked() { onRightClick(); }
        default void onRightClick() { onSendClicked(); }
        /** The right text stands for the More button (Cancel in edit mode), so it ends where More's click does. */
        default void onSendClicked() { onMoreClicked(); }
        /**
         * The More image joins the chain at onMoreClicked, then goes to onMoreButtonClick and the
         * empty onMoreClick.
         */
        default void onRightImageClick() { onMoreClicked(); }
        default void onMoreClicked() { onMoreButtonClick(); }
        default void onMoreButtonClick() { onMoreClick(); }
        default void onMoreClick() { }
        /**
         * The first right image goes to onEditClick, onEditClicked, then the empty
         * onFiltersClicked.
         */
        default void onRightFirstImageClick() { onEditClick(); }
        default void onEditClick() { onEditClicked(); }
        default void onEditClicked() { onFiltersClicked(); }
        default void onFiltersClicked() { }
        /**
         * The second right image goes to onDeleteClick, onClearClicked, onAddClick, then the empty
         * onAddClicked.
         */
        default void onRightSecondaryButtonClick() { onDeleteClick(); }
        default void onDeleteClick() { onClearClicked(); }
        default void onClearClicked() { onAddClick(); }
        default void onAddClick() { onAddClicked(); }
        default void onAddClicked() { }
        default void onTitleClick() { onTitleClicked(); }
        default void onTitleClicked() { }
    }

    protected TextView leftText;
    protected ImageView leftImage;
    protected TextView title;
    protected TextView rightText;
    protected ImageView rightImage;
    protected ImageView rightFirstImage;
    protected ImageView rightSecondImage;
    /**
     * The title's container, not the title text, is the view that takes title clicks.
     */
    protected View titleLayout;
    protected TitleBarCallback callback;
    /**
     * This class only stores and returns the screen name.
     */
    private String screenName;

    public LorsaTecTitleBar(Context context) {
        this(context, null);
    }

    public LorsaTecTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaches the layout to this view, which must happen before the lookups below. Every id
        // looked up must exist in title_bar, because each view gets a listener right after.
        LayoutInflater.from(context).inflate(R.layout.title_bar, this, true);
        setBackgroundColor(getResources().getColor(R.color.bgTitleBar));
        leftText = (TextView) findViewById(R.id.btnTopLeft);
        leftImage = (ImageView) findViewById(R.id.btnTopLeftImage);
        title = (TextView) findViewById(R.id.title);
        titleLayout = findViewById(R.id.title_layout);
        rightText = (TextView) findViewById(R.id.btnTopRight);
        rightImage = (ImageView) findViewById(R.id.top_menu_more_item);
        rightFirstImage = (ImageView) findViewById(R.id.btnTopRightFirstImage);
        rightSecondImage = (ImageView) findViewById(R.id.btnTopRightSecondImage);
        for (View v : new View[]{leftText, leftImage, titleLayout, rightText, rightImage, rightFirstImage, rightSecondImage}) {
            v.setOnClickListener(this);
        }
        if (attrs != null) {
            // An android:text attribute set on the bar in XML becomes the title. Without one, the
            // layout's own title text stays.
            android.content.res.TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            CharSequence text = a.getText(0);
            a.recycle();
            if (text != null) {
                title.setText(text);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Without a callback, all clicks are ignored.
        if (callback == null) {
            return;
        }
        // Views are matched by reference, so changing a view's id with setRightImageId does not
        // change where its click goes.
        if (v == leftImage) {
            callback.onLeftImageClick();
        } else if (v == leftText) {
            callback.onLeftTextClick();
        } else if (v == rightText) {
            callback.onRightTextClick();
        } else if (v == rightImage) {
            callback.onRightImageClick();
        } else if (v == rightFirstImage) {
            callback.onRightFirstImageClick();
        } else if (v == rightSecondImage) {
            callback.onRightSecondaryButtonClick();
        } else if (v == titleLayout) {
            callback.onTitleClick();
        }
    }

    public void setButtonsClickCallback(TitleBarCallback callback) {
        this.callback = callback;
    }

    public void setCurrentScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setText(int resId) {
        title.setText(resId);
    }

    public void setText(CharSequence text) {
        title.setText(text);
    }

    public CharSequence getTitleText() {
        return title.getText();
    }

    public void setTitleVisibility(int visibility) {
        title.setVisibility(visibility);
    }

    /**
     * Replaces this bar's own listener on the title container, so title clicks no longer reach the
     * callback's onTitleClick. Passing null also makes the container unclickable.
     */
    public void setTitleOnClickListener(View.OnClickListener listener) {
        titleLayout.setOnClickListener(listener);
        titleLayout.setClickable(listener != null);
    }

    public void setLeftText(int resId) {
        leftText.setText(resId);
        leftText.setVisibility(VISIBLE);
        leftImage.setVisibility(GONE);
    }

    public void setLeftImageVisible() {
        leftImage.setVisibility(VISIBLE);
        leftText.setVisibility(GONE);
    }

    public void setLeftImageRes(int resId) {
        leftImage.setImageResource(resId);
        setLeftImageVisible();
    }

    /**
     * Showing the right text needs no other call. hideRightButton or setRightVisibility hides it
     * again.
     */
    public void setRightText(int resId) {
        rightText.setText(resId);
        rightText.setVisibility(VISIBLE);
    }

    public void setRightVisibility(int visibility) {
        rightText.setVisibility(visibility);
    }

    public void hideRightButton() {
        rightText.setVisibility(GONE);
    }

    public void setRightBtnEnabled(boolean enabled) {
        rightText.setEnabled(enabled);
    }

    public void setRightImageVisibility(int visibility) {
        rightImage.setVisibility(visibility);
    }

    /**
     * Unlike setRightFirstImageRes, this leaves the More image's visibility as it is.
     */
    public void setRightImageRes(int resId) {
        rightImage.setImageResource(resId);
    }

    public void setRightImageContentDesc(String description) {
        rightImage.setContentDescription(description);
    }

    public void setRightImageId(int id) {
        rightImage.setId(id);
    }

    public void setRightImageBtnEnabled(boolean enabled) {
        rightImage.setEnabled(enabled);
    }

    public void setRightFirstImageRes(int resId) {
        rightFirstImage.setImageResource(resId);
        rightFirstImage.setVisibility(VISIBLE);
    }

    public void setRightFirstImageDesc(String description) {
        rightFirstImage.setContentDescription(description);
    }

    public void setRightFirstImageResVisiblility(int visibility) {
        rightFirstImage.setVisibility(visibility);
    }

    public void setRightFirstImageResEnabled(boolean enabled) {
        rightFirstImage.setEnabled(enabled);
    }

    /**
     * This also leaves visibility unchanged; setRightSecondImageResVisiblility shows the image.
     */
    public void setRightSecondImageRes(int resId) {
        rightSecondImage.setImageResource(resId);
    }

    public void setRightSecondImageDesc(String description) {
        rightSecondImage.setContentDescription(description);
    }

    public void setRightSecondImageResVisiblility(int visibility) {
        rightSecondImage.setVisibility(visibility);
    }

    public void setRightSecondImageResEnabled(boolean enabled) {
        rightSecondImage.setEnabled(enabled);
    }

    public void setHeaderPhotoViewVisibility(int visibility) {
        // Subclasses can fill this photo container from the layout; RCProfileTitle adds the user's
        // photo to it.
        View photo = findViewById(R.id.layout_photo);
        photo.setVisibility(visibility);
    }

    /** Selects the bar's filter (tab) by index; a bar without filters has none to select. */
    public void selectTabIndex(int index) {
    }

    /** Lays the buttons out again after their visibility or images changed. */
    public void refresh() {
        requestLayout();
        invalidate();
    }

    /**
     * An alias of refresh().
     */
    public void refreshButtons() {
        refresh();
    }

    public void refreshRightImage() {
        rightImage.invalidate();
    }

    /**
     * Only redraws the More image and does not request a new layout.
     */
    public void updateRightImage() {
        refreshRightImage();
    }
}
