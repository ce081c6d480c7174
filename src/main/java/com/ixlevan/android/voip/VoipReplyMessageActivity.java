/*
 * Shows canned reply messages for an incoming call, with a countdown fed by broadcasts from
 * VoipReplyMessageTimerService. Tapping an item sends that text through the header view, and the
 * screen finishes when the header reports onFinishSend. When custom replies are on, the last item
 * opens ReplyWithCustomMessageActivity instead, and its message is returned to the caller with
 * result code 100. While the screen is open, it broadcasts a request to ignore incoming calls,
 * which onDestroy withdraws. A call-ended broadcast either closes the screen or cancels the
 * pending send, depending on the header state.
 */
package com.ixlevan.android.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.locale.LocaleManager;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.utils.DialogHelper;
import com.ixlevan.android.R;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.settings.calling.IntlCallingSettings;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.ui.TextFormatUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.wtl.WtlInstance;

import java.util.Objects;

public class VoipReplyMessageActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons, HeaderViewBase.OnFinishSendListener {
    private static final String LOG_TAG = "[AC]VoipReplyMessageActivity";

    private TextView replyTimePrompt;
    private ReplyMessageAdapter adapter;
    private HeaderViewBase headerView;
    /**
     * Draft of the custom message. It comes from the launch intent, is updated when the custom
     * screen is left with back, and is returned to the caller on every back path.
     */
    private String savedCustomMessage = null;
    /**
     * True from the tap that starts a send until the 10-second fallback runs. While true, it
     * blocks further item taps and the hardware back key.
     */
    private boolean sending = false;
    /**
     * Text of the last send, logged as the chosen option in onFinishSend.
     */
    private String pendingMessage = "";
    /**
     * False while the custom-message screen is in front, so a call end at that time closes this
     * screen without a toast. onResume sets it back to true.
     */
    private boolean toastAllowed = true;
    /**
     * Cleared by the 10-second fallback so a late onFinishSend does not close the screen behind
     * the failure dialog; onFinishSend and a new send set it back to true.
     */
    private boolean finishOnSend = true;
    /**
     * Decides whether the sixth item is listed and whether the last position opens the
     * custom-message screen.
     */
    private boolean customReplyEnabled = true;

    private ReplyTimeReceiver receiver;

    private int[] replyMessageIds = new int[]{
            R.string.voip_call_reply_messages_item1,
            R.string.voip_call_reply_messages_item2,
            R.string.voip_call_reply_messages_item3,
            R.string.voip_call_reply_messages_item4,
            R.string.voip_call_reply_messages_item5,
            R.string.voip_call_reply_messages_item6,
    };

    private class ReplyMessageAdapter extends BaseAdapter {
        private int[] replyMessages;

        private Context context;

        private int count;

        public ReplyMessageAdapter(int[] replyMessages, Context context, boolean isEnabled) {
            super();
            this.replyMessages = replyMessages;
            this.context = context;
            // With six ids, count is 6 when custom replies are enabled and 5 otherwise, which
            // hides the last message.
            count = isEnabled ? this.replyMessages.length : this.replyMessages.length - 1;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return replyMessages[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View root = inflater.inflate(R.layout.call_reply_message_item, null);
            TextView label = (TextView) root.findViewById(R.id.message_content);
            label.setText(replyMessages[position]);
            return root;
        }
    }

