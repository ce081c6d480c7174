/*
 * Shows the members of a group message conversation along with the time of its newest message.
 * onCreate reads the conversation id from the intent, loads the members and the newest message,
 * and builds the screen; the activity closes itself if either load fails. Members come from three
 * semicolon-separated lists on the related contact group, and the list adapter reads the shared
 * members array directly. Two content observers reload members or the newest message when the
 * provider changes, and close the screen if a reload fails. onResume requests a conversation sync
 * and refreshes the network flag that decides whether rows offer a send-message button.
 */
package com.ixlevan.android.messages;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.contacts.ContactGroupHelper;
import com.ixlevan.android.contacts.ContactGroupHelper.ContactGroupInfo;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData.MatchedContact;
import com.ixlevan.android.contacts.CreateNewMessageAgent;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.eventdetail.CommonEventDetailActivity;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.status.ConnectivityChecker;
import com.ixlevan.android.utils.TimeFormatUtils;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

public class MessageViewRecipientsActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {
    private TextView timeView = null;
    private RecipientsAdapter adapter = null;
    
    /**
     * Conversation id from the intent; used to look up the contact group, to filter messages by
     * REST_conversationId and to request a sync.
     */
    private long groupId;
    /**
     * Set in onResume from the current network state; getView reads it to show or hide each row's
     * send-message button.
     */
    private boolean smsEnabled;
    private String eventDetailFrom;
    private boolean filterFrom;
    /**
     * Newest message of the conversation; replaced whenever loadLastMessage finds a row, and left
     * unchanged when it finds none.
     */
    private MessageRecord lastMessage = null;
    /**
     * Shared between loadGroupMembers, which replaces the whole array, and the adapter, which
     * reads it; null until the first successful load.
     */
    private MatchedContact[] members = null;
    /**
     * Both observers are created in registerObservers and released in onDestroy.
     */
    private ContactGroupChangeObserver contactGroupObserver = null;
    private MessagesChangeObserver messagesObserver = null;
    private RingOutAgent ringOutAgent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onDataChanged reads lastMessage, so both loads in parseIntent must succeed first;
        // returning after finish also skips observer registration.
        if (!parseIntent(getIntent())) {
            finish();
            return;
        }
        // The UI is built before the observers are registered, so adapter and timeView already
        // exist when the first onChange arrives.
        onDataChanged();
        registerObservers();
        ringOutAgent = new RingOutAgent(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MessagesSync.syncConversation(this, groupId);
        // Recomputed on every resume, then the rows are redrawn so the send buttons match the
        // current network state.
        smsEnabled = ConnectivityChecker.getInstance().hasNetworkConnection(this);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Observers may be null if onCreate finished early, so each one is checked before it is
        // unregistered.
        if (contactGroupObserver != null) {
            getContentResolver().unregisterContentObserver(contactGroupObserver);
            contactGroupObserver = null;
        }
        if (messagesObserver != null) {
            getContentResolver().unregisterContentObserver(messagesObserver);
            messagesObserver = null;
        }
    }

    @Override
    public void onRightButtonClick() {

    }

    @Override
    public void onRightSecondButtonClick() {

    }

    @Override
    public void onExtraButtonClick() {

    }

    @Override
    public void onTitleClick() {

    }
    
    @Override
    public void onBackButtonClick() {
        // The dismiss method is recorded before leaving, so header back and hardware back are
        // reported separately.
        registerListener(GoBackTracker.DismissMethod.BACK);
        finish();
    }
    
    @Override
    public void onBackPressed() {
        registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
        super.onBackPressed();
    }

    private void onDataChanged() {
        // Replaces the whole layout and creates a fresh adapter bound to the current members
        // array.
        setContentView(R.layout.message_view_recipients);

        HeaderViewBase header = (HeaderViewBase) findViewById(R.id.header);
        header.setButtonsClickCallback(this);
        header.setTitleLayoutOnClickListener(null);

        adapter = new RecipientsAdapter(this);
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);
        ((ImageView) findViewById(R.id.top_photo_view)).setImageResource(R.drawable.ic_event_group_default);

