/*
 * Inflates the header layout into itself, finds its buttons and sends their clicks through one
 * shared listener to a HeaderButtons callback; with no callback set, clicks do nothing. The
 * remaining setters change the title, visibility, enabled state and images of single views. For
 * replies, sendMessage sets a sending flag, shows progress, broadcasts the message to this app's
 * own package and posts a check that reports the finish only if the flag is still set;
 * cancelSending and resetSendState clear it, and isEnd and isCallEnded read it.
 */
package com.ixlevan.android.utils.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlevan.android.R;

/**
 * Header bar of a screen: back/left buttons, a title and right buttons. Clicks go to the
 * {@link HeaderButtons} callback. The reply screens also use it to send a reply message to the
 * ringing call and show the progress.
 */
public class HeaderViewBase extends LinearLayout {

    /** Header button clicks; implement those the screen shows. */
    public interface HeaderButtons {
        /**
         * Back falls through to the left button, so a screen that implements only
         * onLeftButtonClick handles both.
         */
        default void onBackButtonClick() {
            onLeftButtonClick();
        }

        default void onLeftButtonClick() {
        }

        default void onLeftSecondButtonClick() {
        }

        default void onTitleClick() {
        }

        default void onRightButtonClick() {
        }

        default void onRightSecondButtonClick() {
        }

        default void onExtraButtonClick() {
        }
    }

    public interface OnFinishSendListener {
        void onFinishSend();
    }

    /** Received by the incoming-call screen, which ends the call with this reply. */
    static final String ACTION_SEND_REPLY_MESSAGE = "com.android.action.ACTION_SEND_REPLY_MESSAGE";
    /**
     * Extra key under which sendMessage puts the reply text.
     */
    static final String EXTRA_REPLY_MESSAGE_CONTENT = "voip_reply_message_content";

    /**
     * Null until set; the shared click listener ignores every click while it is null.
     */
    private HeaderButtons callback;
    private OnFinishSendListener finishSendListener;
    private ImageView leftImage;
    private TextView leftText;
    private ImageView leftSecondImage;
    private View titleLayout;
    private TextView title;
    private ImageView slide;
    private ProgressBar progress;
    private ImageView extraImage;
    private ImageView rightFirstImage;
    private ImageView rightImage;
    private TextView rightText;
    /**
     * True from sendMessage until cancelSending or resetSendState; markSendFinished leaves it set.
     */
    private boolean sending;

    public HeaderViewBase(Context context) {
        super(context);
        init(context);
    }

    public HeaderViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The layout is inflated into this view; each id looked up below must exist in it, or the
        // loop that attaches listeners fails on null.
        inflate(context, R.layout.header_view_base, this);
        leftImage = (ImageView) findViewById(R.id.btnTopLeftImage);
        leftText = (TextView) findViewById(R.id.btnTopLeft);
        leftSecondImage = (ImageView) findViewById(R.id.btnTopLeftSecond);
        titleLayout = findViewById(R.id.title_layout);
        title = (TextView) findViewById(R.id.title);
        slide = (ImageView) findViewById(R.id.title_slide);
        progress = (ProgressBar) findViewById(R.id.header_progress);
        extraImage = (ImageView) findViewById(R.id.btnImportDeviceContact);
        rightFirstImage = (ImageView) findViewById(R.id.btnTopRightFirstImage);
        rightImage = (ImageView) findViewById(R.id.btnTopRightImage);
        rightText = (TextView) findViewById(R.id.btnTopRight);

