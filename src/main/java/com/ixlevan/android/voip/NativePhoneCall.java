/*
 * Places phone calls through an external dialer by firing ACTION_CALL intents. Both entry points
 * first store an isJoinConference flag in the NativeCallInterceptor preferences, then build a tel:
 * Uri and pass it to startNativeCall. That method resolves the activities able to handle the
 * intent and starts one of them explicitly. If exactly one app matches, that app is used;
 * otherwise the first app whose package ActivityUtils reports as a telecom package is started.
 */
package com.ixlevan.android.voip;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.utils.ui.ActivityUtils;

import java.util.List;

public class NativePhoneCall {
    private static final String LOG_TAG = "[AC]NativePhoneCall";

    /**
     * Joins a conference through the native dialer:
     * dials the number, pauses, then dials the access code followed by #.
     */
    public static void callConferenceFromNative(Context context, String fccNumber, String phoneNumber) {
        Logger3.verbose(LOG_TAG, "callFCCFromNative() number:" + fccNumber);
        Context appContext = IxleVanApp.getAppContext();
        SharedPreferences prefs = appContext.getSharedPreferences("NativeCallInterceptor", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // commit writes synchronously, so the flag is already stored when the call intent is sent.
        edit.putBoolean("isJoinConference", true);
        edit.commit();

        // Each comma is a dialer pause. The # is percent-encoded because a raw # would start the
        // Uri fragment and be dropped from the dialed number. For example, 5551000 and 1234 give
        // tel:5551000,,1234%23.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + fccNumber
                + ",," + phoneNumber + Uri.encode("#")));

        startNativeCall(context, intent);
    }

    public static void dialinFromNative(Context context, String number) {
        Logger3.verbose(LOG_TAG, "dialinFromNative() number:" + number);
        Context appContext = IxleVanApp.getAppContext();
        SharedPreferences prefs = appContext.getSharedPreferences("NativeCallInterceptor", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("isJoinConference", true);
        edit.commit();

        // Unlike the conference path, the whole number is encoded, so characters such as # or
        // spaces survive Uri parsing.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(String.format("tel:%s", Uri.encode(number))));

        startNativeCall(context, intent);
    }

    public static void startNativeCall(Context context, Intent otherIntent) {
        if (context == null) {
            Log.e(LOG_TAG, "try to make a native call ,but context is null");
            return;
        }
        if (otherIntent == null) {
            Log.e(LOG_TAG, "try to make a native call ,but intent is null");
            return;
        }
        PackageManager pm = context.getPackageManager();
        // MATCH_DEFAULT_ONLY limits the results to activities that accept the default category,
        // which are the ones startActivity could pick for this intent.
        List<ResolveInfo> appList = pm.queryIntentActivities(otherIntent, PackageManager.MATCH_DEFAULT_ONLY);
        Log.e(LOG_TAG, "availableSoft  list size=" + appList.size());

        // An empty list falls through to the loop below, which then starts nothing.
        if (appList.size() == 1) {
            // only one app can handle the call, start it directly
            String availableSofp = appList.get(0).activityInfo.packageName;
            Log.e(LOG_TAG, "availableSoft =" + availableSofp);
            otherIntent.setComponent(new ComponentName(appList.get(0).activityInfo.packageName, appList.get(0).activityInfo.name));
            // NEW_TASK lets the call start from a context that is not an Activity, such as the
            // application context.
            otherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(otherIntent);
        } else {
            // several apps can handle the intent; start it only in the real phone call applications
            for (ResolveInfo app : appList) {
                String packageName = app.activityInfo.packageName.trim();
                Log.e(LOG_TAG, "package=" + app.activityInfo.packageName);
                // Only the first matching telecom package is started. If no package matches, no
                // call is placed.
                if (ActivityUtils.isTelecomPackage(packageName)) {
                    otherIntent.setComponent(new ComponentName(app.activityInfo.packageName, app.activityInfo.name));
                    otherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(otherIntent);
                    Log.e(LOG_TAG, "startActivity !!!!==============package=" + app.activityInfo.packageName);
                    Log.e(LOG_TAG, otherIntent.toString());
                    break;
                }
            }
        }
    }
}
