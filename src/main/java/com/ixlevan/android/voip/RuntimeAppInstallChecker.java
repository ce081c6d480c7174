/*
 * Decides whether to show a one-time dialog that invites the user to place calls through this app
 * instead of one of two known packages, and records that the dialog was seen. The candidates are
 * the keys of appTitles. The first package is detected through a receiver for the outgoing-call
 * broadcast, and the second through a launch intent. Once a package's dialog is dismissed, a
 * boolean keyed by its package name in the NativeCallInterceptor preferences file is set, and
 * shouldPopup* then return false for it. getPackageToIntercept and runIntelligenceChecking test
 * the two packages in the same order and act on the first that qualifies.
 */
package com.ixlevan.android.voip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.settings.ClearLaunchAsDefaultActivity;
import com.ixlevan.android.utils.FeatureUtils;

import java.util.HashMap;
import java.util.List;

public class RuntimeAppInstallChecker {
	// app titles by package name
	private static HashMap<String, String> appTitles = new HashMap<String, String>();
	
	// known apps
	static {
		appTitles.put("com.google.android.apps.googlevoice", "Google Voice");
		appTitles.put("com.sqlstar.callcard", "Calling Card");
	}
	
	// get app title
	public static String getAppTitle ( String key )
	{
		// Returns null for a null key, an unknown key or any error. Errors are logged, not thrown.
		String result = null;
		try {
			if ( ( appTitles != null ) && ( key != null ) )
			{
				result = appTitles.get(key);
				Logger3.info("[RC]RuntimeAppInstallChecking", "getAppTitleByPackageName(), result=" + result);
			}
			else {
				Logger3.error("[RC]RuntimeAppInstallChecking", "getAppTitleByPackageName(), list=null or name= null");
			}
		}catch (Throwable err) {
			Logger3.error("[RC]RuntimeAppInstallChecking", "getAppTitleByPackageName(), err=" +err.toString());
		}
			
		return result;
	}
	
	// check outgoing call intent
	public static boolean hasOutgoingCallReceiver( Context context , String finddeviceName )
	{
		boolean result = false;

		Intent intent = new Intent( "android.intent.action.NEW_OUTGOING_CALL" );
		
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

		List<ResolveInfo> rflist = context.getPackageManager().queryBroadcastReceivers( intent, 0 );

		if ( rflist != null )
		{
			for ( int i = 0; i < rflist.size(); i++ )
			{
				ResolveInfo rf = rflist.get(i);
				if ( ( rf != null ) && ( rf.activityInfo != null ) )
				{
					Logger3.info("[RC]RuntimeAppInstallChecking", "rf.activityInfo.packageName=" + rf.activityInfo.packageName);
					// finddeviceName must not be null, because nothing in this method catches
					// exceptions. Package names are compared without regard to case, and the loop
					// stops at the first match.
					if ( finddeviceName.equalsIgnoreCase(rf.activityInfo.packageName) )
					{
						result = true;
						break;
					}
				}	
			}
		}
		return result;
	}
	
	// check if package is installed
	public static boolean isAppInstalled ( Context context , String packageName )
	{
		boolean result = false;
		try{
			Logger3.info("[RC]RuntimeAppInstallChecking", "isInstallAppByPackageName() start,ext: packageName=" +  packageName);
			
			// getLaunchIntentForPackage returns null when the package has no launcher activity. An
			// installed app without one therefore counts as not installed.
			Intent intent = context.getPackageManager().getLaunchIntentForPackage( packageName );
			if ( intent == null )
			{
				Logger3.info("[RC]RuntimeAppInstallChecking", "isInstallAppByPackageName() intent=null, app is not installed" );
			}else {
				Logger3.info("[RC]RuntimeAppInstallChecking", "isInstallAppByPackageName() end, ext: app is installed");
				result = true;
			}
		}catch ( Throwable err ) {
			Logger3.error("[RC]RuntimeAppInstallChecking", "isInstallAppByPackageName() err=" +  err.toString());
		}
		
		return result;
	}
	

	

	
	private static String nativeCallInterceptorPrefsFile = "NativeCallInterceptor";
	public static boolean isNativeCallInterruptEnabled(Context context)
	{
		boolean result = false; 
		try {
			SharedPreferences sp = context.getSharedPreferences( nativeCallInterceptorPrefsFile, 0 );
			if ( sp == null )
			{
				Logger3.error("[RC]RuntimeAppInstallChecking", "sp = null, system err");
			}else {
				// Defaults to true when the key has never been written. The method returns false
				// only if the preferences are null or an error is thrown.
				result = sp.getBoolean("native_call_interrupt_enable", true);
				Logger3.info("[RC]RuntimeAppInstallChecking", "IsNativeCallInterruptEnable, enable=" + (true==result ? "true" : "false"));
			}
		}catch (Throwable err ) {
			Logger3.error("[RC]RuntimeAppInstallChecking", "IsNativeCallInterruptEnable, err=" + err.toString());
		}
		
		return result;
	}
	
