/*
 * Declares getter and setter pairs for media statistics with no behaviour of its own. They cover
 * send and receive packet loss, packets received and sent, and the max JB, nominal JB and JB
 * discard rate values.
 */
package com.ixlevan.wtl.client.media;

/**
 * MediaStatisticsInfo Interface
 * This represents a Network Quality
 */
public interface MediaStatisticsInfo {
	
	double getSendPacketLoss();
	
	void setSendPacketLoss(double fractionLost);
	
	double getRecvPacketLoss();
	
	void setRecvPacketLoss(double fractionLost);
	
	int  getPacketsReceived();
	
	void setPacketsReceived(int packetsReceived);
	
	int  getPacketsSent();
	
	void setPacketsSent(int packetsSent);
	
	int  getMaxJB();
	
	void setMaxJB(int maxJB);
	
	int  getNominalJB();
	
	void setNominalJB(int currJB);
	
	double  getJBDiscardRate();
	
	void setJBDiscardRate(double discardRate);
}
