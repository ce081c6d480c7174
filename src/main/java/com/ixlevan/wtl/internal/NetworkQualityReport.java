/*
 * Holds one network quality result, with every value set in the constructor and no setters. Two
 * getters turn the numeric rating code and network type code into labels and fall back to
 * "Unknown" for any code not listed. getBandwidthInKbp derives a scaled value from the raw
 * bandwidth.
 */
package com.ixlevan.wtl.internal;

public class NetworkQualityReport 
{
	private String date;
	private String time;
	private int rating;
	private int score;
	private int packetLoss;
	private int rtt;
	private int jitter;
	private int bandwidth;
	
	/**
	 * Package-private, unlike the other fields, so classes in this package can read or change it
	 * directly.
	 */
	int networkType;

	private String outboundProxy;
	
	
	public NetworkQualityReport(
			String date, 
			String time, 
			int rating, 
			int score,
			int packetLoss, 
			int rtt,
			int jitter,
			int bandwidth,
			int networkType,
			String outboundProxy
			)
	{
		super();
		
		this.date = date;
		this.time = time;
		this.rating = rating;
		this.score = score;
		this.packetLoss = packetLoss;
		this.rtt = rtt;
		this.jitter = jitter;
		this.bandwidth = bandwidth;
		this.networkType = networkType;
		this.outboundProxy = outboundProxy;
	}
	
	public String getDateString()
	{
		return this.date;
	}
	
	public String getTimeString()
	{
		return this.time;
	}
	
	public int getRating()
	{
		return this.rating;
	}
	
	public String getRatingString()
	{
		// Codes outside 0 to 3, such as 7, keep this default "Unknown".
		String ratingDescription = "Unknown";
		
		switch(this.rating)
		{
			case 0: 
				ratingDescription = "Unknown";
				break;
			case 1: 
				ratingDescription = "Bad";
				break;
			case 2: 
				ratingDescription = "OK";
				break;
			case 3:
				ratingDescription = "Good";
				break;
		}
		
		return ratingDescription;
	}
	
	public int getScore()
	{
		return this.score;
	}
	
	public int getPacketLoss()
	{
		return this.packetLoss;
	}
	
	public int getRtt()
	{
		return this.rtt;
	}
	
	public int getJitter()
	{
		return this.jitter;
	}
	
	public int getBandwidthInKbp()
	{
		// Integer division truncates, so 1999 gives 1 and 999 gives 0.
		return this.bandwidth / 1000;
	}
	
	public int getBandwidth()
	{
		return this.bandwidth;
	}
	
	public String getNetworkType()
	{
		// Codes outside 0 to 4, such as -1, keep this "Unknown" label.
		String networkTypeString = "Unknown";
		
		switch(this.networkType)
		{
			case 0:
				networkTypeString = "WIFI";
				break;
			case 1:
				networkTypeString = "WWAN";
				break;
			case 2:
				networkTypeString = "2G";
				break;
			case 3:
				networkTypeString = "3G";
				break;
			case 4:
				networkTypeString = "4G";
				break;
		}
		
		return networkTypeString;
	}
	
	public String getOutboundProxy()
	{
		return this.outboundProxy;
	}
}
