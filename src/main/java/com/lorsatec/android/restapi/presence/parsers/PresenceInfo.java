/*
 * Reads one presence record from a streaming Gson JsonReader into the public fields of this
 * object, and compares records by their status values. parse walks the top-level keys and copies
 * the status strings. The nested "extension" object supplies uri, mailbox_id and pin. The
 * "activeCalls" array is handed to readActiveCalls, which builds BasicPresenceInfo.ActiveCall
 * objects, each with an optional nested SipData. Keys the code does not know are skipped, so the
 * reader stays on the next name and unknown server fields do no harm.
 */
package com.lorsatec.android.restapi.presence.parsers;

import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.model.parklocation.BasicPresenceInfo;

import java.io.IOException;
import java.util.ArrayList;

public class PresenceInfo {

	private static final String TAG = "[RC]PresenceInfo";
	
	//JSON info key
	public interface PresenceInfoKey {
		/**
		 * EXTENSION names a nested object. ID, URI and PIN are keys inside that object, not at the
		 * top level, and PIN is read from "extensionNumber".
		 */
		public static final String EXTENSION = "extension";
			public static final String ID = "id";
			public static final String URI = "uri";
			public static final String PIN = "extensionNumber";
		public static final String TELEPHONY_STATUS = "telephonyStatus";
		public static final String DND_STATUS = "dndStatus";
		public static final String PRESENCE_STATUS = "presenceStatus";
		public static final String USER_STATUS = "userStatus";
		public static final String MESSAGE = "message";
		public static final String ACTIVE_CALLS = "activeCalls";
	}
	
	public long id;
	/**
	 * Filled from the "id" key inside the extension object. It is the only numeric field that
	 * equals compares.
	 */
	public long mailbox_id;
	public String uri = null;
	public String pin = null;
	/**
	 * The status strings start as "" instead of null, so a record whose JSON leaves out a key
	 * keeps "" and still compares equal to another record that also leaves it out.
	 */
	public String telephonyStatus = "";
	public String dndStatus = "";
	public String presenceStatus ="";
	public String userStatus = "";
	public String customMessage = "";
	/**
	 * Stays null unless the JSON has an "activeCalls" key. When the key is present,
	 * readActiveCalls replaces any earlier list with a new one.
	 */
	public ArrayList<BasicPresenceInfo.ActiveCall> activeCalls;
	
