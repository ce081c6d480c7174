/*
 * Holds the tip items array; getTips returns that same array.
 */
package com.ixlevan.android.tutorial;

public class TipJsonInfo {

	TipItem[] tips;

	public TipItem[] getTips(){
		return tips;
	}
}
