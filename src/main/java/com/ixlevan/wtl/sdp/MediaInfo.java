/*
 * Pairs a codec description with a connection description for one media side, and compares or
 * prints both together.
 */
package com.ixlevan.wtl.sdp;

public class MediaInfo {
	/**
	 * contains media connection info
	 */
	private MediaConnectionInfo connection;
	/**
	 * contains media description
	 */
	private CodecDescription codecDescription;
	
	public MediaInfo(final CodecDescription codecDescription, final MediaConnectionInfo connection) {
		this.codecDescription = codecDescription;
		this.connection = connection;
	}

	public MediaConnectionInfo getConnection() {
		return connection;
	}
	
	public void setConnection(MediaConnectionInfo connection) {
		this.connection = connection;
	}
	
	public CodecDescription getCodecDescription() {
		return codecDescription;
	}

	public void setCodecDescription(final CodecDescription codecDescription) {
		this.codecDescription = codecDescription;
	}

	@Override
	public String toString(){
		// Prints host:port, the codec MIME name and the secure info's text, so the connection, its
		// secure info and the codec description must all be non-null.
		return String.format("%s:%d %s %s", connection.getIp(), connection.getPort(), codecDescription.getMimeName(),connection.getSecure().toString());
	}
	
	public boolean equalWith(final MediaInfo mediaInfo) {
		// Null gives false; otherwise the codec and the connection must both match under their own
		// equalWith rules.
		boolean result = (mediaInfo != null) &&
		codecDescription.equalWith(mediaInfo.codecDescription) &&
		connection.equalWith(mediaInfo.connection);
		
		return result;
	}
}
