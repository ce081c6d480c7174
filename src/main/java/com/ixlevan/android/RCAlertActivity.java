/*
 * Shows one intercept dialog for the app named in the launching intent and records whether its
 * button was pressed. onCreate reads the title and text extras and shows the dialog only when a
 * title exists. The button listener sets a flag in GeneralSettings, marks confirmed and finishes.
 * If the activity stops unconfirmed, call interception is turned off through
 * ClearLaunchAsDefaultActivity; after confirmation the dialog is dismissed instead.
 */
package com.ixlevan.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lorsatec.android.activity.RCMActivity;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.settings.ClearLaunchAsDefaultActivity;
import com.ixlevan.android.voip.RuntimeAppInstallChecker;

public class RCAlertActivity extends RCMActivity
{

    /**
     * Set only by the dialog's listener; onStop branches on it.
     */
    private boolean confirmed;

    private final int dialogId = 1;

    private String title;

    private String text;

    public RCAlertActivity()
    {
        confirmed = false;
        title = null;
        text = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null)
        {
            title = intent.getStringExtra(Intent.EXTRA_TITLE);
            text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (title != null)
                showDialog(dialogId);
        }
    }

    @Override
	public void onBackPressed()
    {
		finish();
	}

    private AlertDialog createDialog()
    {
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                GeneralSettings.getInstance().setInterruptDialogDisplayed(true);
                confirmed = true;
                finish();
            }
        };

        // The same listener fills both listener arguments, so either callback records
        // confirmation.
        return RuntimeAppInstallChecker.buildInterceptDialog(this, text, title, null, okListener, okListener);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        return dialogId == id ? createDialog() : null;
    }

    /**
     * dismissDialog throws when no dialog with that id was shown, such as when the title extra was
     * missing; that case is only logged.
     */
    private void dismissDialogSafely(int id)
    {
        try
        {
            dismissDialog(id);
        }
        catch (Throwable e)
        {
            Logger3.info("[RC]RCAlertActivity", (new StringBuilder()).append("onDismissDialog ").append(id)
                    .append(" error occured ").append(e.toString()).toString());
        }
    }

    @Override
    protected void onStop()
    {
        // Leaving without pressing the button, by back, home or another screen on top, disables
        // call interception.
        if (!confirmed)
            ClearLaunchAsDefaultActivity.setCallInterceptEnabled(this, false);
        else
            dismissDialogSafely(1);
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

}