	// read flag from prefs file
	public static boolean getInterceptFlag( Context context , String tag )
	{
		boolean result = false; 
		try{
			SharedPreferences sp = context.getSharedPreferences(nativeCallInterceptorPrefsFile, 0);
			if ( sp == null )
			{
				Logger3.error("[RC]RuntimeAppInstallChecking", "sp = null, system err");
			}else {
				// Defaults to false, so a package counts as not yet shown until setInterceptFlag
				// writes true. Errors are swallowed and also give false.
				result = sp.getBoolean( tag , false );
			}
		}catch (Throwable err){
		}	
		return result;			
	}
	
	// save flag to file
	private static boolean setInterceptFlag( Context context, String tag, boolean value )
	{
		boolean result = false;
		try {
			if ( tag == null )
			{
				Logger3.error("[RC]RuntimeAppInstallChecking", "setBooleanValueFromFileByTagName tag = null");
			}
			else {
				SharedPreferences sp = context.getSharedPreferences(nativeCallInterceptorPrefsFile, 0);
				if ( sp == null )
				{
					Logger3.error("[RC]RuntimeAppInstallChecking", "sp = null, system err");
				}
				else {
					SharedPreferences.Editor spEdit = sp.edit();
					if ( spEdit == null )
					{
						Logger3.error("[RC]RuntimeAppInstallChecking", "sp.editor = null, system err");
					}
					else {
						spEdit.putBoolean( tag , value);
						// apply writes in the background. A true result means the edit was
						// committed in memory and queued, not that it has reached disk.
						spEdit.apply();
						result = true;
					}
				}
			}
		}catch ( Throwable err ){
		}
		return result;
	}
	
	
	// record upon complete
	private static void recordPopupShown( Context context, String pakcage )
	{
		// Called only from the dismiss listener in buildInterceptDialog.
		setInterceptFlag( context , pakcage, true );
	}
	
	public static String getPackageToIntercept ( Context context )
	{
		String result = null;
		
		if ( context != null )
		{
			// The first package is tested before the second. If both qualify, only the first is
			// returned until its flag is set.
			if ( FeatureUtils.isInterceptCheckingAllowed( context ) )
			{
				if ( shouldPopupGoogleVoice( context ) )
				{
					result = "com.google.android.apps.googlevoice";
				}
				else if ( shouldPopupCallingCard(context) )
				{
					result = "com.sqlstar.callcard";
				}
			}
		}
		return result;
	}
	
	public static boolean showCallInterceptDialog( Context context , String packageName ,  DialogInterface.OnDismissListener listener )
	{
		Logger3.info("[RC]RuntimeAppInstallChecking", "showCallIntercept, begin");
		boolean result = false;
		
		// Returns true only after show() has run. A null argument, an unknown package or a failed
		// build each give false.
		if ( ( context != null ) && ( packageName != null ))
		{
			String AppShowTitle = RuntimeAppInstallChecker.getAppTitle(packageName);
			if ( AppShowTitle == null )
			{
				Logger3.info("[RC]RuntimeAppInstallChecking", "showCallIntercept,return false, title=null");
				return result;
			}
			else
			{
				AlertDialog aStartChoseDailog = buildInterceptDialog( context , packageName , AppShowTitle , listener , null , null );
				if ( aStartChoseDailog == null )
				{
					Logger3.info("[RC]RuntimeAppInstallChecking", "showCallIntercept,return false, alert dialog=null");
					return result;
				}
				else {
					aStartChoseDailog.show();
				}
			}
		}else {
			Logger3.info("[RC]RuntimeAppInstallChecking", "showCallIntercept,return false, context=null or package name= null");
			return result;
		}
		
		Logger3.info("[RC]RuntimeAppInstallChecking", "showCallIntercept,end");
		result = true;
		return result;
	}
	
