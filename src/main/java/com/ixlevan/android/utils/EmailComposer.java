/*
 * Builds one e-mail intent and starts it, and its result tells whether any app accepted it.
 */
package com.ixlevan.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;

import java.io.File;

/**
 * Opens the user's e-mail app with recipients, subject, body and an optional attached file.
 */
public class EmailComposer {
    private final Context context;

    public EmailComposer(Context context) {
        this.context = context;
    }

    /**
     * @param attachmentPath a file to attach, or null
     * @return false when no e-mail app could be started
     */
    public boolean compose(String[] to, String subject, String body, String attachmentPath) {
        Intent intent;
        if (TextUtils.isEmpty(attachmentPath)) {
            // Without an attachment, SENDTO with a bare mailto: URI limits the choice to e-mail
            // apps; recipients still come from the extras below.
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        } else {
            // An attachment needs SEND instead; the message/rfc822 type steers it towards mail
            // apps.
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            // The FileProvider authority used here is the package name, so the manifest's provider
            // must use it and cover the file's folder; otherwise this call throws, and only
            // ActivityNotFoundException is caught below.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName(), new File(attachmentPath));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger3.error("[RC]EmailComposer", "No e-mail application: " + e.getMessage());
            return false;
        }
    }
}
