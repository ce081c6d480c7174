/*
 * Reacts to two broadcasts and may start an alert activity for an app. For a package-added
 * broadcast, RuntimeAppInstallChecker is asked for a title. The alert is shown only when that
 * title exists, a device number is set and no upgrade is needed. The custom checking action skips
 * those checks and alerts whenever it carries a title. Both paths go through showInstallAlert,
 * which starts the ALERT action with the title and package name as extras.
 */
package com.ixlevan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.utils.UpgradeHelper;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.voip.RuntimeAppInstallChecker;

public class PackageInstallReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (Intent.ACTION_PACKAGE_ADDED.equals(action))
        {
            Uri data = intent.getData();
            // For a package URI the scheme-specific part is the package name; an empty or null one
            // ends handling.
            String packageName = data.getSchemeSpecificPart();
            if (packageName == null || packageName.length() == 0)
                return;

            // A null title means this package gets no alert.
            String appTitle = RuntimeAppInstallChecker.checkInstallingPackage(context, packageName);
            if (appTitle != null)
            {
                if (TextUtils.isEmpty(DeviceUtils.getDeviceNumber(context)))
                    logMessage("device number does not be set,cmd return,current app=" + appTitle);
                else if (UpgradeHelper.isUpgradeNeeded())
                    logMessage("upgrade,cmd return,current app=" + appTitle);
                else
                    showInstallAlert(context, appTitle, packageName);
            }
        }
        else if ("RUNTIME_APP_INSTALL_CHECKING_ACTION".equals(action))
        {
            // This path skips those checks. The package extra may be null; no alert without a title.
            String appTitle = intent.getStringExtra(Intent.EXTRA_TITLE);
            if (TextUtils.isEmpty(appTitle))
                return;
            String appPackageName = intent.getStringExtra(Intent.EXTRA_TEXT);
            showInstallAlert(context, appTitle, appPackageName);
        }
    }

    private void showInstallAlert(Context context, String appTitle, String packageName)
    {
        try
        {
            logMessage("start alert,current app=" + appTitle);
            Intent intent = new Intent("com.ixlevan.android.intent.action.ALERT");
            // A receiver's context has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_TITLE, appTitle);
            intent.putExtra(Intent.EXTRA_TEXT, packageName);
            context.startActivity(intent);
        }
        catch (Throwable e)
        {
        }
    }

    private void logMessage(String s)
    {
        Logger3.info("[RC]PackageInstallReceiver", s);
    }
}
