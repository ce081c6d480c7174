/*
 * Hosts the add-favorites fragment and relays key events and the contacts permission outcome to
 * it. onLayoutRefresh asks for read and write contacts access under request code 40401.
 * onRequestPermissionsResult then hands the fragment a single granted flag for that code. The
 * intent and result callbacks required by ActivityCallbacks do nothing.
 */
package com.ixlevan.android.contacts;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.lorsatec.android.activity.SwipeBackFragmentActivity;
import com.lorsatec.android.fragment.ActivityCallbacks;
import com.lorsatec.android.fragment.KeyEventHandler;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanMain;

public class AddFavoritesActivity extends SwipeBackFragmentActivity implements ActivityCallbacks {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_favorites);
    }

    @Override
    public void handleIntent(Intent intent) {
    }

    @Override
    public void handleNewIntent(Intent intent) {
    }

    @Override
    public void handleResult(int resultCode, Intent data) {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Fragment fragment = applySwipeMode();
        // MENU and DEL keys, and the case where no fragment exists, are logged and go straight to
        // default dispatch. Other keys reach the fragment first and stop there only if it reports
        // them handled.
        if (fragment != null && event.getKeyCode() != KeyEvent.KEYCODE_MENU && event.getKeyCode() != KeyEvent.KEYCODE_DEL) {
            if (fragment instanceof KeyEventHandler && ((KeyEventHandler) fragment).handleKeyEvent(event)) {
                return true;
            }
        } else
            Logger3.error("[RC] AddFavoritesActivity", "dispatchKeyEvent(), can not find any fragment or tap back button");
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Android delivers empty arrays when the request is interrupted; returning here avoids
        // reading grantResults[0].
        if (grantResults.length == 0) {
            return;
        }
        if (requestCode == 40401) {
            Fragment fragment = applySwipeMode();
            // Only the first result decides the flag, which is READ_CONTACTS in the requested
            // order; the WRITE_CONTACTS outcome is not looked at.
            if (fragment instanceof IxleVanMain.ContactsPermissionListener) {
                ((IxleVanMain.ContactsPermissionListener) fragment).onContactsPermissionResult(grantResults[0] == PackageManager.PERMISSION_GRANTED);
            }
        }
    }
    @Override
    public void onLayoutRefresh() {
        // Activity.requestPermissions exists only from API 23; the code 40401 must match the check
        // in onRequestPermissionsResult.
        requestPermissions(new String[]{
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS}, 40401);
    }
    private Fragment applySwipeMode() {
        // Looks up the fragment in its container on each call, so callers get null when none is
        // attached.
        return getSupportFragmentManager().findFragmentById(R.id.add_favorites_fragment);
    }


}
