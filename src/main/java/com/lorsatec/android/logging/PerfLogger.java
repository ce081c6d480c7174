/*
 * Lazily created singleton whose timing methods do nothing; creating the single instance records
 * one error-level note through Logger3 that performance measurement is off.
 */
package com.lorsatec.android.logging;

public class PerfLogger
{
    private static PerfLogger instance = null;

    public static synchronized PerfLogger getInstance() 
    {
        if(instance == null)
            instance = new PerfLogger();
        return instance;
    }

    private PerfLogger() 
    {
        Logger3.error("[RC]PerfLogger","Performance measurement is switched off");
    }

    public void startTimer(String name) 
    {
    	//do nothing
    }
    
    public void stopTimer(String name,long timeout) 
    {
    	//do nothing
    }
    
	public void recordElapsed(String label, long elapsedTime)
	{
		//do nothing
	}	
}
