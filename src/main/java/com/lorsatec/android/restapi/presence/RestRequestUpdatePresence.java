/*
 * Sends a PUT to the user's own presence with a JSON body that sets the user status, the DND
 * status, both of them, or a custom message. The constructor that is used fixes the body and
 * decides whether the request counts as a DND change. The response is parsed into a single
 * presence. onCompletion uses the DND flag to choose its broadcast: on success it saves the DND
 * status and writes the returned presence to the provider, and on failure it restores the DND
 * status from the stored own presence.
 */
package com.lorsatec.android.restapi.presence;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.presence.parsers.PresenceInfo;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.DndManager;
import com.ixlevan.android.utils.PresenceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.http.Header;
import org.apache.http.HttpMessage;

public class RestRequestUpdatePresence extends RestRequest {

    private static final String TAG = "[RC]RestRequestUpdatePresence";

    private static final boolean DEBUG = false;

    private static final HttpMethod HTTP_METHOD = HttpMethod.PUT;
    private static final String PATH_WITH_DEFAULT_EXTENSION = "/restapi/v1.0/account/~/extension/~/presence";

    /**
     * These templates are filled with String.format, and only the value in the message template is
     * escaped first.
     */
    private static final String REQUEST_BODY_TEMPLATE_UPDATE_USER = "{\"userStatus\": \"%s\"}";
    private static final String REQUEST_BODY_TEMPLATE_UPDATE_DND = "{\"dndStatus\": \"%s\"}";
    private static final String REQUEST_BODY_TEMPLATE_UPDATE_USER_DND = "{\"userStatus\": \"%s\",\"dndStatus\": \"%s\"}";

    private static final String REQUEST_BODY_TEMPLATE_UPDATE_MOOD = "{\"message\": \"%s\"}";

    private String mRequestUrlPath;
    private String mRequestBody;
    
    private PresenceInfo mResponsePresenceInfo;
    
    /**
     * True when the body carries dndStatus; it makes onCompletion save the DND status and send the
     * DND broadcasts instead of the mood ones.
     */
    private boolean mSetDndStatus = false;
    private String mCurrentDndStatus = "";
    
    /**
     * An empty userStatus sends only dndStatus, even when that is empty as well. Otherwise a
     * non-empty dndStatus sends both fields, and an empty one sends only userStatus; for example
     * ("Busy", "") gives {"userStatus": "Busy"}.
     */
    public RestRequestUpdatePresence(String userStatus, String dndStatus){
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);
        
