package getjar.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.appdynamics.eumagent.runtime.g;

import java.net.URLEncoder;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This class provides static functions to keep and get installation IDs in the app
 * shared preferences. 
 */
public class Utility 
{	
	public static enum EventTypes {
		INSTALL,
		OPEN
	}
	
	/**
	 * Our preferences file name
	 */
	private static final String	_PreferencesFileName = "GetJarSDKPrefs";

	
	/**
	 * The prefs key for the installation ID
	 */
	private static final String _PrefsKeyInstallationID = "InstallationID";

	/**
	 * The prefs key for the "Referrer" value
	 */
	private static final String _PrefsKeyReferrerValue = "ReferrerValue";

	/**
	 * The prefs key that checks to see if the Open event has already been sent
	 */
	private static final String _PrefsKeyOpenEventFlag = "OpenEventFlag";




	/**
	 * A random instance
	 */
	private static Random _rnd = new Random();

	/**
	 * Persists the "referrer" value to a shared preferences file
	 */
	public static void saveReferrer(Context context, String referrer) 
	{
		// Do the save on our shared preferences file
		context.getSharedPreferences(_PreferencesFileName, Context.MODE_PRIVATE)
		.edit()
		.putString(_PrefsKeyReferrerValue, referrer)
		.commit();
	}
	
	/**
	 * Gets the "referrer" value from the saved shared preferences
	 */
	public static String getReferrer(Context context)
	{
		// Attempt to retrieve the value
		return context.getSharedPreferences(_PreferencesFileName, Context.MODE_PRIVATE)
				.getString(_PrefsKeyReferrerValue, null);
	}
	
	/**
	 * Checks to see if the "Open" event has been sent
	 */
	public static boolean hasOpenEventBeenPushed(Context context)
	{
		return context.getSharedPreferences(_PreferencesFileName, Context.MODE_PRIVATE).contains(_PrefsKeyOpenEventFlag);
	}

	/**
	 * Sets the "Open" event has been sent
	 */
	public static void setOpenEventAsPushed(Context context)
	{
		context.getSharedPreferences(_PreferencesFileName, Context.MODE_PRIVATE)
				.edit()
				.putBoolean(_PrefsKeyOpenEventFlag, true)
				.commit();
	}
	
	/**
	 * Handles the actual pushing of the event, used by the BroadcastReceiver and ApplicationBaseClass
	 */
	public static int logEvent(Context context, String referrer, EventTypes eventType)
		throws Exception
	{
		// Query the package
		String packageName = context.getPackageName();
		
		// Write some output for the logs
		System.out.println(String.format("[ACME] logEvent() called [eventType:%1$s packageName:%2$s referrer:%3$s]", 
				eventType.name(), packageName, referrer));
		
		// Generate the URL
		String url = String.format("http://eventlogger.acme.example/backchannel/event?src=sdk&eventType=%1$s&eventTimestamp=%2$d&package=%3$s&uniqueUserId=%4$s&referrer=%5$s",
				eventType.name(),
				System.currentTimeMillis(),
				URLEncoder.encode(packageName),
				URLEncoder.encode(getInstallationID(context)),
				URLEncoder.encode(referrer));
		
		String androidID = getAndroidID(context);
		
		// If the value if non-null, we want to add the value
		if ((androidID != null) && (androidID.length() > 0))
		{
			// The new datapoint will need to be appended to the URL
			url = url + String.format("&androidID=%1$s", URLEncoder.encode(androidID));
		}
		
		// Collect here
		StatusLine statusLine = null;
		
		// Execute
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet getRequest = new HttpGet(url);
		
		try
		{
			HttpResponse response = g.a(client, getRequest);

			// Only handle if non-null
			if (response != null) statusLine = response.getStatusLine();
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}

		// Pass along a success / fail value
		if (statusLine != null)
		{
			// Write some output to the logs
			System.out.println(String.format("[ACME] GET to '%1$s' [%2$d - '%3$s']", url, statusLine.getStatusCode(), statusLine.getReasonPhrase()));

			// Return the value
			return statusLine.getStatusCode();
		}
		else
		{
			// Write some output to the logs
			System.out.println(String.format("[ACME] NULL status returned from GET to '%1$s'", url));

			// Implicit failure
			return 400;
		}
	}

	
	/**
	 * This function will look up the InstallationID from SharedPreferences and
	 * return it if someone already saved one, or otherwise create and save a
	 * new one for future use.
	 */
	public static String getInstallationID(Context c)
		throws Exception
	{
		// Get the shared preferences instance
		SharedPreferences settings = c.getSharedPreferences(_PreferencesFileName, Context.MODE_PRIVATE);

		// Our return value
		String installationID;

		if (settings.contains(_PrefsKeyInstallationID))
		{
			// Second and subsequent times we grab the value from a saved prefs file
			installationID = settings.getString(_PrefsKeyInstallationID, null);
		}
		else
		{
			// Try to get the device ID to help assure uniqueness
			installationID = ((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

			// If we didn't get anything then generate something unique
			if (installationID == null)
			{
				System.out.println("[ACME] The device is not reporting an ID, generating one");
				installationID = Long.toString(System.currentTimeMillis(), 36) + Integer.toString(_rnd.nextInt(999999), 36);
			}
			
			// The default ID is going to be our clear-text value
			try
			{
				// Pass the value through the optional encryption module, if present
				installationID = (String)Class.forName("getjar.android.sdk.Z").getMethod("zor", String.class).invoke(null, installationID);
			}
			catch (Throwable ex) {
				// Write some output for the logs
				System.out.println("[ACME] Failed to call in to the Acme encryption module, proceeding with clear-text installation ID");
			}

			// Persist it for future use
			settings.edit().putString(_PrefsKeyInstallationID, installationID).commit();
		}

		// Return our value
		return installationID;
	}

	
	/**
	 * Returns the Android ID of the device (if possible)
	 */
	public static String getAndroidID(Context context)
	{
		//Get the ANDROID_ID and check it
		String androidID = android.provider.Settings.Secure.getString(context.getContentResolver(), 
				android.provider.Settings.Secure.ANDROID_ID);

		// Only bother if we have a value
		if ((androidID != null) && (androidID.length() > 1))
		{
			try
			{
				// Pass the value through the optional encryption module, if present
				androidID = (String)Class.forName("getjar.android.sdk.Z").getMethod("zor", String.class).invoke(null, androidID);
			}
			catch (Throwable ex) {
				// Write some output for the logs
				System.out.println("[ACME] Failed to call in to the Acme encryption module, proceeding with clear-text Android ID");
			}

			// Return the value
			return androidID;
		}
		
		// If we get here, we'll want to return null
		return null;
	}
	
	/**
	 * This helper method gets the full text of an exception including the stack trace.
	 * 
	 * @param t The Throwable or Exception object whose message shall be formatted.
	 * @return The formatted error text.
	 */
	public static String getExceptionText(Throwable t)
	{
        // Start building our return value
        StringBuilder render = new StringBuilder("***** ERROR *****\r\n");

        // Add the exception class type
        render.append(t.getClass().getName() + "\r\n");

        // Add the message
        render.append("Message: " + t.getMessage() + "\n\n");

        // Now iterate over each element of the stack trace
        StackTraceElement[] traceElements = t.getStackTrace();

        // Loop over them all
        for (int i = 0; i < traceElements.length; i++) render.append(traceElements[i].getFileName() + " : " + traceElements[i].getClassName() + " : " + traceElements[i].getMethodName() + " [" + traceElements[i].getLineNumber() + "]\n");

        // Return the full output
        return render.toString();
	}
}
