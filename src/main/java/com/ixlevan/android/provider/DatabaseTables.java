/*
 * Declares, in one static block, the name and column list of each per-user table and keeps them in
 * the tables map in registration order. It also holds enums for transcription and sync states and
 * two helpers that turn a transcription status string into the enum. Small wrapper classes each
 * hand out one shared NamedTable for a fixed table name. Nothing here opens a database; the maps
 * and the NamedTable instances are public for other code to read.
 */
package com.ixlevan.android.provider;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The schema of the per-user database (rcm.db, RCMDbHelper) and of the global settings database
 * (DatabaseHelper). Rows of the per-user tables carry the mailboxId they belong to.
 */
public class DatabaseTables {

    /** Per-user tables by name. */
    public static final Map<String, TableSchema> tables = new LinkedHashMap<String, TableSchema>();

    /** Tables to rebuild when the database is older than the version. */
    public static final Map<Integer, Collection<String>> tableUpgrades = new HashMap<Integer, Collection<String>>();

    /** Columns that read 0 until written: the send status of a synced message, the local-delete flag. */
    public static final Collection<String> zeroDefaults = java.util.Arrays.asList("RCM_SEND_STATUS", "locally_deleted", "HAS_MORE_RECORD_ITEM", "DEFAULT_CALL_LOG_TYPE");

    /**
     * The helpers below match constant names exactly through valueOf, so a server string must
     * equal one of them letter for letter: "Completed" maps, "COMPLETED" does not. Reordering the
     * constants changes their ordinal values.
     */
    public enum TranscriptionStatus {NotAvailable, InProgress, TimedOut, Completed, CompletedPartially, Failed, Unknown}

    /** Sync state of a personal contact row. */
    public enum SyncState {Synced, Created, Updated, Deleted}

    /** sync_status column values (ordinal). */
    public enum SyncStatus {UNKNOWN, Synced, Created, Updated, Deleted}

