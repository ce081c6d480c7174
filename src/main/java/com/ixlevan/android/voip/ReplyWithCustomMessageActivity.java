/*
 * Shows a screen for typing a custom reply during a VoIP call, with a countdown taken from
 * VoipReplyMessageTimerService. Every edit is checked: special characters and emoji are underlined
 * and block sending, and so does going over 200 characters. Send hands the text to
 * headerView.sendMessage and starts a 10-second watchdog. onFinishSend then logs analytics,
 * broadcasts ACTION_SOTO_TIME_SERVICE and closes the screen, unless the watchdog has already
 * marked the send as failed. Both back paths return the draft with result code 1001. TimerReceiver
 * either refreshes the countdown or closes the screen when the call ends.
 */
package com.ixlevan.android.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.utils.DialogHelper;
import com.ixlevan.android.R;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.TextFormatUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

import java.util.HashMap;
import java.util.Objects;

public class ReplyWithCustomMessageActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons, HeaderViewBase.OnFinishSendListener {

    private static final String TAG = "[RC]VoipReplyMessageActivity";
    private static final String ACTION_TIME_CHANGED = "com.android.action.ACTION_TIME_CHANGED";
    private static final String ACTION_CALL_BE_END = "com.android.action.ACTION_CALL_BE_END";
    private static final String ACTION_SOTO_TIME_SERVICE = "com.android.action.ACTION_SOTO_TIME_SERVICE";
    private static final String VOIP_REPLY_CUSTOM_MESSAGE_SAVED_CONTENT = "voip_reply_custom_message_saved_content";
    private static final String VOIP_REPLY_MESSAGE_CONTENT = "voip_reply_message_content";
    private static final String VOIP_REPLY_CUSTOM_MESSAGE_BACK = "voip_reply_custom_message_back";
    private static final String VOIP_REPLY_CUSTOM_MESSAGE_TIME_OUT = "voip_reply_custom_message_time_out";
    private static final String VOIP_REPLY_MESSAGE_LEFT_TIME = "voip_reply_message_left_time";
    private static final int VOIP_RESULTCODE_REPLY = 1001;

    private TextView timePromptView;
    private EditText messageEdit;
    private TextView charCountView;
    private HeaderViewBase headerView;
    private TimerReceiver timeReceiver;
    private TextView invalidHintView;

    /**
     * Holds the 20 ASCII symbols that isSpecialChar rejects.
     */
    private static final char[] invalidChars = new char[]{'~', '@', '#', '$', '%', '^', '&', '*', '(', ')', '_', '+', '{', '}', '[', ']', '|', '<', '>', '/'};

    /**
     * Blocks both back paths while a send is in flight. onRightButtonClick sets it, and either the
     * watchdog or onDataChanged clears it.
     */
    private boolean sending = false;

    /**
     * Set to false when the send timeout fires, so a late onFinishSend does not close the screen.
     * onDataChanged and a new send restore it to true.
     */
    private boolean canFinish = true;

