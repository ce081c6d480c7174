package getjar.android.sdk;

import android.app.Application;
import android.content.Context;

/**
 * Application base class that logs an OPEN event once a referrer value has been saved.
 */
public class GetJarSDKApplicationBase extends Application {
	/**
	 * Context supplied for testing; used instead of the application context when set.
	 */
	private Context _contextForTesting = null;

	/**
	 * Create an instance of the GetJarSDKApplicationBase class
	 */
	public GetJarSDKApplicationBase() {
		// Then construct the base object
		super();
	}

	/**
	 * Create an instance of the GetJarSDKApplicationBase class
	 */
	public GetJarSDKApplicationBase(Context contextForTesting) {
		// Then construct the base object
		super();

		// Assume the provided instance
		this._contextForTesting = contextForTesting;
	}

	/**
	 * This method is called after the application has been created. In this method, we're going
	 * to log the OPEN event.
	 */
	@Override
	public void onCreate()
	{
		try	{
			// Write some output for the logs
			System.out.println("[ACME] Application.onCreate() called");

			// Prefer the testing context if one was supplied
			if (_contextForTesting != null) {
				// Write some output for the logs
				System.out.println("[ACME] Testing Context - " + _contextForTesting.getPackageName());

				// Handle the OnCreate() event
				handleOnCreate(_contextForTesting);
			}
			else {
				if (getApplicationContext() != null) {
					// Write some output for the logs
					System.out.println("[ACME] Application Context - " + getApplicationContext().getPackageName());

					// Handle the OnCreate() event
					handleOnCreate(getApplicationContext());
				}
				else {
					// Write some output for the logs
					System.out.println("[ACME] No context for Application.onCreate(), returning");
				}
			}
		}
		catch (Throwable ex) {
			// Write some output for the logs
			System.out.println("[ACME] " + Utility.getExceptionText(ex));
		}
		finally
		{
			// Call the base class implementation
			super.onCreate();
		}
	}

	/**
	 * This method handles the onCreate event of the application -- here we want to log the "OPEN" event.
	 * If the referrer value has not yet been persisted, nothing is logged.
	 */
	private void handleOnCreate(final Context loggingContext) {
		// If we've already pushed said event, we will silently return
		if (Utility.hasOpenEventBeenPushed(loggingContext))
		{
			// Write some output for the logs
			System.out.println("[ACME] OPEN event already sent, returning");
			return;
		}

		// The referrer value is saved by the BroadcastReceiver
		final String loggingReferrer = Utility.getReferrer(loggingContext);

		// Only continue if we have an actual value
		if ((loggingReferrer != null) && (loggingReferrer.length() > 0))
		{
			// Write some output for the logs
			System.out.println("[ACME] Starting thread to log OPEN event");

			// Start-up on a worker thread
			new Thread(new Runnable() {
				public void run()
				{
					// Start the logging sequence
					logOpenEventStart(loggingContext, loggingReferrer);
				}
			}, "OPENEventLoggingThread").start();
		}
		else
		{
			// Write some output for the logs
			System.out.println("[ACME] 'referrer' value not yet persisted, returning");
		}
	}

	/**
	 * Logs the OPEN event, writing any failure to the output
	 */
	private void logOpenEventStart(Context context, String referrer)
	{
		try
		{
			this.logOpenEvent(context, referrer);
		}
		catch (Throwable ex) {
			// Write some output for the logs
			System.out.println("[ACME] " + Utility.getExceptionText(ex));
		}
	}

	/**
	 * This method handles the actual generation of the OPEN event
	 */
	private synchronized void logOpenEvent(Context context, String referrer)
		throws Exception
	{
		// Does the context have an OPEN event been pushed already?
		if (Utility.hasOpenEventBeenPushed(context))
		{
			// Write some output for the logs
			System.out.println("[ACME] OPEN event already sent, returning");
			return;
		}

		// Log the event and check the response
		int response = Utility.logEvent(context, referrer, Utility.EventTypes.OPEN);

		// If we got a success, tag it
		if (response == 200)
		{
			// Persist the option
			Utility.setOpenEventAsPushed(context);
		}
	}
}
