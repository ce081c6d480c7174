/*
 * Hosts the contact-selector fragment and forwards key events, activity results and the contacts
 * permission outcome to it. onLayoutRefresh requests read and write contacts access under code
 * 40401 through ActivityCompat, and the result handler passes the fragment one granted flag.
 * Activity results go to onActivityResult2 or onActivityResult3, depending on which base fragment
 * class the hosted fragment extends.
 */
package com.ixlevan.android.contacts;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.lorsatec.android.activity.SwipeBackFragmentActivity;
import com.lorsatec.android.fragment.ActivityCallbacks;
import com.lorsatec.android.fragment.KeyEventHandler;
import com.lorsatec.android.fragment.RCFragment;
import com.lorsatec.android.fragment.RCListFragment;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanMain;

public class ContactSelectorActivity extends SwipeBackFragmentActivity implements ActivityCallbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_selector);
    }

    @Override
    protected boolean isResumeTrackingDisabled() {
        return true;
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

    private Fragment applySwipeMode() {
        // Returns null when no fragment occupies contact_selector_fragment; each caller handles
        // that case, either with a null check or through instanceof.
        return getSupportFragmentManager().findFragmentById(R.id.contact_selector_fragment);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Fragment fragment = applySwipeMode();
        // MENU and DEL keys, and a missing fragment, are logged and go straight to default
        // dispatch. Other keys stop at the fragment only when it reports them handled.
        if (fragment != null && event.getKeyCode() != KeyEvent.KEYCODE_MENU && event.getKeyCode() != KeyEvent.KEYCODE_DEL) {
            if (fragment instanceof KeyEventHandler && ((KeyEventHandler) fragment).handleKeyEvent(event)) {
                return true;
            }
        } else
            Logger3.error("[RC] ContactSelectorActivity", "dispatchKeyEvent(), can not find any fragment or tap back button");
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The base handling runs first; the hosted fragment then gets the same result through its
        // own onActivityResult2 or onActivityResult3.
        super.onActivityResult(requestCode, resultCode, data);
        final Fragment fragment = applySwipeMode();
        if (fragment == null) return;
        // RCFragment is tested first, and a fragment that is neither type receives nothing.
        if (fragment instanceof RCFragment) {
            ((RCFragment) fragment).onActivityResult2(requestCode, resultCode, data);
        } else if (fragment instanceof RCListFragment) {
            ((RCListFragment) fragment).onActivityResult3(requestCode, resultCode, data);
        }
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
            // Only the first result, READ_CONTACTS in the requested order, decides the flag passed
            // to the fragment.
            if (fragment instanceof IxleVanMain.ContactsPermissionListener) {
                ((IxleVanMain.ContactsPermissionListener) fragment).onContactsPermissionResult(grantResults[0] == PackageManager.PERMISSION_GRANTED);
            }
        }
    }

    @Override
    public void onLayoutRefresh() {
        // ActivityCompat makes the runtime request on API 23 and later. On older versions it
        // reports the current grant state to onRequestPermissionsResult with the same code 40401.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS}, 40401);

    }
}
