/*
 * Feeds a list of message rows to a list view. Each row is drawn as an incoming message, an
 * outbound message or a date header, chosen by the message's type, and recycled row views keep
 * their child views in a ViewHolder. Selection is tracked per list position in the static
 * checkedStates. toggleSelection updates that map, selectedCount and selectedIds together, and
 * getSelectedItems reads the map back into messages. Incoming rows load every attachment through
 * AttachmentUtils and inflate one child view per attachment, while outbound rows show only the
 * first attachment row from a provider cursor.
 */
package com.ixlevan.android.messages;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixlevan.android.R;
import com.ixlevan.android.mms.models.MmsAttachment;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.utils.AttachmentUtils;
import com.ixlevan.android.utils.BitmapUtils;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.TimeFormatUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * The caller's list is stored by reference, so later changes to it show on the next getCount
     * or getView.
     */
    private ArrayList<TextMessage> items;
    /**
     * A single buffer that getSelectedItems clears and refills, so every call returns the same
     * list object.
     */
    private ArrayList<TextMessage> selectedItems;
    /**
     * Counts every checked row and is changed only by toggleSelection and reset by initSelection.
     */
    private int selectedCount;
    /**
     * Holds recordIds only for selected messages that have an attachment or an image URL, so it
     * can be smaller than selectedCount.
     */
    public List<Long> selectedIds;
    /**
     * Static, so every adapter instance shares one map, and each new adapter replaces it. It is
     * keyed by position, so positions must still match items when it is read.
     */
    public static SparseBooleanArray checkedStates;

    public MessageAdapter(Context context, ArrayList<TextMessage> items) {
        this.items = items;
        this.selectedItems = new ArrayList<TextMessage>();
        this.selectedIds = new ArrayList<Long>();
        inflater = LayoutInflater.from(context);
        this.context = context;
        // Must run after items is assigned, because initSelection sizes its loop with getCount.
        initSelection();
    }

    private void initSelection() {
        this.selectedCount = 0;
        checkedStates = new SparseBooleanArray();
        // Pre-fills false for every current position. SparseBooleanArray.get also returns false
        // for keys it never stored, so rows added later read as unchecked.
        for (int i = 0; i < this.getCount(); i++) {
            checkedStates.put(i, false);
        }
    }

    public int getSelectedCount() {
        return this.selectedCount;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    public TextMessage getMessage(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so an id names a different message once items is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a freshly inflated row looks up its children. Recycled rows reuse the holder stored
        // in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.text_message_edit_item, null);
            holder = new ViewHolder();
            holder.incomeText = (TextView) convertView.findViewById(R.id.text_income);
            holder.outboundText = (TextView) convertView.findViewById(R.id.text_send_out);
            holder.timeText = (TextView) convertView.findViewById(R.id.time_text_view);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.messages_delete_left_checkbox);
            holder.errorButton = (ImageView) convertView.findViewById(R.id.text_send_error_button);
            holder.errorTips = (TextView) convertView.findViewById(R.id.text_send_error_tips);
            holder.outboundLayout = (RelativeLayout) convertView.findViewById(R.id.outbound_layout);
            holder.departmentName = (TextView) convertView.findViewById(R.id.department_display_name);
            holder.inboundImageLayout = (LinearLayout) convertView.findViewById(R.id.inbound_image_layout);
            holder.outboundImage = (SimpleDraweeView) convertView.findViewById(R.id.outbound_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A recycled view may carry these views from an earlier row. Hiding them here means each
        // branch below only turns on what its row needs.
        holder.departmentName.setVisibility(View.GONE);
        holder.errorTips.setVisibility(View.GONE);
        holder.errorButton.setVisibility(View.GONE);

        // The branch below is picked by type: 0 is incoming, 1 is outbound, and any other value
        // draws a date header.
        TextMessage message = items.get(position);
        // type 0: incoming, 1: outbound, anything else: time header
        if (message.type == 0) {
            holder.outboundLayout.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(checkedStates.get(position));
            holder.timeText.setVisibility(View.GONE);
            holder.outboundText.setVisibility(View.GONE);

            // Only whether attachmentInfo is empty is checked. The attachments themselves are
            // loaded again by messageId in bindAttachments.
            if (!TextUtils.isEmpty(message.attachmentInfo)) {
                LinearLayout.LayoutParams imgLayoutParam = (LinearLayout.LayoutParams) holder.inboundImageLayout
                        .getLayoutParams();
                // With no body below it, the image block keeps this bottom margin. The margin is
                // set back to 0 once a body is shown, and the body then takes the top gap instead.
                imgLayoutParam.bottomMargin = context.getResources().getDimensionPixelSize(
                        R.dimen.text_message_margin_top_bottom);
                bindAttachments(message, holder.inboundImageLayout);
                // replaceFirst removes only the first space, so a body of exactly one space counts
                // as empty and stays hidden. A body of two spaces leaves one space and is shown.
                // The full original body is displayed, not the trimmed copy.
                String body = message.body.replaceFirst(" ", "");
                if (!TextUtils.isEmpty(body)) {
                    imgLayoutParam.bottomMargin = 0;
                    LinearLayout.LayoutParams incomeParams = (LinearLayout.LayoutParams) holder.incomeText.getLayoutParams();
                    incomeParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.text_message_margin);
                    holder.incomeText.setLayoutParams(incomeParams);
                    holder.incomeText.setVisibility(View.VISIBLE);
                    holder.incomeText.setText(message.body);
                } else {
                    holder.incomeText.setVisibility(View.GONE);
                }
                holder.inboundImageLayout.setLayoutParams(imgLayoutParam);
            } else {
                // Without attachments, the image container is only hidden. Any child views it
                // holds are cleared later if this recycled view becomes an outbound row.
                holder.inboundImageLayout.setVisibility(View.GONE);
                holder.incomeText.setVisibility(View.VISIBLE);
                holder.incomeText.setText(message.body);
            }

            // departmentName was hidden at the top, so the name shows only when the flag is set or
            // senderType is 1.
            if (message.showSenderName || message.senderType == 1) {
                holder.departmentName.setVisibility(View.VISIBLE);
                holder.departmentName.setText(message.senderName);
            }
        } else if (message.type == 1) {
            holder.outboundLayout.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(checkedStates.get(position));
            holder.timeText.setVisibility(View.GONE);
            holder.incomeText.setVisibility(View.GONE);
            holder.inboundImageLayout.setVisibility(View.GONE);
            // Drops attachment child views left by an incoming row that used this recycled view
            // before.
            holder.inboundImageLayout.removeAllViews();
            // attachmentInfo takes precedence over imageUrl, and the text body is not shown
            // whenever either image path is taken.
            if (!TextUtils.isEmpty(message.attachmentInfo)) {
                bindImage(message, holder.outboundImage);
                holder.outboundText.setVisibility(View.GONE);
            } else if (!TextUtils.isEmpty(message.imageUrl)) {
                holder.outboundImage.setVisibility(View.VISIBLE);
                BitmapUtils.setTextImage(context, holder.outboundImage, message.imageUrl);
                holder.outboundText.setVisibility(View.GONE);
            } else {
                String body = message.body.replaceFirst(" ", "");
                holder.outboundImage.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(body)) {
                    holder.outboundText.setVisibility(View.VISIBLE);
                    holder.outboundText.setText(message.body);
                } else {
                    holder.outboundText.setVisibility(View.GONE);
                }
            }
            // error status 1: send failed, 2: not delivered
            if (message.errorStatus == 1) {
                // The icon is disabled, so it only marks the state and does not respond to taps.
                // errorStatus values other than 1 and 2 hide both the icon and the tips.
                holder.errorButton.setVisibility(View.VISIBLE);
                holder.errorButton.setImageResource(R.drawable.ic_error_message);
                holder.errorButton.setEnabled(false);
                holder.errorTips.setTextColor(context.getResources().getColor(R.color.error_text_color));
                holder.errorTips.setVisibility(View.VISIBLE);
            } else if (message.errorStatus == 2) {
                holder.errorButton.setVisibility(View.VISIBLE);
                holder.errorButton.setImageResource(R.drawable.ic_not_delivered);
                holder.errorButton.setEnabled(false);
                holder.errorTips.setTextColor(context.getResources().getColor(R.color.error_text_color_light));
                holder.errorTips.setVisibility(View.VISIBLE);
            } else {
                holder.errorButton.setVisibility(View.GONE);
                holder.errorTips.setVisibility(View.GONE);
            }
        } else {
            // A header row hides its checkbox, but getSelectedItems and toggleSelection still work
            // by position for it.
            holder.outboundLayout.setVisibility(View.GONE);
            holder.inboundImageLayout.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.GONE);
            holder.timeText.setVisibility(View.VISIBLE);
            holder.incomeText.setVisibility(View.GONE);
            holder.outboundText.setVisibility(View.GONE);
            // The date and the time of the same timestamp are joined by two spaces.
            holder.timeText.setText(TimeFormatUtils.formatDate(message.timestamp) + "  "
                    + TimeFormatUtils.formatDateTimeMillis(message.timestamp));
        }
        return convertView;
    }

    /**
     * Rebuilds the container's children from the attachments stored for this messageId. Images go
     * through the async image loader, and every other type gets an icon row showing its file name.
     * The count-based description is set only on the last child, because by then the counters
     * cover every attachment. For example, image, image, then a file gives counts 2, 0, 0, 1 on
     * the file row.
     */
    private void bindAttachments(TextMessage message, LinearLayout content) {
        List<MmsAttachment> attachments = AttachmentUtils.loadAttachments(context, message.messageId);
        // With an empty list, the container's visibility and existing children are not touched
        // here.
        if (attachments.size() > 0) {
            int index = 0;
            int imageCount = 0;
            int videoCount = 0;
            int audioCount = 0;
            int docCount = 0;
            boolean last = false;
            content.setVisibility(View.VISIBLE);
            // Clears the children from an earlier bind, so a recycled row does not stack
            // attachments from two messages.
            content.removeAllViews();
            for (MmsAttachment attachmentInfo : attachments) {
                // True only for the final element, which is the one that gets the summary
                // description.
                last = index == (attachments.size() - 1);
                // Builds the path as the MMS directory, then the attachment id, then the file
                // name. bindImage uses the same layout.
                String localUri = FileUtils.getMmsDirPath(context) + "/" + attachmentInfo.getAttachmentId() + "/"
                        + attachmentInfo.getFileName();
                if (AttachmentUtils.typeOfMime(attachmentInfo.getContentType()) == AttachmentUtils.AttachmentType.IMAGE) {
                    View view = inflater.inflate(R.layout.mms_inbound_photo_item, null);
                    content.addView(view);
                    SimpleDraweeView inboundImage = (SimpleDraweeView) view.findViewById(R.id.inbound_image);
                    BitmapUtils.setTextImageAsync(context, inboundImage, localUri, last);
                    imageCount++;
                    if (last) {
                        view.setContentDescription(buildAccessibilityDescription(imageCount, videoCount, audioCount,
                                docCount));
                    }

                } else {
                    int resId = AttachmentUtils.iconForMime(attachmentInfo.getContentType());
                    View view = inflater.inflate(R.layout.mms_inbound_attach_item, null);
                    view.setClickable(false);
                    view.setFocusableInTouchMode(false);
                    ImageView imageView = (ImageView) view.findViewById(R.id.inbound_attach_icon);
                    TextView attach_text = (TextView) view.findViewById(R.id.inbound_attach_name);
                    // typeOfMime is evaluated again for each test. A type that is none of video,
                    // audio or file still gets an icon row but adds to no counter, so it is
                    // missing from the description.
                    if (AttachmentUtils.typeOfMime(attachmentInfo.getContentType()) == AttachmentUtils.AttachmentType.VIDEO) {
                        videoCount++;
                    } else if (AttachmentUtils.typeOfMime(attachmentInfo.getContentType()) == AttachmentUtils.AttachmentType.AUDIO) {
                        audioCount++;
                    } else if (AttachmentUtils.typeOfMime(attachmentInfo.getContentType()) == AttachmentUtils.AttachmentType.FILE) {
                        docCount++;
                    }
                    if (last) {
                        view.setContentDescription(buildAccessibilityDescription(imageCount, videoCount, audioCount,
                                docCount));
                    }

                    // Each icon row gets a fixed size from dimensions. A bottom margin is added
                    // only between rows, never after the last one.
                    LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(
                            context.getResources().getDimensionPixelOffset(R.dimen.text_attach_width),
                            context.getResources().getDimensionPixelSize(R.dimen.text_attach_height));
                    if (!last) {
                        itemLayoutParams.bottomMargin = context.getResources().getDimensionPixelSize(
                                R.dimen.text_message_margin);
                    }

                    view.setLayoutParams(itemLayoutParams);
                    imageView.setImageResource(resId);
                    attach_text.setText(attachmentInfo.getFileName());
                    content.addView(view);
                }
                index++;
            }
        }
    }

    /**
     * Uses only the first attachment row. If that row is not an image, the view is still made
     * visible with its description, but no picture is loaded and an earlier one is cleared.
     */
    private void bindImage(TextMessage message, SimpleDraweeView imageView) {
        Cursor attachments = RcmProviderHelper.queryMmsAttachments(context, message.messageId);
        // An empty cursor makes moveToFirst return false, so the view is left unchanged and the
        // cursor is only closed.
        if (attachments != null && attachments.moveToFirst()) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setContentDescription(context.getResources().getString(R.string.accessibility_message_image));
            String id = attachments.getString(attachments
                    .getColumnIndex("ATT_ID"));
            String fileName = attachments.getString(attachments
                    .getColumnIndex("FILE_NAME"));
            String contentType = attachments.getString(attachments
                    .getColumnIndex("CONTENT_TYPE"));
            if (AttachmentUtils.typeOfMime(contentType) == AttachmentUtils.AttachmentType.IMAGE) {
                // Same path layout as bindAttachments: MMS directory, then the attachment id, then
                // the file name.
                String strRingListUri = FileUtils.getMmsDirPath(context) + "/" + id + "/" + fileName;
                BitmapUtils.setTextImage(context, imageView, strRingListUri);
            } else {
                imageView.setImageDrawable(null);
            }
        }
        // Closed whether or not a row was read.
        if (attachments != null) {
            attachments.close();
        }
    }

    /**
     * Flips the checked state at this position. It sets the checkbox found inside itemView
     * directly, so itemView must be the row view that holds that checkbox. selectedCount and
     * selectedIds are updated in the same step.
     */
    public void toggleSelection(View itemView, int position, TextMessage messageInfo) {
        CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.messages_delete_left_checkbox);

        if (checkedStates.get(position)) {
            checkBox.setChecked(false);
            checkedStates.put(position, false);
            selectedCount--;
            // Boxing to Long removes by value, taking out the first matching id rather than an
            // element at an index.
            if (this.selectedIds.contains(messageInfo.recordId)) {
                this.selectedIds.remove(Long.valueOf(messageInfo.recordId));
            }
        } else {
            checkBox.setChecked(true);
            checkedStates.put(position, true);
            selectedCount++;
            // Only messages with an attachment or image URL add their id. Selecting one text
            // message and one image message gives selectedCount 2 but getSelectedIdCount 1.
            if (!TextUtils.isEmpty(messageInfo.attachmentInfo) || !TextUtils.isEmpty(messageInfo.imageUrl)) {
                this.selectedIds.add(Long.valueOf(messageInfo.recordId));
            }
        }
    }

    public int getSelectedIdCount() {
        return this.selectedIds.size();
    }

    /**
     * Walks positions 0 to getCount()-1 in order and collects every checked message into the
     * shared selectedItems list.
     */
    public ArrayList<TextMessage> getSelectedItems() {
        int count = getCount();
        if (this.selectedItems != null) {
            this.selectedItems.clear();
        }
        for (int i = 0; i < count; i++) {
            if (checkedStates.get(i)) {
                this.selectedItems.add(this.items.get(i));
            }
        }
        return this.selectedItems;
    }

    /**
     * Adds one comma-led part for each nonzero count. A count of 1 uses the singular string, and a
     * larger count uses the plural string formatted with the number. Counts of 1, 0, 3, 0 give a
     * comma, the single-image text, a comma, then the audio plural text with 3. All zeros give an
     * empty string.
     */
    private String buildAccessibilityDescription(int imageCount, int videoCount, int audioCount, int docCount) {
        StringBuffer sb = new StringBuffer();
        if (imageCount > 0) {
            if (imageCount == 1) {
                sb.append(",").append(context.getResources().getString(R.string.accessibility_message_image));
            } else {
                sb.append(",").append(
                        context.getResources().getString(R.string.accessibility_message_images, imageCount));
            }
        }
        if (videoCount > 0) {
            if (videoCount == 1) {
                sb.append(",").append(context.getResources().getString(R.string.accessibility_message_video));
            } else {
                sb.append(",").append(
                        context.getResources().getString(R.string.accessibility_message_videos, videoCount));
            }
        }
        if (audioCount > 0) {
            if (audioCount == 1) {
                sb.append(",").append(context.getResources().getString(R.string.accessibility_message_audio));
            } else {
                sb.append(",").append(
                        context.getResources().getString(R.string.accessibility_message_audios, audioCount));
            }
        }
        if (docCount > 0) {
            if (docCount == 1) {
                sb.append(",").append(context.getResources().getString(R.string.accessibility_message_file));
            } else {
                sb.append(",").append(
                        context.getResources().getString(R.string.accessibility_message_files, docCount));
            }
        }
        return sb.toString();
    }

    /**
     * Caches a row's child views, so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
        TextView incomeText;
        TextView outboundText;
        TextView timeText;
        CheckBox checkBox;
        TextView errorTips;
        ImageView errorButton;
        RelativeLayout outboundLayout;
        TextView departmentName;
        LinearLayout inboundImageLayout;
        SimpleDraweeView outboundImage;
    }

}
