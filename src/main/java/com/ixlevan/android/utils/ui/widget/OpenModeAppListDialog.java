/*
 * Lists the activities that can handle a given intent and starts the chosen one with a copy of
 * that intent. loadApps fills the shared apps list and can drop this app's own activities. show
 * builds its labels in the same order, so a tapped index maps straight back to an entry of apps.
 * Each show creates a new dialog that replaces the stored one, and refresh first dismisses the old
 * one with its dismiss listener detached. The list is loaded in the constructor, so
 * hasAvailableApps can be asked before any dialog appears.
 */
package com.ixlevan.android.utils.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.ixlevan.android.R;
import com.lorsatec.android.logging.Logger3;

import java.util.ArrayList;
import java.util.List;

/**
 * "Open with" list: the apps that can view a file; the one picked is started with the view
 * intent.
 */
public class OpenModeAppListDialog {
    private final Activity activity;
    private final Intent intent;
    private final String extension;
    private final boolean excludeSelf;
    /**
     * Clicks in the shown dialog index into this list, so it must match the labels that dialog was
     * built with.
     */
    private final List<ResolveInfo> apps = new ArrayList<ResolveInfo>();
    private AlertDialog dialog;
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * @param excludeSelf leave this app out of the list
     * @param showNow show the list at once
     */
    public OpenModeAppListDialog(Activity activity, Intent intent, String extension, boolean excludeSelf, boolean showNow) {
        this.activity = activity;
        this.intent = intent;
        this.extension = extension;
        this.excludeSelf = excludeSelf;
        loadApps();
        if (showNow) {
            // The list was just loaded, so no reload is needed, and the user may cancel it.
            show(false, true);
        }
    }

    private void loadApps() {
        apps.clear();
        PackageManager pm = activity.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, the ones an
        // implicit startActivity would reach.
        for (ResolveInfo info : pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            // With excludeSelf false every match is kept. Otherwise entries whose package equals
            // this app's package are skipped.
            if (!excludeSelf || !activity.getPackageName().equals(info.activityInfo.packageName)) {
                apps.add(info);
            }
        }
    }

    public boolean hasAvailableApps() {
        return !apps.isEmpty();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * @param reload query the installed apps again first
     * @param cancelable whether back and outside taps close the list
     */
    public void show(boolean reload, boolean cancelable) {
        if (reload) {
            loadApps();
        }
        PackageManager pm = activity.getPackageManager();
        CharSequence[] labels = new CharSequence[apps.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = apps.get(i).loadLabel(pm);
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.open_mode_title, extension == null ? "" : extension))
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        open(apps.get(which));
                    }
                })
                .setCancelable(cancelable)
                .create();
        // Applied to each new dialog as it is created, so a listener set after show takes effect
        // from the next show.
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    /** Shows the list again with the apps installed now (e.g. after returning from the store). */
    public void refresh(boolean reload, boolean cancelable) {
        if (dialog != null) {
            // Detached before dismissing, so this replacement does not reach the dismiss listener.
            // show attaches it again to the new dialog.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        show(reload, cancelable);
    }

    private void open(ResolveInfo app) {
        // The copy keeps the original action, data and extras. setClassName then makes it explicit
        // for the picked activity.
        Intent open = new Intent(intent);
        open.setClassName(app.activityInfo.packageName, app.activityInfo.name);
        try {
            activity.startActivity(open);
        } catch (ActivityNotFoundException | SecurityException e) {
            Logger3.warn("[RC]OpenModeAppListDialog", "Cannot open with " + app.activityInfo.packageName + ": " + e);
        }
    }
}
