/*
 * Parses a JSON object whose "response" array holds one entry per part, each with an href, an
 * integer status and a description. Each entry becomes a MultipartMsgInfoResponseElement, appended
 * in array order. Members other than "response" are skipped, and toString renders the whole list
 * for logging.
 */
package com.lorsatec.android.restapi.messaging.parsers;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;

public class MultipartMsgInfoResponse {
	/**
	 * Stays null, not empty, when the object has no "response" member; an empty array yields an
	 * empty list.
	 */
	public ArrayList<MultipartMsgInfoResponseElement> response = null;

	public MultipartMsgInfoResponse() {
	}

	public MultipartMsgInfoResponse parse(JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();

			if ("response".equals(name)) {

				// A second "response" member would replace the earlier list rather than add to it.
				response = new ArrayList<MultipartMsgInfoResponse.MultipartMsgInfoResponseElement>();
				reader.beginArray();
				while (reader.hasNext()) {
					response.add(new MultipartMsgInfoResponseElement().parse(reader));
				}
				reader.endArray();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();

		return this;
	}

	@Override
	public String toString() {
		return "MultipartMsgInfoResponse [response=" + response + "]";
	}

	/**
	 * Inner, non-static class, so each element built in parse belongs to the enclosing response
	 * instance. Fields keep their defaults (null and 0) for members missing from an entry.
	 */
	public class MultipartMsgInfoResponseElement {
		public String href = null;
		public int status = 0;
		public String responseDescription = null;

		MultipartMsgInfoResponseElement parse(JsonReader reader) throws IOException {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();

				if ("href".equals(name)) {
					href = reader.nextString();
				} else if ("status".equals(name)) {
					// Gson's nextInt also accepts a numeric string, but throws
					// NumberFormatException when the value is not an exact int.
					status = reader.nextInt();
				} else if ("responseDescription".equals(name)) {
					responseDescription = reader.nextString();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();

			return this;
		}
		
		@Override
		public String toString() {
			return "MultipartMsgInfoResponseElement [href=" + href + ", status="
					+ status + ", responseDescription=" + responseDescription + "]";
		}
	}
}