        // One listener serves every button and tells them apart by comparing the clicked view with
        // each field.
        OnClickListener clicks = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback == null) {
                    return;
                }
                if (v == leftImage) {
                    callback.onBackButtonClick();
                } else if (v == leftText) {
                    callback.onLeftButtonClick();
                } else if (v == leftSecondImage) {
                    callback.onLeftSecondButtonClick();
                } else if (v == titleLayout) {
                    callback.onTitleClick();
                } else if (v == rightImage || v == rightText) {
                    callback.onRightButtonClick();
                } else if (v == rightFirstImage) {
                    callback.onRightSecondButtonClick();
                } else if (v == extraImage) {
                    callback.onExtraButtonClick();
                }
            }
        };
        // Every button gets the listener, including ones hidden at the moment, so showing one
        // later needs no extra wiring.
        for (View v : new View[]{leftImage, leftText, leftSecondImage, titleLayout, rightImage, rightText,
                rightFirstImage, extraImage}) {
            v.setOnClickListener(clicks);
        }
    }

    public void setButtonsClickCallback(HeaderButtons callback) {
        this.callback = callback;
    }

    /** Replaces the title's click handling; null makes the title not clickable. */
    public void setTitleLayoutOnClickListener(OnClickListener listener) {
        // Replaces the shared listener on the title, so onTitleClick is no longer called; passing
        // null also turns off clickability.
        titleLayout.setOnClickListener(listener);
        titleLayout.setClickable(listener != null);
    }

    public void setText(int resId) {
        title.setText(resId);
    }

    public void setText(CharSequence text) {
        title.setText(text);
    }

    /**
     * Same effect as setText with the text.
     */
    public void setNameText(CharSequence text) {
        title.setText(text);
    }

    /**
     * Also replaces any earlier callback.
     */
    public void setNameText(CharSequence text, HeaderButtons callback) {
        setNameText(text);
        setButtonsClickCallback(callback);
    }

    public void setTitleContentDescription(CharSequence description) {
        title.setContentDescription(description);
    }

    /** The title takes at least half of the screen width. */
    public void setTitleMinWidth(Activity activity) {
        // Half of the screen width in pixels; on a 1080 px wide screen the title gets at least 540
        // px.
        title.setMinWidth(activity.getResources().getDisplayMetrics().widthPixels / 2);
    }

    public void setSlideVisibility(int visibility) {
        slide.setVisibility(visibility);
    }

    public void setLeftImageVisible(boolean visible) {
        // INVISIBLE keeps the image's space, so the title does not shift when it is hidden.
        leftImage.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setLeftImageEnabled(boolean enabled) {
        leftImage.setEnabled(enabled);
    }

    public void setLeftImageResScaleType() {
        leftImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    public void setLeftText(int resId) {
        leftText.setText(resId);
        leftText.setVisibility(VISIBLE);
    }

    /**
     * The left text and left image are enabled together.
     */
    public void setLeftEnabled(boolean enabled) {
        leftText.setEnabled(enabled);
        leftImage.setEnabled(enabled);
    }

    public void setRightEnabled(boolean enabled) {
        rightText.setEnabled(enabled);
        rightImage.setEnabled(enabled);
    }

    public void setRightEnabledAndInvalidateTitle(boolean enabled) {
        setRightEnabled(enabled);
        // The title is measured and drawn again after the right buttons change.
        title.requestLayout();
        title.invalidate();
    }

    public boolean isMenuEnabled() {
        // Depends only on the right image; the right text does not count.
        return rightImage.getVisibility() == VISIBLE && rightImage.isEnabled();
    }

    public void setRightVisibility(int visibility) {
        rightText.setVisibility(visibility);
        rightImage.setVisibility(visibility);
    }

    public void setRightText(int resId) {
        rightText.setText(resId);
        // Setting the text also makes the right text visible.
        rightText.setVisibility(VISIBLE);
    }

    public void setRightTextColor(android.content.res.ColorStateList colors) {
        rightText.setTextColor(colors);
    }

    public void setRightTextBackground(int resId) {
        rightText.setBackgroundResource(resId);
    }

    /** Moves the accessibility focus to the title, so a screen reader reads it first. */
    public void setTitleLayoutFocus() {
        titleLayout.requestFocus();
        // The focused event is sent so a screen reader announces the title.
        titleLayout.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    public void setRightImageVisibility(int visibility) {
        rightImage.setVisibility(visibility);
    }

    public void setRightImageBtnEnabled(boolean enabled) {
        rightImage.setEnabled(enabled);
    }

    public void setRightImageRes(int resId) {
        rightImage.setImageResource(resId);
        // Setting an image also makes the right image visible.
        rightImage.setVisibility(VISIBLE);
    }

    public void setRightImageContentDesc(CharSequence description) {
        rightImage.setContentDescription(description);
    }

    public void setRightFirstImageVisibility(int visibility) {
        rightFirstImage.setVisibility(visibility);
    }

    public void setFirstRightImageRes(int resId) {
        rightFirstImage.setImageResource(resId);
        // Setting an image also makes the first right image visible.
        rightFirstImage.setVisibility(VISIBLE);
    }

    public void setFirstRightImageContentDesc(CharSequence description) {
        rightFirstImage.setContentDescription(description);
    }

    public void setImportDeviceContactButtonImage(int resId) {
        extraImage.setImageResource(resId);
    }

    public void setImportDeviceContactButtonVisibility(int visibility) {
        extraImage.setVisibility(visibility);
    }

    public void showProgress(String text) {
        // Null leaves the current title; hideProgress does not restore an old title.
        if (text != null) {
            title.setText(text);
        }
        progress.setVisibility(VISIBLE);
    }

    public void hideProgress() {
        progress.setVisibility(GONE);
    }

    public void setOnFinishSendListener(OnFinishSendListener listener) {
        finishSendListener = listener;
    }

    /**
     * Hands the reply to the incoming-call screen and reports the send as finished once the
     * broadcast has gone out, unless it is cancelled first.
     */
    public void sendMessage(Context context, String message) {
        // The flag is set before the broadcast, so a cancel arriving before the posted check stops
        // the finish report.
        sending = true;
        progress.setVisibility(VISIBLE);
        Intent intent = new Intent(ACTION_SEND_REPLY_MESSAGE);
        // Limits delivery to receivers in this app's package.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REPLY_MESSAGE_CONTENT, message);
        // The broadcast is asynchronous; this returns before any receiver has run.
        context.sendBroadcast(intent);
        // The check runs later from the view's message queue; it does not wait for receivers to
        // handle the broadcast.
        post(new Runnable() {
            @Override
            public void run() {
                // The flag is not cleared here, so isEnd stays false after the finish is reported
                // until a reset.
                if (sending && finishSendListener != null) {
                    finishSendListener.onFinishSend();
                }
            }
        });
    }

    /** True when no reply is being sent, so a call that ends now was ended by the other side. */
    public boolean isEnd() {
        return !sending;
    }

    public boolean isCallEnded() {
        // Same answer as isEnd.
        return isEnd();
    }

    public void cancelSending() {
        // Cancelling is the same as resetting: the flag is cleared and the progress hidden.
        resetSendState();
    }

    public void resetSendState() {
        sending = false;
        // Only the progress is hidden; the title set by showProgress stays.
        hideProgress();
    }

    public void markSendFinished() {
        // Leaves sending set, so isEnd and isCallEnded still return false afterwards.
        hideProgress();
    }
}
