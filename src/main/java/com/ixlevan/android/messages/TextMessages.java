/*
 * Shows one text conversation as a list rebuilt from the message provider, and lets the user send
 * a reply or delete selected messages. onCreate resolves the conversation record from the intent
 * and wires the list, the buttons and scrolling. It then registers a content observer on the
 * mailbox's messages Uri and a receiver for the send-done broadcast, reloads from the database and
 * starts a server sync. The observer and the receiver both call reload, which rebuilds the adapter
 * from up to totalCount rows; scrolling to the top grows totalCount and either reloads or asks the
 * server for older history. The shared editMode flag is set while any row is selected, and it
 * holds back observer reloads and paging so that the selection survives.
 */
package com.ixlevan.android.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.mms.AbstractMmsSwipeBaseActivity;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.SyncStatus;
import com.ixlevan.android.utils.WorkerBase;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * One text conversation: its messages (newest last), the reply box and the deletion of selected
 * messages. Opened with the Uri of a message or draft of the conversation as data, or with the
 * extra SMS_CONVERSATION_ID (notification). A draft that CreateNewMessage saved
 * (is_from_create_new_message) is sent on opening, with the picked photos (sms_photo_list).
 */
public class TextMessages extends AbstractMmsSwipeBaseActivity {
    private static final String TAG = "[RC]TextMessages";
    /**
     * Step by which totalCount grows, and the number of messages asked of the server per sync or
     * history request.
     */
    private static final int PAGE_SIZE = 50;

    /**
     * Keys every query (conversationId, msgId) and gives the title; the receiver may replace it
     * once a new conversation gets its server id, and replyTemplate and sendReply swap its sides
     * in place.
     */
    private MessageRecord conversation;
    private MessageAdapter adapter;
    private ListView listView;
    private EditText input;
    private Button deleteButton;
    /**
     * True while at least one row is selected; set by toggle, cleared by deleteSelected and
     * onBackPressed.
     */
    private boolean editMode;
    /**
     * Row limit that reload passes to the query; starts at one page and only grows.
     */
    private int totalCount = PAGE_SIZE;
    private final Handler handler = new Handler();

