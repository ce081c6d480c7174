/*
 * Holds one call-log record read from a REST JSON object and converts it into ContentValues for
 * storage. parse fills the fields from the reader, with to and from read as nested CallerInfo
 * objects. fillCallLogContentValues copies the fields under REST_* keys and turns direction,
 * action, result and availability into integer codes; it sets RCM_IS_INTERCOM when a party's
 * number, extension or name starts with "*85". fillCallLogContentValues4Bind then picks the remote
 * party by direction and adds its location, a normalized number and a display name found through
 * contact matching. fillCallLogContentValues should run first, because it can rewrite the parties'
 * extension numbers and it sets the intercom flag that fillCallLogContentValues4Bind reads.
 */
package com.lorsatec.android.restapi.calllog.parses;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.restapi.CallerInfo;
import com.lorsatec.android.restapi.common.RestUtils;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.ContactMatcher;
import com.ixlevan.android.contacts.ContactProxyProvider;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.phoneparser.PhoneParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CallLogInfo
{
    private static final String TAG = "[RC]CallLogInfo";

    public String id;//CallRecord internal identifier
    public String sessionId;//Call session identifier
    public String startTime;//ISO 8601 Date-Time
    private String duration;
    private String type;//Call log item type
    public String direction;
    /**
     * Integer form of direction, written by direction2int. It is 0 (DIRECTION_OUTGOING_INT) for
     * "Outbound" in any letter case and 1 (DIRECTION_INCOMING_INT) for any other value, null
     * included.
     */
    public int direction_ini;
    private String action;
    public String result;
    public String availability;
    public CallerInfo to;
    public CallerInfo from;
    private String uri;

    public static final String DIRECTION_OUTGOING = "Outgoing";
    public static final int DIRECTION_OUTGOING_INT = 0;
    public static final String DIRECTION_INCOMING = "Incoming";
    public static final int DIRECTION_INCOMING_INT = 1;


    /**
     * Call-type codes stored under REST_CSYNC_ACTION. getTypes maps action text to these codes,
     * and CALLTYPE_UNKNOWN is also the code for action text that matches nothing. The private
     * codes below can be reached only through that map.
     */
    public static final int CALLTYPE_UNKNOWN = 0x9f;//159
    public static final int CALLTYPE_PHONECALL = 0xa0;//160
    public static final int CALLTYPE_PHONELOGIN = 0xa1;//161
    public static final int CALLTYPE_FAXRECEIVE = 0xa2;//162
    public static final int CALLTYPE_ACCEPTCALL = 0xa3;//163
    public static final int CALLTYPE_FINDME = 0xa4;//164
    public static final int CALLTYPE_FOLLOWME = 0xa5;//165
    public static final int CALLTYPE_OUTGOINGFAX = 0xa6;//166
    public static final int CALLTYPE_CALLRETURN = 0xa7;//167
    public static final int CALLTYPE_CALLINGCARD = 0xa8;//168
    public static final int CALLTYPE_RINGDIRECTLY = 0xa9;//169
    public static final int CALLTYPE_RINGOUTWEB = 0xaa;//170
    public static final int CALLTYPE_SIPCALL = 0xab;//171
    public static final int CALLTYPE_RINGOUTPC = 0xac;//172
    public static final int CALLTYPE_RINGME = 0xad;//173
    public static final int CALLTYPE_TRANSFERCALL = 0xae;//174
    public static final int CALLTYPE_RINGOUTMOBILE = 0x109;//265
    private static final int CALLTYPE_411_INFO = 0xc4;//196
    private static final int CALLTYPE_EMERGENCY = 0xc5;//197
    private static final int CALLTYPE_E911_UPDATE = 0xc6;//198
    private static final int CALLTYPE_SUPPORT = 0xc7;//199

    /**
     * Call-result codes stored under REST_CSYNC_RESULT through getRestStatus. CALLSTATUS_UNKNOWN
     * is also written when result is absent or matches no key.
     */
    public static final int CALLSTATUS_UNKNOWN = 0xaf;//175
    public static final int CALLSTATUS_INPROGRESS = 0xb0;//176
    public static final int CALLSTATUS_MISSED = 0xb1;//177
    public static final int CALLSTATUS_ACCEPT = 0xb2;//178
    public static final int CALLSTATUS_VOICEMAIL = 0xb3;//179
    public static final int CALLSTATUS_REJECT = 0xb4;//180
    public static final int CALLSTATUS_REPLY = 0xb6;//182
    public static final int CALLSTATUS_FAX_RECEIVE = 0xb7;//183
    public static final int CALLSTATUS_FAX_RECEIVE_ERROR = 0xb8;//184
    public static final int CALLSTATUS_FAX_ONDEMAND = 0xb9;//185
    public static final int CALLSTATUS_FAX_PARTIAL_RECEIVE = 0xba;//186
    public static final int CALLSTATUS_BLOCKED = 0xbb;//187
    public static final int CALLSTATUS_CONNECTED = 0xbc;//188
    public static final int CALLSTATUS_NOANSWER = 0xbd;//189
    public static final int CALLSTATUS_INTERNATIONAL_DISABLED = 0xbe;//190
    public static final int CALLSTATUS_BUSY = 0xbf;//191
    public static final int CALLSTATUS_SEND_ERROR = 0xc0;//192
    public static final int CALLSTATUS_FAX_SENT = 0xc1;//193
    public static final int CALLSTATUS_NO_FAX_MACHINE = 0xc2;//194
    public static final int CALLSTATUS_SUSPENDED_ACOUNT = 0xcb;//203
    public static final int CALLSTATUS_CALL_FAILED = 0xcc;//204
    public static final int CALLSTATUS_CALL_FAILURE = 0xcd;//205
    public static final int CALLSTATUS_INTERNAL_ERROR = 0xce;//206
    public static final int CALLSTATUS_IP_PHONE_OFFLINE = 0xcf;//207
    public static final int CALLSTATUS_NO_CALLING_CREDIT = 0xd0;//208
    public static final int CALLSTATUS_RESTRICTED_NUMBER = 0xd1;//209
    public static final int CALLSTATUS_WRONG_NUMBER = 0xd2;//210
    public static final int CALLSTATUS_ANSWERED_NOT_ACCEPTED = 0xd3;//211
    public static final int CALLSTATUS_FORCE_STOPPED = 0xed;//237
    public static final int CALLSTATUS_HANGUP = 0xef;//239
    public static final int CALLSTATUS_POOR_LINE_QUALITY = 0xf2;//242
    public static final int CALLSTATUS_PARTIALLY_SENT = 0xf4;//244
    public static final int CALLSTATUS_INTERNATIONAL_RESTRICTION = 0xfa;//250
    public static final int CALLSTATUS_ABANDONED = 0xfc;//252
    public static final int CALLSTATUS_DECLINED = 0xfd;//253
    public static final int CALLSTATUS_FAX_RECEIPT_ERROR = 0x10b;//267
    public static final int CALLSTATUS_FAX_SEND_ERROR = 0x10d;//269



    /**
     * Expects the reader at the start of a record object and consumes it through its closing
     * brace. Key names match case-insensitively. A missing key leaves its field at its default:
     * null, or 0 for direction_ini. If a key repeats, the later value overwrites the earlier one.
     */
    public CallLogInfo parse(JsonReader reader) throws IOException
    {
        reader.beginObject();

        while (reader.hasNext())
        {
            // Each branch below must read or skip exactly one value after nextName, or the reader
            // falls out of step with the key/value pairs.
            String name = reader.nextName();

            if ("id".equalsIgnoreCase(name))
            {
                id = reader.nextString();
            }
            else if ("uri".equalsIgnoreCase(name))
            {
                uri = reader.nextString();
            }
            else if ("sessionId".equalsIgnoreCase(name))
            {
                sessionId = reader.nextString();
            }
            else if ("startTime".equalsIgnoreCase(name))
            {
                startTime = reader.nextString();
            }
            else if ("duration".equalsIgnoreCase(name))
            {
                duration = reader.nextString();
            }
            else if ("type".equalsIgnoreCase(name))
            {
                type = reader.nextString();
            }
            else if ("direction".equalsIgnoreCase(name))
            {
                direction = reader.nextString();
                // Keeps direction_ini in step with direction as soon as direction is read, so code
                // that reads the public field after parse sees the mapped value.
                this.direction_ini = direction2int(direction);
            }
            else if ("action".equalsIgnoreCase(name))
            {
                action = reader.nextString();
            }
            else if ("result".equalsIgnoreCase(name))
            {
                result = reader.nextString();
            }
            else if ("availability".equalsIgnoreCase(name))
            {
                availability = reader.nextString();
            }
            else if ("to".equalsIgnoreCase(name))
            {
                // The to and from values are whole nested objects, so CallerInfo.parse consumes
                // them rather than nextString.
                this.to = new CallerInfo().parse(reader);
            }
            else if ("from".equalsIgnoreCase(name))
            {
                this.from = new CallerInfo().parse(reader);
            }
            else
            {
                // Skipping keeps the reader on the next key even when an unknown value is a nested
                // object or array.
                reader.skipValue();
            }
        }

        reader.endObject();

        return this;
    }

    /**
     * Builds a new ContentValues on each call. Keys for null fields are left out rather than
     * stored as null. The two exceptions are RCM_REST_API, which is always 1, and
     * REST_CSYNC_RESULT, which always gets a code.
     */
    public ContentValues fillCallLogContentValues()
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("RCM_REST_API", 1);
        if (id != null)
        {
            contentValues.put("REST_CALL_LOG_ID", id);
        }

        if (uri != null)
        {
            contentValues.put("REST_URI", uri);
        }
        // sessionId and startTime use isEmpty, so an empty string is dropped as well. The other
        // text fields are kept whenever they are non-null.
        if (!TextUtils.isEmpty(sessionId))
        {
            contentValues.put("REST_CYSNC_SESSION_ID", sessionId);
        }
        if (!TextUtils.isEmpty(startTime))
        {
            // A converted value of 0 is treated as unusable, so REST_CSYNC_START is left out
            // instead of stored as 0.
            long millisec = RestUtils.iso8601TimeToMilliseconds(startTime);
            if (millisec != 0L)
            {
                contentValues.put("REST_CSYNC_START", millisec);
            }
        }

        if (duration != null)
        {
            contentValues.put("REST_CSYNC_DURATION", duration);
        }
        if (type != null)
        {
            contentValues.put("REST_TYPE", type);
        }

        if (direction != null)
        {
            // The local variable hides the field, but direction2int still rewrites the field as a
            // side effect.
            int direction_ini = direction2int(direction);
            contentValues.put("REST_CSYNC_DIRECTION", direction_ini);
        }

        if (action != null)
        {
            // The lookup is an exact, case-sensitive match of the action text against the app's
            // string resources. Text that matches no resource stores 159 (CALLTYPE_UNKNOWN).
            int type_ini = getTypes().containsKey(action) ? getTypes().get(action) : CALLTYPE_UNKNOWN;
            contentValues.put("REST_CSYNC_ACTION", type_ini);
        }

        if (result != null)
        {
            // Uses the same exact-match lookup against the status resource strings. Unmatched text
            // stores 175 (CALLSTATUS_UNKNOWN).
            int restStatus = getRestStatus().containsKey(result) ? getRestStatus().get(result) : CALLSTATUS_UNKNOWN;
            contentValues.put("REST_CSYNC_RESULT", restStatus);
        }
        else
        {
            contentValues.put("REST_CSYNC_RESULT", CALLSTATUS_UNKNOWN);
        }
        if (availability != null)
        {
            contentValues.put("REST_AVAILABILITY", availability2int(availability));
        }

        // Each "*85" check below sets the same RCM_IS_INTERCOM key to 1 and nothing ever sets it
        // to 0. The key is absent for records with no match, and one matching field on either
        // party is enough to set it.
        if (to != null)
        {
            if (to.phoneNumber != null)
            {
                if (to.phoneNumber.startsWith("*85"))
                {
                    contentValues.put("RCM_IS_INTERCOM", 1);
                }
                contentValues.put("REST_CSYNC_TO_PHONE", to.phoneNumber);
            }
            if (to.extensionNumber != null)
            {
                if (to.extensionNumber.startsWith("*85"))
                {
                    contentValues.put("RCM_IS_INTERCOM", 1);
                }
                contentValues.put("REST_TO_EXT_NUMBER", to.extensionNumber);
            }
            if (to.location != null)
            {
                contentValues.put("REST_TO_LOCATION", to.location);
            }
            if (to.name != null)
            {
                if (to.name.startsWith("*85"))
                {
                    contentValues.put("RCM_IS_INTERCOM", 1);
                    // The name is copied unchanged into to.extensionNumber, which changes the
                    // parsed object. Its REST_TO_EXT_NUMBER entry replaces any value put from
                    // to.extensionNumber above.
                    to.extensionNumber = to.name;
                    contentValues.put("REST_TO_EXT_NUMBER", to.name);
                }
                contentValues.put("REST_CSYNC_TO_NAME", to.name);
            }
        }

        if (from != null)
        {
            if (from.phoneNumber != null)
            {
                if (from.phoneNumber.startsWith("*85"))
                {
                    contentValues.put("RCM_IS_INTERCOM", 1);
                }
                contentValues.put("REST_CSYNC_FROM_PHONE", from.phoneNumber);
            }
            if (from.extensionNumber != null)
            {
                if (from.extensionNumber.startsWith("*85"))
                {
                    contentValues.put("RCM_IS_INTERCOM", 1);
                }
                contentValues.put("REST_FROM_EXT_NUMBER", from.extensionNumber);
            }
            if (from.location != null)
            {
                contentValues.put("REST_FROM_LOCATION", from.location);
            }
            if (from.name != null)
            {
                if (from.name.startsWith("*85"))
                {
                    contentValues.put("RCM_IS_INTERCOM", 1);
                    // Unlike the to side, every "*85*" substring is removed before storing, so a
                    // name of "*85*123" gives extension "123". A name that starts with "*85" but
                    // holds no "*85*", such as "*851", is stored unchanged.
                    from.extensionNumber = StringUtils.remove(from.name, "*85*");
                    contentValues.put("REST_FROM_EXT_NUMBER", from.extensionNumber);
                }
                contentValues.put("REST_CSYNC_FROM_NAME", from.name);
            }
        }
        return contentValues;
    }

    /**
     * Used by parse and by both fill methods. It writes direction_ini as well as returning it, so
     * each call refreshes the field from the given string.
     */
    private int direction2int(String direction)
    {
        if ("Outbound".equalsIgnoreCase(direction))
        {
            this.direction_ini = DIRECTION_OUTGOING_INT;
        }
        else
        {
            this.direction_ini = DIRECTION_INCOMING_INT;
        }
        return this.direction_ini;
    }

    /**
     * Case-insensitive mapping stored under REST_AVAILABILITY: "Deleted" gives 1, "Purged" gives
     * 2, and any other text gives 0.
     */
    private int availability2int(String availability)
    {
        if ("Deleted".equalsIgnoreCase(availability))
        {
            return 1;
        }
        else if ("Purged".equalsIgnoreCase(availability))
        {
            return 2;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Adds NORMALIZED_NUMBER, RCM_DISPLAY_NAME and, when known, CSYNC_LOCATION to the given
     * values, which are changed in place and returned. The remote party is to for outgoing calls
     * and from otherwise. The intercom substitution below happens only if contentValues already
     * holds RCM_IS_INTERCOM, as set by fillCallLogContentValues.
     */
    public ContentValues fillCallLogContentValues4Bind(ContentValues contentValues)
    {
        // A null direction maps to incoming, so a record with no direction uses the from party.
        int direction_int = direction2int(direction);
        String extOrPhone = "";
        if (direction_int == CallLogInfo.DIRECTION_OUTGOING_INT)
        {
            // The extension number is preferred, and the phone number is used only when the
            // extension is null or empty. If the party itself is null, extOrPhone stays "".
            extOrPhone =(to!= null) ? to.extensionNumber: "";
            if (TextUtils.isEmpty(extOrPhone) && to != null)
            {
                extOrPhone = to.phoneNumber;
            }
            if (to != null && !TextUtils.isEmpty(to.location))
            {
                contentValues.put("CSYNC_LOCATION", to.location);
            }
        }
        else
        {
            extOrPhone =(from!= null) ? from.extensionNumber: "";
            if (TextUtils.isEmpty(extOrPhone) && from != null)
            {
                extOrPhone = from.phoneNumber;
            }
            if (from != null && !TextUtils.isEmpty(from.location))
            {
                contentValues.put("CSYNC_LOCATION", from.location);
            }
        }

        PhoneParser phoneParser = PhoneParserProvider.createParser(extOrPhone);
        // Both null and "" count as no number, which skips contact matching and selects the
        // no-number path in the fallback below.
        boolean isValidPhoneNumber = !TextUtils.isEmpty(extOrPhone);
        // Stored as picked, before any intercom replacement. It can be null when the party exists
        // but has neither an extension nor a phone number.
        contentValues.put("NORMALIZED_NUMBER", extOrPhone);

        String displayName = "";

        final Context context = IxleVanApp.getAppContext();
        if (isValidPhoneNumber)
        {
            // Use the name of a single primary matching contact
            List<ContactProxyProvider.ContactMatchData.MatchedContact> matches = ContactMatcher.matchContact(context, extOrPhone).contacts;
            // Only a clear result is used. Zero or several matches, or a single match that is not
            // primary, leave displayName empty for the fallback.
            if (matches != null && matches.size() == 1)
            {
                ContactProxyProvider.ContactMatchData.MatchedContact contact = matches.get(0);
                if (contact != null && contact.isPrimary)
                {
                    displayName = contact.fullName;
                    // For intercom records the normalized number becomes the matched contact's
                    // subtitle instead of the raw extension or number.
                    if (contentValues.get("RCM_IS_INTERCOM") != null)
                    {
                        contentValues.put("NORMALIZED_NUMBER", contact.subtitle);
                    }
                }
            }
        }

        // Fallback order: first the party's own name. If that is empty or a special caller name,
        // use the parser's dialable form when a number exists. Otherwise use its raw form if it is
        // not blank, and otherwise the call_no_caller_id string resource.
        if (TextUtils.isEmpty(displayName))
        {
            if (direction_int == CallLogInfo.DIRECTION_OUTGOING_INT)
            {
                displayName = (to !=null)? to.name: "";
            }
            else
            {
                displayName = (from !=null)? from.name: "";
            }

            // Example: an incoming call from extension "101" with an empty from name and no single
            // primary contact match shows phoneParser.getDialable() for "101".
            if (TextUtils.isEmpty(displayName) || UserInfoUtils.isSpecialCallerName(displayName))
            {
                if (isValidPhoneNumber)
                {
                    displayName = phoneParser.getDialable();
                }
                else
                {
                    // Reached only when extOrPhone is null or empty. The null and blank checks on
                    // the parser's raw value decide between that value and the resource text.
                    if (phoneParser != null && phoneParser.getAsNumRaw() != null && phoneParser.getAsNumRaw().trim().length() > 0)
                    {
                        displayName = phoneParser.getAsNumRaw();
                    }
                    else
                    {
                        displayName = IxleVanApp.getAppContext().getString(R.string.call_no_caller_id);
                    }
                }
            }
        }

        contentValues.put("RCM_DISPLAY_NAME", displayName);
        return contentValues;
    }

    /**
     * Returns all possible call types keyed by their display name.
     *
     * @return HashMap of call types
     */
    private static HashMap<String, Integer> getTypes()
    {
        // Builds a fresh map on every call from the app's string resources. The keys are the
        // resource texts for the current configuration, so server text matches only when it is
        // exactly equal to one of them.
        HashMap<String, Integer> types = new HashMap();
        Context context = IxleVanApp.getAppContext();
        types.put(context.getString(R.string.calllog_calltype_159_unknown), CALLTYPE_UNKNOWN);
        types.put(context.getString(R.string.calllog_calltype_160_phone_call), CALLTYPE_PHONECALL);
        types.put(context.getString(R.string.calllog_calltype_161_phone_login), CALLTYPE_PHONELOGIN);
        types.put(context.getString(R.string.calllog_calltype_162_fax_receive), CALLTYPE_FAXRECEIVE);
        types.put(context.getString(R.string.calllog_calltype_163_accept_call), CALLTYPE_ACCEPTCALL);
        types.put(context.getString(R.string.calllog_calltype_164_findme), CALLTYPE_FINDME);
        types.put(context.getString(R.string.calllog_calltype_165_followme), CALLTYPE_FOLLOWME);
        types.put(context.getString(R.string.calllog_calltype_166_putgoing_fax), CALLTYPE_OUTGOINGFAX);
        types.put(context.getString(R.string.calllog_calltype_167_call_return), CALLTYPE_CALLRETURN);
        types.put(context.getString(R.string.calllog_calltype_168_calling_card), CALLTYPE_CALLINGCARD);
        types.put(context.getString(R.string.calllog_calltype_169_ring_directly), CALLTYPE_RINGDIRECTLY);
        types.put(context.getString(R.string.calllog_calltype_170_ringout_web), CALLTYPE_RINGOUTWEB);
        types.put(context.getString(R.string.calllog_calltype_171_sip_call), CALLTYPE_SIPCALL);
        types.put(context.getString(R.string.calllog_calltype_172_ringout_pc), CALLTYPE_RINGOUTPC);
        types.put(context.getString(R.string.calllog_calltype_173_ringme), CALLTYPE_RINGME);
        types.put(context.getString(R.string.calllog_calltype_174_transfer_call), CALLTYPE_TRANSFERCALL);
        types.put(context.getString(R.string.calllog_calltype_196_411_info), CALLTYPE_411_INFO);
        types.put(context.getString(R.string.calllog_calltype_197_emergency), CALLTYPE_EMERGENCY);
        types.put(context.getString(R.string.calllog_calltype_198_e911_update), CALLTYPE_E911_UPDATE);
        types.put(context.getString(R.string.calllog_calltype_199_support), CALLTYPE_SUPPORT);
        types.put(context.getString(R.string.calllog_calltype_265_ringOut_mobile), CALLTYPE_RINGOUTMOBILE);
        return types;
    }

    private static HashMap<String, Integer> getRestStatus()
    {
        // Same approach as getTypes, keyed by result text. If two resources give the same text,
        // the later put wins for that key.
        HashMap<String, Integer> types = new HashMap();
        Context context = IxleVanApp.getAppContext();
        types.put(context.getString(R.string.calllog_status_175_unknown), CALLSTATUS_UNKNOWN);
        types.put(context.getString(R.string.calllog_status_177_missed), CALLSTATUS_MISSED);
        types.put(context.getString(R.string.calllog_status_178_accept_call), CALLSTATUS_ACCEPT);
        types.put(context.getString(R.string.calllog_status_179_voicemail), CALLSTATUS_VOICEMAIL);
        types.put(context.getString(R.string.calllog_status_180_reject), CALLSTATUS_REJECT);
        types.put(context.getString(R.string.calllog_status_182_reply), CALLSTATUS_REPLY);
        types.put(context.getString(R.string.calllog_status_183_fax_received), CALLSTATUS_FAX_RECEIVE);
        types.put(context.getString(R.string.calllog_status_184_fax_receive_error), CALLSTATUS_FAX_RECEIVE_ERROR);
        types.put(context.getString(R.string.calllog_status_185_fax_on_demand), CALLSTATUS_FAX_ONDEMAND);
        types.put(context.getString(R.string.calllog_status_186_fax_partial_receive), CALLSTATUS_FAX_PARTIAL_RECEIVE);
        types.put(context.getString(R.string.calllog_status_187_blocked), CALLSTATUS_BLOCKED);
        types.put(context.getString(R.string.calllog_status_188_connected), CALLSTATUS_CONNECTED);
        types.put(context.getString(R.string.calllog_status_189_no_answer), CALLSTATUS_NOANSWER);
        types.put(context.getString(R.string.calllog_status_190_international_disabled), CALLSTATUS_INTERNATIONAL_DISABLED);
        types.put(context.getString(R.string.calllog_status_191_busy), CALLSTATUS_BUSY);
        types.put(context.getString(R.string.calllog_status_192_fax_send_error), CALLSTATUS_FAX_SEND_ERROR);
        types.put(context.getString(R.string.calllog_status_193_fax_sent), CALLSTATUS_FAX_SENT);
        types.put(context.getString(R.string.calllog_status_194_no_fax_machine), CALLSTATUS_NO_FAX_MACHINE);
        types.put(context.getString(R.string.calllog_status_203_suspended_account), CALLSTATUS_SUSPENDED_ACOUNT);
        types.put(context.getString(R.string.calllog_status_204_call_failed), CALLSTATUS_CALL_FAILED);
        types.put(context.getString(R.string.calllog_status_205_call_failure), CALLSTATUS_CALL_FAILURE);
        types.put(context.getString(R.string.calllog_status_206_internal_error), CALLSTATUS_INTERNAL_ERROR);
        types.put(context.getString(R.string.calllog_status_207_ip_phone_offline), CALLSTATUS_IP_PHONE_OFFLINE);
        types.put(context.getString(R.string.calllog_status_208_no_calling_credit), CALLSTATUS_NO_CALLING_CREDIT);
        types.put(context.getString(R.string.calllog_status_209_restricted_number), CALLSTATUS_RESTRICTED_NUMBER);
        types.put(context.getString(R.string.calllog_status_210_wrong_number), CALLSTATUS_WRONG_NUMBER);
        types.put(context.getString(R.string.calllog_status_211_answered_not_accepted), CALLSTATUS_ANSWERED_NOT_ACCEPTED);
        types.put(context.getString(R.string.calllog_status_237_force_stopped), CALLSTATUS_FORCE_STOPPED);
        types.put(context.getString(R.string.calllog_status_239_hang_up), CALLSTATUS_HANGUP);
        types.put(context.getString(R.string.calllog_status_242_poor_line_quality), CALLSTATUS_POOR_LINE_QUALITY);
        types.put(context.getString(R.string.calllog_status_244_partially_sent), CALLSTATUS_PARTIALLY_SENT);
        types.put(context.getString(R.string.calllog_status_250_international_restriction), CALLSTATUS_INTERNATIONAL_RESTRICTION);
        types.put(context.getString(R.string.calllog_status_252_abandoned), CALLSTATUS_ABANDONED);
        types.put(context.getString(R.string.calllog_status_253_declined), CALLSTATUS_DECLINED);
        types.put(context.getString(R.string.calllog_status_267_fax_receipt_error), CALLSTATUS_FAX_RECEIPT_ERROR);
        types.put(context.getString(R.string.calllog_status_269_fax_send_error), CALLSTATUS_FAX_SEND_ERROR);
        return types;
    }
}