    	mRequestUrlPath = PATH_WITH_DEFAULT_EXTENSION;
    	if(TextUtils.isEmpty(userStatus)){
    		mSetDndStatus = true;
    		mCurrentDndStatus = dndStatus;
	    	mRequestBody = String.format(
	                REQUEST_BODY_TEMPLATE_UPDATE_DND,
	                dndStatus);
    	}else{
    		if(!TextUtils.isEmpty(dndStatus)){
    			mSetDndStatus = true;
    			mCurrentDndStatus = dndStatus;
		    	mRequestBody = String.format(
		                REQUEST_BODY_TEMPLATE_UPDATE_USER_DND,
		                userStatus,
		                dndStatus);
    			
    		}else{
		    	mRequestBody = String.format(
		                REQUEST_BODY_TEMPLATE_UPDATE_USER,
		                userStatus);
    		}
    	}
    }
    
    /**
     * Sends the message as the body and leaves mSetDndStatus false, so completion takes the mood
     * success or failure path.
     */
    public RestRequestUpdatePresence(String customMessage){
    	super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);
    	mSetDndStatus = false;
        mRequestUrlPath = PATH_WITH_DEFAULT_EXTENSION;
        mRequestBody = String.format(
                REQUEST_BODY_TEMPLATE_UPDATE_MOOD,
                escapeJson(customMessage));
        
    }

    // Escapes the characters that would break a JSON string value
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are replaced first so the backslashes added for quotes and line breaks are
        // not doubled again; for example a"b becomes a\"b. A null value returns null, which
        // String.format writes as "null".
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    public String getPath() {
		return mRequestUrlPath;
	}
    
    public void onResponse(Reader reader, InputStream responseStream, String contentType, String responseCharset, long contentLength, Header[] headers) throws IOException {
        Logger3.info(TAG, "onResponse()...");
        
    	JsonReader jsonReader = new JsonReader(reader);
		PresenceInfo pInfo = new PresenceInfo().parse(jsonReader);
		// Kept so that updateDataBase can write the presence the server returned after a
		// successful call.
		mResponsePresenceInfo = pInfo;
    }
    
    public String getBody() {
        return mRequestBody;
     }
    
    public boolean hasAttachment() {
		return true;
	}
    
    public void onHeaderForming(HttpMessage message) {
		super.onHeaderForming(message);
		// Added after the base headers so every PUT body is marked as JSON.
		message.addHeader("Content-Type", "application/json");
	}
    

    //send  action:
    //com.ixlevan.android.intent.action.DND_STATUS_SUCCESS
    //com.ixlevan.android.intent.action.DND_STATUS_CHANG_FAILED
    //com.ixlevan.android.intent.action.UPDATE_MOOD_SUCCESS
    //com.ixlevan.android.intent.action.UPDATE_MOOD_FAILED
    public void onCompletion() {
        Logger3.info(TAG, "onCompletion()");
        // On result 0, the DND path saves the requested DND status and sends the DND success
        // broadcast, and the mood path sends the mood success broadcast; both then write the
        // returned presence. On failure, the DND path reloads the stored own presence, saves its
        // DND status when it is non-empty, and then sends the failure broadcast.
        int code = getResult();
        Context context = IxleVanApp.getAppContext();
        if (code == 0) {
        	if(mSetDndStatus){
    			DndManager.getInstance().saveExtendedDndStatus(context, mCurrentDndStatus);
    			context.sendBroadcast(new Intent("com.ixlevan.android.intent.action.DND_STATUS_SUCCESS"));
        	}else{
        		context.sendBroadcast(new Intent("com.ixlevan.android.intent.action.UPDATE_MOOD_SUCCESS"));
        	}
        	updateDataBase(context);
        }else {
        	if(mSetDndStatus){        		
        		String dndStatus = "";
        		PresenceInfo pInfo = PresenceHelper.loadOwnPresence(context);
        		if(pInfo != null && !TextUtils.isEmpty(pInfo.dndStatus)){
        			dndStatus = pInfo.dndStatus;
        			DndManager.getInstance().saveExtendedDndStatus(context, dndStatus);
        		}
        		context.sendBroadcast(new Intent("com.ixlevan.android.intent.action.DND_STATUS_CHANG_FAILED"));
        	}else {
        		context.sendBroadcast(new Intent("com.ixlevan.android.intent.action.UPDATE_MOOD_FAILED"));
        	}
        }
    }
    
    
    
    /**
     * Looks under the current mailbox for a row with the returned mailbox id. If one is found it
     * is updated by EXT_MAILBOXID; otherwise a row is inserted. Null strings are stored as "", a
     * null cursor writes nothing, and any error is logged.
     */
    private void updateDataBase(Context context){
    	Cursor cursor = null;
        try {
        	long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
            cursor = context.getContentResolver().query(UriHelper.buildProviderUriForMailbox(
                    "presence", mailboxId), new String[] {"EXT_MAILBOXID"},
                    "EXT_MAILBOXID=" + mResponsePresenceInfo.mailbox_id, null,
                    null);
            if (cursor != null) {
                ContentValues values = new ContentValues();
                values.put(
                        "PRESENCE_STATUS",
                        mResponsePresenceInfo.presenceStatus == null ? ""
                                : mResponsePresenceInfo.presenceStatus);
                values.put(
                        "TELEPHONY_STATUS",
                        mResponsePresenceInfo.telephonyStatus == null ? ""
                                : mResponsePresenceInfo.telephonyStatus);
                values.put(
                        "DND_STATUS",
                        mResponsePresenceInfo.dndStatus == null ? ""
                                : mResponsePresenceInfo.dndStatus);
                values.put(
                        "USER_STATUS",
                        mResponsePresenceInfo.userStatus == null ? ""
                                : mResponsePresenceInfo.userStatus);

                values.put(
                        "CUSTOM_MESSAGE_BYTE",
                        mResponsePresenceInfo.customMessage == null ? null
                                : mResponsePresenceInfo.customMessage.getBytes("utf-8"));

                if (cursor.moveToFirst()) {
                    int count = context
                            .getContentResolver()
                            .update(UriHelper.buildProviderUri("presence"),
                                    values,
                                    "EXT_MAILBOXID = ?",
                                    new String[] {
                                        "" + mResponsePresenceInfo.mailbox_id
                                    });
                    Logger3.error(TAG, " update row count: " + count);
                } else {
                    // The owner mailbox id, the extension mailbox id and the pin are added only
                    // for an insert; an update leaves the existing values of those columns
                    // unchanged.
                    values.put("mailboxId", mailboxId);
                    values.put("EXT_MAILBOXID", mResponsePresenceInfo.mailbox_id);
                    values.put("EXT_PIN", mResponsePresenceInfo.pin);

                    context.getContentResolver().insert(
                            UriHelper.buildProviderUri("presence"), values);
                    Logger3.error(TAG, " inserted 1 ");
                }
                cursor.close();
            }

        } catch (Throwable th) {
        	Logger3.errorWithStack(TAG, "updateDataBase: error: " + th.getMessage(), th);
        } finally {
            /**
             * If the above statements throw an exception, we want to ensure
             * that the cursor is closed before leaving this function.
             */
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Throwable th) {
            }
        }
    }
    
}