    static {
        // The static block runs once, when the class is first used, so tables is full before any
        // member is read. Each add call stores a TableSchema under its name. outbox_attachment
        // carries FK_ATT_ID and FK_OUTBOX_ID, whose names echo the ATT_ID and OUTBOX_ID columns of
        // the attachment and outbox tables.
        add("outbox_attachment", "FK_ATT_ID FK_OUTBOX_ID ATT_SEQUENCE FILE_NAME");
        // account_info gathers login and account columns, proxy and transport columns such as
        // URI_SIP_PROVIDER and TRANSPORT_TYPE, and one RCM_LAST_*_POLL_TIME column per poll kind.
        // It also holds DEFAULT_CALL_LOG_TYPE and RCM_SEND_STATUS, both listed in zeroDefaults.
        // Names that differ only by case or underscore, such as BRAND_ID and brandId or tierId and
        // tier_id, stay separate entries because add does no normalising.
        add("account_info", "ACCOUNT_NUMBER AGENT BRAND_ID BRAND_NAME CBC_ENCRYPTION_MIGRATED CONFIRM_CONNECTION "
                + "CREATE_MESSAGE_TIP_DIALOG CUSTOM_NUMBER DEFAULT_CALLER_ID DEFAULT_CALL_LOG_TYPE DEFAULT_TEXT_DID "
                + "DND_STATUS DSCP_ENABLED DSCP_SIGNALING DSCP_VIDEO DSCP_VOICE EXTENSION_TYPE FIRST_NAME FREE "
                + "GLOBAL_EXT_MOD_COUNTER_TEMP HTTP_REG_SIP_FLAGS LAST_CALL_NUMBER LAST_COMPLETE_SETUP_REQUEST "
                + "LAST_EXPIRED_REQUEST LAST_LOADED_MSG_ID LAST_NAME LOGIN_EXT LOGIN_NUMBER MAX_EXTENSION_NUMBER_LENGTH "
                + "MSG_MOD_COUNTER_TEMP Numbers OUTBOUND_CALL_PREFIX PASSWORD PIN POLLING_INTERVAL "
                + "RCM_ADMIN_CALL_LOG_LAST_UPDATED_TIMESTAMP RCM_CALL_LOG_LAST_UPDATED_TIMESTAMP RCM_FIRST_RECORDING "
                + "RCM_LAST_ACCOUNT_API_POLL_TIME RCM_LAST_ACCOUNT_POLL_TIME RCM_LAST_API_VERSION_POLL_TIME "
                + "RCM_LAST_BLF_LIST_POLL_TIME RCM_LAST_CALL_LOG_POLL_TIME RCM_LAST_CONFERENCE_POLL_TIME "
                + "RCM_LAST_FEDERATED_ACOUNT_LIST_POLL_TIME RCM_LAST_GET_CLIENT_INFO_TIME RCM_LAST_MESSAGE_SENT "
                + "RCM_LAST_POLL_TIME RCM_LAST_REST_ADMIN_CALL_LOG_POLL_TIME RCM_LAST_REST_BLOCKED_NUMBERS_POLL_TIME "
                + "RCM_LAST_REST_CALL_FLIP_POLL_TIME RCM_LAST_REST_DIALING_PLANS_POLL_TIME "
                + "RCM_LAST_REST_EXTENSION_INFO_POLL_TIME RCM_LAST_REST_EXTENSION_LIST_POLL_TIME "
                + "RCM_LAST_REST_GCM_REGISTER_POLL_TIME RCM_LAST_REST_PERMISSIONS_POLL_TIME "
                + "RCM_LAST_REST_PHONE_NUMBERS_POLL_TIME RCM_LAST_REST_SERVICEINFO_POLL_TIME "
                + "RCM_LAST_REST_SPECIAL_NUMBERS_POLL_TIME RCM_MESSAGES_LAST_UPDATED_TIMESTAMP RCM_POLLING_STATE "
                + "RCM_REST_ERROR_CODE RCM_SEND_STATUS RCM_TEXT_MESSAGES_MAX_ID_IN_LIST_SYNC RCM_message_list_type "
                + "RINGOUT_ANOTHER_PHONE RINGOUT_MODE Reason Result SERVICE_VERSION SERVICE_WEB_CALLER_ID "
                + "SETUP_WIZARD_STATE SHORT_EXTENSION_NUMBER_LENGTH SIP_ERROR_CODES SWITCH_BACK_INTERVAL "
                + "TIER_SERVICE_TYPE TIER_SETTINGS TRANSPORT_TYPE URI_PRE_CALL_OPTIONS_PROXY URI_SIP_OUT_BOUND_PROXY "
                + "URI_SIP_OUT_BOUND_PROXY_BACKUP URI_SIP_OUT_BOUND_PROXY_IPV6 URI_SIP_OUT_BOUND_PROXY_IPV6_BACKUP "
                + "URI_SIP_PROVIDER USER_ID VOIP_COUNTRY_BLOCKING VOIP_SETTINGS VOIP_UNAVAILABLE begin brandId "
                + "company_name conflict_count errorCode exist federated_name flag id isAccountInfoHasData is_checked "
                + "load main_number phoneNumberRefreshTime received session size status tierId tier_id time type "
                + "updateCount useCache userId");
        // service_extension_info holds the *_ENABLED flags and the four EXTENSION_PROFILE_IMAGE_
        // columns, named like ProfileImage's uri, etag, lastModified and contentType. It also
        // holds columns also found in conference_info, such as host_code, participant_code and the
        // country_ group. FeatureFlagTable below refers to this table by name, so a rename here
        // means changing that string too.
        add("service_extension_info", "CONFERENCING_ENABLED DND_ENABLED INTERNATIONAL_CALLING_ENABLED MMS_ENABLED PAGER_ENABLED "
                + "PRESENCE_ENABLED RCTEAMS_ENABLED REST_ACCOUNT_FEDERATION_ENABLED REST_CALENDAR_ENABLED "
                + "REST_CALL_FORWARDING_ENABLED REST_CALL_PARK_ENABLED REST_CALL_RECORDING_ENABLED "
                + "REST_CALL_SWITCH_ENABLED REST_FAXRECEIVING_ENABLED REST_FREESOFTPHONELINES_ENABLED "
                + "REST_HDVOICE_ENABLED REST_HIPAACOMPLIANCE_ENABLED REST_INTERCOM_ENABLED "
                + "REST_MOBILE_VOIP_EMERGENCY_CALLING_ENABLED REST_MOBILE_VOIP_ENABLED REST_PAGERRECEIVING_ENABLED "
                + "REST_PAGING_ENABLED REST_PARK_LOCATION_ENABLED REST_REPORT_ENABLED REST_SALES_FORCE_ENABLED "
                + "REST_SMSRECEIVING_ENABLED REST_USERMANAGEMENT_ENABLED REST_VIDEO_ENABLED RINGOUT_ENABLED "
                + "SINGLE_EXTENSION_MODE SMS_ENABLED VOICEMAIL_ENABLED "
                + "EXTENSION_INFO_ID EXTENSION_INFO_ISO_CODE EXTENSION_PROFILE_IMAGE_CONTENT_TYPE "
                + "EXTENSION_PROFILE_IMAGE_ETAG EXTENSION_PROFILE_IMAGE_LAST_MODIFIED EXTENSION_PROFILE_IMAGE_URI "
                + "FAX_ENABLED REST_IS_ADMIN SITE_CODE Tap_to_join_uri VOIPCALLING_ENABLED allow_join_before_host "
                + "boundary country_callingCode country_id country_isoCode country_name country_uri filename "
                + "hasGreeting host_code isdefault local_phoneNumber location mode name participant_code phoneNumber "
                + "phone_number show_choose_dial_in_icon state_info uri");
        // service_info has REST_API_URI, REST_API_URI_STRING and REST_API_VERSION_STRING, named
        // like ApiVersions' uri, uriString and versionString, plus server version and revision
        // columns.
        add("service_info", "REST_API_URI REST_API_URI_STRING REST_API_VERSION_STRING REST_SERVER_REVISION REST_SERVER_VERSION "
                + "REST_URI version");
        // client_info_table mixes the page names of WebUris, such as eula, emergencyDisclaimer and
        // the mobileWeb set, with the *_CLIENT_ID columns, EXPIRE_TIME and the TRIAL_ columns.
        // Column case is kept as written, so eula here and EULA in WebUris are different strings.
        add("client_info_table", "ANALYTICS_REPORT_CLIENT_ID EXPIRE_TIME EXPRESS_SETUP_CLIENT_ID LIVE_REPORT_CLIENT_ID "
                + "MOBILE_ANALYTICS_REPORTS MOBILE_QOS_REPORTS MOBILE_WEB_LIVE_REPORTS MOBILE_WEB_REPORTING "
                + "QOS_REPORT_CLIENT_ID SERVICE_WEB_CLIENT_ID TRIAL_EXPIRETIME TRIAL_STATE a assetsHome days deviceType "
                + "emergencyDisclaimer eula expressSetupMobile mobileWebBilling mobileWebCallHandling "
                + "mobileWebInternationalCalling mobileWebPhoneSystem mobileWebResetPassword mobileWebTellAFriend "
                + "mobileWebTrialUpgrade mobileWebUserSettings mobileWebUsers state");
        // user_credentials repeats account_info columns such as LOGIN_NUMBER, LOGIN_EXT and
        // USER_ID and adds lower-case ones such as login_hash and sip_username. The two tables are
        // separate entries, so a column added to one is not added to the other.
        add("user_credentials", "ACCOUNT_NUMBER BRAND_ID LOGIN_EXT LOGIN_NUMBER OUTBOUND_CALL_PREFIX TIER_SERVICE_TYPE USER_ID "
                + "brandId company_name conflict_count federated_name id isAccountInfoHasData is_checked login_hash "
                + "login_ip_address login_request_id main_number password sip_password sip_username tierId tier_id "
                + "userId");
        // device_attrib lists lower-case columns such as dscp_enabled; account_info's DSCP_ENABLED
        // is a separate entry in another table.
        add("device_attrib", "always_partial_lock_for_stack device_echo_value_earpiece device_echo_value_speaker dscp_enabled "
                + "edge_incl_mob_voip forced_restart sip_tls_cert sip_tls_cert_ver ui_launched_after_boot");
        // A single-column entry: splitting a string that has no space returns a one-element array,
        // so POLLING_STATUS is the only column.
        add("mailbox_current", "POLLING_STATUS");
        // sync_status holds message and attachment columns and includes both RCM_SEND_STATUS and
        // locally_deleted, two of the zeroDefaults names.
        add("sync_status", "ATT_ID CONTENT_TYPE CREATION_TIME Collection CompType Contact CreateDate Duration Exception "
                + "FILE_NAME Fax FileExt FromName FromPhone FromPhone_isValidNumber FromPhone_normalizedNumber Long "
                + "MESSAGE_ID MessageDetailActivity MsgID MsgType NotSet Pager RCM_DRAFT_FROM_PHONE RCM_DRAFT_TO_PHONE "
                + "RCM_REST_API RCM_REST_ERROR_CODE RCM_REST_MSG_TYPE RCM_SEND_STATUS RCM_conversationId "
                + "RCM_message_list_type REST_CONVERSATION_ID REST_attachment_id REST_attachment_ids "
                + "REST_attachment_uri REST_availability REST_conference REST_conversationId REST_deliveryErrorCode "
                + "REST_direction REST_draft_attach_path REST_error_code REST_faxPageCount REST_from_extensionNumber "
                + "REST_from_location REST_group_type REST_messageStatus REST_pgToDepartment REST_subject "
                + "REST_syncToken REST_to_extensionNumber REST_to_location REST_transcription_content_uri "
                + "REST_transcription_id REST_transcription_status REST_transcription_sync_status "
                + "REST_transcription_text SMS STATUS ToName ToPhone URI VoiceMail already bind_calling_code "
                + "bind_contact_type bind_display_name bind_has_contact bind_id bind_original_number bind_phone_type "
                + "boundary callback code contact_member_display_names contact_member_ids contact_member_numbers "
                + "contentEncoding contentType context conversationId conversation_id dateFrom direction display_name "
                + "duration_synchronized element error error_code extension_id failed file file_path filename finished "
                + "group_create_time group_name hence info intent isRead item length locally_deleted message messageId "
                + "messageType mmsAttachmentIds msgDraftUri name pItem projection recordCount request_id result "
                + "search_value showType size sync syncType tconversationId tfromNumber time tmessagesId ttext "
                + "tto_numbers type unsuccess");
        // Table names are map keys used exactly as written, mixed case included, so
        // VersionControlTable and DialingPlansTable must be looked up in tables with that
        // spelling.
        add("VersionControlTable", "lastShowRemind_meDialogTime remind_me skip version_from_server");
        // permission_table pairs effective_role_id and effective_role_uri with permission_id and
        // permission_uri, named like the id and uri of EffectiveRole and Permission, plus scope.
        // PermissionTable below names this table.
        add("permission_table", "effective_role_id effective_role_uri permission_id permission_uri scope");
        // account_badge has columns named calllog_badge, message_badge, message_fax_badge and
        // message_sms_badge next to account_id and account_name; BadgeTable below names this
        // table.
        add("account_badge", "account_id account_name calllog_badge message_badge message_fax_badge message_sms_badge updateCount");
        // call_log includes HAS_MORE_RECORD_ITEM, which zeroDefaults lists, and sync columns such
        // as REST_SYNC_TOKEN and syncToken; call_log_token below repeats many of these names.
        add("call_log", "Call Contact Context Details Etag Favorites Fax HAS_MORE_RECORD_ITEM Menu Number Option "
                + "RCM_CALL_LOG_TYPE RCM_DISPLAY_NAME RCM_FOLDER RCM_LOG_TYPE RCM_REST_API RCM_STATUS_GROUP "
                + "REST_CALL_LOG_ID REST_CSYNC_DIRECTION REST_CSYNC_START REST_CSYNC_TO_PHONE REST_CYSNC_SESSION_ID "
                + "REST_SYNC_TIME REST_SYNC_TOKEN REST_TO_EXT_NUMBER Screen Text amount bar cursor data dateFrom dateTo "
                + "display_name endTime ext_mailboxId finsihed got indicator it listview name navigation "
                + "needRefreshView nextPage now owner page perPage phoneNumber profileImage recordCount rest_type "
                + "result session statusGroup syncToken syncType synchronization token");
        // call_log_token is a separate entry. Its list shares names such as REST_SYNC_TOKEN,
        // syncType and dateFrom with call_log but is edited independently.
        add("call_log_token", "Context RCM_CALL_LOG_TYPE RCM_FOLDER RCM_LOG_TYPE RCM_REST_API RCM_STATUS_GROUP REST_CALL_LOG_ID "
                + "REST_CSYNC_DIRECTION REST_CSYNC_START REST_CYSNC_SESSION_ID REST_SYNC_TIME REST_SYNC_TOKEN a b data "
                + "dateFrom dateTo endTime got it navigation nextPage now owner page perPage recordCount request_id "
                + "result session statusGroup syncToken syncType synchronization token");
        // messages includes RCM_SEND_STATUS and locally_deleted from zeroDefaults. It also has
        // several forms of the conversation id (REST_CONVERSATION_ID, REST_conversationId,
        // RCM_conversationId, conversationId and conversation_id), each a separate column name.
        add("messages", "CompType FromName ToName sync_status REST_deliveryErrorCode REST_messageStatus REST_faxPageCount "
                + "REST_conference AsyncQueryHandler Button CONTENT_TYPE Call Collection Contact CreateDate Details Duration Exception "
                + "Fax FileExt FromPhone FromPhone_isValidNumber FromPhone_normalizedNumber Icon Long "
                + "MessageDetailActivity MsgID MsgType NotSet Open Option Pager Query RCM_DRAFT_FROM_PHONE "
                + "RCM_DRAFT_TO_PHONE RCM_REST_API RCM_REST_ERROR_CODE RCM_REST_MSG_ID RCM_REST_MSG_TYPE "
                + "RCM_SEND_STATUS RCM_conversationId RCM_message_list_type REST_CONVERSATION_ID REST_attachment_id "
                + "REST_attachment_ids REST_attachment_uri REST_availability REST_conversationId REST_direction "
                + "REST_draft_attach_path REST_error_code REST_from_extensionNumber REST_from_location REST_group_type "
                + "REST_pgToDepartment REST_subject REST_syncToken REST_to_extensionNumber REST_to_location "
                + "REST_transcription_content_uri REST_transcription_id REST_transcription_status "
                + "REST_transcription_sync_status REST_transcription_text SMS Screen Speaker Status Text ToPhone "
                + "Transcript VoiceMail activity amount badge bar bind_calling_code bind_contact_type bind_display_name "
                + "bind_has_contact bind_id bind_original_number bind_phone_type boundary callback calllog canPlay code "
                + "contact_member_display_names contact_member_ids contact_member_numbers contacts conversationId "
                + "conversationUpdates conversation_id current_status cursor dateFrom deleted dialer dialog direction "
                + "display_name documents duration_synchronized error error_code ext_mailboxId failed favorites fcccall "
                + "file file_path finished groupUpdates group_create_time group_name hence id indent indicator info int "
                + "isRead item json listMode listview locally_deleted message messageId messageType mi mmsAttachmentIds "
                + "msgDraftUri msg_info_id name pItem path pin position progress projection readStatus recordCount "
                + "request_id result search_value seconds selectionArgs senderMode settings showType size sync "
                + "syncToken syncType synchronization tconversationId tfromNumber time tmessagesId token ttext "
                + "tto_numbers type unsuccess updateMessagesList updates");
        // message_list and message_conversations are given the same column string, but as two
        // literals, so editing one leaves the other unchanged.
        add("message_list", "Collection CreateDate Fax FileExt Long MsgID MsgType Pager RCM_REST_API RCM_REST_ERROR_CODE "
                + "RCM_REST_MSG_ID RCM_REST_MSG_TYPE RCM_SEND_STATUS RCM_conversationId RCM_message_list_type "
                + "REST_CONVERSATION_ID REST_attachment_id REST_attachment_ids REST_attachment_uri REST_availability "
                + "REST_conversationId REST_direction REST_syncToken REST_transcription_content_uri "
                + "REST_transcription_id REST_transcription_status REST_transcription_sync_status SMS VoiceMail code "
                + "conversationId dateFrom direction error_code file_path isRead message messageId messageType "
                + "msgDraftUri msg_info_id recordCount request_id syncToken syncType synchronization type");
        // Same column list as message_list; if both must match, they have to be kept in step by
        // hand.
        add("message_conversations", "Collection CreateDate Fax FileExt Long MsgID MsgType Pager RCM_REST_API RCM_REST_ERROR_CODE "
                + "RCM_REST_MSG_ID RCM_REST_MSG_TYPE RCM_SEND_STATUS RCM_conversationId RCM_message_list_type "
                + "REST_CONVERSATION_ID REST_attachment_id REST_attachment_ids REST_attachment_uri REST_availability "
                + "REST_conversationId REST_direction REST_syncToken REST_transcription_content_uri "
                + "REST_transcription_id REST_transcription_status REST_transcription_sync_status SMS VoiceMail code "
                + "conversationId dateFrom direction error_code file_path isRead message messageId messageType "
                + "msgDraftUri msg_info_id recordCount request_id syncToken syncType synchronization type");
        // message_recipients adds recipient columns such as REST_PHONE_NUMBER, REST_NAME,
        // REST_LOCATION and RCM_NUMBER_IS_VALID to the shared message columns, and includes
        // RCM_SEND_STATUS from zeroDefaults.
        add("message_recipients", "Button CreateDate Entries Error FileExt FromPhone FromPhone_isValidNumber FromPhone_normalizedNumber "
                + "Length MsgID MsgType RCM_DRAFT_FROM_PHONE RCM_DRAFT_TO_PHONE RCM_NUMBER_IS_VALID RCM_REST_API "
                + "RCM_REST_ERROR_CODE RCM_REST_MSG_ID RCM_REST_MSG_TYPE RCM_SEND_STATUS RCM_conversationId "
                + "RCM_message_list_type REST_CONVERSATION_ID REST_EXTENSIO_NNUMBER REST_LOCATION REST_NAME "
                + "REST_PHONE_NUMBER REST_attachment_ids REST_availability REST_conversationId REST_direction "
                + "REST_draft_attach_path REST_from_extensionNumber REST_from_location REST_group_type "
                + "REST_pgToDepartment REST_subject REST_to_extensionNumber REST_to_location Reason Result Status "
                + "ToName ToPhone bind_contact_type bind_display_name bind_has_contact bind_id bind_original_number "
                + "boundary code contact_member_display_names contact_member_ids contact_member_numbers conversationId "
                + "conversation_id dateFrom direction empty error_code ext_mailboxId file_path filename "
                + "group_create_time group_name isEmpty messageType msg_info_id name number pin recipients recordCount "
                + "search_value syncToken syncType synchronization tconversationId tfromNumber tmessagesId ttext "
                + "tto_numbers type");
        // load_messages_body includes locally_deleted, one of the zeroDefaults names, along with
        // transcription status columns and attachment columns such as mmsAttachmentIds.
        add("load_messages_body", "CONTENT_TYPE Contact Duration Fax FileExt FromPhone_isValidNumber FromPhone_normalizedNumber Icon "
                + "MessageDetailActivity MsgID MsgType NotSet Option RCM_REST_API REST_availability REST_conversationId "
                + "REST_error_code REST_transcription_status REST_transcription_sync_status Speaker Status Transcript "
                + "activity callback canPlay code contentEncoding contentType cursor deleted dialog "
                + "duration_synchronized element error failed file file_path finished hence length locally_deleted "
                + "mmsAttachmentIds name open path projection showType size token");
        // contact_group shares its group columns (group_name, group_create_time and the
        // contact_member_ids, contact_member_numbers and contact_member_display_names set) with
        // messages and message_recipients.
        add("contact_group", "Button CreateDate FileExt FromPhone FromPhone_isValidNumber FromPhone_normalizedNumber MsgID MsgType "
                + "RCM_DRAFT_FROM_PHONE RCM_DRAFT_TO_PHONE RCM_REST_API RCM_REST_ERROR_CODE RCM_REST_MSG_ID "
                + "RCM_REST_MSG_TYPE RCM_SEND_STATUS RCM_conversationId RCM_message_list_type REST_CONVERSATION_ID "
                + "REST_attachment_ids REST_availability REST_conversationId REST_direction REST_draft_attach_path "
                + "REST_from_extensionNumber REST_from_location REST_group_type REST_pgToDepartment REST_subject "
                + "REST_to_extensionNumber REST_to_location Status ToName ToPhone bind_calling_code bind_contact_type "
                + "bind_display_name bind_has_contact bind_id bind_original_number bind_phone_type boundary code "
                + "contact_member_display_names contact_member_ids contact_member_numbers conversationId "
                + "conversationUpdates conversation_id dateFrom direction display_name error_code ext_mailboxId "
                + "filename groupUpdates group_create_time group_name info messageType name pin recordCount "
                + "search_value sync syncType tconversationId tfromNumber tmessagesId ttext tto_numbers type updates");
        // contact_personal_group lists GROUP_ID, GROUP_TYPE, GROUP_STATUS and GROUP_ACCOUNT
        // alongside columns shared with federated_account_list, such as account_name,
        // account_type, federated_name and is_checked.
        add("contact_personal_group", "GROUP_ACCOUNT GROUP_ID GROUP_STATUS GROUP_TYPE account_name account_type deleted federated_name "
                + "groups id is_checked");
        // A two-entry list: split(" ") on "id spent" yields {"id", "spent"}.
        add("personal_contacts", "id spent");
        // cloud_favorites has EXT_MAILBOXID plus contact_id and FederatedAccountId. Names from
        // extensions, such as REST_phoneNumber and profileImage, recur here as separate entries.
        add("cloud_favorites", "Call EXT_MAILBOXID Etag Favorites Fax FederatedAccountId Icon Option REST_phoneNumber REST_processed "
                + "REST_type REST_usageType account_id bar contact_id contact_type display_name email firstName "
                + "gcmCompanyContactsBody gcmMessageBody hidden indicator lastName nameView network newCount pin "
                + "presenceBody profileImage rest_status sort targetView type");
        // extensions combines contact, outbox and message columns and includes RCM_SEND_STATUS and
        // locally_deleted from zeroDefaults. Its addressLine1, addressLine2, city, state, zipCode
        // and country columns are close to the fields of Address.
        add("extensions", "phoneNumberRefreshTime ACCOUNT_NUMBER CREATED CreateDate ERROR_CODE Etag FK_OUTBOX_ID FREE Favorites Fax FederatedAccountId "
                + "IS_SEND_NOTIFICATION MsgID NUMBER OUTBOX_ID PHONE_NUMBER_COUNTRY RCM_REST_MSG_ID RCM_SEND_STATUS "
                + "READ_STATUS REST_CSYNC_START REST_CSYNC_TO_PHONE REST_TO_EXT_NUMBER REST_availability "
                + "REST_conversationId REST_group_type REST_phoneNumber REST_processed REST_to_extensionNumber "
                + "rest_type REST_usageType Reason Result SEND_STATUS Status TIER_SETTINGS addressLine1 addressLine2 "
                + "bind_calling_code bind_contact_type bind_display_name bind_has_contact bind_id bind_original_number "
                + "bind_phone_type city contact_id contact_member_display_names contact_member_ids "
                + "contact_member_numbers contact_type conversationUpdates conversation_id country cursor display_name "
                + "email ex ext_mailboxId failed file firstName gcmCompanyContactsBody gcmMessageBody groupUpdates "
                + "group_name hidden lastName locally_deleted msg_info_id name network newCount outboxId phoneNumber "
                + "pin presenceBody profileImage q recipient rest_status search_value starred state sync to_number_tbd "
                + "type updates zipCode");
        // phone_numbers has REST_id, REST_location, REST_paymentType, REST_type, REST_usageType,
        // label and country_id, named like NumberRecord's fields. It also has one REST_features_
        // column per feature name, such as CallerId or SmsSender.
        add("phone_numbers", "Etag FaxOnly FederatedAccountId REST_features_CallerId REST_features_InternationalSmsSender "
                + "REST_features_MmsSender REST_features_SmsSender REST_id REST_location REST_paymentType "
                + "REST_phoneNumber REST_processed REST_type REST_usageType Reason Result VoiceFax account_number base "
                + "contact_id contact_type country_id display_name duplication email error ext_mailboxId firstName "
                + "gcmCompanyContactsBody gcmMessageBody hidden label lastName network newCount number pin presenceBody "
                + "profileImage record rest_status type");
        // blocked_numbers keeps REST_id, REST_name and REST_phoneNumber alongside paging names
        // such as page, perPage and nextPage, which forwarding_number also lists.
        add("blocked_numbers", "Button COVER_PAGE_LOCALE Contact Context Entries FederatedAccountId Info Number "
                + "OfflineLaunchReceiver REST_id REST_name REST_phoneNumber REST_processed SEND_STATUS Source Status "
                + "app base begin clearCredentials code cusor data defined deleted done duplication empty error ex "
                + "extMailboxId ext_mailboxId favorite forced_restart id it items label navigation nextPage owner page "
                + "parameter perPage phoneNumber q record records result session time type updated version");
        // forwarding_number uses upper-case REST_ columns such as REST_NUMBER and REST_LABEL,
        // while phone_numbers uses REST_phoneNumber and label; the spellings are not
        // interchangeable.
        add("forwarding_number", "Context REST_FEATURES_CALL_FLIP REST_FEATURES_CALL_FORWARDING REST_FLIP_NUMBER REST_LABEL "
                + "REST_NUMBER REST_PROCESSED base done duplication info it items navigation nextPage number owner page "
                + "perPage phoneNumber record records result session");
        // presence lists PRESENCE_STATUS, TELEPHONY_STATUS, USER_STATUS and DND_STATUS with
        // EXT_MAILBOXID and contact_id; DND_STATUS also appears in account_info as its own entry.
        add("presence", "CUSTOM_MESSAGE_BYTE DND_STATUS EXT_MAILBOXID EXT_PIN PRESENCE_STATUS TELEPHONY_STATUS USER_STATUS "
                + "account_id contact_id contact_type detailedTelephonyState extenstionIds id sipData");
        // blf_list_table stores extension_id, extension_number, type and uri, named like the four
        // fields of BLFRecord.Extension.
        add("blf_list_table", "error extension_id extension_number size type uri");
        // conference_info has country_id, country_uri, country_name, country_isoCode and
        // country_callingCode for Country's five fields, and phoneNumber, location, hasGreeting
        // and isdefault for PhoneNumber. It also has a plain default column next to isdefault.
        add("conference_info", "Tap_to_join_uri allow_join_before_host bar country_callingCode country_id country_isoCode "
                + "country_name country_uri default error hasGreeting host_code indicator isdefault local_phoneNumber "
                + "location mode participant_code phoneNumber phoneNumbers phone_number record show_choose_dial_in_icon "
                + "state_info uri");
        // DialingPlansTable keeps id, uri, name, iso_code and calling_code, the same five facts
        // Country holds, written in lower case with underscores.
        add("DialingPlansTable", "calling_code id iso_code list name plans uri");
        // special_number is laid out like ServiceNumberRuleRecord: PHONE_NUMBER and DESCRIPTION
        // come first. Then, for each of VOIP, RINGOUT, FAXOUT and SMS, there is an IS_*_ENABLED
        // flag plus *_DISABLED_REASON_ID and *_DISABLED_REASON_MESSAGE, mirroring
        // SpecialNumberFeature and its Reason.
        add("special_number", "DESCRIPTION FAXOUT_DISABLED_REASON_ID FAXOUT_DISABLED_REASON_MESSAGE IS_FAXOUT_ENABLED "
                + "IS_RINGOUT_ENABLED IS_SMS_ENABLED IS_VOIP_ENABLED PHONE_NUMBER REST_processed "
                + "RINGOUT_DISABLED_REASON_ID RINGOUT_DISABLED_REASON_MESSAGE SMS_DISABLED_REASON_ID "
                + "SMS_DISABLED_REASON_MESSAGE VOIP_DISABLED_REASON_ID VOIP_DISABLED_REASON_MESSAGE base duplication "
                + "needToDeleteRecordsSet normalLen notChangedRecords number record size updateSize");
        // federated_account_list shares columns such as LOGIN_NUMBER, BRAND_ID and main_number
        // with user_credentials and account_info, and groups and deleted with
        // contact_personal_group.
        add("federated_account_list", "ACCOUNT_NUMBER BRAND_ID LOGIN_EXT LOGIN_NUMBER OUTBOUND_CALL_PREFIX TIER_SERVICE_TYPE USER_ID "
                + "account_name account_type brandId company_name conflict_count deleted federated_name groups id "
                + "isAccountInfoHasData is_checked main_number tierId tier_id userId");
        // The four tables from digital_line to ext_groups_type each have exactly one column.
        add("digital_line", "phone_number");
        // GLOBAL_EXT_MOD_COUNTER lives here; account_info separately has
        // GLOBAL_EXT_MOD_COUNTER_TEMP.
        add("ext_mod_counter", "GLOBAL_EXT_MOD_COUNTER");
        // Likewise, MSG_MOD_COUNTER lives here and MSG_MOD_COUNTER_TEMP lives in account_info.
        add("msg_mod_counter", "MSG_MOD_COUNTER");
        add("ext_groups_type", "EXTENSION_GROUPS_TYPE");
        // message_draft holds RCM_DRAFT_FROM_PHONE, RCM_DRAFT_TO_PHONE, REST_draft_attach_path and
        // new_message_draft_uri, and includes RCM_SEND_STATUS from zeroDefaults.
        add("message_draft", "CreateDate FromPhone FromPhone_isValidNumber FromPhone_normalizedNumber MsgType RCM_DRAFT_FROM_PHONE "
                + "RCM_DRAFT_TO_PHONE RCM_REST_API RCM_REST_ERROR_CODE RCM_REST_MSG_TYPE RCM_SEND_STATUS "
                + "REST_CONVERSATION_ID REST_availability REST_conversationId REST_direction REST_draft_attach_path "
                + "REST_from_extensionNumber REST_from_location REST_group_type REST_pgToDepartment REST_subject "
                + "REST_to_extensionNumber REST_to_location Status ToPhone bind_contact_type bind_display_name "
                + "bind_has_contact bind_id bind_original_number contact_member_display_names contact_member_ids "
                + "contact_member_numbers conversation_id group_create_time group_name new_message_draft_uri "
                + "search_value tconversationId tfromNumber tmessagesId ttext tto_numbers");
        // outbox, outbox_to_phone and attachment share most of their upper-case columns, such as
        // OUTBOX_ID, FK_OUTBOX_ID, ATT_ID and SEND_STATUS. outbox_to_phone adds FIRST_NAME and
        // LAST_NAME, and attachment adds IS_LEFT and PARENT_ATT_ID.
        add("outbox", "ATT_ID ATT_MAIN_PATH ATT_SEQUENCE AVAILABILITY BIND_CONTACT_TYPE BIND_HAS_CONTACT CONTACT_ID "
                + "COVER_PAGE_ID COVER_PAGE_LOCALE CREATED DISPLAY_NAME ERROR_CODE Entries Etag FILE_KIND "
                + "FILE_LAST_MODIFIED FILE_NAME FILE_PATH FILE_SIZE FILE_URI FK_ATT_ID FK_OUTBOX_ID FULL_NAME Fax "
                + "IS_SEND_NOTIFICATION LOOKUP_KEY NUMBER OUTBOX_ID OfflineLaunchReceiver PHONE_DATA_ID "
                + "PHONE_NUMBER_COUNTRY RCM_NUMBER_IS_VALID READ_STATUS REST_phoneNumber SEND_STATUS SOURCES SUBJECT "
                + "Status app attId badge begin broadcast call calllog clearCredentials contacts cursor dialer document "
                + "documents ext_mailboxId failed favorites fcccall file forced_restart input name network outboxId "
                + "profileImage recipient settings sms success successfully time version");
        // Each list is its own literal, so a column added to outbox is not added here.
        add("outbox_to_phone", "ATT_ID ATT_MAIN_PATH ATT_SEQUENCE AVAILABILITY BIND_CONTACT_TYPE BIND_HAS_CONTACT CONTACT_ID "
                + "COVER_PAGE_ID COVER_PAGE_LOCALE CREATED DISPLAY_NAME ERROR_CODE Entries Etag FILE_KIND "
                + "FILE_LAST_MODIFIED FILE_NAME FILE_PATH FILE_SIZE FILE_URI FIRST_NAME FK_ATT_ID FK_OUTBOX_ID "
                + "FULL_NAME Fax IS_SEND_NOTIFICATION LAST_NAME LOOKUP_KEY NUMBER OUTBOX_ID PHONE_DATA_ID "
                + "PHONE_NUMBER_COUNTRY RCM_NUMBER_IS_VALID READ_STATUS SEND_STATUS SOURCES SUBJECT Status attId "
                + "broadcast cursor document ext_mailboxId failed file input name network outboxId profileImage "
                + "recipient success successfully");
        // ATT_SEQUENCE and FK_ATT_ID in attachment also appear in outbox_attachment, the first
        // table registered.
        add("attachment", "ATT_ID ATT_MAIN_PATH ATT_SEQUENCE AVAILABILITY BIND_CONTACT_TYPE BIND_HAS_CONTACT CONTACT_ID "
                + "COVER_PAGE_ID COVER_PAGE_LOCALE CREATED DISPLAY_NAME ERROR_CODE FILE_KIND FILE_LAST_MODIFIED "
                + "FILE_NAME FILE_PATH FILE_SIZE FILE_URI FK_ATT_ID FK_OUTBOX_ID FULL_NAME Fax IS_LEFT "
                + "IS_SEND_NOTIFICATION LOOKUP_KEY NUMBER OUTBOX_ID PARENT_ATT_ID PHONE_DATA_ID PHONE_NUMBER_COUNTRY "
                + "RCM_NUMBER_IS_VALID READ_STATUS SEND_STATUS SOURCES SUBJECT attId cursor document failed file input "
                + "name outboxId recipient");
        // mms_attachment mixes the attachment columns ATT_ID, FILE_NAME, CONTENT_TYPE and
        // MESSAGE_ID with message columns, RCM_SEND_STATUS from zeroDefaults included.
        add("mms_attachment", "STATUS URI ATT_ID CONTENT_TYPE CREATION_TIME FILE_NAME FileExt MESSAGE_ID MsgID MsgType RCM_REST_ERROR_CODE "
                + "RCM_REST_MSG_TYPE RCM_SEND_STATUS RCM_conversationId RCM_message_list_type REST_CONVERSATION_ID "
                + "REST_attachment_ids REST_conversationId REST_direction REST_draft_attach_path REST_group_type "
                + "REST_subject REST_to_extensionNumber ToName boundary code contact_member_display_names "
                + "contact_member_ids contact_member_numbers conversationId conversation_id dateFrom direction "
                + "error_code filename group_name messageType name recordCount syncType type");
        // calendar_event_alert has four columns: alarm_time, instance_id, source and start_time.
        add("calendar_event_alert", "alarm_time instance_id source start_time");
        // The two cloud storage tables are registered last, so they come last when tables is
        // iterated.
        add("cloud_storage_dropbox", "dropbox_access_key_name dropbox_access_secret_name dropbox_access_token dropbox_account_name "
                + "dropbox_account_userid dropbox_app_key dropbox_app_secret items");
        // cloud_storage_box has access_token, refresh_token, expires_in and token_type in lower
        // case with underscores; AccessToken next to them is a separate entry.
        add("cloud_storage_box", "AccessToken access_token expires_in however info items operation refresh_token token_type");
    }

