/*
 * Shows an explanation screen and, when Continue is tapped, asks for the contacts, microphone,
 * phone-state and call permissions in one system request. The answer arrives in
 * onRequestPermissionsResult, which logs each allow or deny, turns off the setting that shows this
 * screen and finishes with RESULT_OK. Back sends the task to the background.
 */
package com.ixlevan.android.whatsnew;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.ixlevan.android.R;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.statistics.FlurryEvents;
import com.lorsatec.android.activity.RCMFragmentActivity;

/**
 * Tells why the app needs its runtime permissions, then asks for them. Shown once: it ends with
 * RESULT_OK whatever the user allowed, and the sign-in goes on.
 */
public class PermissionIntroActivity extends RCMFragmentActivity {
    /**
     * Request code sent with the single permission request this screen makes.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    private static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_intro);
        findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryEvents.logCustomPermissionDialog("All", "Permission Intro", "Continue");
                ActivityCompat.requestPermissions(PermissionIntroActivity.this, PERMISSIONS, REQUEST_PERMISSIONS);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Stops at the shorter array; an interrupted request delivers empty arrays, so nothing is
        // logged but the screen still finishes.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            FlurryEvents.logSystemPermissionDialog(permissions[i], "Permission Intro",
                    grantResults[i] == PackageManager.PERMISSION_GRANTED ? "Allow" : "Deny");
        }
        // Turned off whatever was granted, so the intro is not offered again.
        GeneralSettings.getInstance().setShouldShowPermissionRequest(false);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back moves the whole task behind other apps and leaves this screen in place instead of
        // finishing it without a result.
        moveTaskToBack(true);
    }
}
