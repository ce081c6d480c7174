package com.ixlevan.wtl.sdp;

public class MediaConnectionInfo  {
	/**
	 * contains ip address, which remote interlocutor should use for sending media
	 */
	private String ip;
	/** 
	 * contains port, which remote interlocutor should use for sending media
	 */
	private int port;
	/** 
	 * contains secure information, which should be applied to incoming / outgoing mediastream
	 */
	private SecureInfo secure;
	/**
	 * enable IPv6 in calls
	 */
	private boolean ip6;
	
	public MediaConnectionInfo(final String ip,final int port, SecureInfo secure) {
		this.ip = ip;
		this.port = port;
		this.secure = secure;
		// IPv6 is off by default. enableIPv6 turns it on, and no method turns it off.
		this.ip6 = false;
	}
	
	public String getIp() {
		return ip;
	}
	
	public void setIp(String ip) {
		this.ip = ip;
	}
	
	public int getPort() {
		return port;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public SecureInfo getSecure() {
		return secure;
	}
	
	public void setSecure(SecureInfo secure) {
		this.secure = secure;
	}
	
	/**
	 * ip is compared exactly and the ip6 flag is not compared. A null argument gives false. This
	 * object's ip and secure must be non-null.
	 */
	public boolean equalWith(final MediaConnectionInfo mediaConnectionInfo) {
		boolean result = (mediaConnectionInfo != null) &&
		ip.equals(mediaConnectionInfo.ip) &&
		(port == mediaConnectionInfo.port) &&
		(secure.equalWith(mediaConnectionInfo.secure));
		
		return result;
	}
	
	public void enableIPv6()
	{
		this.ip6 = true;
	}
	
	public boolean isIPv6Enabled()
	{
		return this.ip6;
	}
}
