/*
 * Holds one entry of the "response" array of a multipart presence reply. parse reads href, status
 * and responseDescription from one JSON object and skips any other key. PresenceList matches these
 * entries to the presence parts by position.
 */
package com.lorsatec.android.restapi.presence.parsers;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class ResponseRecordStatus {

	private static final String TAG = "[RC]ResponseRecordStatus";
	//JSON info key
	public static final String HREF = "href";
	public static final String STATUS = "status";
	public static final String RESPONSE_DESCRIPTION = "responseDescription";
	
	//JSON value 
	public String href = null;
	/**
	 * Stays 0 when the key is missing, so PresenceList treats that entry as not 200.
	 */
	public int status = 0;
	public String description = null;
	
	public ResponseRecordStatus parse(JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals(HREF)) {
				href = reader.nextString();
			}
			else if(name.equals(STATUS)) {
				// nextInt throws if the value cannot be read as an int.
				status = reader.nextInt();
			}
			else if(name.equals(RESPONSE_DESCRIPTION)) {
				description = reader.nextString();
			}
			else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return this;
	}
	
}
