/*
 * Creates the app's alert dialogs. Two VoIP notices and a generic error dialog are returned
 * unshown, so the caller must show them. The storage-permission prompts build and show themselves.
 * They come in Activity and support-Fragment versions so that the permission result or the
 * settings result returns to whichever one asked; both use request code 2018. Each button press in
 * the permission prompts is also reported through FlurryEvents.
 */
package com.lorsatec.android.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.ixlevan.android.R;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.statistics.FlurryEvents;

public class DialogHelper {

	
    /**
     * Uses the key-blocking builder from AppAlertDialog rather than the themed builder used by the
     * other two creators. Both OK and cancel simply dismiss the dialog.
     */
    public static Dialog createVoipAutoTurnOnDialog(final Context context) {
        String title = context.getString(R.string.call911_dlg_voip_auto_turn_on_title);
        String message = context.getString(R.string.call911_dlg_voip_auto_turn_on_message);
        AlertDialog.Builder alertDialog = AppAlertDialog.createKeyBlockingBuilder(context)
                .setTitle(title)
                .setIcon(R.drawable.symbol_exclamation)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // Cancelling only dismisses the dialog; no other action runs.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        return alertDialog.create();
    }

    /**
     * Built with the RCAccessibilitySupportDialog theme and a single OK button that dismisses.
     */
    public static Dialog createVoipReplyFailedDialog(final Context context) {
        String title = context.getString(R.string.voip_call_reply_failed);
        String message = context.getString(R.string.voip_call_reply_failed_message);

        return new AlertDialog.Builder(context, R.style.RCAccessibilitySupportDialog)
                .setIcon(R.drawable.symbol_exclamation)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * Same layout as the reply-failed dialog, but with a title and message supplied by the caller.
     */
    public static Dialog createErrorDialog(final Context context, String title, String message) {
        return new AlertDialog.Builder(context, R.style.RCAccessibilitySupportDialog)
                .setIcon(R.drawable.symbol_exclamation)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }


    /**
     * Shows the storage prompt at once and makes it non-cancellable, so the user has to choose OK
     * or Cancel. Both choices are logged.
     */
    public static void showPhotoPermissionDialog(final Activity activity) {
        AlertDialog.Builder builder = AppAlertDialog.createKeyBlockingBuilder(activity);
        AlertDialog dialog = builder
                .setTitle(R.string.permission_denied_alert_title_storage)
                .setMessage(String.format(activity.getString(R.string.permission_denied_alert_content_storage_for_photo), activity.getString(com.ixlevan.wtl.R.string.app_name)))
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.M)
                    public void onClick(final DialogInterface dialog, final int id) {
                        // A true rationale check means the user denied the permission earlier
                        // without choosing never ask again, so both read and write storage are
                        // requested again. Otherwise the app's details screen in Settings is
                        // opened, where the user can still grant the permission by hand.
                        if (activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2018);
                        } else {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The package: URI points the settings screen at this app's own
                            // details page.
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivityForResult(intent, 2018);
                        }

                        // Logged after whichever branch the OK press took.
                        FlurryEvents.logCustomPermissionDialog("Storage", "Take Photo/ Select Photo", "");
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FlurryEvents.logCustomPermissionDialog("Storage", "Take Photo/ Select Photo", "Cancel");
                    }
                }).create();
        // Both flags are needed: setCancelable(false) blocks dismissal by the back key, and
        // setCanceledOnTouchOutside(false) blocks dismissal by taps outside the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }


    /**
     * In this version the request and the settings launch go through the fragment, so its own
     * onRequestPermissionsResult and onActivityResult receive the results. The Activity is used
     * only for strings, the builder and the package name. This version checks and requests
     * WRITE_EXTERNAL_STORAGE only.
     */
    public static void showPhotoPermissionDialog(final Fragment fragment) {
        // getActivity must return non-null, so the fragment has to be attached when this method is
        // called.
        final Activity activity = fragment.getActivity();
        AlertDialog.Builder builder = AppAlertDialog.createKeyBlockingBuilder(activity);
        AlertDialog dialog = builder
                .setTitle(R.string.permission_denied_alert_title_storage)
                .setMessage(String.format(activity.getString(R.string.permission_denied_alert_content_storage_for_photo), activity.getString(com.ixlevan.wtl.R.string.app_name)))
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.M)
                    public void onClick(final DialogInterface dialog, final int id) {
                        if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2018);
                        } else {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            // Launching from the fragment routes the return from Settings back to
                            // that fragment with request code 2018.
                            fragment.startActivityForResult(intent, 2018);
                        }

                        FlurryEvents.logCustomPermissionDialog("Storage", "Take Photo/ Select Photo", "");
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FlurryEvents.logCustomPermissionDialog("Storage", "Take Photo/ Select Photo", "Cancel");
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

	

}
