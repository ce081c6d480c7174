/*
 * Static entry points for message sync: marking messages read locally and on the server,
 * refreshing or paging message and conversation lists through MsgAPI, and downloading message
 * attachments one at a time. List calls try an incremental request first and fall back to a full
 * fetch when it returns error code -306. Attachment loads go through one shared MessageSyncQueue:
 * enqueueBody stores the context and adds a key, and the queue starts a MessageBodyLoader if none
 * is running. Each loader, when it finishes, dequeues the next id and starts a fresh loader, and
 * this repeats until the set is empty. isQueued reports whether an id is being loaded or is still
 * waiting.
 */
package com.ixlevan.android.messages;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.MsgAPI;
import com.lorsatec.android.restapi.RestApiResult;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.ui.widget.PullDownUpRefresh;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class MessageHandler
{
    /**
     * One queue shared by every caller; its methods synchronize on the queue, and the context it
     * holds is whatever enqueueBody last passed in.
     */
    private static MessageSyncQueue syncQueue = new MessageSyncQueue();

    private MessageHandler(){
    }

    public static void enqueueBody(Context context, long conversationId, int flag)
    {
        // Set before enqueuing because the loader reads its context from the queue, and the queue
        // clears that context once it runs empty.
        syncQueue.setContext(context);
        syncQueue.enqueue(context, conversationId, flag);
    }

    public static boolean isQueued(Context context, long conversationId, int flag)
    {
        return syncQueue.isPending(context, conversationId, flag);
    }

    public static void clearQueue()
    {
        syncQueue.clearAll();
    }

    public static boolean isRead(Context context, long conversationId)
    {
        // True only when the stored Status is exactly 1; any other value counts as unread.
        return MessageUtils.readMessageIntField(context, conversationId, "Status") == 1;
    }

    public static void toggleReadStatus(Context context, long msgId)
    {
        // obtain the current message read status from DB layer
        int current_status = MessageUtils.readMessageIntField(context, msgId, "Status");

        if (SharedState.debugEnabled)
        {
            Logger3.info("[RC]MessagesHandler", "changeReadStatus(): msgId = " + msgId + "; current_status = " + current_status);
        }

        // The local update is given the status as it was before the change, not the new value.
        MessageUtils.updateReadStatus(context, msgId, current_status);

        //set opposite value for the new read status
        final int read_status = (current_status == 1) ? 0 : 1;

        // Example: a stored Status of 1 gives read_status 0, so the server is told false (unread).
        MsgAPI.getInstance().setReadStatus(context, msgId, read_status == 1);
    }

    /**
     * Updates the read status of a message or of its conversation.
     *
     * @param context the content of the application.
     * @param id the id of the message
     * @param flag
     *              1 to update the single message,
     *              otherwise the unread messages are marked read (the whole thread for text messages)
     * @param type the type of the message
     */
    public static void setMessagesRead(Context context, long id, int flag,int type)
    {
        // Server-side MsgIDs from the matched rows; rows whose MsgID is 0 or negative are left out
        // of the server call.
        final List<Long> ids = new ArrayList<Long>();



        Uri uri;
        // flag 1 queries only the one message in the current mailbox; otherwise SMS and PAGER ids
        // are looked up as a whole text thread, and other types fall back to the single message.
        if(flag == 1){
            uri = UriHelper.buildProviderUriForMailboxWithId("messages",UserSettings.getInstanceFor(context).getCurrentMailboxId(),id);
        }else{
           if(type == MessageInfo.MessageType.SMS.getValue() ||type == MessageInfo.MessageType.PAGER.getValue() ){
               uri = UriHelper.buildMessageUriWithId("query_text_message_thread_by_id",id);
           }else{
               uri = UriHelper.buildProviderUriForMailboxWithId("messages",UserSettings.getInstanceFor(context).getCurrentMailboxId(),id);
           }
        }

        Cursor cursor = null;


        try
        {
            // Both queries skip rows whose RCM_SEND_STATUS is 1; the bulk form also keeps only
            // rows with Status 0, so rows already read are not touched again.
            if(flag==1){
                cursor = context.getContentResolver().query(uri,
                        MessageProjection.COLUMNS,
                        "RCM_SEND_STATUS <> ?",
                        new String[] { String.valueOf(1) },
                        null);
            }else{
                cursor = context.getContentResolver().query(uri,
                        MessageProjection.COLUMNS,
                        "RCM_SEND_STATUS <> ? AND Status =? ",
                        new String[] { String.valueOf(1), String.valueOf(0)},
                        null);
            }

            // An empty cursor leaves ids empty, so neither the local update nor the server call
            // happens.
            if (cursor != null && cursor.moveToNext())
            {
                if(flag==1){
                    // Only the first row is used in the single-message case, and MsgID is read by
                    // position from column 2 of MessageProjection.COLUMNS.
                    MessageUtils.updateStatusByRecord(context,id,flag);
                    long msgId = cursor.getLong(2);
                    if(msgId>0){
                        ids.add(msgId);
                    }
                }else{
                    // Collects the local _id values (column 0) into a comma list with no trailing
                    // separator, e.g. rows 5, 7 and 9 give "5 , 7 , 9", then updates them all in
                    // one call.
                    StringBuilder inBuilder = new StringBuilder();
                    do{
                        if(cursor.isLast()){
                            inBuilder.append(cursor.getString(0));
                        }else{
                            inBuilder.append(cursor.getString(0)).append(" , ");
                        }
                        long msgId = cursor.getLong(2);
                        if(msgId>0){
                            ids.add(msgId);
                        }
                    }while(cursor.moveToNext());

                    MessageUtils.updateStatusByIds(context,inBuilder.toString(),0);

                }
            }
        }
        finally
        {
            try
            {
                // Closing happens in finally, so the cursor is released even when a query or an
                // update throws; a failure while closing is only logged.
                if (cursor != null && !cursor.isClosed())
                {
                    cursor.close();
                }
            }
            catch (Exception e)
            {
                Logger3.error("[RC]MessagesHandler", " close cursor error: " + e.toString());
            }
        }

        // flag 1 sends false to the server, and any other flag sends true.
        final int read_status = (flag == 1) ? 0 : 1;

        // Several ids go in one batch request and the method returns; exactly one id uses the
        // single call; no ids means nothing is sent.
        if (ids.size() > 1)
        {
            MsgAPI.getInstance().batchSetReadStatus(context, (Long[]) ids.toArray(new Long[] { }), read_status == 1);
            return;
        }

        if (ids.size() == 1)
        {
            MsgAPI.getInstance().setReadStatus(context, ids.get(0), read_status == 1);
        }
    }

    /**
     *
     * @param context
     *
     * @return the data rest result
     */
    public static RestApiResult refreshMessageList(Context context,int type,int count)
    {
        RestApiResult result = null;

        try
        {
            // An incremental sync is tried first; error -306 falls back to a full list fetch whose
            // size depends on the type.
            result = MsgAPI.getInstance().syncMessageList(context,type);

            if (result.errorCode == -306)
            {
                int expectConversationNum;

                // Types 1 and 2 ask for 10 conversations, types 10, 20 and 9999 ask for 50, and
                // any other type uses the caller's count; e.g. type 20 with count 5 still asks for
                // 50.
                if(type == 1||type == 2 ){
                    expectConversationNum = 10;
                }else if(type == 10||type == 20||type== 9999){
                    expectConversationNum = 50;
                }else{
                    expectConversationNum = count;
                }
                result = MsgAPI.getInstance().getMessageList(context,type,expectConversationNum);
            }

            return result;
        }
        catch (Throwable e)
        {
            // Any throwable is logged and turned into a -306 result, including the
            // NullPointerException a null sync result would cause, so callers never get null here.
            Logger3.error("[RC]MessagesHandler", "Refreshing message list failed : " + e.toString());
        }

        result = new RestApiResult(-306);

        return result;
    }
    //load more messages
    public static RestApiResult loadHistoryMessageList(Context context,int filterId,int count)
    {
        RestApiResult result = null;

        try
        {
            // Same -306 fallback as refreshMessageList, but the fallback keeps the caller's count.
            result = MsgAPI.getInstance().expandMessageList(context, filterId,count);

            if (result.errorCode == -306)
                result = MsgAPI.getInstance().getMessageList(context, filterId,count);

            return result;
        }
        catch (Throwable e)
        {
            // On failure the last value assigned is returned: null if the expand call threw, or
            // the expand result if the fallback threw.
            Logger3.error("[RC]MessagesHandler", "Loading history message list failed : " + e.toString());
        }

        return result;
    }

    public static RestApiResult refreshConversationList(Context context, long messageId,int pageSize)
    {
        RestApiResult result = null;

        // A non-positive id skips the network: the pull-down widget is told the update succeeded,
        // and a -305 result is returned.
        if (messageId <= 0)
        {
            PullDownUpRefresh.sendUpdateSuccess(context);
            result = new RestApiResult(-305);
        }
        else
        {
            try
            {
                result = MsgAPI.getInstance().syncConversationList(context, messageId);

                // A -306 from the sync falls back to a fetch of pageSize items starting at
                // messageId.
                if (result.errorCode == -306)
                {
                    result = MsgAPI.getInstance().getConversationList(context, messageId, pageSize);
                }
            }
            catch (Throwable e)
            {
                // On a throwable the widget is told of the error, and result can stay null, which
                // is then returned as is.
                PullDownUpRefresh.sendUpdateError(context);
            }

            // A non-null result that is not successful also signals an error to the widget; a
            // successful one sends no signal from here.
            if (result != null && !result.success)
            {
                PullDownUpRefresh.sendUpdateError(context);
            }
        }

        return result;
    }

    public static RestApiResult loadConversationHistory(Context context, long messageId,int pageSize)
    {
        RestApiResult result = null;

        if (messageId <= 0)
        {
            PullDownUpRefresh.sendUpdateSuccess(context);
            result = new RestApiResult(-305);
        }
        else
        {
            try
            {
                if (messageId <= 0)
                {
                    result = MsgAPI.getInstance().expandConversationList(context, 0, 50);
                }
                else
                {
                    // History is expanded in fixed pages of 50, while the -306 fallback uses
                    // pageSize.
                    result = MsgAPI.getInstance().expandConversationList(context, messageId, 50);
                }

                if (result.errorCode == -306)
                {
                    result = MsgAPI.getInstance().getConversationList(context, messageId, pageSize);
                }
            }
            catch (Throwable e)
            {
                PullDownUpRefresh.sendUpdateError(context);
            }

            if (result != null && !result.success)
            {
                PullDownUpRefresh.sendUpdateError(context);
            }
        }

        return result;
    }

    /**
     * Holds the keys waiting for an attachment load and the one loader that is running; a null
     * currentTask means the queue is idle and the next enqueue starts a loader.
     */
    public static class MessageSyncQueue
    {
        private SortedSet<ConversationKey> pendingEntries;
        private MessageBodyLoader currentTask;
        private Context context;

        {
            this.currentTask = null;
            // Order comes from MessageItemComparator, and dequeue always takes the last element in
            // that order.
            this.pendingEntries = new TreeSet<ConversationKey>(new MessageItemComparator());
        }

        private long getCurrentMessageId()
        {
            // The loader's id is nonzero only while loadBody runs, so this returns 0 both when
            // idle and before the background work starts; an id of 0 therefore matches whenever no
            // load is in progress.
            return (this.currentTask == null ? 0 : this.currentTask.getMessageId());
        }

        /**
         * A MessageBodyLoader is an AsyncTask, which can be executed only once, so every load
         * needs a new instance; passing null marks the queue idle.
         */
        public synchronized void startTask(MessageBodyLoader task, long messageId)
        {
            this.currentTask = task;

            if (task != null)
            {
                this.currentTask.execute(messageId);
            }
        }

        public void setContext(Context context)
        {
            this.context = context;
        }

        public Context getContext()
        {
            return this.context;
        }

        public synchronized boolean isPending(Context context, long conversationId, int uiVer)
        {
            if (conversationId == getCurrentMessageId())
                return true;

            // Scanned with equals rather than contains, because a TreeSet's contains goes by the
            // comparator; the probe key is built from only the id and uiVer.
            for (ConversationKey entry : pendingEntries)
            {
                if (entry != null && entry.equals(new ConversationKey(conversationId, uiVer)))
                {
                    return true;
                }
            }

            return false;
        }

        synchronized void enqueue(Context context, long messageId, int uiVer)
        {
            // CreateDate is read from the database and stored in the key alongside the id and
            // uiVer.
            long modifiedDate = MessageUtils.readMessageLongField(context, messageId, "CreateDate");

            ConversationKey entry = new ConversationKey(messageId, modifiedDate, uiVer);

            // A key equal to one that is still waiting is dropped, so enqueueing the same message
            // twice before it is dequeued loads it once.
            for (ConversationKey cur : pendingEntries)
            {
                if (cur != null && entry.equals(cur))
                    return;
            }

            this.pendingEntries.add(entry);

            // With no loader running, a load starts at once; it takes the last key in comparator
            // order, which need not be the key just added.
            if (currentTask == null)
                startTask(new MessageBodyLoader(this), dequeue());

        }

        private synchronized long dequeue()
        {
            long result = 0;

            // 0 doubles as "nothing left", which onBodyLoaded uses to stop the chain.
            if (pendingEntries.isEmpty())
                return result;

            ConversationKey entry = this.pendingEntries.last();
            result = entry.getConversationId();
            this.pendingEntries.remove(entry);

            return result;
        }

        private synchronized void clearAll()
        {
            // Only waiting keys are dropped; a loader already running finishes and then finds the
            // set empty.
            this.pendingEntries.clear();
        }
    }

    /**
     * Loads one message's attachment on a background thread, then starts the next queued load from
     * onPostExecute on the UI thread.
     */
    public static class MessageBodyLoader extends AsyncTask <Long, Long, Integer>
    {
        MessageSyncQueue queue;
        /**
         * Set only while loadBody runs, so isPending can report the message being downloaded.
         */
        private long messageId = 0;

        public MessageBodyLoader(MessageSyncQueue queue)
        {
            this.queue = queue;
        }

        public long getMessageId()
        {
            return messageId;
        }

        @Override
        protected Integer doInBackground(Long ... params)
        {
            return loadBody(params);
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            onBodyLoaded(result);
        }

        protected Integer loadBody(Long ... params)
        {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // The app-wide VoIP flag is set to false before any input is checked, so even an early
            // return has already changed it.
            IxleVanApp.setVoipEnabled(false);

            int result = 0;

            // A missing id, queue or queue context returns 0 without downloading; onBodyLoaded
            // still runs and moves on to the next key.
            if(params==null||params.length<=0||params[0]==null||queue==null||queue.getContext()==null){
                return result;
            }

            messageId = params[0];

            try
            {
                FileUtils.createNoMediaFiles();
                // Gives 1 when the attachment request succeeds and 0 otherwise; updateDuration
                // runs after either outcome, but is skipped if the download throws.
                result = MsgAPI.getInstance().getMessageAttachment(queue.getContext(), params[0]).success ? 1 : 0;
                MessageUtils.updateDuration(queue.getContext(), params[0]);
            }
            catch(Exception e)
            {
                if(SharedState.debugEnabled)
                    Logger3.error("[RC]MessagesHandler", "BodyLoadedAsyncTask:doInBackground: msg ID: " + messageId + " exc:" + e);
            }

            // Reset even after an exception, so the finished message no longer shows as pending.
            messageId = 0;

            return result;
        }

        protected void onBodyLoaded(Integer result){
            // The load result is not used; the chain continues whether or not the download worked.
            long msgId = queue.dequeue();

            if (msgId==0){
                // An empty queue clears the running task and the stored context, so the next load
                // needs a context again, which enqueueBody always supplies.
                queue.startTask(null, 0);
                queue.setContext(null);
            }else{
                queue.startTask(new MessageBodyLoader(queue), msgId);
            }
        }
    }
}
