/*
 * Stores call media statistics as plain values: loss and discard rates as doubles, and the JB
 * sizes and packet counts as ints, all starting at zero. Rate and size setters accept any value.
 */
package com.ixlevan.wtl.internal;

import com.ixlevan.wtl.client.media.MediaStatisticsInfo;

public class RcMediaStatisticsInfo implements MediaStatisticsInfo {

	private double recvPacketLoss = 0.0;
	private double sendPacketLoss = 0.0;
	private double jbDiscardRate = 0.0;
	private int nominalJB = 0;
	private int maxJB = 0;
	private int packetsSent = 0;
	private int packetsReceived = 0;
	
	@Override
	public void setRecvPacketLoss(double percent) {
		this.recvPacketLoss = percent;
	}
	
	@Override
	public double getRecvPacketLoss() {
		return this.recvPacketLoss;
	}
	
	@Override
	public void setSendPacketLoss(double percent) {
		this.sendPacketLoss = percent;
	}
	
	@Override
	public double getSendPacketLoss() {
		return this.sendPacketLoss;
	}
	
	@Override
	public void setJBDiscardRate(double percent) {
		this.jbDiscardRate = percent;
	}
	
	@Override
	public double getJBDiscardRate() {
		return this.jbDiscardRate;
	}
	
	@Override
	public void setNominalJB(int ms) {
		this.nominalJB = ms;
	}
	
	@Override
	public int getNominalJB() {
		return this.nominalJB;
	}
	
	@Override
	public void setMaxJB(int ms) {
		this.maxJB = ms;
	}
	
	@Override
	public int getMaxJB() {
		return this.maxJB;
	}
	
	/**
	 * Zero or negative counts are ignored, so the last positive count stays: setPacketsSent(120)
	 * followed by setPacketsSent(0) leaves getPacketsSent at 120.
	 */
	@Override
	public void setPacketsSent(int packetsSent) {
		if (packetsSent > 0) {
			this.packetsSent = packetsSent;
		}	
	}
	
	@Override
	public int getPacketsSent() {
		return this.packetsSent;
	}
	
	@Override
	public void setPacketsReceived(int packetsReceived) {
		if (packetsReceived > 0) {
			this.packetsReceived = packetsReceived;
		}
	}
	
	@Override
	public int getPacketsReceived() {
		return this.packetsReceived;
	}
}
