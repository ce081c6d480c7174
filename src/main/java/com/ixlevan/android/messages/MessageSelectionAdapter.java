/*
 * List adapter that shows MessageRecord rows, each with a checkbox, and tracks which rows the user
 * has selected. getView builds each row from its record: a subtitle chosen by message type and
 * send state, a relative date, and an icon and name colour chosen by sync status, read status and
 * type. Selection is kept in three places that toggleSelection updates together: a
 * position-to-boolean map, a list of the selected records and a count. The map and the list are
 * static, so every instance shares them, and constructing an adapter resets them.
 */
package com.ixlevan.android.messages;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.ixlevan.android.R;
import com.ixlevan.android.utils.PhoneNumberUtils2;
import com.ixlevan.android.utils.TimeFormatUtils;
import com.ixlevan.android.utils.ui.widget.NameTextView;

import java.util.ArrayList;

public class MessageSelectionAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    private Context context;
    private ArrayList<MessageRecord> messages;

    //the selected messages
    public static ArrayList<MessageRecord> selectedMessages;
    //selected mark on all messages
    public static SparseBooleanArray selectedItems;
    /**
     * Counts selections made through toggleSelection; it is reset to 0 together with the static
     * collections.
     */
    private int selectedCount;

    public MessageSelectionAdapter(Context c, ArrayList<MessageRecord> records) {
        this.context = c;
        this.messages = records;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Replaces the static selection collections, so creating a second adapter discards the
        // first adapter's selection.
        initSelection();

    }

    private void initSelection(){
        selectedCount = 0;
        selectedMessages = new ArrayList<MessageRecord>();
        selectedItems = new SparseBooleanArray();
        // Marks each current position unselected; later positions still read as false, because
        // SparseBooleanArray.get returns false for a missing key.
        for(int i=0;i<getCount();i++){
            //record every message the selected status
            selectedItems.put(i,false);
        }
    }

    public int getSelectedCount(){
        return selectedCount;
    }

    public ArrayList<MessageRecord> getSelectedMessages(){
        return selectedMessages;
    }

    public ArrayList<MessageRecord> getMessages(){return messages;}

    @Override
    public int getCount()
    {
        return messages.size();
    }

    @Override
    public Object getItem(int i)
    {
        return getMessage(i);
    }

    public MessageRecord getMessage(int i)
    {
        return messages.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // The position doubles as the id, so ids change whenever the list changes.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        // A new row is inflated on every call and convertView is ignored, so each row's checkbox
        // state is set afresh from selectedItems.
        RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.message_edit_list_item, null);

        final CheckBox cb = (CheckBox) v.findViewById(R.id.messages_delete_checkbox);
        //set the checkbox checked status by the position
        cb.setChecked(selectedItems.get(position));


        final MessageRecord record = messages.get(position);
        NameTextView nameView = (NameTextView) v.findViewById(R.id.name);
        TextView subTitle = (TextView) v.findViewById(R.id.label);
        TextView date = (TextView) v.findViewById(R.id.date);
        ImageView presence = (ImageView) v.findViewById(R.id.presence);

        bindName(record, nameView);
        // Voice rows show the formatted duration as the subtitle, plus a spoken form of it for
        // accessibility.
        if (record.messageType.equals(MessageInfo.MessageType.VOICE))
        {
            final String duration = TimeFormatUtils.formatDuration(record.duration);
            subTitle.setText(duration);
            subTitle.setContentDescription(PhoneNumberUtils2.toAccessibleDuration(duration));
        }
        else if (record.messageType.equals(MessageInfo.MessageType.FAX))
        {
            String pages;

            // For faxes the duration field holds the page count: 2 or more uses the plural string,
            // and 1 or 0 uses the singular one.
            if (record.duration > 1)
                pages = context.getResources().getString(R.string.fax_pages, record.duration);
            else
                pages = context.getResources().getString(R.string.fax_page, record.duration);

            subTitle.setText(pages);
        }
        else
        {
            // Checked in order, first match wins: a failed delivery or send status; an outgoing
            // SMS or PAGER with sendStatus 2, shown as sending; a nonzero REST error code on SMS
            // or PAGER; an MMS attachment summary; the SMS or PAGER subject. Other types keep the
            // subtitle from the layout.
            if (record.messageStatus != null && (record.messageStatus.equals("DeliveryFailed") || record.messageStatus.equals("SendingFailed")))
            {
                subTitle.setText(R.string.message_send_failure);
            }
            else if ((record.messageType.equals(MessageInfo.MessageType.SMS) || record.messageType.equals(MessageInfo.MessageType.PAGER)) && record.sendStatus == 2 && record.direction == 1)
            {
                subTitle.setText(R.string.message_sending);
            }
            else if (record.restErrorCode != 0 && (record.messageType.equals(MessageInfo.MessageType.SMS) || record.messageType.equals(MessageInfo.MessageType.PAGER)))
            {
                subTitle.setText(R.string.message_send_failure);
            }
            else if (!TextUtils.isEmpty(record.mmsAttachmentIds))
            {
                subTitle.setText(MessageUtils.getMmsAttachmentSummary(record.mmsAttachmentIds));
            }
            else if (record.messageType.equals(MessageInfo.MessageType.SMS) || record.messageType.equals(MessageInfo.MessageType.PAGER))
            {
                subTitle.setText(record.subject);
            }
        }

        date.setText(TimeFormatUtils.formatRelativeTime(record.timeInMillis));

        // Set visible on every row, but types other than voice, fax, SMS and pager get no image
        // from the branches below.
        presence.setVisibility(View.VISIBLE);



        // syncStatus 2 picks the normal icons; any other value uses the in-queue icons for voice
        // and fax, while SMS and pager rows get the same icons in both cases.
        if (record.syncStatus == 2)
        {
            // readStatus 0 means unread, giving unopened icons and the unread name colour; any
            // other value counts as read.
            if (record.readStatus == 0)
            {
                if (record.messageType.equals(MessageInfo.MessageType.VOICE))
                {
                    presence.setImageResource(R.drawable.ic_voicemail_unopened);
                    presence.setContentDescription(context.getResources().getString(R.string.accessibility_message_type_voicemail_unread));
                }
                else if (record.messageType.equals(MessageInfo.MessageType.FAX))
                {
                    presence.setImageResource(R.drawable.ic_fax_unopened);
                    presence.setContentDescription(context.getResources().getString(R.string.accessibility_message_type_fax_unread));
                }
                else if (record.messageType.equals(MessageInfo.MessageType.SMS))
                {
                    presence.setImageResource(R.drawable.ic_text_unopened);
                    presence.setContentDescription(context.getResources().getString(R.string.accessibility_message_type_text_unread));
                }
                else if (record.messageType.equals(MessageInfo.MessageType.PAGER))
                {
                    // A pager message is shown as a group text when it was sent to a department or
                    // when attachmentCount is exactly 1.
                    if (record.pagerToDepartment || record.attachmentCount == 1)
                    {
                        presence.setImageResource(R.drawable.ic_group_unopened);
                        presence.setContentDescription(context.getResources().getString(R.string.accessibility_message_type_group_text_unread));
                    }
                    else
                    {
                        presence.setImageResource(R.drawable.ic_text_unopened);
                        presence.setContentDescription(context.getResources().getString(R.string.accessibility_message_type_text_unread));
                    }
                }

                // The name colour is set for every type, even when no icon branch matched.
                nameView.setTextColor(context.getResources().getColor(R.color.messages_name_not_read));
            }
            else
            {
                if (record.messageType.equals(MessageInfo.MessageType.VOICE))
                {
                    presence.setImageResource(R.drawable.ic_voicemail_opened);
                    presence.setContentDescription(context.getResources().getString(R.string.accessibility_message_type_voicemail_read));
                }
                else if (record.messageType.equals(MessageInfo.MessageType.FAX))
                {
                    presence.setImageResource(R.drawable.ic_fax_opened);
                    presence.setContentDescription(context.getResources().getString(R.string.accessibility_message_type_fax_read));
                }
                else if (record.messageType.equals(MessageInfo.MessageType.SMS))
                {
                    presence.setImageResource(R.drawable.ic_text_opened);
                    presence.setContentDescription(context.getResources().getString(R.string.accessibility_message_type_text_read));
                }
                else if (record.messageType.equals(MessageInfo.MessageType.PAGER))
                {
                    if (record.pagerToDepartment || record.attachmentCount == 1)
                    {
                        presence.setImageResource(R.drawable.ic_group_opened);
                        presence.setContentDescription(context.getResources().getString(R.string.accessibility_message_type_group_text_read));
                    }
                    else
                    {
                        presence.setImageResource(R.drawable.ic_text_opened);
                        presence.setContentDescription(context.getResources().getString(R.string.accessibility_message_type_text_read));
                    }
                }

                nameView.setTextColor(context.getResources().getColor(R.color.messages_name_read));
            }
        }
        else
        {
            // Same choices as the branch above, except that voice and fax use their in-queue
            // icons.
            if (record.readStatus == 0)
            {
                if (record.messageType.equals(MessageInfo.MessageType.VOICE))
                {
                    presence.setImageResource(R.drawable.ic_voice_unopened_in_queue);
                    presence.setContentDescription(context.getResources().getString(R.string.accessibility_message_type_voicemail_unread));
                }
                else if (record.messageType.equals(MessageInfo.MessageType.FAX))
                {
                    presence.setImageResource(R.drawable.ic_fax_unopened_in_queue);
                    presence.setContentDescription(context.getResources().getString(R.string.accessibility_message_type_fax_unread));
                }
                else if (record.messageType.equals(MessageInfo.MessageType.SMS))
                {
                    presence.setImageResource(R.drawable.ic_text_unopened);
                    presence.setContentDescription(context.getResources().getString(R.string.accessibility_message_type_text_unread));
                }
                else if (record.messageType.equals(MessageInfo.MessageType.PAGER))
                {
                    if (record.pagerToDepartment || record.attachmentCount == 1)
                    {
                        presence.setImageResource(R.drawable.ic_group_unopened);
                        presence.setContentDescription(context.getResources().getString(R.string.accessibility_message_type_group_text_unread));
                    }
                    else
                    {
                        presence.setImageResource(R.drawable.ic_text_unopened);
                        presence.setContentDescription(context.getResources().getString(R.string.accessibility_message_type_text_unread));
                    }
                }

                nameView.setTextColor(context.getResources().getColor(R.color.messages_name_not_read));
            }
            else
            {
                if (record.messageType.equals(MessageInfo.MessageType.VOICE))
                {
                    presence.setImageResource(R.drawable.ic_voice_opened_in_queue);
                    presence.setContentDescription(context.getResources().getString(R.string.accessibility_message_type_voicemail_read));
                }
                else if (record.messageType.equals(MessageInfo.MessageType.FAX))
                {
                    presence.setImageResource(R.drawable.ic_fax_opened_in_queue);
                    presence.setContentDescription(context.getResources().getString(R.string.accessibility_message_type_fax_read));
                }
                else if (record.messageType.equals(MessageInfo.MessageType.SMS))
                {
                    presence.setImageResource(R.drawable.ic_text_opened);
                    presence.setContentDescription(context.getResources().getString(R.string.accessibility_message_type_text_read));
                }
                else if (record.messageType.equals(MessageInfo.MessageType.PAGER))
                {
                    if (record.pagerToDepartment || record.attachmentCount == 1)
                    {
                        presence.setImageResource(R.drawable.ic_group_opened);
                        presence.setContentDescription(context.getResources().getString(R.string.accessibility_message_type_group_text_read));
                    }
                    else
                    {
                        presence.setImageResource(R.drawable.ic_text_opened);
                        presence.setContentDescription(context.getResources().getString(R.string.accessibility_message_type_text_read));
                    }
                }

                nameView.setTextColor(context.getResources().getColor(R.color.messages_name_read));
            }
        }

        return v;
    }

    private void bindName(MessageRecord record, NameTextView nameView)
    {

        // Only the record's display name is shown; the NameTextView is given no other data.
        nameView.setText(record.displayName);

    }

    /**
     * parent must be the row view that holds the checkbox; enqueuePosition is the list position,
     * used as the key in selectedItems and to look up the record in messages.
     */
    public void toggleSelection(View parent, int enqueuePosition){
        CheckBox cb = (CheckBox)parent.findViewById((R.id.messages_delete_checkbox));
        //judge if current status is selected
        if(selectedItems.get(enqueuePosition)){
            cb.setChecked(false);

            selectedItems.put(enqueuePosition,false);
            //get msgId by clicking position, then traverse to get index of selectedMsgsArrayList
            for(int i=0;i<selectedMessages.size();i++){
                if(selectedMessages.get(i).msgId==messages.get(enqueuePosition).msgId){
                    selectedMessages.remove(i);
                    break;
                }
            }
            selectedCount--;
        }else{
            cb.setChecked(true);
            selectedItems.put(enqueuePosition,true);
            // Selecting appends to the end, so selectedMessages keeps the order in which rows were
            // checked.
            selectedMessages.add(messages.get(enqueuePosition));
            selectedCount++;
        }

    }
}