    /**
     * Handles the two actions registered in onCreate: countdown updates, and any other action,
     * which is treated as a call-end notice.
     */
    private class ReplyTimeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "com.android.action.ACTION_TIME_CHANGED")) {
                Logger3.verbose(LOG_TAG, "action:com.android.action.ACTION_TIME_CHANGED");
                // Falls back to 0 seconds if the extra is missing.
                long leftSeconds = intent.getLongExtra("voip_reply_message_left_time", 0);
                updateCountdownText(leftSeconds);
            } else {
                Logger3.verbose(LOG_TAG, "action:com.android.action.ACTION_CALL_BE_END==:isEnd:" + headerView.isEnd());
                if (headerView.isEnd()) {
                    Logger3.warn(LOG_TAG, "show toast");
                    // No toast is shown while the custom screen is in front or when the service's
                    // shared count reads 0.
                    if (toastAllowed && VoipReplyMessageTimerService.getRemainingSeconds() != 0) {
                        Toast.makeText(VoipReplyMessageActivity.this, getString(R.string.voip_call_reply_be_ended_toast), Toast.LENGTH_LONG).show();
                    }
                    finish();
                } else {
                    // If the header is not in its end state, the call end only cancels the send in
                    // progress and the screen stays open.
                    headerView.cancelSending();
                }
            }
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            // getItem returns the string resource id boxed as an Integer, and the cast unboxes it.
            int replyMessageId = (int) adapter.getItem(position);
            LocaleManager.getInstance().applyLocale(VoipReplyMessageActivity.this, replyMessageId);
            String message = getResources().getString(replyMessageId);
            if (SharedState.debugEnabled) {
                Logger3.verbose(LOG_TAG, "onItemClick : position:" + position + ", message:" + message);
            }

            // Checked after logging, so a repeated tap during a send is still logged but does
            // nothing else.
            if (sending) {
                return;
            }
            // With six items, position 5 is the custom entry. When custom replies are off, this
            // branch is skipped and every visible position sends its message.
            if (customReplyEnabled && position == adapter.getCount() - 1) {
                toastAllowed = false;
                Intent moreIntent = new Intent();
                moreIntent.putExtra("voip_reply_custom_message_saved_content", savedCustomMessage);
                moreIntent.setClass(VoipReplyMessageActivity.this, ReplyWithCustomMessageActivity.class);
                startActivityForResult(moreIntent, 1001);
                FlurryEvents.logEventWithNamedParam("Reply With Message", "Option", "Custom Message");
            } else {
                // Avoids duplicate submissions
                sending = true;
                finishOnSend = true;
                pendingMessage = message;
                if (view != null) {
                    view.announceForAccessibility(getString(R.string.accessibility_sending));
                }
                headerView.sendMessage(VoipReplyMessageActivity.this, message);

                // The left header image stays disabled during the send until the fallback
                // re-enables it.
                headerView.setLeftImageEnabled(false);
                // If the screen is still open 10 seconds after sending, the send is treated as
                // failed. The state is reset, the header's send is cancelled and a failure dialog
                // is shown. A timely onFinishSend finishes the activity, so isFinishing turns this
                // into a no-op.
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            Logger3.warn(LOG_TAG, "Reply with message failed");
                            finishOnSend = false;
                            sending = false;
                            headerView.setLeftImageEnabled(true);
                            headerView.cancelSending();
                            DialogHelper.createVoipReplyFailedDialog(VoipReplyMessageActivity.this).show();
                        }
                    }
                }, 10000);
            }
        }

    };

    /**
     * Broadcast to WtlInstance with true in onCreate and false in onDestroy, so the two calls pair
     * over the activity's life.
     */
    private void setIgnoreIncomingCall(boolean b) {
        Intent setIgnoreIntent = new Intent(WtlInstance.ACTION_SET_IGNORE_INCOMING_CALL_STATE);
        setIgnoreIntent.putExtra(WtlInstance.EXTRA_IGNORE_INCOMING_CALL_STATE, b);
        sendBroadcast(setIgnoreIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_reply_message_layout);
        replyTimePrompt = (TextView) findViewById(R.id.reply_time_prompt);

        ListView listview = (ListView) findViewById(R.id.listview_reply_main);
        headerView = (HeaderViewBase) findViewById(R.id.call_log_top_tilte);
        headerView.setButtonsClickCallback(this);
        headerView.setOnFinishSendListener(this);
        headerView.setTitleLayoutOnClickListener(null);

        receiver = new ReplyTimeReceiver();
        IntentFilter filter = new IntentFilter("com.android.action.ACTION_TIME_CHANGED");
        filter.addAction("com.android.action.ACTION_CALL_BE_END");
        // Registered before the timer service is started, since the service's ticks arrive as
        // these broadcasts.
        registerReceiver(receiver, filter);
        // The timer starts in the service's onCreate, so if the service is already running, this
        // call does not restart the countdown.
        startService(new Intent(this, VoipReplyMessageTimerService.class));

        String region = IntlCallingSettings.getIntlCallingEnabled();
        // Custom replies are offered only when the international-calling region equals the current
        // locale code. A null region disables them.
        customReplyEnabled = region != null && region.equals(LocaleManager.getInstance().getCurrentLocale().getCode());
        adapter = new ReplyMessageAdapter(replyMessageIds, this, customReplyEnabled);
        listview.setAdapter(adapter);
        com.appdynamics.eumagent.runtime.g.a(listview, itemClickListener);

        Intent intent = getIntent();
        if (intent != null) {
            // If the extra is absent, getStringExtra returns null and no draft is kept.
            savedCustomMessage = intent.getStringExtra("voip_reply_custom_message_saved_content");
        }
        setIgnoreIncomingCall(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1001 from the custom screen is handled; other results are ignored.
        if (resultCode == 1001 && data != null) {
            String message = data.getStringExtra("voip_reply_message_content");
            boolean backPressed = data.getBooleanExtra("voip_reply_custom_message_back", false);
            boolean exitWithTimeOut = data.getBooleanExtra("voip_reply_custom_message_time_out", false);
            // A custom screen that timed out finishes this screen too.
            if (exitWithTimeOut) {
                finish();
            }
            // Back from the custom screen keeps the draft for the next visit. Otherwise the typed
            // message goes to the caller under result code 100.
            if (backPressed) {
                savedCustomMessage = message;
            } else {
                Intent intent = new Intent();
                intent.putExtra("voip_reply_message_content", message);
                setResult(100, intent);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        Logger3.verbose(LOG_TAG, "onResume()");
        toastAllowed = true;
        // Reads the service's static count so the text is correct on return from the custom
        // screen, without waiting for the next tick.
        updateCountdownText(VoipReplyMessageTimerService.getRemainingSeconds());
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        setIgnoreIncomingCall(false);
        super.onDestroy();
    }

    @Override
    public void onFinishSend() {
        FlurryEvents.logEventWithNamedParam("Reply With Message", "Option", pendingMessage);

        // False only when the fallback has already shown the failure dialog. In that case the
        // screen stays open and the flag is reset for the next send.
        if (finishOnSend) {
            // Tells the timer service to stop its countdown.
            sendBroadcast(new Intent("com.android.action.ACTION_SOTO_TIME_SERVICE"));
            Logger3.error(LOG_TAG, "onFinishSend");
            finish();
        }
        finishOnSend = true;
    }

    private void updateCountdownText(long seconds) {
        // The plural format is used only above 1, so both 1 and 0 use the singular string, while 2
        // uses the plural one.
        String secondFormat = getString(seconds > 1 ? R.string.voip_call_reply_main_seconds_prompt : R.string.voip_call_reply_main_second_prompt);
        int textColor = getResources().getColor(R.color.voip_call_reply_time);
        CharSequence text = TextFormatUtils.formatWithColor(secondFormat, textColor, seconds);
        replyTimePrompt.setText(text);
    }

    @Override
    public void onRightButtonClick() {
    }

    public void onRightTextClick() {
    }

    @Override
    public void onTitleClick() {
    }

    @Override
    public void onRightSecondButtonClick() {
    }

    @Override
    public void onBackPressed() {
        // Hardware back is ignored during a send; the header back button (onBackButtonClick) is not.
        if (!sending) {
            // handle back button
            Intent intent = new Intent();
            // The caller gets the saved draft under result code 100.
            intent.putExtra("voip_reply_custom_message_saved_content", savedCustomMessage);
            setResult(100, intent);
            registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
            finish();
        }
    }

    @Override
    public void onBackButtonClick() {
        Intent intent = new Intent();
        intent.putExtra("voip_reply_custom_message_saved_content", savedCustomMessage);
        setResult(100, intent);
        registerListener(GoBackTracker.DismissMethod.BACK);
        finish();
    }

}
