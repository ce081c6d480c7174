/*
 * Stores native log lines in LogBuffer only when the feature switch enables debug logs. Type 0
 * becomes MARKETING, type 1 becomes QA, and other types are dropped.
 */
package com.lorsatec.android.logging;

import com.ixlevan.android.service.clientInfo.FeatureSwitchHelper;

public class NtvLog
{
	static final String TAG = "[RC]Native";

	public static void postLog(int type, int lev,  String msg)
	{
		if (!FeatureSwitchHelper.getInstance().isDebugLogsEnabled()) {
			return;
		}

		switch (type) {
			case 0: LogBuffer.write(LogItem.LogSource.MARKETING, LogItem.LogLevel.fromCode(lev), TAG, msg);
					  break;
			case 1: LogBuffer.write(LogItem.LogSource.QA, LogItem.LogLevel.fromCode(lev), TAG, msg);
				break;
		}
	}
}
