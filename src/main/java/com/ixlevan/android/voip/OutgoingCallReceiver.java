/*
 * Watches outgoing-call broadcasts and decides whether to let the dialed call go ahead, or to
 * cancel it and place it again with a new ACTION_CALL intent. Checks run in a fixed order, and any
 * of them can end the handling early: permissions, a pending join-conference flag, whether
 * interception is on, the OS level, whether this package is preferred for ACTION_CALL, the dialed
 * number, network and account state, and whether a telecom package is preferred. State shared with
 * other code sits in the "NativeCallInterceptor" preferences. Its ISJOIN_CONFERENCE and ISFROMRC
 * flags are read once and then cleared, and PHONE_NUMBER holds the last number this receiver
 * redialed. Any Throwable is logged and the broadcast is left as it is.
 */
package com.ixlevan.android.voip;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.ringout.CallConnectingActivity;
import com.ixlevan.android.ringout.SpecialNumberCache;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.wtl.client.PhoneManager;

import java.util.ArrayList;
import java.util.List;

public class OutgoingCallReceiver extends BroadcastReceiver
{
    private static final String TAG = "[RC]OutgoingCallReceiver";
    private static final String NATIVE_PHONE_CALL_INTERCEPTOR = "NativeCallInterceptor";
    private static final String ISFROMRC = "isFromRC";
    private static final String ISJOIN_CONFERENCE = "isJoinConference";
    private static final String PHONE_NUMBER = "phoneNumber";

    private void checkActiveCalls() {
        int activeCallCount = PhoneManager.calls().size();
        if(activeCallCount > 0) {
        }
    }

