/*
 * Holds at most one send and one receive PreCallThread in static fields. Each start method creates
 * and starts a new thread of its type and replaces any reference already held. A thread clears its
 * own slot when its work succeeds, and endJavaThread drops both references without stopping either
 * thread.
 */
package com.ixlevan.wtl.internal;

public class PreCallThreadsManager 
{	
    static final int PRE_CALL_SEND_THREAD_TYPE = 0;
    static final int PRE_CALL_RECEIVE_THREAD_TYPE = 1;
    
    private static final String LOG_TAG = "PreCallThreadManager";

	static PreCallThread preCallSendThread = null;
	static PreCallThread preCallReceiveThread = null;

	public static void createPreCallThread(int type)
	{				
		switch(type)
		{
			case PRE_CALL_SEND_THREAD_TYPE:		
			
					preCallSendThread = new PreCallThread(PRE_CALL_SEND_THREAD_TYPE);
					preCallSendThread.start();
					
				break;
				
			case PRE_CALL_RECEIVE_THREAD_TYPE:
				
					preCallReceiveThread = new PreCallThread(PRE_CALL_RECEIVE_THREAD_TYPE);
					preCallReceiveThread.start();
				break 
;		
				// Type codes other than 0 and 1 are ignored, and no thread is created.
				default:		
				break;
			}
	}

    
	public static void startJavaThread_send()
	{	
		createPreCallThread(PRE_CALL_SEND_THREAD_TYPE);
	}
	
	public static void startJavaThread_receive()
	{
		createPreCallThread(PRE_CALL_RECEIVE_THREAD_TYPE);
	}	

	public static void endJavaThread()
	{
	    // Only the references are dropped; any thread still running keeps running.
	    preCallSendThread = null;
	    preCallReceiveThread = null;
	}
	
	public static void clearPreCallThread(int type)
	{
		switch(type)
		{
			case PRE_CALL_SEND_THREAD_TYPE:
				preCallSendThread = null;
			break;
			case PRE_CALL_RECEIVE_THREAD_TYPE:
				preCallReceiveThread = null;
			break;
			default:
			break;
		}
	}

}
