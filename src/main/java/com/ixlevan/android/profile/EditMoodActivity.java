/*
 * Lets the user edit a mood text of at most 75 characters and save it through PresenceAPI.
 * Pressing the right header button disables both header buttons, shows progress and sets saving.
 * If the text is unchanged the activity finishes at once; otherwise it sends the update and waits
 * for either a success or failure broadcast caught by MoodChangeReceiver, or the header's
 * onFinishSend. Both paths end in onMoodSaved, which reads updateSucceeded and either finishes
 * with result 1 or re-enables the buttons. Back and the left button exit with result 3, but only
 * while no save is pending.
 */
package com.ixlevan.android.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.presence.PresenceAPI;
import com.ixlevan.android.R;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

/**
 * The Mood Edit activity.
 */
public class EditMoodActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons, HeaderViewBase.OnFinishSendListener {
    /**
     * Public so the tablet subclass can resize this view and return it as the swipe content view.
     */
    public LinearLayout rootView;
    private EditText moodEditText;
    private HeaderViewBase headerView;
    private TextView leftWordCountView;
    /**
     * Enforced on input by the LengthFilter and also used as the base of the remaining-character
     * counter.
     */
    private final static int MOOD_MAX_LENGTH = 75;
    /**
     * True from the save click until onMoodSaved; while true, back and the left button are
     * ignored.
     */
    private boolean saving = false;
    /**
     * Outcome of the last save, read by onMoodSaved; starts true and is set by the receiver or by
     * an unchanged-text save.
     */
    private boolean updateSucceeded = true;
    private MoodChangeReceiver moodReceiver;
    /**
     * Text passed in as "mood_content"; saving is skipped when the edited text still equals it.
     */
    private String originalMood;
    private final static String TAG = "[RC]EditMoodActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_mood_layout);
        onDataChanged();
        registerMoodReceiver();
    }

    /**
     * Binds the views, installs the length filter and counter watcher, then prefills the field
     * from the intent.
     */
    private void onDataChanged() {
        rootView = (LinearLayout) findViewById(R.id.root_view);
        headerView = (HeaderViewBase) findViewById(R.id.edit_mood_header);
        headerView.setButtonsClickCallback(this);
        headerView.setOnFinishSendListener(this);
        headerView.setTitleLayoutOnClickListener(null);
        leftWordCountView = (TextView) findViewById(R.id.left_word_num);
        moodEditText = (EditText) findViewById(R.id.custom_edittext);
        moodEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MOOD_MAX_LENGTH)});
        moodEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateCharCount(editable);
            }
        });

        originalMood = getIntent().getStringExtra("mood_content");
        if (!TextUtils.isEmpty(originalMood)) {
            // setText fires the watcher, so the counter is updated here; for example an original
            // "Busy" shows 71.
            moodEditText.setText(originalMood);
            moodEditText.setSelection(originalMood.length());
        } else {
            // With no original text nothing fires the watcher, so the counter is set to the full
            // 75 directly.
            leftWordCountView.setText(String.valueOf(MOOD_MAX_LENGTH));
        }
    }

    private void registerMoodReceiver() {
        // The receiver object is reused if it exists, but registered again on every call.
        if (moodReceiver == null) {
            moodReceiver = new MoodChangeReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixlevan.android.intent.action.UPDATE_MOOD_FAILED");
        filter.addAction("com.ixlevan.android.intent.action.UPDATE_MOOD_SUCCESS");
        registerReceiver(moodReceiver, filter);
    }

    private void updateCharCount(Editable s) {
        // Counts UTF-16 chars, the same unit the LengthFilter limits, so the result runs from 75
        // down to 0.
        int charLeft = MOOD_MAX_LENGTH - s.toString().length();
        leftWordCountView.setText(String.valueOf(charLeft));

        // Only the exact limit of 0 remaining gets the highlight color; every other count gets the
        // normal one.
        if (charLeft == 0) {
            leftWordCountView.setTextColor(ContextCompat.getColor(this, R.color.voip_call_custom_message_edit_count));
        } else {
            leftWordCountView.setTextColor(ContextCompat.getColor(this, R.color.voip_call_reply_prompt));
        }
        leftWordCountView.setContentDescription(getString(R.string.accessibility_characters_remaining, charLeft));

    }

    @Override
    public void onBackPressed() {
        if (!saving) {
            discardAndExit();
        }
    }

    @Override
    public void onRightButtonClick() {
        // Buttons are disabled before the request so the save cannot be started twice or abandoned
        // midway.
        headerView.setRightEnabled(false);
        headerView.setLeftEnabled(false);
        headerView.showProgress(getResources().getString(R.string.saving_notify));
        saving = true;
        String currentString = moodEditText.getText().toString();
        FlurryEvents.logStatusMessageModify(currentString, true);
        // TextUtils.equals treats null and "" as different, so a null original with an empty field
        // still sends an update.
        if(TextUtils.equals(originalMood,currentString)){
            // The unchanged case counts as success, so onMoodSaved finishes with result 1 without
            // any network call.
            updateSucceeded = true;
            onMoodSaved();
        } else {
            PresenceAPI.updateMoodInfo(this,currentString);
        }

    }

    @Override
    public void onRightSecondButtonClick() {

    }

    @Override
    public void onLeftSecondButtonClick() {

    }

    public void onTitleButtonClick() {

    }

    /**
     * Ends a pending save; on failure the buttons come back so the user can retry or discard.
     */
    private void onMoodSaved() {
        headerView.hideProgress();
        saving = false;
        if (updateSucceeded) {
            finishWithSuccess();
        } else {
            headerView.setRightEnabled(true);
            headerView.setLeftEnabled(true);
        }
    }

    @Override
    public void onLeftButtonClick() {
        if (!saving) {
            discardAndExit();
        }
    }

    private void discardAndExit() {
        FlurryEvents.logStatusMessageModify(moodEditText.getText().toString(), false);
        Intent data = new Intent();
        // Result 3 marks a discard; finishWithSuccess uses 1 so the caller can tell the two apart.
        setResult(3, data);
        finish();
    }

    private void finishWithSuccess() {
        Intent data = new Intent();
        setResult(1, data);
        finish();
    }

    /**
     * Uses whatever updateSucceeded holds at the time, which is the last value set by the receiver
     * or a save.
     */
    @Override
    public void onFinishSend() {
        onMoodSaved();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered only once; nulling the field keeps a second onDestroy from unregistering
        // again.
        if (moodReceiver != null) {
            unregisterReceiver(moodReceiver);
            moodReceiver = null;
        }
    }

    private class MoodChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getAction();
            Logger3.verbose(TAG, "MoodChangeFinishReceiver(): action result:" + result);

            // Failure shows the error dialog and then lets onMoodSaved re-enable the buttons; any
            // other action registered here counts as success.
            if ("com.ixlevan.android.intent.action.UPDATE_MOOD_FAILED".equals(result)) {
                updateSucceeded = false;
                createUpdateFailedDialog(EditMoodActivity.this).show();
            } else {
                updateSucceeded = true;
            }
            onMoodSaved();
        }

    }

    /**
     * The dialog only informs; its OK button dismisses it and leaves the edited text in place.
     */
    private Dialog createUpdateFailedDialog(Context context) {
        return new AlertDialog.Builder(context, R.style.RCAccessibilitySupportDialog)
                .setIcon(R.drawable.symbol_exclamation)
                .setTitle(context.getString(R.string.my_profile_mood_edit_failed_dialog_title))
                .setMessage(context.getString(R.string.my_profile_mood_edit_failed_dialog_content))
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
    }

}