	public static AlertDialog buildInterceptDialog ( final Context context , final String packageName , String AppShowTitle , final 
			DialogInterface.OnDismissListener listener ,final DialogInterface.OnClickListener okOnclickListener ,final DialogInterface.OnClickListener cancelOnclickListener )
	{
		Logger3.info("[RC]RuntimeAppInstallChecking", "getAlertDialog, begin");
		AlertDialog result = null;
		
		try{
			// The content string is formatted with the other app's title and then this app's name.
			// The positive label takes this app's name and the negative label takes the other
			// app's title.
			AlertDialog.Builder builder = AppAlertDialog.createKeyBlockingBuilder(context).setTitle(R.string.call_from_native_dialer_title)
					.setMessage( String.format(context.getString(R.string.call_from_native_dialer_content), AppShowTitle, context.getString(R.string.app_name)) )
					.setIcon(R.drawable.symbol_exclamation).setPositiveButton( String.format(context.getString(R.string.call_from_native_dailer_ok),
					context.getString(R.string.app_name)), new
							DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which) {
							 // The positive button turns call interception on and the negative
							 // button turns it off. The caller's click listener, if any, runs
							 // after that.
							 ClearLaunchAsDefaultActivity.setCallInterceptEnabled(context, true);
							 if ( okOnclickListener != null )
								 okOnclickListener.onClick( dialog, which );
						}
				
					})
					.setNegativeButton( String.format(context.getString(R.string.call_from_native_dailer_cancel),
							AppShowTitle ),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							 ClearLaunchAsDefaultActivity.setCallInterceptEnabled(context, false);
							 if ( cancelOnclickListener != null )
								 cancelOnclickListener.onClick(dialog,  which);
						}					
					}
					).setCancelable(false);
		
			// setCancelable(false) above means a back press does not dismiss the dialog.
			result = builder.create();
			
			// install on dismiss listener
			result.setOnDismissListener(
					new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog) 
						{
							recordPopupShown( context , packageName);
							if ( listener  != null )
								listener.onDismiss(dialog);
						}
					}
					);
			
			Logger3.info("[RC]RuntimeAppInstallChecking", "getAlertDialog, end");
		}catch ( Throwable err ) {
			Logger3.error("[RC]RuntimeAppInstallChecking", "getAlertDialog, err:" + err.toString());
			result = null;
		}
		
		return result;
	}
	


	public static boolean shouldPopupGoogleVoice( Context context ){
		
		boolean result = false;
		
		// Once the flag is set, the receiver query is skipped for good.
		if ( getInterceptFlag ( context  , "com.google.android.apps.googlevoice" ) )
		{
			Logger3.info("[RC]RuntimeAppInstallChecking", "checkIsNeedPopupDialogForGoogleVoice() has recorded for GoogleVoice");
			result = false;
		}
		else
		{
			result = RuntimeAppInstallChecker.hasOutgoingCallReceiver( context , "com.google.android.apps.googlevoice");
		}
		
		return result;
	}
	
	public static boolean shouldPopupCallingCard( Context context )
	{
		boolean result = false;
		if ( getInterceptFlag( context , "com.sqlstar.callcard") )
		{
			Logger3.info("[RC]RuntimeAppInstallChecking", "checkIsNeedPopupDialogForCallingCard() has recorded for CallingCard");
			result = false;
		}
		else
		{
			result = RuntimeAppInstallChecker.isAppInstalled(context,"com.sqlstar.callcard");
		}
		return result;
	}
	
	
	
	
	
	/***************send intent******************/
	
	public static final String RUNTIME_APP_INSTALL_CHECKING_ACTION = "RUNTIME_APP_INSTALL_CHECKING_ACTION";
	
	public static void sendInstallBroadcast( Context context  , String packageName )
	{
		Logger3.info("[RC]RuntimeAppInstallChecking", "sendBroadcast, package name =" + packageName);
		String appTitle = getAppTitle( packageName);
		// The title goes in the title extra and the package name in the text extra. The title is
		// null for a package missing from appTitles.
		android.content.Intent intent = new android.content.Intent(RUNTIME_APP_INSTALL_CHECKING_ACTION );
		intent.putExtra("android.intent.extra.TITLE",appTitle );
		intent.putExtra("android.intent.extra.TEXT", packageName);
		context.sendBroadcast( intent );
	}
	
	/***************************************************/
	
	// broadcast the first app that still needs the intercept dialog
	public static void runIntelligenceChecking (Context context)
	{
		Logger3.info("[RC]RuntimeAppInstallChecking", "intelligenceChecking, start");
		// A displayed flag in GeneralSettings stops the check before any package is tested.
		if (GeneralSettings.getInstance ().isInterruptDialogDisplayed ()) {
			Logger3.info("[RC]RuntimeAppInstallChecking", "intelligenceChecking, already displayed");
			return;
		}

		if ( FeatureUtils.isInterceptCheckingAllowed( context ) )
		{		
				if ( shouldPopupGoogleVoice( context ) )
				{
					sendInstallBroadcast( context , "com.google.android.apps.googlevoice" );
				}
				else if ( shouldPopupCallingCard( context ) )
				{
					sendInstallBroadcast( context , "com.sqlstar.callcard" );
				}
		}
	}
	
	public static String checkInstallingPackage(Context context, String packageName) 
	{
		Logger3.info("[RC]RuntimeAppInstallChecking", "installingChecking, package name ="+packageName);
        
        String result = null;
        
		if ( FeatureUtils.isInterceptCheckingAllowed( context ) )
		{
			String title = getAppTitle(packageName);
			// Returns a title only for a known package whose dialog has not been dismissed. For
			// the second package this is its title from appTitles before dismissal, and null
			// afterwards.
			if ( ( title != null ) && !(getInterceptFlag(context, packageName)) )
			{
				result = title;
			}
		}
		
		return result;
	}
}
