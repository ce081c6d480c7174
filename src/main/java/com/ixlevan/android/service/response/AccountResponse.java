/*
 * Holds account data: its id, main number, service info, operator and outbound call prefix. Each
 * field has a plain getter and setter, with no checks. Numeric fields default to 0 and object
 * fields to null until they are set.
 */
package com.ixlevan.android.service.response;

import com.ixlevan.android.model.account.Operator;
import com.ixlevan.android.model.account.ServiceInfo;

public class AccountResponse extends AbstractResponse {
	private long id;
	private String mainNumber;
	private ServiceInfo serviceInfo;
	private Operator operator;
	/**
	 * Kept as an int, so an unset prefix reads as 0.
	 */
	private int outboundCallPrefix;
	
	public int getOutboundCallPrefix() {
		return outboundCallPrefix;
	}
	public void setOutboundCallPrefix(int outboundCallPrefix) {
		this.outboundCallPrefix = outboundCallPrefix;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getMainNumber() {
		return mainNumber;
	}
	public void setMainNumber(String mainNumber) {
		this.mainNumber = mainNumber;
	}
	public ServiceInfo getServiceInfo() {
		return serviceInfo;
	}
	public void setServiceInfo(ServiceInfo serviceInfo) {
		this.serviceInfo = serviceInfo;
	}
	public Operator getOperator() {
		return operator;
	}
	public void setOperator(Operator operator) {
		this.operator = operator;
	}
}
