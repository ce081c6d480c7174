/*
 * Parses a multipart text response in two passes over one BufferedReader. readResponseStatus reads
 * the block before the second "Boundary" line and loads its "response" array into
 * mResponseStatusList. readResponseContent then splits the remaining lines at each boundary line
 * and parses each part as a PresenceInfo. A part is kept only when the status at the same position
 * is 200. The passes must run in this order because they share the reader position, and the
 * content pass indexes into the status list.
 */
package com.lorsatec.android.restapi.presence.parsers;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.Logger3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

public class PresenceList {
	
	private static final String TAG= "[RC]PresenceList";

	// JSON key of the response status array
	static final String RESPONSE = "response";
	/**
	 * Matched as a case-sensitive substring, so any line containing this text counts as a
	 * boundary.
	 */
	static final String BOUDNARY = "Boundary";

	public ArrayList<PresenceInfo> mPresenceList = new ArrayList<PresenceInfo>();
	public ArrayList<ResponseRecordStatus> mResponseStatusList = new ArrayList<ResponseRecordStatus>();

	/**
	 * Parses a multipart presence response: a block with the response statuses,
	 * followed by one JSON presence record per part. Only records whose status is 200 are kept.
	 * 
	 * @param r source of the multipart response
	 * @return this list
	 * @throws IOException 
	 */
	public PresenceList parse(Reader r) throws IOException {
		
		// Any Throwable from either pass is only logged, and both lists keep whatever was parsed
		// before the failure. The reader, and with it r, is closed in the finally block.
		final BufferedReader reader = new BufferedReader(r);
		
		try {
			try {
				readResponseStatus(reader);
				
				readResponseContent(reader);
				
			} catch (Throwable e) {
				Logger3.error(TAG, e.toString());
			}
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
		Logger3.debug(TAG, "parse(): " + mPresenceList.size() + " presence parsed");
		
		return this;
		
	}

	/**
	 * The first boundary line sets the flag and the second ends the loop. Lines before the first
	 * boundary are also collected. For example, the lines "--Boundary", "Content-Type:
	 * application/json", "{...}", "--Boundary" leave sb holding "{...}\n".
	 */
	private void readResponseStatus(final BufferedReader reader) throws IOException
	{
		boolean boundaryFound = false;
		String line;
		StringBuilder sb = new StringBuilder();
		while ((line = reader.readLine()) != null)
		{
			if (line.contains(BOUDNARY))
			{
				if (boundaryFound)
				{
					break;
				}
				else
				{
					boundaryFound = true;
				}
			}
			else if (line.contains("Content-Type"))
			{
				continue;
			}
			else
			{
				sb.append(line).append('\n');
			}
			
		}
		
		// read the json response status
		if (sb.length() > 0)
		{
			// An empty block skips JSON parsing entirely, which leaves the status list empty, so
			// no presence part can pass the 200 check later.
			final JsonReader jreader = new JsonReader(new StringReader(sb.toString()));
			jreader.beginObject();
			while (jreader.hasNext())
			{
				String name = jreader.nextName();
				if (name.equals(RESPONSE))
				{
					jreader.beginArray();
					while (jreader.hasNext())
					{
						ResponseRecordStatus status = new ResponseRecordStatus();
						status.parse(jreader);
						mResponseStatusList.add(status);
					}
					jreader.endArray();
				}
				else
				{
					jreader.skipValue();
				}
			}
			Logger3.error(TAG, " mResponseStatusList size : " + mResponseStatusList.size());
			jreader.endObject();
			try {
				jreader.close();
			} catch (Throwable e) {
			}
		}
	}
	
	/**
	 * A part is parsed only when a boundary line follows it, so trailing lines with no closing
	 * boundary are dropped. For example, with statuses [200, 404, 200] and three parts, parts 0
	 * and 2 are kept and presenceCount ends at 3. Parts beyond the number of statuses are skipped.
	 */
	private void readResponseContent(final BufferedReader reader) throws IOException
	{
		int presenceCount = 0;
		String line;
		StringBuilder sb = new StringBuilder();
		while ((line = reader.readLine()) != null)
		{
			if (line.contains(BOUDNARY))
			{
				// Two boundary lines in a row leave sb empty, so presenceCount does not advance
				// and status positions stay aligned with the real parts.
				if (sb.length() > 0)
				{
					// parse the sb
					if (mResponseStatusList.size() > presenceCount && mResponseStatusList.get(presenceCount).status == 200)
					{
						final JsonReader jreader = new JsonReader(new StringReader(sb.toString()));
						final PresenceInfo presenceInfo = (new PresenceInfo()).parse(jreader);
						mPresenceList.add(presenceInfo);
						try {
							jreader.close();
						} catch (Throwable e) {
						}
					}
					presenceCount++;
					sb = new StringBuilder();
				}
			}
			else if (line.contains("Content-Type"))
			{
				continue;
			}
			else 
			{
				sb.append(line).append('\n');
			}
		}
		
	}
	
}
