/*
 * Static logging class for entries tagged with the QA source: each method drops the call if any
 * argument it uses is null, then hands the text to BaseLogger.log. Levels map as info to DEBUG,
 * verbose to INFO, warn to WARN and error to ERROR; errorWithException appends the throwable's
 * stack trace after a space.
 */
package com.lorsatec.android.logging;

import android.util.Log;

public class ReleaseLogger extends BaseLogger
{
	public static void info(String subject, String msg)
	{
	    if(subject != null && msg != null)
	        log(subject, msg, LogItem.LogLevel.DEBUG, LogItem.LogSource.QA);		
	}

	public static void error(String subject, String msg)
	{
        if(subject != null && msg != null)
            log(subject, msg, LogItem.LogLevel.ERROR, LogItem.LogSource.QA);
	}
	
	public static void errorWithException(String subject, String msg, Throwable t)
	{
	    if(subject != null && t !=null && msg != null)
	    {
	        String errorMsg = msg + " " + Log.getStackTraceString(t);
	        log(subject, errorMsg, LogItem.LogLevel.ERROR, LogItem.LogSource.QA);
	    }
	}
	
	public static void verbose(String subject, String msg)
	{
        if(subject != null && msg != null)
            log(subject, msg, LogItem.LogLevel.INFO, LogItem.LogSource.QA);
	}
	
	public static void warn(String subject, String msg)
    {
        if(subject != null && msg != null)
            log(subject, msg, LogItem.LogLevel.WARN, LogItem.LogSource.QA);          
    }	
}