    /**
     * Splits the column string on single spaces into the TableSchema's column array and stores it
     * under name, replacing any earlier schema of that name. An empty string gives a zero-length
     * array, because "".split(" ") would return one empty name. split keeps case and duplicates: a
     * doubled space, as in "a  b", yields {"a", "", "b"}, while trailing spaces are dropped.
     */
    private static void add(String name, String columns) {
        tables.put(name, new TableSchema(name, columns.length() == 0 ? new String[0] : columns.split(" ")));
    }

    /** Throws IllegalArgumentException for an unknown status. */
    public static TranscriptionStatus parseTranscriptionStatus(String status) {
        // Strict: valueOf needs an exact constant name, so "InProgress" maps but "inprogress"
        // throws IllegalArgumentException, and a null status throws NullPointerException.
        return TranscriptionStatus.valueOf(status);
    }

    /** NotAvailable for an empty status, Unknown for an unknown one. */
    public static TranscriptionStatus getTranscriptionStatus(String status) {
        // Null and "" map to NotAvailable before valueOf runs; valueOf would otherwise throw
        // NullPointerException or IllegalArgumentException.
        if (status == null || status.length() == 0) {
            return TranscriptionStatus.NotAvailable;
        }
        // Any other unmatched text, including " " or "completed", is caught here and reported as
        // Unknown, so this method does not throw for any input.
        try {
            return TranscriptionStatus.valueOf(status);
        } catch (IllegalArgumentException e) {
            return TranscriptionStatus.Unknown;
        }
    }

