/*
 * Holds a tier type as a public numeric id and name.
 */
package com.ixlevan.android.service.response;

public class TierTypeResponse extends AbstractResponse {
	public int id;
	public String name;
}
