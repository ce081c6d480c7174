/*
 * Classifies attachment MIME types into four kinds, maps the kinds to icons, loads a message's
 * stored attachments, and logs events about received ones. A static initializer builds two lookup
 * tables from the MIME arrays. One table gives each known type its kind. The other gives it a sort
 * rank in bands of 100: images, then video, audio and files. The comparator uses those ranks to
 * order attachments loaded from the provider. Unknown MIME types fall back to FILE and to rank
 * 500, so they sort last.
 */
package com.ixlevan.android.utils;

import android.content.Context;
import android.database.Cursor;

import com.lorsatec.android.restapi.messaging.parsers.MessageAttachmentInfo;
import com.ixlevan.android.R;
import com.ixlevan.android.mms.models.MmsAttachment;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.statistics.FlurryEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachmentUtils {

    /**
     * Order MIME types
     */
    private final static String IMAGE_MIME_TYPES[] = {
            "image/jpeg",
            "image/png",
            "image/gif",
            "image/bmp",
            "image/tiff",
            "image/svg+xml"
    };

    private final static String AUDIO_MIME_TYPES[] = {
            "audio/mpeg"
    };

    private final static String VIDEO_MIME_TYPES[] = {
            "video/3gpp",
            "video/mp4",
            "video/mpeg",
            "video/x-flv",
            "video/x-ms-wmv",
            "video/msvideo",
            "video/x-msvideo",
            "video/quicktime"
    };

    private final static String FILE_MIME_TYPES[] = {
            "text/vcard",
            "application/zip",
            "application/gzip",
            "application/rtf",
            "text/html",
            "text/plain"
    };

    private static final Map<String, AttachmentType> typeByMime;
    private static final Map<String, Integer> orderByMime;

    static {
        typeByMime = new HashMap<String, AttachmentType>();
        orderByMime = new HashMap<String, Integer>();

        // Each band starts at a fixed base and counts up, so a band holds at most 100 types before
        // it reaches the next base. For example, "video/mp4" gets 201 and "text/plain" gets 405.
        int i = 100;
        for (String mime : IMAGE_MIME_TYPES) {
            typeByMime.put(mime, AttachmentType.IMAGE);
            orderByMime.put(mime, i++);
        }

        i = 200;
        for (String mime : VIDEO_MIME_TYPES) {
            typeByMime.put(mime, AttachmentType.VIDEO);
            orderByMime.put(mime, i++);
        }

        i = 300;
        for (String mime : AUDIO_MIME_TYPES) {
            typeByMime.put(mime, AttachmentType.AUDIO);
            orderByMime.put(mime, i++);
        }

        i = 400;
        for (String mime : FILE_MIME_TYPES) {
            typeByMime.put(mime, AttachmentType.FILE);
            orderByMime.put(mime, i++);
        }
    }

    /**
     * A null or unlisted MIME is not a key in the table, so the method returns FILE rather than
     * null.
     */
    public static AttachmentType typeOfMime(String mime) {
        return typeByMime.containsKey(mime) ? typeByMime.get(mime) : AttachmentType.FILE;
    }

    public static int iconForMime(String mime) {
        return iconForType(typeOfMime(mime));
    }

    /**
     * Only VIDEO and AUDIO have their own drawable; IMAGE and FILE both keep the file icon.
     */
    public static int iconForType(AttachmentType type) {
        int icon = R.drawable.ico_file;
        switch (type) {
            case VIDEO: icon = R.drawable.ico_videofile; break;
            case AUDIO: icon = R.drawable.ico_musicfile; break;
        }
        return icon;
    }

    private static int sortOrderOf(String mime) {
        // 500 is above every assigned rank, which places unknown types after all known ones.
        return orderByMime.containsKey(mime) ? orderByMime.get(mime) : 500;
    }

    /**
     * Returns an empty list when the query yields no cursor or no rows. Otherwise it returns one
     * MmsAttachment per row, reading columns by name, sorted by MIME rank.
     */
    public static List<MmsAttachment> loadAttachments(Context context, long messageId) {
        Cursor cursor = RcmProviderHelper.queryMmsAttachments(context, messageId);
        List<MmsAttachment> attachments = new ArrayList<MmsAttachment>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndex("ATT_ID"));
                String fileName = cursor.getString(cursor.getColumnIndex("FILE_NAME"));
                String contentType = cursor.getString(cursor.getColumnIndex("CONTENT_TYPE"));
                attachments.add(new MmsAttachment(id, fileName, contentType));
            } while (cursor.moveToNext());

            // Sorting is skipped for a single item. Collections.sort is stable, so attachments
            // with equal rank keep their row order.
            if (attachments.size() > 1) {
                Collections.sort(attachments, new AttachmentComparator());
            }
        }

        // A cursor that exists is closed here, including one that had no rows.
        if (cursor != null && !cursor.isClosed())
            cursor.close();

        return attachments;
    }

    public static class AttachmentComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByOrder((MmsAttachment) lhs, (MmsAttachment) rhs);
        }

        public int compareByOrder (MmsAttachment lhs, MmsAttachment rhs) {
            // Every rank lies between 100 and 500, so the subtraction cannot overflow. For
            // example, image/png (101) minus video/mp4 (201) is negative, so the image comes
            // first.
            return sortOrderOf(lhs.getContentType()) - sortOrderOf(rhs.getContentType());
        }
    }

    /**
     * Null or empty input logs nothing. Otherwise one summary event marks single or multiple
     * attachments, then one event per attachment names its kind.
     */
    public static void trackReceivedAttachments(List<MessageAttachmentInfo> attachments) {
        if (attachments != null && attachments.size() > 0) {
            FlurryEvents.logEventWithNamedParam("Receive MMS Message",
                    "Type", attachments.size() > 1 ?
                            "Multiple attachments" : "Single attachment");

            for (MessageAttachmentInfo attachment : attachments) {
                AttachmentType type = AttachmentUtils.typeOfMime(attachment.contentType);
                String name;
                switch (type) {
                    case IMAGE: name = "Image"; break;
                    case VIDEO: name = "Video"; break;
                    case AUDIO: name = "Audio"; break;
                    case FILE: name = "File"; break;
                    default: name = "File";
                }

                FlurryEvents.logEventWithNamedParam("Receive MMS Attachment",
                        "Type", name);
            }
        }
    }


    public enum AttachmentType {
        FILE,
        IMAGE,
        VIDEO,
        AUDIO
    }
}