    /**
     * countColor is used when the text is over 200 characters, and promptColor otherwise.
     */
    ColorStateList countColor;
    ColorStateList promptColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_reply_with_custom_message);

        timePromptView = (TextView) findViewById(R.id.reply_time_prompt);
        headerView = (HeaderViewBase) findViewById(R.id.call_log_top_tilte);
        headerView.setButtonsClickCallback(this);
        headerView.setOnFinishSendListener(this);

        headerView.setTitleLayoutOnClickListener(null);
        charCountView = (TextView) findViewById(R.id.left_word_num);
        messageEdit = (EditText) findViewById(R.id.custom_edittext);
        invalidHintView = (TextView)findViewById(R.id.other_char_hint);
        invalidHintView.setText(R.string.reply_custom_message_enter_invalid_word);
        countColor = getResources().getColorStateList(R.color.voip_call_custom_message_edit_count);
        promptColor = getResources().getColorStateList(R.color.voip_call_reply_prompt);
        // The watcher also fires for the setText below, so a restored draft is validated and its
        // count is shown right away.
        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validateMessage(s);
            }
        });

        String message = getIntent().getStringExtra(VOIP_REPLY_CUSTOM_MESSAGE_SAVED_CONTENT);

        if (!TextUtils.isEmpty(message)) {
            messageEdit.setText(message);
            messageEdit.setSelection(message.length());
        } else {
            // With no saved draft, send starts disabled and the count label stays unset until the
            // first edit.
            headerView.setRightEnabled(false);
        }

        if (ActivityUtils.isTablet()) {
            findViewById(R.id.reply_time_promt_divider).setVisibility(View.GONE);
        }

        timeReceiver = new TimerReceiver();
        IntentFilter intentFilter = new IntentFilter(ACTION_TIME_CHANGED);
        intentFilter.addAction(ACTION_CALL_BE_END);
        // The receiver is registered here and unregistered in onDestroy, so it stays active for
        // the whole life of the activity, including while paused.
        registerReceiver(timeReceiver, intentFilter);

        if(DeviceUtils.isTalkBackEnabled()) {
            messageEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The 1000 ms delay means the activity may already be gone when this runs, so
                    // it is checked before focus is requested.
                    if (!isDestroyed() && messageEdit != null) {
                        messageEdit.requestFocus();
                        messageEdit.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }
            }, 1000);
        }
    }

    // Underlines special characters and emoji, which block sending, and updates the remaining character count.
    private void validateMessage(Editable s) {
        String text = s.toString();
        int textLength = text.length();
        // Text that is empty or only whitespace disables send and hides the hint, whatever it
        // contains.
        if (text.trim().length() > 0) {
            boolean containEmoji = false;
            char[] tmpChars = text.toCharArray();
            int tmpCharsLength = tmpChars.length;
            for (int i = 0; i < tmpCharsLength; i++) {
                char ch = tmpChars[i];
                if (isSpecialChar(ch)) {
                    s.setSpan(new UnderlineSpan(), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    containEmoji = true;
                    continue;
                }
                if (i + 1 < tmpCharsLength) {
                    char ch2 = tmpChars[i + 1];
                    // Surrogate pair: decode the code point and check the emoji range.
                    if (0xd800 <= ch && ch <= 0xdbff) {
                        // For example, U+1F600 is stored as D83D DE00. That gives 0x3D*0x400 +
                        // 0x200 + 0x10000 = 0x1F600, which is in range, so both units are
                        // underlined and i skips the low unit.
                        int uc = ((ch - 0xd800) * 0x400) + (ch2 - 0xdc00) + 0x10000;
                        if (0x1D000 <= uc && uc <= 0x1F77F) {
                            s.setSpan(new UnderlineSpan(), i, i + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            containEmoji = true;
                            i++;
                            continue;
                        }
                    }
                    // 0x20E3 is the combining enclosing keycap. A character followed by it, such
                    // as "1" plus U+20E3, is treated as a single emoji of two units.
                    if (ch2 == 0x20E3) {
                        s.setSpan(new UnderlineSpan(), i, i + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        containEmoji = true;
                        i++;
                        continue;
                    }
                }

                // Single-unit symbols in these ranges, such as © (0x00a9) and ® (0x00ae), are
                // underlined.
                if ((0x2100 <= ch && ch <= 0x27ff) || (0x2b05 <= ch && ch <= 0x2b07) || (0x2934 <= ch && ch <= 0x2935)
                        || (0x3297 <= ch && ch <= 0x3299)
                        || ch == 0x00a9 || ch == 0x00ae || ch == 0x303d || ch == 0x3030
                        || ch == 0x2b55 || ch == 0x2b1c || ch == 0x2b1b || ch == 0x2b50) {
                    s.setSpan(new UnderlineSpan(), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    containEmoji = true;
                }
            }
            
            if (containEmoji) {
                invalidHintView.setVisibility(View.VISIBLE);
                headerView.setRightEnabled(false);
            }
            else {
                invalidHintView.setVisibility(View.GONE);
                headerView.setRightEnabled(true);
            }
        } else {
            headerView.setRightEnabled(false);
            invalidHintView.setVisibility(View.GONE);
        }
        // The count is in UTF-16 units and can go negative. For example, 205 units shows -5, and
        // an emoji of two units uses 2 of the 200.
        int prompt = 200 - textLength;
        charCountView.setText(String.valueOf(prompt));
        charCountView.setContentDescription(getString(R.string.accessibility_characters_remaining, prompt));
        // This runs after the validity branch, so being over the limit disables send even when the
        // text is otherwise valid.
        if (textLength > 200) {
            headerView.setRightEnabled(false);
            charCountView.setTextColor(countColor);
        } else {
            charCountView.setTextColor(promptColor);
        }

    }

    /**
     * Returns true only if ch equals one of the entries in invalidChars, found by a linear scan.
     */
    static boolean isSpecialChar(char ch) {
        boolean containSpecialChar = false;
        for (int i = 0; i < invalidChars.length; i++) {
            if (ch == invalidChars[i]) {
                containSpecialChar = true;
                break;
            }
        }
        return containSpecialChar;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while sending. Otherwise the draft is returned with the back flag, so
        // the caller can keep it.
        if (sending) return;

        String message = messageEdit.getText().toString();
        Intent intent = new Intent();
        intent.putExtra(VOIP_REPLY_MESSAGE_CONTENT, message);
        intent.putExtra(VOIP_REPLY_CUSTOM_MESSAGE_BACK, true);
        setResult(VOIP_RESULTCODE_REPLY, intent);
        registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
        finish();
    }

    @Override
    protected void onResume() {
        Logger3.verbose(TAG, "onResume()");
        // The prompt is taken straight from the service on every resume, not only from broadcasts.
        showRemainingTime(VoipReplyMessageTimerService.getRemainingSeconds());

        super.onResume();
    }


    @Override
    protected void onDestroy() {
        if (timeReceiver != null) {
            unregisterReceiver(timeReceiver);
            timeReceiver = null;
        }

        super.onDestroy();
    }

    private void showRemainingTime(long remaining) {

        // The plural prompt is used only when more than one second remains, so 1 and 0 use the
        // other string.
        CharSequence cs = TextFormatUtils.formatWithColor(getString(remaining > 1 ? R.string.reply_with_custom_message_seconds_prompt : R.string.reply_with_custom_message_prompt), getResources().getColor(R.color.voip_call_reply_time), remaining);
        timePromptView.setText(cs);
    }


    private class TimerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (Objects.equals(intent.getAction(), ACTION_TIME_CHANGED)) {
                Logger3.verbose(TAG, "action:" + ACTION_TIME_CHANGED);
                // A missing extra counts as 0 seconds remaining.
                long current = intent.getLongExtra(VOIP_REPLY_MESSAGE_LEFT_TIME, 0);
                showRemainingTime(current);
            } else {
                Logger3.verbose(TAG, "action:" + ACTION_CALL_BE_END+"=="+"isEnd:"+headerView.isCallEnded());
                if(headerView.isCallEnded()) {
                    // The toast appears only when the call ended with time still left. Either way,
                    // the caller gets a time-out result and the screen closes.
                    if (VoipReplyMessageTimerService.getRemainingSeconds() != 0) {
                        Toast.makeText(ReplyWithCustomMessageActivity.this, getString(R.string.voip_call_reply_be_ended_toast), Toast.LENGTH_LONG).show();
                    }

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(VOIP_REPLY_CUSTOM_MESSAGE_TIME_OUT, true);
                    ReplyWithCustomMessageActivity.this.setResult(VOIP_RESULTCODE_REPLY, resultIntent);
                    finish();
                }else{
                    // If the call has not actually ended, only the header's send state is reset
                    // and the screen stays open.
                    headerView.resetSendState();
                }

            }

        }
    }

    @Override
    public void onBackButtonClick() {
        // This matches onBackPressed except for the DismissMethod that is recorded.
        if (sending) return;

        String message = messageEdit.getText().toString();
        Intent intent = new Intent();
        intent.putExtra(VOIP_REPLY_MESSAGE_CONTENT, message);
        intent.putExtra(VOIP_REPLY_CUSTOM_MESSAGE_BACK, true);
        setResult(VOIP_RESULTCODE_REPLY, intent);
        registerListener(GoBackTracker.DismissMethod.BACK);
        finish();
    }

    @Override
    public void onRightButtonClick() {
        // Both header buttons are disabled for the duration of the send. canFinish is reset so
        // that a success after an earlier timeout can close the screen again.
        headerView.setRightEnabled(false);
        headerView.setLeftImageEnabled(false);
        headerView.sendMessage(this, messageEdit.getText().toString());
        headerView.announceForAccessibility(getString(R.string.accessibility_sending));
        sending = true;
        canFinish = true;
        // Treat the reply as failed if the activity is still open after the timeout.
        headerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If finish is already under way, the send is treated as having succeeded and
                // nothing is changed.
                if (!isFinishing()) {
                    Logger3.warn(TAG, "Reply custom message failed");
                    canFinish = false;
                    sending = false;
                    headerView.setRightEnabled(true);
                    headerView.setLeftImageEnabled(true);
                    headerView.resetSendState();
                    DialogHelper.createVoipReplyFailedDialog(ReplyWithCustomMessageActivity.this).show();
                }
            }
        }, 10000);

    }

    public void onSendStart() {

    }

    public void onSendCancel() {

    }

    public void onSendError() {
    }

    @Override
    public void onFinishSend() {
        // Every completed send goes through onDataChanged.
        onDataChanged();
    }


    private void onDataChanged() {
        headerView.markSendFinished();
        String content = messageEdit.getText().toString();

        HashMap<String, String> map = new HashMap<>();
        // The analytics event records the message length in UTF-16 units and the seconds left at
        // the moment the send finished.
        map.put("Message Length", String.valueOf(content.length()));
        map.put("CountDown", String.valueOf(VoipReplyMessageTimerService.getRemainingSeconds()));
        FlurryEvents.logEventWithProperties("Custom Message", map);

        sending = false;
        // If the watchdog already fired, the late result is logged but the screen stays open. The
        // reset below then lets the next completion close it.
        if (canFinish) {
            sendBroadcast(new Intent(ACTION_SOTO_TIME_SERVICE));
            finish();
        }
        canFinish = true;
    }
}
