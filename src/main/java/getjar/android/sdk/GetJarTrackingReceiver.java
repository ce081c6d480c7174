package getjar.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver that receives the install referrer, saves it and logs an INSTALL event.
 */
public class GetJarTrackingReceiver extends BroadcastReceiver
{
	/**
	 * Method that handles the INSTALL event 
	 */
    @Override
	public void onReceive(final Context context, Intent intent)
	{
		try
		{
			// Get the referrer from the intent -- protecting against the possibility that it may not be here
			String referrer = "null_referrer_found";

			try {
				// Assign from the intent
				referrer = intent.getStringExtra("referrer");
				
				// Protect against null just in case
				if (referrer == null) referrer = "null_referrer_found";
			}
			catch (Exception ex) {
				// Mark the referrer as failed to retrieve
				referrer = "exception_found_retrieving_referrer";
			}
			
			// Log the event
			System.out.println(String.format("[ACME] GetJarTrackingReceiver.onReceive() called [referrer:%1$s]", referrer));

			// Persist the referrer value to be used downstream
			Utility.saveReferrer(context, referrer);

			// Log the INSTALL event on a worker thread, as the network call may not run on the main thread
			final String loggingReferrer = referrer;
			new Thread(new Runnable() {
				public void run()
				{
					try
					{
						Utility.logEvent(context, loggingReferrer, Utility.EventTypes.INSTALL);
					}
					catch (Exception ex) {
						// Write some output for the logs
						System.out.println("[ACME] " + Utility.getExceptionText(ex));
					}
				}
			}, "INSTALLEventLoggingThread").start();
		}
		catch (Exception ex) {
			// Write some output for the logs
			System.out.println("[ACME] " + Utility.getExceptionText(ex));
		}
	}
}