	/**
	 * The reader must be positioned at the start of an object, and parse consumes it through the
	 * matching endObject. It fills this instance and returns it. A second call on the same
	 * instance overwrites only the keys present in the second record.
	 */
	public PresenceInfo parse(JsonReader reader) throws IOException {
		reader.beginObject();
		
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals(PresenceInfoKey.EXTENSION)) {
				reader.beginObject();
				while (reader.hasNext()) {
					String key = reader.nextName();
					if (key.equals(PresenceInfoKey.URI)) {
						uri = reader.nextString();
					}
					else if (key.equals(PresenceInfoKey.ID)) {
						// nextLong throws if the value cannot be read as a long, and that aborts
						// the whole parse.
						this.mailbox_id = reader.nextLong();
					}
					else if (key.equals(PresenceInfoKey.PIN)) {
						pin = reader.nextString();
					}
					else
					{
						// skipValue consumes the whole value, including nested objects or arrays,
						// so the loop resumes at the next name.
						reader.skipValue();
					}
				}
				reader.endObject();
			}
			else if (name.equals(PresenceInfoKey.PRESENCE_STATUS)) {
				// nextString throws on a JSON null value, which ends parse with an exception.
				presenceStatus = reader.nextString();
			}
			else if(name.equals(PresenceInfoKey.TELEPHONY_STATUS)) {
				telephonyStatus = reader.nextString();
			}
			else if(name.equals(PresenceInfoKey.USER_STATUS)) {
				userStatus = reader.nextString();
			}
			else if(name.equals(PresenceInfoKey.DND_STATUS)) {
				dndStatus = reader.nextString();
			}
			else if(name.equals(PresenceInfoKey.MESSAGE)) {
				customMessage = reader.nextString();
			}
			else if(PresenceInfoKey.ACTIVE_CALLS.equals(name)){
				readActiveCalls(reader);
			}
			else {
				reader.skipValue();
			}
		}
		reader.endObject();
		
		return this;
	}
	
	/**
	 * Reads an array of call objects into a new activeCalls list. Each call gets its string fields
	 * set, and the nested "sipData" object becomes a SipData attached to that call.
	 */
	private void readActiveCalls(JsonReader reader){
		
		try{
			reader.beginArray();
			// The list is created only after beginArray succeeds, so if the value is not an array,
			// activeCalls keeps its previous value.
			activeCalls = new ArrayList<BasicPresenceInfo.ActiveCall>();
			
			while(reader.hasNext()){
				
				reader.beginObject();
				BasicPresenceInfo.ActiveCall activeCall = new BasicPresenceInfo.ActiveCall();
				
				while(reader.hasNext()){
					
					String name = reader.nextName();
					
					if(ActiveCallInfoKey.ID.equals(name)){
						activeCall.setId(reader.nextString());
					}
					else if(ActiveCallInfoKey.DIRECTION.equals(name)){
						activeCall.setDirection(reader.nextString());
					}
					else if(ActiveCallInfoKey.FROM.equals(name)){
						activeCall.setFrom(reader.nextString());
					}
					else if(ActiveCallInfoKey.FROM_NAME.equals(name)){
						activeCall.setFromName(reader.nextString());
					}
					else if(ActiveCallInfoKey.TO.equals(name)){
						activeCall.setTo(reader.nextString());
					}
					else if(ActiveCallInfoKey.TO_NAME.equals(name)){
						activeCall.setToName(reader.nextString());
					}
					else if(ActiveCallInfoKey.TELEPHONY_STATUS.equals(name)){
						activeCall.setTelephonyStatus(reader.nextString());
					}
					else if(ActiveCallInfoKey.SESSION_ID.equals(name)){
						activeCall.setSessionId(reader.nextString());
					}
					//sip data info
					else if(ActiveCallInfoKey.SIP_DATA.equals(name)){
						
						// The sipData object is read in full before setSipData, then closed with
						// endObject, so the outer loop continues with the call's next key.
						reader.beginObject();
						BasicPresenceInfo.SipData sipdata = new BasicPresenceInfo.SipData();
						
						while(reader.hasNext()){
							
							String sipKey = reader.nextName();
							if(ActiveCallInfoKey.FROM_TAG.equals(sipKey)){
								sipdata.setFromTag(reader.nextString());
							}
							else if(ActiveCallInfoKey.TO_TAG.equals(sipKey)){
								sipdata.setToTag(reader.nextString());
							}
							else if(ActiveCallInfoKey.LOCAL_URI.equals(sipKey)){
								sipdata.setLocalUri(reader.nextString());
							}
							else if(ActiveCallInfoKey.REMOTE_URI.equals(sipKey)){
								sipdata.setRemoteUri(reader.nextString());
							}
							else{
								reader.skipValue();
							}
						}
						
						activeCall.setSipData(sipdata);
						reader.endObject();
						
					}
					else{
						reader.skipValue();
					}
				}
				
				// A call is added only after all of its keys have been read.
				activeCalls.add(activeCall);
				reader.endObject();

			}
			
			reader.endArray();
		}catch(Exception e){
			Logger3.errorWithStack(TAG, "error parsing active call", e);
		}
		
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((pin == null) ? 0 : pin.hashCode());
		result = prime * result + ((telephonyStatus == null) ? 0 : telephonyStatus.hashCode());
		result = prime * result + ((dndStatus == null) ? 0 : dndStatus.hashCode());
		result = prime * result + ((presenceStatus == null) ? 0 : presenceStatus.hashCode());
		result = prime * result + ((userStatus == null) ? 0 : userStatus.hashCode());
		result = prime * result + ((customMessage == null) ? 0 : customMessage.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PresenceInfo))
			return false;
		PresenceInfo other = (PresenceInfo) obj;
		if (mailbox_id != other.mailbox_id)
			return false;
		if (!TextUtils.equals(pin, other.pin))
			return false;
		if (!TextUtils.equals(telephonyStatus, other.telephonyStatus))
			return false;
		if (!TextUtils.equals(dndStatus, other.dndStatus))
			return false;
		if (!TextUtils.equals(presenceStatus, other.presenceStatus))
			return false;
		if (!TextUtils.equals(userStatus, other.userStatus))
			return false;
		if (!TextUtils.equals(customMessage, other.customMessage))
			return false;
		return true;
	}
	
	
	/**
	 * JSON keys of an entry in the list of active calls.
	 */
	
	public interface ActiveCallInfoKey{
		public static final String ID = "id";
		public static final String DIRECTION = "direction";
		public static final String FROM = "from";
		public static final String FROM_NAME = "fromName";
		public static final String TO = "to";
		public static final String TO_NAME = "toName";
		/**
		 * This is the status of one call inside an activeCalls entry. It has the same text as the
		 * record-level key but is read one level deeper.
		 */
		public static final String TELEPHONY_STATUS = "telephonyStatus";
		public static final String SESSION_ID = "sessionId";
		public static final String SIP_DATA = "sipData";
		/**
		 * FROM_TAG, TO_TAG, REMOTE_URI and LOCAL_URI are keys of the nested sipData object, not of
		 * the call itself.
		 */
		public static final String FROM_TAG = "fromTag";
		public static final String TO_TAG = "toTag";
		public static final String REMOTE_URI = "remoteUri";
		public static final String LOCAL_URI = "localUri";
	}	

}
