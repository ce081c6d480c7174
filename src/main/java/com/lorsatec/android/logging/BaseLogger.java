/*
 * Shared sink for the logger classes: forwards a complete entry to LogBuffer, dropping null
 * arguments and swallowing failures.
 */
package com.lorsatec.android.logging;

abstract class BaseLogger
{
	protected static void log(String src,String msg, LogItem.LogLevel level, LogItem.LogSource cat)
	{
		if(msg != null && src != null && level != null && cat != null)
		{
			try
			{
			    LogBuffer.write(cat, level, src, msg);
			}
			catch(Throwable t)
			{
			}
		}
	}
}