    /**
     * Registered with descendants included, so it fires on any change under the mailbox's messages
     * Uri. It skips reload in edit mode because reload installs a new adapter, which would drop
     * the selection held in the old one.
     */
    private final ContentObserver observer = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            if (!editMode) {
                reload();
            }
        }
    };

    private final BroadcastReceiver sendDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new conversation gets its id from the server with the first send.
            if (conversation != null && conversation.conversationId <= 0) {
                // Rereads the message named by the launching Uri to pick up the assigned
                // conversation id; if the lookup fails, the old record stays.
                MessageRecord sent = TextMessageQuery.getTextMessage(context, getIntent().getData());
                if (sent != null) {
                    conversation = sent;
                }
            }
            reload();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_messages);
        listView = (ListView) findViewById(R.id.text_messages_list);
        input = (EditText) findViewById(R.id.text_messages_input);
        deleteButton = (Button) findViewById(R.id.text_messages_delete);
        com.appdynamics.eumagent.runtime.g.a(findViewById(R.id.text_messages_send), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReply();
            }
        });
        com.appdynamics.eumagent.runtime.g.a(deleteButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelected();
            }
        });
        // The value returned by toggle tells the list whether the long press was consumed, so rows
        // that cannot be selected fall through.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return toggle(view, position);
            }
        });
        com.appdynamics.eumagent.runtime.g.a(listView, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Plain taps only change the selection once edit mode is on.
                if (editMode) {
                    toggle(view, position);
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Pages only when scrolling has stopped with the first row in view, so one fling
                // to the top asks for one page rather than one per scroll frame.
                if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });

        Intent intent = getIntent();
        // On null the activity finishes before the observer and receiver are registered, which is
        // why onDestroy checks conversation before unregistering.
        conversation = loadConversation(intent);
        if (conversation == null) {
            Logger3.error(TAG, "no conversation to show");
            finish();
            return;
        }
        // Without a display name the other party's number is shown: the sender for direction 0,
        // which replyTemplate treats as inbound, and otherwise the recipient.
        setTitle(conversation.displayName != null ? conversation.displayName
                : (conversation.direction == 0 ? conversation.fromPhone : conversation.toPhone));
        // Checking for no saved state keeps a recreated activity from sending the same draft a
        // second time.
        if (intent.getBooleanExtra("com.ixlevan.android.messages.is_from_create_new_message", false)
                && savedInstanceState == null) {
            sendCreatedDraft(intent.getData(), intent.getStringArrayListExtra("com.ixlevan.android.intent.extra.sms_photo_list"));
        }
        getContentResolver().registerContentObserver(UriHelper.buildProviderUriForMailbox("messages",
                UserSettings.getInstanceFor(this).getCurrentMailboxId()), true, observer);
        registerReceiver(sendDoneReceiver, new IntentFilter("com.ixlevan.android.intent.action.ACTION_SEND_MESSAGE_DONE"));
        // Stored rows show at once, while the background sync runs; later provider changes reach
        // the list through the observer.
        reload();
        refreshFromServer(false);
    }

    @Override
    protected void onDestroy() {
        // Matches the early finish in onCreate; unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        if (conversation != null) {
            getContentResolver().unregisterContentObserver(observer);
            unregisterReceiver(sendDoneReceiver);
        }
        super.onDestroy();
    }

    /**
     * The data Uri names a message or draft of the conversation; without one the newest message
     * of the SMS_CONVERSATION_ID conversation is taken.
     */
    private MessageRecord loadConversation(Intent intent) {
        if (intent.getData() != null) {
            return TextMessageQuery.getTextMessage(this, intent.getData());
        }
        // Without a data Uri or the extra, -1 is queried; if no row matches, null comes back and
        // onCreate finishes.
        return newestMessage(intent.getLongExtra("com.ixlevan.android.messages.SMS_CONVERSATION_ID", -1L), "");
    }

    /**
     * The selection argument is a prefix ending in "AND ", or empty, placed before the fixed
     * filter, and rows with RCM_SEND_STATUS 1 are left out. Sorting by CreateDate DESC makes the
     * first row the newest, and null comes back when there is no row or no cursor. Example: the
     * prefix "REST_direction = 1 AND " yields "REST_direction = 1 AND REST_conversationId = ? AND
     * RCM_SEND_STATUS <> 1".
     */
    private MessageRecord newestMessage(long conversationId, String selection) {
        MessageRecord record = null;
        Cursor cursor = getContentResolver().query(UriHelper.buildProviderUriForMailbox("messages",
                UserSettings.getInstanceFor(this).getCurrentMailboxId()), MessageProjection.COLUMNS,
                selection + "REST_conversationId = ? AND RCM_SEND_STATUS <> 1", new String[]{String.valueOf(conversationId)},
                "CreateDate DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                record = MessagesQuery.parseMessageHeader(cursor);
            }
            cursor.close();
        }
        return record;
    }

    /**
     * A reply goes from our side of the conversation: the numbers of its newest outbound message,
     * or those of its newest message with the two sides swapped.
     */
    private MessageRecord replyTemplate() {
        // An outbound message already has our number as from and theirs as to, so it is used
        // unchanged.
        MessageRecord outbound = newestMessage(conversation.conversationId, "REST_direction = 1 AND ");
        if (outbound != null) {
            return outbound;
        }
        MessageRecord reply = newestMessage(conversation.conversationId, "");
        // Falling back to the conversation record itself means the swap below changes that shared
        // field, which sendReply undoes.
        if (reply == null) {
            reply = conversation;
        }
        if (reply.direction == 0) {
            swapSides(reply);
        }
        return reply;
    }

    /**
     * Exchanges phone, name and extension in place; applying it twice restores the record.
     */
    private static void swapSides(MessageRecord record) {
        String phone = record.fromPhone;
        record.fromPhone = record.toPhone;
        record.toPhone = phone;
        String name = record.fromName;
        record.fromName = record.toName;
        record.toName = name;
        String ext = record.fromExtPhone;
        record.fromExtPhone = record.toExtPhone;
        record.toExtPhone = ext;
    }

    /**
     * Exposes edit mode so that callers can turn links off while rows are being selected.
     */
    public boolean areLinksDisabled() {
        return editMode;
    }

    /**
     * Rereads the thread from the database; a day change between two rows adds a date header.
     */
    private void reload() {
        Cursor cursor = TextMessageQuery.queryTextMessages(this, conversation, totalCount, null);
        if (cursor == null) {
            return;
        }
        // Keyed by cursor position; the first row is always marked because there is no previous
        // day.
        SparseBooleanArray isNewDay = new SparseBooleanArray();
        Calendar previous = null;
        while (cursor.moveToNext()) {
            Calendar day = Calendar.getInstance();
            // Column 7 is read as epoch milliseconds. Year and day-of-year are both compared,
            // because the same day-of-year in two different years must still count as a new day.
            day.setTimeInMillis(cursor.getLong(7));
            if (previous == null || previous.get(Calendar.YEAR) != day.get(Calendar.YEAR)
                    || previous.get(Calendar.DAY_OF_YEAR) != day.get(Calendar.DAY_OF_YEAR)) {
                isNewDay.put(cursor.getPosition(), true);
            }
            previous = day;
        }
        // An empty cursor yields an empty list without calling loadThreadItems.
        ArrayList<TextMessage> items = cursor.getCount() > 0
                ? TextMessageUtils.loadThreadItems(this, cursor, isNewDay) : new ArrayList<TextMessage>();
        cursor.close();
        adapter = new MessageAdapter(this, items);
        listView.setAdapter(adapter);
        // Newest messages sit last, so this scrolls to the bottom.
        listView.setSelection(items.size() - 1);
        // Runs on every reload, so messages that arrive while the thread is open are marked read
        // too.
        TextMessageUtils.markMessagesRead(this, conversation);
    }

    /**
     * Syncs the conversation with the server, or with more set, loads older messages too.
     */
    private void refreshFromServer(final boolean more) {
        // A conversation without a server message id (msgId <= 0) is not synced.
        if (conversation.msgId <= 0) {
            return;
        }
        final Context context = getApplicationContext();
        // Copied before the task starts, so a later change of conversation does not alter the
        // running request.
        final long msgId = conversation.msgId;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (more) {
                    MessageHandler.loadConversationHistory(context, msgId, PAGE_SIZE);
                } else {
                    MessageHandler.refreshConversationList(context, msgId, PAGE_SIZE);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Shows older stored messages first; when all are shown, asks the server for older ones.
     */
    private void loadMore() {
        if (editMode) {
            return;
        }
        // If the store holds more rows than are shown, the window grows and reloads. Otherwise the
        // window still grows, so that rows later fetched from the server fit on the next reload.
        // Example: with 50 shown and 120 stored it becomes 100; with 150 shown and 120 stored it
        // becomes 200 and the server is asked for older messages.
        if (TextMessageQuery.countTextMessages(this, conversation) > totalCount) {
            totalCount += PAGE_SIZE;
            reload();
        } else {
            totalCount += PAGE_SIZE;
            refreshFromServer(true);
        }
    }

    private void sendReply() {
        String text = input.getText().toString();
        // Whitespace-only input is ignored; other text is sent untrimmed.
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        // One draft per conversation is reused or created; the template supplies its addresses and
        // the input supplies its text.
        Uri draftUri = MessageDraftUtils.getInstance().getOrCreateConversationDraftUri(this, conversation.conversationId);
        MessageRecord template = replyTemplate();
        MessageDraftUtils.getInstance().saveDraftFromTextThread(this, draftUri, template, text);
        // When replyTemplate fell back to the conversation record and swapped it, this swaps it
        // back, so the record keeps its original sides for the title and later replies.
        if (template == conversation && conversation.direction == 0) {
            swapSides(conversation);
        }
        // The draft's creation date is refreshed just before the send is queued.
        MessageDraftUtils.getInstance().updateCreateDate(this, draftUri);
        SyncStatus.execute(new MessageSendRunnable(draftUri, conversation.conversationId, null));
        // The input is cleared once the send is queued, not when it succeeds.
        input.setText("");
    }

    /**
     * The saved draft goes out with the first photo; every further photo follows as its own
     * message of the same conversation once the one before it is done.
     */
    private void sendCreatedDraft(final Uri draftUri, ArrayList<String> photos) {
        if (draftUri == null) {
            return;
        }
        // The first photo, if any, goes with the saved draft; with no photos the draft is sent as
        // text only.
        SyncStatus.execute(new MessageSendRunnable(draftUri, conversation.conversationId,
                photos != null && !photos.isEmpty() ? photos.get(0) : null));
        if (photos == null) {
            return;
        }
        final Context context = getApplicationContext();
        // Photos from the second one on are each queued as a separate task.
        for (int i = 1; i < photos.size(); i++) {
            final String photo = photos.get(i);
            SyncStatus.execute(new WorkerBase() {
                @Override
                public void run() {
                    // The original draft is reread when the task runs, so it uses the conversation
                    // id the record has at that time.
                    MessageRecord sent = TextMessageQuery.getTextMessage(context, draftUri);
                    if (sent == null) {
                        return;
                    }
                    Uri uri = MessageDraftUtils.getInstance().getOrCreateConversationDraftUri(context, sent.conversationId);
                    // Empty text, so this message carries only its photo, addressed like the sent
                    // draft.
                    MessageDraftUtils.getInstance().saveDraftFromTextThread(context, uri, sent, "");
                    new MessageSendRunnable(uri, sent.conversationId, photo).run();
                }
            });
        }
    }

    private boolean toggle(View view, int position) {
        TextMessage message = adapter.getMessage(position);
        // Only types 0 and 1 can be selected; any other row returns false, so its long press is
        // not consumed.
        if (message.type != 0 && message.type != 1) {
            return false;
        }
        adapter.toggleSelection(view, position, message);
        // Edit mode follows the selection count, so deselecting the last row ends it.
        editMode = adapter.getSelectedCount() > 0;
        deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        return true;
    }

    /**
     * Messages known to the server are deleted there too; unsent ones only locally.
     */
    private void deleteSelected() {
        final ArrayList<Long> serverIds = new ArrayList<Long>();
        final ArrayList<Long> localIds = new ArrayList<Long>();
        for (TextMessage message : adapter.getSelectedItems()) {
            // A positive messageId marks a message the server knows; any other message is removed
            // by its local recordId.
            if (message.messageId > 0) {
                serverIds.add(message.messageId);
            } else {
                localIds.add(message.recordId);
            }
        }
        // Edit mode is cleared before reload, so the new adapter starts with no selection.
        editMode = false;
        deleteButton.setVisibility(View.GONE);
        TextMessageUtils.deleteTextMessages(this, serverIds, localIds);
        reload();
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back only cancels the selection, by rebuilding the adapter.
        if (editMode) {
            editMode = false;
            deleteButton.setVisibility(View.GONE);
            reload();
        } else {
            super.onBackPressed();
        }
    }
}
