/*
 * Static helpers for the fax-out feature. They register local files as attachment rows through a
 * content provider, turn attachment, draft and recipient cursors into FaxOutDocumentInfo,
 * ExpandableEditTextContact and OutBoxItem lists, rename documents on disk and in the database,
 * format sizes, and post or cancel failed-fax notifications. Cursor readers use fixed column
 * indexes, so they depend on the projections that FaxOutDAO returns. The list readers return null
 * rather than an empty list when their cursor is null or has no rows. Three static fields are
 * shared by sendFaxFailedNotification and cancelNotifications: the first hands out and records
 * decreasing negative ids, and the second cancels every recorded id and resets the counter.
 */
package com.ixlevan.android.faxout;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger2;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.ContactMatcher;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.messages.MessageValidator;
import com.ixlevan.android.messages.MessagesNotification;
import com.ixlevan.android.messages.MessagesSync;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.NotificationUtils;
import com.ixlevan.android.utils.ui.widget.ExpandableEditTextContact;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaxOutUtils {

    private static final String TAG = "[RC]FaxOutUtils";

    /**
     * Cached system service, assigned in sendFaxFailedNotification and lazily in
     * cancelNotifications.
     */
    private static NotificationManager notificationManager;
    /**
     * Ids of the failed-fax notifications posted since the last cancelNotifications call, kept so
     * they can be removed together.
     */
    private static ArrayList<Integer> notificationIds = new ArrayList<Integer>();
    /**
     * Last id handed out. It is predecremented before use, so ids run -2, -3, ... and start again
     * at -2 after cancelNotifications resets this to -1.
     */
    private static int lastNotificationId = -1;

    /**
     * Inserts one attachment row describing file for the current mailbox. It returns true only if
     * the insert did not throw; a missing or unreadable file returns false without touching the
     * provider, and source is stored unchanged in SOURCES.
     */
    public static boolean saveDocumentToDb(Context context, File file, int source) {

        boolean bRet = false;
        if (file.exists() && file.canRead()) {
            ContentValues values = new ContentValues();
            UserSettings mSetting = UserSettings.getInstanceFor(context);
            values.put("mailboxId", mSetting.getCurrentMailboxId());
            values.put("ATT_ID", file.getPath());
            // FILE_KIND is the position of the extension in FaxFileType.values(), and unknown
            // extensions get 0 (see getFileKind).
            values.put("FILE_KIND", getFileKind(getFileExtension(file.getName())));
            values.put("FILE_NAME", getFileNameWithoutExtension(file.getName()));
            values.put("FILE_PATH", file.getPath());
            values.put("FILE_SIZE", file.length());
            values.put("FILE_URI", file.getPath());
            values.put("FULL_NAME", file.getName());
            // IS_LEFT is 1 only when the path is a directory.
            values.put("IS_LEFT", file.isDirectory() ? 1 : 0);
            values.put("FILE_LAST_MODIFIED", file.lastModified());
            values.put("PARENT_ATT_ID", file.getParent());
            values.put("SOURCES", source);
            values.put("ATT_MAIN_PATH", 1);
            values.put("CREATED", System.currentTimeMillis());
            Uri uri = UriHelper.buildProviderUri("attachment");
            try {
                context.getContentResolver().insert(uri, values);
                bRet = true;
            } catch (Throwable e) {
                Logger3.error(TAG, "saveDocumentInfoToDb error: " + e.toString());
            }
        }
        return bRet;
    }

    /**
     * Cuts at the last dot: "report.v2.pdf" gives "report.v2", ".hidden" gives an empty string,
     * and a name with no dot comes back unchanged.
     */
    public static String getFileNameWithoutExtension(String path) {
        int extSepIndex = path.lastIndexOf(".");
        return extSepIndex >= 0 ? path.substring(0, extSepIndex) : path;
    }

    /**
     * Returns the lower-cased text after the last dot, or an empty string when there is no dot;
     * "Scan.PDF" gives "pdf" and "name." gives an empty string.
     */
    public static String getFileExtension(String path) {
        String ext = "";
        int extSepIndex = path.lastIndexOf(".");
        if (extSepIndex >= 0) {
            ext = path.substring(extSepIndex + 1).toLowerCase();
        }
        return ext;
    }

    /**
     * Returns the position of the first FaxFileType whose extension matches ext, ignoring case.
     * The default is 0, so an unsupported extension reports the same kind as the first enum
     * constant; isSupportedFileType tells these two cases apart.
     */
    public static int getFileKind(String ext) {
        int kind = 0;

        FaxFileTypes.FaxFileType[] supportExtensions = FaxFileTypes.FaxFileType.values();
        for (int i = 0; i < supportExtensions.length; i++) {
            if (ext.equalsIgnoreCase(supportExtensions[i].getExtension())) {
                kind = i;
                break;
            }
        }
        return kind;
    }

    public static boolean isPdf(String path) {
        String ext = getFileExtension(path);
        // getFileExtension already lower-cases, so "x.PDF" also counts as a PDF.
        return "pdf".equals(ext.toLowerCase());
    }

    /**
     * Returns true only for a non-empty ext that equals some FaxFileType extension, ignoring case;
     * null and "" give false.
     */
    public static boolean isSupportedFileType(String ext) {
        boolean isSupported = false;
        if (!TextUtils.isEmpty(ext)) {
            for (FaxFileTypes.FaxFileType type : FaxFileTypes.FaxFileType.values()) {
                if (ext.equalsIgnoreCase(type.getExtension())) {
                    isSupported = true;
                    break;
                }
            }
        }
        return isSupported;
    }

    /**
     * Returns the MIME type for the given extension.
     *
     * @return the MIME type, or an empty string if the extension is not known
     */
    public static String getFileTypeName(String ext) {
        String typeName = "";
        FaxFileTypes.FaxFileType[] types = FaxFileTypes.FaxFileType.values();
        for (FaxFileTypes.FaxFileType type : types) {
            // Unlike getFileKind and isSupportedFileType, this match is case-sensitive, so "PDF"
            // finds a type only if the enum stores the extension in the same case.
            if (ext.equals(type.getExtension())) {
                typeName = type.getMimeType();
                break;
            }
        }
        return typeName;
    }

    /**
     * Puts "(n)" before the last dot: ("scan.pdf", 2) gives "scan(2).pdf". Without a dot the
     * number is appended with no parentheses, so ("scan", 2) gives "scan2".
     */
    public static String getNumberedFileName(String path, int newNumber) {
        String fileName;
        int extSepIndex = path.lastIndexOf(".");
        if (extSepIndex < 0) {
            fileName = path + String.valueOf(newNumber);
        } else {
            fileName = path.substring(0, extSepIndex) + "(" + newNumber + ")" + path.substring(extSepIndex);
        }
        return fileName;
    }

    /**
     * Convert cursor to FaxOutDocumentInfo item
     *
     * @param cursor The cursor set at the expected position.
     * @return the item, or null if the cursor is null
     */
    public static FaxOutDocumentInfo toDocumentItem(Cursor cursor) {
        FaxOutDocumentInfo item = null;
        if (cursor == null) {
            Logger2.error(TAG, "get document item cursor is null");
        } else {
            // Reads only the current row; the cursor is neither moved nor closed, so the caller
            // keeps ownership of it.
            item = new FaxOutDocumentInfo();
            item.filePath = cursor.getString(1);
            item.mimeType = cursor.getString(5);
            item.fileName = cursor.getString(11);
            item.fileSize = cursor.getLong(4);
            item.fileKind = cursor.getInt(3);
            item.modifiedTime = cursor.getLong(10);
            item.source = cursor.getInt(12);
        }
        return item;
    }

    /**
     * Picks the unit with thresholds of 1024 and 1048576 bytes and formats to one decimal,
     * dropping a ".0". For example, 512 gives "512" plus the bytes label, 1536 gives "1.5" plus
     * the KB label, and 2097152 gives "2" plus the MB label.
     */
    public static String formatFileSize(Context context, long size) {
        String text;
        // The pattern "#.0" has no required integer digit, so values below 1 print without a
        // leading zero; 0 becomes ".0".
        DecimalFormat df = new DecimalFormat("#.0");

        if (size < 1024L) {
            text = df.format((double) size);
            text = trimTrailingZero(text);

            // For size 0, ".0" is trimmed to an empty string, so a "0" is put back before the
            // unit.
            if (TextUtils.isEmpty(text)) {
                text = "0" + context.getString(R.string.file_size_bytes);
            } else {
                text += context.getString(R.string.file_size_bytes);
            }
        } else if (size < 1048576L) {
            text = df.format((double) size / 1024L);
            text = trimTrailingZero(text) + context.getString(R.string.file_size_kb);

        } else {
            text = df.format((double) size / 1048576L);
            text = trimTrailingZero(text) + context.getString(R.string.file_size_mb);
        }
        return text;
    }

    /**
     * Expects text containing a dot, which the "#.0" pattern in formatFileSize always produces. A
     * fractional part of exactly "0" is removed, so "2.0" becomes "2" and ".0" becomes "", while
     * "1.5" is kept.
     */
    private static String trimTrailingZero(String text) {
        int pointIndex = text.indexOf(".");
        String floatPart = text.substring(pointIndex + 1);
        if ("0".equals(floatPart)) {
            return text.substring(0, pointIndex);
        } else {
            return text;
        }
    }

    public static ArrayList<FaxOutDocumentInfo> getDocumentList(Context context) {
        ArrayList<FaxOutDocumentInfo> items = null;
        Cursor cursor = FaxOutDAO.getDocumentCursor(context);
        if (cursor != null && cursor.moveToFirst()) {
            items = new ArrayList<FaxOutDocumentInfo>();
            while (!cursor.isAfterLast()) {
                FaxOutDocumentInfo item = new FaxOutDocumentInfo();
                item.filePath = cursor.getString(1);
                item.mimeType = cursor.getString(5);
                item.fileName = cursor.getString(11);
                item.fileSize = cursor.getLong(4);
                item.fileKind = cursor.getInt(3);
                item.modifiedTime = cursor.getLong(10);
                items.add(item);

                cursor.moveToNext();
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } else if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return items;
    }

    /**
     * Returns 0 when the rename succeeded, and also when newName equals the current base name, in
     * which case nothing changes; otherwise it returns a FaxOutDAO.ResultCode code. The checks run
     * in this order: empty name, null document, backslash, forbidden characters, missing source
     * file, existing target.
     */
    public static int renameDocument(Context context, String newName, FaxOutDocumentInfo document) {
        int res = 0;
        if (TextUtils.isEmpty(newName)) {
            res = FaxOutDAO.ResultCode.RENAME_FAILED_EMPTY.getCode();
        } else if (document == null) {
            res = FaxOutDAO.ResultCode.RENAME_FAILED_UNKNOWN.getCode();
        } else if (newName.contains("\\")) {
            res = FaxOutDAO.ResultCode.RENAME_FAILED_INVALID.getCode();
        } else {
            // The name must be one or more characters, none of them / : * ? " < > | or %, so
            // "fax:1" is rejected.
            Pattern pattern = Pattern.compile("[^/:*?\"<>|%]+");
            Matcher matcher = pattern.matcher(newName);
            if (!matcher.matches()) {
                res = FaxOutDAO.ResultCode.RENAME_FAILED_INVALID.getCode();
            } else {
                // The file on disk is found through the item's mimeType field, while filePath is
                // passed to the DAO as the row key. The extension is taken from the stored file
                // name and kept.
                String filePath = document.mimeType;
                String oldName = document.fileName;
                String filePrimKey = document.filePath;
                String extension = getFileExtension(oldName);
                if (!newName.equals(getFileNameWithoutExtension(oldName))) {
                    File file = new File(filePath);
                    if (!file.exists()) {
                        res = FaxOutDAO.ResultCode.RENAME_FAILED_UNKNOWN.getCode();
                    } else {
                        // The new file stays in the same directory and keeps the old extension:
                        // renaming "scan.pdf" to "memo" targets "memo.pdf" beside it.
                        String newFilePath = file.getParent() + "/" + newName + "." + extension;
                        File newFile = new File(newFilePath);
                        if (newFile.exists()) {
                            res = FaxOutDAO.ResultCode.RENAME_FAILED_EXIST.getCode();
                        } else {
                            try {
                                // The disk rename runs first. If the database update then reports
                                // a negative result, the file is moved back so the disk and the
                                // row agree.
                                if (file.renameTo(newFile)) {
                                    // update database, roll back the rename on failure
                                    if (FaxOutDAO.updateAttachment(context, filePrimKey, newFile) < 0) {
                                        newFile.renameTo(file);
                                        res = FaxOutDAO.ResultCode.RENAME_FAILED_UNKNOWN.getCode();
                                    }
                                } else {
                                    res = FaxOutDAO.ResultCode.RENAME_FAILED_UNKNOWN.getCode();
                                }
                            } catch (Exception e) {
                                // Exceptions such as a SecurityException from renameTo are logged
                                // and mapped to RENAME_FAILED_UNKNOWN.
                                Logger3.error(TAG, " rename rc document error: " + e.toString());
                                res = FaxOutDAO.ResultCode.RENAME_FAILED_UNKNOWN.getCode();
                            }
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * @param context  context to use
     * @param outboxId the outbox message to load from
     * @return null or document items
     */
    public static ArrayList<FaxOutDocumentInfo> getDocumentListFromDraft(Context context, String outboxId) {
        Cursor cursor = null;
        ArrayList<FaxOutDocumentInfo> items = null;
        try {
            // This cursor has a different column layout from the document cursor: name at 3, kind
            // at 2, type at 4 and source at 5.
            cursor = FaxOutDAO.getAttachmentCursorByOutboxId(context, outboxId);
            if (cursor != null && cursor.moveToFirst()) {
                items = new ArrayList<FaxOutDocumentInfo>();
                while (!cursor.isAfterLast()) {
                    FaxOutDocumentInfo item = new FaxOutDocumentInfo();
                    item.filePath = cursor.getString(1);
                    item.fileName = cursor.getString(3);
                    item.fileKind = cursor.getInt(2);
                    item.mimeType = cursor.getString(4);
                    item.source = cursor.getInt(5);
                    items.add(item);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // An exception is logged and the list built so far is returned. The finally block
            // closes the cursor on every path.
            Logger3.errorWithStack(TAG, "getDocumentListFromDraft() error: ", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * @param context  context to use
     * @param outboxId the outbox message to load from
     * @return null or the recipients of the draft
     */
    public static ArrayList<ExpandableEditTextContact> getContactListFromDraft(Context context, String outboxId) {
        Cursor cursor = null;
        ArrayList<ExpandableEditTextContact> contacts = null;
        try {
            cursor = FaxOutDAO.getOutboxToPhoneCursor(context, outboxId);
            if (cursor != null && cursor.moveToFirst()) {
                contacts = new ArrayList<ExpandableEditTextContact>();
                while (!cursor.isAfterLast()) {
                    // Each recipient row gives name, number, phone data id, contact id and lookup
                    // key by fixed index. Column 9 equal to 1 marks a row bound to a contact.
                    String displayName = cursor.getString(4); // DISPLAY_NAME
                    String phone = cursor.getString(5);       // NUMBER
                    long phoneDataId = cursor.getLong(6);
                    long contactId = cursor.getLong(2);       // CONTACT_ID
                    String lookupKey = cursor.getString(3);   // LOOKUP_KEY
                    int validationResult = MessageValidator.getValidationResult(context, phone, true);
                    // The flag takes the result of MessageValidator.isFailureCode for the number
                    // and is passed on to the contact chip.
                    boolean isValidPhone = MessageValidator.isFailureCode(validationResult);
                    boolean bindHasContact = cursor.getInt(9) == 1;
                    // When the row is not bound to a contact and the flag is set, the formatted
                    // number replaces the stored name.
                    if (!bindHasContact && isValidPhone) {
                        displayName = PhoneParserProvider.formatLocalCanonical(phone);
                    }
                    // Rows that still have no display name are skipped, so the list can be shorter
                    // than the cursor, and it can be empty but non-null.
                    if (!TextUtils.isEmpty(displayName)) {
                        ExpandableEditTextContact contact = new ExpandableEditTextContact(context, displayName, phone, isValidPhone);
                        // The source type comes from matching the number against contacts and
                        // picking the entry for this name and number; this lookup runs once per
                        // recipient.
                        contact.setContactInfo(phoneDataId, contactId,
                                MessagesSync.pickContact(ContactMatcher.matchContact(context, phone).contacts, displayName, phone).sourceType,
                                lookupKey);
                        contacts.add(contact);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Logger3.errorWithStack(TAG, "getContactListFromDraft() error: ", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return contacts;
    }

    /**
     * @param context application context
     * @return the out box list or null
     */
    public static ArrayList<OutBoxItem> getOutBoxList(Context context) {

        // Builds one OutBoxItem per draft row and opens a second recipient cursor for each draft.
        // Returns null when there are no drafts.
        ArrayList<OutBoxItem> outBoxes = null;
        Cursor outboxCursor = FaxOutDAO.getDraftCursor(context);
        if (outboxCursor != null && outboxCursor.moveToFirst()) {
            outBoxes = new ArrayList<OutBoxItem>();

            while (!outboxCursor.isAfterLast()) {
                OutBoxItem item = new OutBoxItem();
                item.outboxId = outboxCursor.getString(1);
                item.created = outboxCursor.getLong(4);

                ArrayList<ExpandableEditTextContact> contacts = null;
                Cursor toPhoneCursor = FaxOutDAO.getOutboxToPhoneCursor(context, item.outboxId);
                if (toPhoneCursor != null && toPhoneCursor.moveToFirst()) {
                    contacts = new ArrayList<ExpandableEditTextContact>();
                    while (!toPhoneCursor.isAfterLast()) {
                        boolean isValidPhone;
                        String displayName = toPhoneCursor.getString(4); // DISPLAY_NAME
                        String phone = toPhoneCursor.getString(5);       // NUMBER

                        // Here a number counts as valid whenever it is non-blank, a lighter check
                        // than the validator used in getContactListFromDraft.
                        isValidPhone = !TextUtils.isEmpty(phone) && phone.trim().length() > 0;
                        boolean bindHasContact = toPhoneCursor.getInt(9) == 1;

                        if (!bindHasContact && isValidPhone) {
                            displayName = PhoneParserProvider.formatLocalCanonical(phone);
                        }
                        if (!TextUtils.isEmpty(displayName)) {
                            ExpandableEditTextContact contact = new ExpandableEditTextContact(context, displayName, phone, isValidPhone);
                            contacts.add(contact);
                        }
                        toPhoneCursor.moveToNext();
                    }
                }

                // The recipient cursor is closed before moving to the next draft, so only one
                // recipient cursor is open at a time.
                if (toPhoneCursor != null && !toPhoneCursor.isClosed()) {
                    toPhoneCursor.close();
                }

                // item.contacts stays null, never an empty list, when a draft has no recipients
                // that can be shown.
                if (contacts != null && contacts.size() > 0) {
                    item.contacts = contacts;
                }
                outBoxes.add(item);
                outboxCursor.moveToNext();
            }

            if (!outboxCursor.isClosed()) {
                outboxCursor.close();
            }

        } else if (outboxCursor != null && !outboxCursor.isClosed()) {
            outboxCursor.close();
        }

        return outBoxes;
    }

    /**
     * Counts the rows of the outbox cursor and returns 0 when the cursor is null. It logs at warn
     * level on every call.
     */
    public static int getOutBoxItemCount(Context context) {
        Logger3.warn(TAG, "getOutBoxItemCounter()");
        int itemCount = 0;
        Cursor cursor = FaxOutDAO.getOutboxCursor(context);
        if (cursor != null) {
            itemCount = cursor.getCount();
            cursor.close();
        }
        return itemCount;
    }

    /**
     * Counts the rows returned by the unread-outbox query. A null context, a null or empty cursor,
     * or a thrown error all give 0.
     */
    public static int getUnreadOutBoxItemCount(Context context) {
        Logger3.warn(TAG, "getUnreadOutBoxItemCounter()");
        int itemCount = 0;
        if (context == null) {
            return itemCount;
        }

        Cursor c = null;
        try {
            Uri uri = UriHelper.buildMessageUri("query_outbox_unread");
            c = context.getContentResolver().query(uri, null, null, null, null);
            if (c == null || !c.moveToFirst()) {
                // This early return still runs the finally block, so the cursor is closed.
                return itemCount;
            }
            itemCount = c.getCount();
        } catch (Throwable e) {
            Logger3.error(TAG, " get outbox cursor error: " + e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return itemCount;
    }

    /**
     * Posts one notification about unsent faxes. With exactly one failed row the text names its
     * recipients; otherwise a generic message is used, and nothing is posted when there are no
     * failed rows. FaxOutDAO.updateOutboxNotification is called only after notify; an exception
     * before that point skips it.
     */
    public static void sendFaxFailedNotification() {

        final Context context = IxleVanApp.getAppContext();

        // Query for failed messages
        Cursor failedNotificationCursor = FaxOutDAO.getFailedNotificationCursor(context);
        try {
            if (failedNotificationCursor == null || !failedNotificationCursor.moveToFirst()) {
                return;
            }

            int failedCount = failedNotificationCursor.getCount();

            String notificationText;

            if (failedCount == 1) {

                String outboxId = failedNotificationCursor.getString(1); // OUTBOX_ID

                StringBuilder contactInfo = new StringBuilder();

                // Get the outbox to phone entry
                Cursor outboxToPhoneCursor = FaxOutDAO.getOutboxToPhoneCursor(context, outboxId);
                if (outboxToPhoneCursor != null && outboxToPhoneCursor.moveToFirst()) {

                    int outboxToPhoneCount = outboxToPhoneCursor.getCount();

                    do {

                        String displayName = outboxToPhoneCursor.getString(4); // DISPLAY_NAME
                        String phone = outboxToPhoneCursor.getString(5); // NUMBER

                        // An empty stored name falls back to the formatted number. A non-empty
                        // name is also replaced by the number when isValidContactId accepts the
                        // validator result for that name.
                        if (TextUtils.isEmpty(displayName)) {
                        	displayName = PhoneParserProvider.formatLocalCanonical(phone);
                        } else {
                            int result = MessageValidator.getValidationResult(context, displayName, true);
                            if (isValidContactId(result)) {
                            	displayName = PhoneParserProvider.formatLocalCanonical(phone);
                            }
                        }

                        contactInfo.append(displayName);
                        // The separator depends on the position after moving. With recipients A, B
                        // and C: after A the position is 1, which is below 2, so ", " is added;
                        // after B it is 2, so " & " is added; after C moveToNext fails and nothing
                        // is added, giving "A, B & C".
                        if (outboxToPhoneCursor.moveToNext()) {
                            contactInfo.append((outboxToPhoneCursor.getPosition() < outboxToPhoneCount - 1) ? ", " : " & ");
                        }

                    } while (!outboxToPhoneCursor.isAfterLast());

                } else if (outboxToPhoneCursor != null && !outboxToPhoneCursor.isClosed()) {
                    outboxToPhoneCursor.close();
                }

                if (outboxToPhoneCursor != null) {
                    outboxToPhoneCursor.close();
                }

                notificationText = String.format(context.getString(R.string.file_notification_single_error_msg), contactInfo);

            } else {

                notificationText = context.getString(R.string.file_notification_multiple_error_msg);

            }

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Each notification gets a fresh negative id. The same id is the PendingIntent request
            // code, so earlier notifications keep their own intents.
            int notificationId = --lastNotificationId;
            notificationIds.add(notificationId);

            Intent intent = new Intent(context, MessagesNotification.class);
            intent.putExtra("FaxOut", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the
            // same request code.
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NotificationUtils.getMessageFaxChannelId(context))
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(notificationText)
                    .setSmallIcon(R.drawable.ic_stat_notify_fax)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setTicker(notificationText)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

            notificationManager.notify(notificationId, mBuilder.build());
            FaxOutDAO.updateOutboxNotification(context);

        } catch (Throwable e) {
            Logger3.errorWithStack(TAG, "sendFaxFailedNotifacation() error:", e);
        } finally {
            if (failedNotificationCursor != null && !failedNotificationCursor.isClosed()) {
                failedNotificationCursor.close();
            }
        }
    }

    private static boolean isValidContactId(int result) {
        return MessageValidator.isFailureCode(result) && result != MessageValidator.VALIDATION_OK;
    }
    
    /**
     * Cancels every id recorded by sendFaxFailedNotification, then clears the list and resets the
     * counter, so the next id is -2 again.
     */
    public static void cancelNotifications(Context context) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        for (int i = 0; i < notificationIds.size(); i++) {
            notificationManager.cancel(notificationIds.get(i));
        }
        notificationIds.clear();
        lastNotificationId = -1;
    }
}
