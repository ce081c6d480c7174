/*
 * Describes one codec by MIME name, rate, payload and format parameters, and compares two
 * descriptions field by field.
 */
package com.ixlevan.wtl.sdp;

public class CodecDescription {
	/**
	 * contains payload of RTP_PACKETS 
	 */
        private String payload;
	/**
	 * contains rate of RTP_PACKETS 
	 */
        private int rate;
	/**
	 * contains mimeName of RTP_PACKETS
	 */
        private String mimeName;
			
	public CodecDescription(final String mimeName,final int rate, final String payload) {
		this.payload = payload;
		this.rate = rate;
		this.mimeName = mimeName;
		// fmtp starts as an empty string rather than null, so equalWith can compare it before
		// setFmtp is ever called.
		this.fmtp = "";
	}
	
	/**
	* format specific parameters of the payload type
	*/
	private String fmtp;
	
	public String getFmtp() {
		return fmtp;
	}

	public void setFmtp(final String fmtp) {
		this.fmtp = fmtp;
	}
	
	public String getPayload() {
		return payload;
	}

	public void setPayload(final String payload) {
		this.payload = payload;
	}

	public int getRate() {
		return rate;
	}
	
	public void setRate(final int rate) {
		this.rate = rate;
	}
	
	public String getMimeName() {
		return mimeName;
	}
	
	public void setMimeName(final String mimeName) {
		this.mimeName = mimeName;
	}
	
	/**
	 * Returns false for null. Names, payloads and fmtp match ignoring case, while rate must be
	 * equal, so PCMU at 8000 and pcmu at 8000 with the same payload and fmtp match.
	 */
	public boolean equalWith(final CodecDescription description) {
		boolean result = (description != null) &&
				mimeName.equalsIgnoreCase(description.mimeName) &&
				(rate == description.rate) &&
				payload.equalsIgnoreCase(description.payload) &&
				fmtp.equalsIgnoreCase(description.fmtp);
		return result;
	}	
}