        ((ImageButton) findViewById(R.id.favoritebtn)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.name)).setText(getResources().getString(R.string.title_group_message));

        timeView = (TextView) findViewById(R.id.time);
        timeView.setVisibility(View.VISIBLE);
        // Text is the last-message label, one space, the absolute timestamp, two spaces and the
        // relative time; MessagesChangeObserver builds the same string.
        timeView.setText(getResources().getString(R.string.last_message) + " "
            + TimeFormatUtils.formatTimestamp(lastMessage.timeInMillis) + "  "
            + TimeFormatUtils.formatRelativeTime(lastMessage.timeInMillis));

        View presenceImageView = findViewById(R.id.presence_imageview);
        // The layout may lack a presence view, so it is hidden only when found.
        if (presenceImageView != null) {
            presenceImageView.setVisibility(View.GONE);
        }
    }

    private boolean parseIntent(Intent intent) {
        // Without the group id extra, false is returned and onCreate finishes the activity.
        if (intent == null || !intent.hasExtra("com.ixlevan.android.intent.extra.MESSAGE_GROUP_ID")) {
            return false;
        }
        groupId = intent.getLongExtra("com.ixlevan.android.intent.extra.MESSAGE_GROUP_ID", -1);
        eventDetailFrom = intent.getStringExtra("com.ixlevan.android.intent.extra.event_detail_from");
        filterFrom = intent.getBooleanExtra("com.ixlevan.android.intent.extra.event_detail_filter_from", false);
        // Short-circuit evaluation means the last message is queried only after the members load
        // succeeds.
        return loadGroupMembers() && loadLastMessage();
    }

    /**
     * Returns true only when the group exists, all three lists are non-empty, and every entry
     * parses; on any failure members keeps its previous value.
     */
    private boolean loadGroupMembers() {
        boolean ret = false;
        ContactGroupInfo groupInfo = ContactGroupHelper.getRelatedGroup(MessageViewRecipientsActivity.this, groupId);
        if (groupInfo == null) {
            Logger3.error("[RC]MessageViewRecipientsActivity", "refreshData() group info is null" + groupId);
        } else if (!TextUtils.isEmpty(groupInfo.memberIds) && !TextUtils.isEmpty(groupInfo.memberNumbers)
                && !TextUtils.isEmpty(groupInfo.memberDisplayNames)) {
            try {
                String[] splitIds = groupInfo.memberIds.split(";");
                String[] splitNumbers = groupInfo.memberNumbers.split(";");
                // The limit of -1 keeps trailing empty names in place, so index i still lines up
                // with ids and numbers; "Ann;;" gives three names, but the default split would
                // give one.
                String[] splitDisplayNames = groupInfo.memberDisplayNames.split(";", -1);
                // The array is sized by the number count; if ids or names hold fewer entries, the
                // out-of-range index is caught below and false is returned.
                MatchedContact[] loaded = new MatchedContact[splitNumbers.length];
                MatchedContact contact;
                for (int i = 0; i < splitNumbers.length; i++) {
                    contact = new MatchedContact();
                    contact.recordId = Long.parseLong(splitIds[i]);
                    // The member's number is stored in the email field; the call and message
                    // buttons pass it on as the address.
                    contact.email = splitNumbers[i];
                    contact.fullName = splitDisplayNames[i];
                    // A record id of zero or less marks an inactive member: it is not primary, and
                    // its name gets the inactive suffix, with a placeholder name when it has none.
                    if (contact.recordId <= 0) {
                        contact.isPrimary = false;
                        String inactive = getString(R.string.message_extension_inactive);
                        if (TextUtils.isEmpty(contact.fullName)) {
                            contact.fullName = getResources().getString(R.string.contact_no_name) + inactive;
                        } else if (!contact.fullName.contains(inactive)) {
                            contact.fullName += inactive;
                        }
                    }
                    loaded[i] = contact;
                }
                // The array is assigned only after the loop finishes, so the adapter never sees a
                // partly built list.
                members = loaded;
                ret = true;
            } catch (Throwable t) {
                if (SharedState.debugEnabled) {
                    Logger3.error("[RC]MessageViewRecipientsActivity", "refreshData() error - groupInfo.memberIds: " + groupInfo.memberIds
                        + " groupInfo.memberNumbers: " + groupInfo.memberNumbers + " groupInfo.memberDisplayNames: " + groupInfo.memberDisplayNames);
                    Logger3.errorWithStack("[RC]MessageViewRecipientsActivity", "refreshData() error : ",  t);
                }
            }
        }
        return ret;
    }
    
    /**
     * Queries this mailbox's messages for the conversation, newest CreateDate first, so the first
     * row is the latest message.
     */
    private boolean loadLastMessage() {
        Cursor cursor = null;
        boolean res = false;
        try {
            cursor = getContentResolver().query(UriHelper.buildProviderUriForMailbox("messages", UserSettings.getInstance().getCurrentMailboxId()),
                MessageProjection.COLUMNS, "REST_conversationId=?", new String[] { String.valueOf(groupId) },
                "CreateDate DESC");
            if (cursor != null && cursor.moveToFirst()) {
                lastMessage = MessagesQuery.parseMessage(MessageViewRecipientsActivity.this, cursor);
                res = true;
            }
        } catch (Exception e) {
            // Returning from catch still runs the finally block, so the cursor is closed on
            // failure as well.
            return false;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Both observers watch descendant URIs too (true), and each Handler is created on the calling
     * thread, which is where onChange runs and touches views.
     */
    private void registerObservers() {
        Uri contactGroupUri = UriHelper.buildProviderUriForMailbox("contact_group", UserSettings.getInstance().getCurrentMailboxId());
        contactGroupObserver = new ContactGroupChangeObserver(new Handler());
        getContentResolver().registerContentObserver(contactGroupUri, true, contactGroupObserver);
        Uri messageUri = UriHelper.buildProviderUriForMailbox("messages", UserSettings.getInstance().getCurrentMailboxId());
        messagesObserver = new MessagesChangeObserver(new Handler());
        getContentResolver().registerContentObserver(messageUri, true, messagesObserver);
    }

    private void openContactDetail(MatchedContact contact) {
        Intent intent = new Intent(this, CommonEventDetailActivity.class);
        // Key rewritten at 243; the later String value replaces this boolean in the extras.
        intent.putExtra("com.ixlevan.android.intent.extra.event_detail_from", true);
        intent.putExtra("com.ixlevan.android.intent.extra.EVENT_DETAIL_TYPE", 1);
        intent.putExtra("com.ixlevan.android.intent.extra.event_detail_from_msg_type",
                lastMessage != null ? lastMessage.messageType.ordinal() : MessageInfo.MessageType.ANY.ordinal());
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_ID", contact.recordId);
        intent.putExtra("com.ixlevan.android.intent.extra.EVENT_DETAIL_COMPANY_TYPE_FROM", "company_contact_from_message_list");
        intent.putExtra("Tap Send Text Button in Contact Info of Contacts", "company_contact_from_message_list");
        intent.putExtra("com.ixlevan.android.intent.extra.event_detail_from", eventDetailFrom);
        intent.putExtra("com.ixlevan.android.intent.extra.event_detail_filter_from", filterFrom);
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_EVENT_FROM_MESSAGE_VIEW_CONTACT", true);
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_COMPANY_CONTACT_NEED_LIGHT_BLUE", true);
        startActivity(intent);
    }

    private class ContactGroupChangeObserver extends ContentObserver {
        public ContactGroupChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // A failed reload closes the screen instead of showing stale members; on success the
            // rows are redrawn.
            if (!loadGroupMembers()) {
                finish();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private class MessagesChangeObserver extends ContentObserver {
        public MessagesChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Closes the screen when the conversation no longer has any message; otherwise it
            // refreshes the time line only.
            if (!loadLastMessage()) {
                finish();
            } else {
                timeView.setText(getResources().getString(R.string.last_message) + " "
                    + TimeFormatUtils.formatTimestamp(lastMessage.timeInMillis) + "  "
                    + TimeFormatUtils.formatRelativeTime(lastMessage.timeInMillis));
            }
        }
    }

    /**
     * Rows are not selectable, because isEnabled always returns false; every action goes through
     * the per-row buttons.
     */
    protected class RecipientsAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        public RecipientsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return (members == null) ? 0 : members.length;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public Object getItem(int position) {
            if (members == null || position >= members.length) {
                return null;
            }
            return members[position];
        }

        @Override
        public long getItemId(int position) {
            if (members == null || position >= members.length) {
                return -1;
            }
            // The id is the contact record id, which is zero or negative for inactive members.
            return members[position].recordId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated only when no recycled view is given; otherwise the holder
            // stored in its tag is reused.
            ItemViewHolder holder = new ItemViewHolder();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.message_recipients_item, null);
                holder = new ItemViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.callButton = (ImageView) convertView.findViewById(R.id.btn_call);
                holder.sendMessageButton = (ImageView) convertView.findViewById(R.id.btn_send_message);
                holder.viewButton = (ImageView) convertView.findViewById(R.id.btn_view);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            final MatchedContact contact = members[position];
            holder.nameView.setText(contact.fullName);

            // Special accounts get a call button; when clicked, service tier type 4 makes the
            // click do nothing.
            if (UserInfoUtils.isSpecialAccount(MessageViewRecipientsActivity.this)) {
                holder.callButton.setVisibility(View.VISIBLE);
                com.appdynamics.eumagent.runtime.g.a(holder.callButton, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isComm500 = 4 == UserInfoUtils.getTierServiceType(MessageViewRecipientsActivity.this);
                        if (!isComm500) {
                            ringOutAgent.setCallFrom("Tap Call Button in Contact Info of Group");
                            ringOutAgent.call(contact.email, contact.fullName);
                        }
                    }
                });
            } else {
                holder.callButton.setVisibility(View.GONE);
            }

            if (smsEnabled) {
                holder.sendMessageButton.setVisibility(View.VISIBLE);
                com.appdynamics.eumagent.runtime.g.a(holder.sendMessageButton, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Network readiness is checked again at click time, and an alert dialog is
                        // shown instead of opening a message; an empty number opens nothing.
                        if (!ConnectivityChecker.getInstance().isNetworkReady(MessageViewRecipientsActivity.this)) {
                            AppAlertDialog.createKeyBlockingBuilder(MessageViewRecipientsActivity.this)
                                    .setTitle(R.string.sms_error_title_sms_error)
                                    .setMessage(R.string.sms_no_permissions).setIcon(R.drawable.symbol_exclamation)
                                    .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();

                        } else {
                            CreateNewMessageAgent msgAgent = new CreateNewMessageAgent(MessageViewRecipientsActivity.this);
                            if (!TextUtils.isEmpty(contact.email)) {
                                msgAgent.openNewMessage(contact.email, contact.fullName, "Tap Send Text Button in Contact Info of Group");
                            }
                        }
                    }
                });
            } else {
                holder.sendMessageButton.setVisibility(View.GONE);
            }

            // Runs after the call and send blocks, so for inactive members it hides all three
            // buttons regardless of the earlier choices.
            if (contact.recordId <= 0) {
                holder.callButton.setVisibility(View.GONE);
                holder.sendMessageButton.setVisibility(View.GONE);
                holder.viewButton.setVisibility(View.GONE);
            } else {
                holder.viewButton.setVisibility(View.VISIBLE);
            }

            // The view listener is set on every row, including rows where the button is hidden.
            com.appdynamics.eumagent.runtime.g.a(holder.viewButton, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openContactDetail(contact);
                }
            });

            return convertView;
        }
    }

    static class ItemViewHolder {
        TextView nameView;
        ImageView callButton;
        ImageView sendMessageButton;
        ImageView viewButton;
    }
}