    public static boolean hasOutgoingCallsPermission(Context context) {
        // Runtime permissions exist only from API 23. On older releases they are granted at
        // install, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    public static boolean hasCallPhonePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        Logger3.info(TAG,"onReceived");

        // Both permissions are required. Without either one the method returns without aborting or
        // changing result data, so the call goes ahead unchanged.
        if (!hasOutgoingCallsPermission(context)) {
            Logger3.info(TAG,"onReceived: no process outgoing call permission.");
            return;
        }
        if (!hasCallPhonePermission(context)) {
            Logger3.info(TAG,"onReceived: no call phone permission.");
            return;
        }

        checkActiveCalls();

        try
        {
            SharedPreferences sp = context.getSharedPreferences(NATIVE_PHONE_CALL_INTERCEPTOR, Context.MODE_PRIVATE);

            if(sp != null){
                // The join-conference flag is single-use. Both flags are reset and the call is
                // left to proceed on its own.
                if (sp.getBoolean(ISJOIN_CONFERENCE, false)) {
                    SharedPreferences.Editor sharedPrefEditor =sp.edit();
                    sharedPrefEditor.putBoolean(ISJOIN_CONFERENCE, false);
                    sharedPrefEditor.putBoolean(ISFROMRC, false);
                    sharedPrefEditor.apply();
                    Logger3.error(TAG, "from join conference");
                    return;
                }
            }else {
                Logger3.error(TAG, "sp = null, system err");
                return;
            }

            // When native-call interruption is off, the receiver returns before reading the number
            // and does not touch the broadcast.
            if(!RuntimeAppInstallChecker.isNativeCallInterruptEnabled(context)){
                return;
            }
            String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

            // ALREADY_CALLED is only logged and does not affect any decision.
            boolean alerady_call = intent.getBooleanExtra("android.phone.extra.ALREADY_CALLED", false);
            if(SharedState.debugEnabled){
                Logger3.error(TAG,"===================================="+"number="+number);
                Logger3.error(TAG,"===================================="+"alerady_call="+alerady_call);
                Logger3.error(TAG,"===================================="+"intent.getAction();="+intent.getAction());
            }

            // isSamsung also chooses the CallConnectingActivity path in the final branch, not only
            // this preference reset.
            boolean isSamsung = DeviceUtils.isSamsungDevice() && DeviceUtils.isAndroid6_0_1();
            if(isSamsung) {
                context.getPackageManager().clearPackagePreferredActivities(context.getPackageName());
            }

            // Below Android 4.3, the broadcast is aborted but its result data is kept, so the call
            // itself still goes through.
            if (!DeviceUtils.isJellyBeanMr2OrAbove()) {
                Logger3.error(TAG,"The android os is below 4.3");
                abortBroadcast();
                return;
            }

            // This app is the default dialer when it is a preferred activity for ACTION_CALL.
            final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CALL);
            List<IntentFilter> intentFilters = new ArrayList<>();
            intentFilters.add(intentFilter);
            List<ComponentName> componentNameList = new ArrayList<>();
            PackageManager packageManager=context.getPackageManager();
            // The list is filled with this package's components that are preferred for
            // ACTION_CALL. The loop sets isRCNotRemoved if any of them match.
            packageManager.getPreferredActivities(intentFilters,componentNameList,context.getPackageName());

            boolean isRCNotRemoved = false;

            for (ComponentName name : componentNameList) {
                Logger3.error(TAG,"getPreferredActivities(),packageName="+name.getPackageName());
                if(name.getPackageName().equals(context.getPackageName())){
                    Logger3.error(TAG,"find RCPackage" +name.getPackageName());
                    isRCNotRemoved = true;
                }
            }

            if (number != null)
            {
                if(SharedState.debugEnabled){
                    Log.i(TAG,"===============================================number="+number);
                }

                // Keypad letters become digits and separators are removed. For example,
                // "1-800-FLOWERS" becomes "18003569377". The normalized number is used for every
                // later comparison and for the redial.
                number = PhoneNumberUtils.stripSeparators(PhoneNumberUtils.convertKeypadLettersToDigits(number));
                // A number in the special cache is not intercepted. The broadcast is aborted with
                // its result data untouched, so the native call proceeds.
                if (SpecialNumberCache.isNumberBlocked(number, PhoneParserProvider.createParser(number))) {
                    Logger3.error(TAG,"useDeviceForDial= true, this time use native phone call.");
                    abortBroadcast();
                    return;
                }
                Logger3.error(TAG,"useDeviceForDial= false.");
                boolean isAllowToCall = isCallAllowed(context);
                if(!NetworkUtils.isNetworkAvailable() || !isAllowToCall){
                    Logger3.error(TAG,"The network is not avaliable or the account do not allow to call.");
                    // Only when this package is preferred is the call stopped here, with a toast
                    // explaining why. The "not allowed" reason is shown before the network reason.
                    // When the package is not preferred, execution falls through to the later
                    // checks.
                    if(isRCNotRemoved){
                        Logger3.error(TAG,"Currently,rc is as default dialer.");
                        if(!isAllowToCall){
                            Toast.makeText(context, context.getString(R.string.voip_agent_is_allow_call), Toast.LENGTH_LONG).show();
                        }else if(!NetworkUtils.isNetworkAvailable()){
                            Toast.makeText(context, context.getString(R.string.voip_agent_network_error), Toast.LENGTH_LONG).show();
                        }
                        abortBroadcast();
                        return;
                    }else{
                        Logger3.error(TAG,"Currently,rc is not as default dialer.");
                    }
                }
            }
            else
            {
                Logger3.error(TAG,"phone number=null");
            }

            final Intent callIntent =  new Intent(Intent.ACTION_CALL);

            String number1;
            String intentnumber="tel:";
            // '#' is encoded as "%23", because in a URI it would otherwise start a fragment. For
            // example, "*67#" becomes "tel:*67%23".
            if (!TextUtils.isEmpty(number)) {
                number1 = number.replaceAll("#", Uri.encode("#"));
                intentnumber = intentnumber + number1;
            }else {
                number1 = number;
                intentnumber = intentnumber + number;
            }

            Uri uri = Uri.parse(intentnumber);
            callIntent.setData(uri);
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            boolean isPhonePackageExist = false;

            // Every activity that resolves the call intent is only logged here.
            List<ResolveInfo> ls = packageManager.queryIntentActivities(callIntent,0);
            if(ls!=null){
                for(int i=0;i < ls.size();i++){
                    ResolveInfo rf = ls.get(i);
                    if(rf!=null && rf.activityInfo!=null){
                        Logger3.error(TAG,"rf.activityInfo.packageName="+rf.activityInfo.packageName);
                    }
                }
            }

            // The list is reused from the earlier preferred-activity check, so it must be emptied
            // before it is refilled with telecom entries.
            componentNameList.clear();
            ActivityUtils.loadPreferredTelecomActivities(intentFilters, componentNameList, context);
            for (ComponentName name : componentNameList) {
                Logger3.error(TAG,"getPreferredActivities(),packageName="+name.getPackageName());
                if(ActivityUtils.isTelecomPackage(name.getPackageName())){
                    Logger3.error(TAG,"find PhonePackage" +name.getPackageName());
                    isPhonePackageExist = true;
                }
            }

            // If a telecom package is preferred, the broadcast is aborted without clearing result
            // data, which leaves the call to that package.
            if(isPhonePackageExist){
                abortBroadcast();
                return;
            }

            if(isRCNotRemoved){
                Logger3.error(TAG,"Currently, rc is as default dialer");
                // ISFROMRC is single-use. When it is set, it is cleared and the call proceeds.
                // Otherwise the call is restarted as ACTION_CALL, and setResultData(null) cancels
                // the call this broadcast was placing.
                if(sp.getBoolean(ISFROMRC, false)) {
                    Logger3.error(TAG,"find the action is from RC");
                    SharedPreferences.Editor sharedPrefEditor =sp.edit();
                    sharedPrefEditor.putBoolean(ISFROMRC, false);
                    sharedPrefEditor.apply();
                    abortBroadcast();
                    return;
                }else{
                    Logger3.error(TAG,"find the action is not from RC");
                    context.startActivity(callIntent);

                    abortBroadcast();
                    setResultData(null);
                    return;
                }
            }else{
                // PHONE_NUMBER makes the redial pass through once. For example, "5551234" is
                // stored and redialed. The broadcast for that redial carries the same number,
                // which resets the key to "" and lets the call go ahead instead of looping.
                String phoneNumber=sp.getString(PHONE_NUMBER, "");
                if(phoneNumber.equals(number)){
                    Logger3.error(TAG,"the phone number is equal the number from sp");
                    SharedPreferences.Editor sharedPrefEditor =sp.edit();
                    sharedPrefEditor.putString(PHONE_NUMBER,"");
                    sharedPrefEditor.apply();
                    abortBroadcast();
                    return;
                }else{
                    if(sp.getBoolean(ISFROMRC, false)) {
                        Logger3.error(TAG,"find the action is from RC");
                        SharedPreferences.Editor sharedPrefEditor =sp.edit();
                        sharedPrefEditor.putBoolean(ISFROMRC, false);
                        sharedPrefEditor.apply();
                        abortBroadcast();
                        return;
                    }else{
                        Logger3.error(TAG,"the phone number is not equal the number from sp");
                        SharedPreferences.Editor sharedPrefEditor =sp.edit();
                        sharedPrefEditor.putString(PHONE_NUMBER,number);
                        sharedPrefEditor.apply();
                        // On the Samsung path the original call is cancelled, and
                        // CallConnectingActivity receives the '#'-encoded number as "callNumber"
                        // instead of an ACTION_CALL.
                        if(isSamsung){
                            setResultData(null);
                            abortBroadcast();
                            Intent ringOutLoadingIntent = new Intent(context, CallConnectingActivity.class);
                            ringOutLoadingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ringOutLoadingIntent.putExtra("callNumber", number1);
                            context.startActivity(ringOutLoadingIntent);
                            return;
                        }
                        context.startActivity(callIntent);
                        abortBroadcast();
                        setResultData(null);
                        return;
                    }
                }
            }
        }
        catch(Throwable e) {
            // On any failure the broadcast is neither aborted nor given new result data. The
            // finally block logs the end of every path, including the early returns.
            Logger3.error(TAG,e.toString());
            return;
        } finally {
            Logger3.error(TAG,"End OutgoingCallReceiver");
        }

    }

    /**
     * Returns true when context is null, when the current mailbox id is 0, or when UserInfoUtils
     * reports a special account. In every other case it returns false.
     */
    private boolean isCallAllowed(Context context) {
        if ((context == null) ||
                (UserSettings.getInstanceFor(context).getCurrentMailboxId() == 0) ||
                (UserInfoUtils.isSpecialAccount(context))) {
            return true;
        }
        return false;
    }
}