    /**
     * Delegates to the lenient getTranscriptionStatus, not the strict parseTranscriptionStatus, so
     * despite the similar name it returns Unknown instead of throwing.
     */
    public static TranscriptionStatus parseTranscriptStatus(String status) {
        return getTranscriptionStatus(status);
    }

    /** A table known by name. */
    public static class NamedTable {
        /**
         * Only the name is stored; no columns or schema come with a NamedTable.
         */
        private final String name;

        /**
         * Package-private, so only code in this package creates NamedTable objects; each wrapper
         * below makes one.
         */
        NamedTable(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the same value as getName(), so either spelling gives the table name.
         */
        public String getTableName() {
            return name;
        }
    }

    /**
     * Each wrapper class below holds one NamedTable, made when the wrapper class is loaded, and
     * getInstance returns that same object on every call. AccountSettingsTable names account_info,
     * which the static block registers in tables.
     */
    public static class AccountSettingsTable {
        private static final NamedTable INSTANCE = new NamedTable("account_info");

        public static NamedTable getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Names account_badge, registered above.
     */
    public static class BadgeTable {
        private static final NamedTable INSTANCE = new NamedTable("account_badge");

        public static NamedTable getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Names service_extension_info, the table with the *_ENABLED columns.
     */
    public static class FeatureFlagTable {
        private static final NamedTable INSTANCE = new NamedTable("service_extension_info");

        public static NamedTable getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Names permission_table, registered above.
     */
    public static class PermissionTable {
        private static final NamedTable INSTANCE = new NamedTable("permission_table");

        public static NamedTable getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Names outbox_attachment, the first table added to tables.
     */
    public static class OutboxAttachmentTable {
        private static final NamedTable INSTANCE = new NamedTable("outbox_attachment");

        public static NamedTable getInstance() {
            return INSTANCE;
        }
    }

    /** Global settings: key, value. */
    public static class GeneralSettingsTable {
        /**
         * general_settings is not registered in tables; DatabaseHelper.onCreate creates it in
         * settings.db with key UNIQUE.
         */
        private static final NamedTable INSTANCE = new NamedTable("general_settings");

        public static NamedTable getInstance() {
            return INSTANCE;
        }
    }

    /** Settings of each mailbox: mailboxId, key, value. */
    public static class UserSettingsTable {
        /**
         * user_settings is also absent from tables; DatabaseHelper.onCreate creates it with
         * (mailboxId, key) UNIQUE.
         */
        private static final NamedTable INSTANCE = new NamedTable("user_settings");

        public static NamedTable getInstance() {
            return INSTANCE;
        }
    }
}
