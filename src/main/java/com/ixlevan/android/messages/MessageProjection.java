/*
 * Fixed column projection used when message rows are queried from the content provider; the
 * comment after each name gives its index in the array.
 */
package com.ixlevan.android.messages;

public class MessageProjection {
    /**
     * Callers read columns by position rather than by name: MessageHandler takes _id from index 0
     * and MsgID from index 2 after querying with this array. Inserting, removing or reordering
     * entries therefore shifts what those reads return, even though the query itself still runs.
     * The selection clauses used with this projection name RCM_SEND_STATUS and Status, which are
     * entries 40 and 12 here. New columns are safest appended at the end, with the index comment
     * kept in step.
     */
    public final static String[] COLUMNS = new String[]
            {
                    "_id",//0
                    "mailboxId",//1
                    "MsgID",//2
                    "MsgType",//3
                    "CompType",//4
                    "FileExt",//5
                    "Duration",//6
                    "CreateDate",//7
                    "FromPhone",//8
                    "FromName",//9
                    "ToPhone",//10
                    "ToName",//11
                    "Status",//12
                    "sync_status",//13
                    "file_path",//14
                    "locally_deleted",//15
                    "duration_synchronized",//16
                    "FromPhone_isValidNumber",//17
                    "FromPhone_normalizedNumber",//18
                    "bind_has_contact",//19
                    "bind_contact_type",//20
                    "bind_id",//21
                    "bind_display_name",//22
                    "bind_original_number",//23
                    "REST_availability",//24
                    "REST_direction",//25
                    "REST_from_extensionNumber",//26
                    "REST_to_extensionNumber",//27
                    "REST_subject",//28
                    "REST_conversationId",//29
                    "REST_pgToDepartment",//30
                    "REST_from_location",//31
                    "REST_to_location",//32
                    "REST_deliveryErrorCode",//33
                    "RCM_DRAFT_TO_PHONE",//34
                    "RCM_DRAFT_FROM_PHONE",//35
                    "RCM_REST_ERROR_CODE",//36
                    "REST_messageStatus",//37
                    "REST_faxPageCount",//38
                    "display_name",//39
                    "RCM_SEND_STATUS",//40
                    "bind_phone_type",//41
                    "REST_group_type",//42
                    "REST_transcription_text",//43
                    "REST_transcription_sync_status",//44
                    "REST_transcription_content_uri",//45
                    "REST_transcription_status",//46
                    "bind_calling_code",//47
                    "REST_conference",//48
                    "REST_attachment_ids",//49
                    "REST_attachment_uri",//50
                    "REST_draft_attach_path",//51
            };
}
