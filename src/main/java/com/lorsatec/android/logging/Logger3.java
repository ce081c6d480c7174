/*
 * Static logging class that tags every entry with the MARKETING source and passes it to
 * BaseLogger.log after checking that each argument it uses is non-null. Levels map as info to
 * DEBUG, verbose to INFO, debug to VERBOSE, warn to WARN and error to ERROR; the exception
 * variants append the throwable's stack trace after a space, and several overloads only delegate
 * to another method here.
 */
package com.lorsatec.android.logging;

import android.util.Log;

public class Logger3 extends BaseLogger
{
	public static void info(String subject, String msg)
	{
	    if(subject != null && msg != null)
	        log(subject, msg, LogItem.LogLevel.DEBUG, LogItem.LogSource.MARKETING);
	}
	public static void infoWithException(String subject, String msg, Throwable t)
	{
	    if(subject != null && t !=null && msg != null)
	    {
	        String errorMsg = msg + " " + Log.getStackTraceString(t);
	        log(subject, errorMsg, LogItem.LogLevel.DEBUG, LogItem.LogSource.MARKETING);
	    }
	}

	public static void error(String subject, String msg)
	{
	    if(subject != null && msg != null)
	        log(subject, msg, LogItem.LogLevel.ERROR, LogItem.LogSource.MARKETING);
	}
	/**
	 * Delegates to errorWithStack, which drops the entry entirely when t is null rather than
	 * logging msg alone.
	 */
	public static void error(String subject, String msg, Throwable t)
	{
	    errorWithStack(subject, msg, t);
	}
	/**
	 * Same as two-argument error; no stack trace is added.
	 */
	public static void errorWithStack(String subject, String msg)
	{
	    error(subject, msg);
	}
	public static void errorWithStack(String subject, String msg, Throwable t)
	{
	    if(subject != null && t != null && msg != null)
	    {
	        String errorMsg = msg + " " + Log.getStackTraceString(t);
	        log(subject, errorMsg, LogItem.LogLevel.ERROR, LogItem.LogSource.MARKETING);
	    }
	}
	
	public static void errorWithException(String subject, String msg, Throwable t)
	{
	    errorWithStack(subject, msg, t);
	}
	/**
	 * The entry text is only the stack trace, with no leading message.
	 */
	public static void errorWithException(String subject, Throwable t)
	{
	    if(subject != null && t != null)
	    {
	        String errorMsg = Log.getStackTraceString(t);
	        log(subject, errorMsg, LogItem.LogLevel.ERROR, LogItem.LogSource.MARKETING);
	    }
	}

	public static void verbose(String subject, String msg)
	{
	    if(subject != null && msg != null)
	        log(subject, msg, LogItem.LogLevel.INFO, LogItem.LogSource.MARKETING);
	}
	public static void verboseWithException(String subject, String msg,  Throwable t)
	{
	    if(subject != null && t != null && msg != null)
	    {
	        String errorMsg = msg + " " + Log.getStackTraceString(t);
	        log(subject, errorMsg, LogItem.LogLevel.INFO, LogItem.LogSource.MARKETING);
	    }
	}
	
	/**
	 * Builds the combined text and reuses the two-argument warn, so the entry is written at WARN.
	 */
	public static void warn(String subject, String msg, Throwable t)
	{
	    if(subject != null && t != null && msg != null)
	        warn(subject, msg + " " + Log.getStackTraceString(t));
	}

	public static void debug(String subject, String msg)
	{
	    if(subject != null && msg != null)
	        log(subject, msg, LogItem.LogLevel.VERBOSE, LogItem.LogSource.MARKETING);			
	}

	public static void warn(String subject, String msg)
    {
        if(subject != null && msg != null)
            log(subject, msg, LogItem.LogLevel.WARN, LogItem.LogSource.MARKETING);          
    }	
	
	/**
	 * Unlike debug, which records at VERBOSE, this records the combined text at WARN.
	 */
	public static void debugWithException(String subject, String msg, Throwable t)
	{
	    if(subject != null && t != null && msg != null)
	    {
	        String errorMsg = msg + " " + Log.getStackTraceString(t);
	        log(subject, errorMsg, LogItem.LogLevel.WARN, LogItem.LogSource.MARKETING);
	    }
	}
}
