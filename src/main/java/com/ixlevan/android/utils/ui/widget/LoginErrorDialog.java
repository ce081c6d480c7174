/*
 * Alert dialog for login errors, with a warning icon and an OK button that only dismisses. The
 * error text comes from the constructor or later from setErrorMessage. The activity constructor
 * adds a second button that dials a service number through the native phone app, asking for the
 * phone permissions first if they are missing.
 */
package com.ixlevan.android.utils.ui.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.ixlevan.android.R;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.settings.ClearLaunchAsDefaultActivity;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.voip.NativePhoneCall;

public class LoginErrorDialog extends AppAlertDialog {

  public LoginErrorDialog(Context context) {
    super(context);
    setupAlert(context, null);
  }

  public LoginErrorDialog(Context context, String errorCode) {
    super(context);
    setupAlert(context, errorCode);
  }

  public LoginErrorDialog(final Activity activity, String errorCode, final String serviceNumber) {
    super(activity);
    setupCallAlert(activity, errorCode, serviceNumber);
  }

  /**
   * The text comes from the "message_user" entry of the Message data; a null Message or an empty
   * entry falls back to the generic network error. With no network at all, both message and title
   * are replaced by the no-connection texts, whatever was passed in.
   */
  public void setErrorMessage(Context context, Message message) {
    String errorMessage;
    if (message == null) {
      errorMessage = context.getString(R.string.generic_network_error);
    } else {
      Bundle bundle = message.getData();
      errorMessage = bundle.getString("message_user");
    }
    if (TextUtils.isEmpty(errorMessage)) {
      errorMessage = context.getString(R.string.generic_network_error);
    }

    // when the user has no connection
    if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NONE) {
      errorMessage = context.getString(R.string.send_message_error_network);
      setTitle(context.getString(R.string.error_code_alert_no_connection_title));
    }

    setMessage(errorMessage);
  }

  private void setupAlert(Context context, CharSequence errorCode) {
    setTitle(R.string.error_code_alert_title);
    setIcon(R.drawable.symbol_exclamation);
    // A null code shows an empty message.
    setMessage((errorCode == null) ? "" : errorCode);

    setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.dialog_btn_ok),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                // do nothing
              }
            });
  }

  private void setupCallAlert(final Activity activity, CharSequence errorCode, final String serviceNumber) {
    setTitle(R.string.error_code_alert_title);
    setIcon(R.drawable.symbol_exclamation);
    setMessage((errorCode == null) ? "" : errorCode);

    setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.dialog_btn_ok),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                // do nothing
              }
            });
    // The negative slot holds the call-service button, shown next to OK.
    setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.dialog_btn_call_service),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                callService(activity, serviceNumber);
              }
            });
  }

  private void callService(Activity activity, String serviceNumber) {
    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
      // When isVoipSetAsDefault reports true, this package's preferred-activity defaults are
      // cleared before the call intent is started.
      if (ClearLaunchAsDefaultActivity.isVoipSetAsDefault(activity)) {
        activity.getPackageManager().clearPackagePreferredActivities(activity.getPackageName());
      }

      Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", serviceNumber, null));
      NativePhoneCall.startNativeCall(activity, intent);
    } else {
      // Without CALL_PHONE no call is placed here; the outcome of request code 1 is delivered to
      // the activity's onRequestPermissionsResult.
      ActivityCompat.requestPermissions(activity,
              new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE}, 1);
    }
  }
}
