/*
 * Runs one RcSipWrapper hooked function, chosen by its type number, on its own thread at
 * urgent-audio priority. When the function returns normally, the thread clears its own slot in
 * PreCallThreadsManager. When it throws WtlException, the error is logged and the slot is left
 * set.
 */
package com.ixlevan.wtl.internal;

import android.util.Log;

class PreCallThread extends Thread 
{
	private static final String LOG_TAG = "PreCallThread";

	private int type;
	
	public PreCallThread(
			int type
		)
	{		
		super();
		this.type = type;
	}
	
	@Override
	public void run() 
    {   
        // Runs this thread with urgent audio priority
		
		int priority = android.os.Process.THREAD_PRIORITY_URGENT_AUDIO;
        android.os.Process.setThreadPriority(priority);
        
        // Reads the priority back so the log shows the value the OS actually applied.
        priority = android.os.Process.getThreadPriority(android.os.Process.myTid());
        
        String strMsg = String.format("Pre call thread %d is running. Priority=%d", this.type, priority);
        Log.d(LOG_TAG, strMsg);
        
        try
        {
        	RcSipWrapper.runThreadHookedFun(this.type);
        	
        	strMsg = String.format("Pre call thread %d run finished.",this.type);
        	Log.d(LOG_TAG,strMsg);
			
			PreCallThreadsManager.clearPreCallThread(this.type);
        }
        catch(WtlException ex)
        {
        	Log.e(LOG_TAG, "Failed to run pre call thread: " + ex.getMessage());
        }
    }
	
	   @Override
	   protected void finalize() throws Throwable{
	        // Runs only if the garbage collector finalizes this object, which may happen late or
	        // never.
	        super.finalize();
	        String strMsg = String.format("Pre call thread %d destroyed.",this.type);
	        Log.d(LOG_TAG,strMsg);
	    }
}
