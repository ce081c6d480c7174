/*
 * Runs numbered cloud contact jobs, either on the IntentService worker thread or, when the service
 * cannot be started, directly on the caller's thread. startSync is the entry point; onHandleIntent
 * and that fallback both end in run, which logs the job and dispatches it. Job 101 loads the
 * contacts flagged deleted in the current mailbox and sends one DELETE request for each. The local
 * row of a contact is removed only from that request's success callback.
 */
package com.ixlevan.android.contacts;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.LongSparseArray;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.ContactStore;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.service.DefaultRestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one cloud contact job per start: 101 deletes on the server the personal contacts marked
 * deleted here, 102 syncs the personal contacts (ContactSyncScheduler), 103 syncs the favorites.
 */
public class CloudContactSyncService extends IntentService {
    private static final String TAG = "[RC]CloudContactSync";
    private static final String EXTRA_JOB = "job";

    public CloudContactSyncService() {
        super("CloudContactSyncService");
    }

    public static void startSync(Context context, int job) {
        try {
            // The job number travels as an int extra. onHandleIntent reads it back with a default
            // of 0, and run does nothing for 0.
            context.startService(new Intent(context, CloudContactSyncService.class).putExtra(EXTRA_JOB, job));
        } catch (IllegalStateException e) {
            // not allowed from the background: run the job here
            run(context.getApplicationContext(), job);
        }
    }

    public static void start(Context context, int job) {
        startSync(context, job);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            run(getApplicationContext(), intent.getIntExtra(EXTRA_JOB, 0));
        }
    }

    /**
     * Any number other than 101, 102 or 103 falls to default and does nothing. This includes 0
     * from an intent without the extra. The job number is logged before the switch either way.
     */
    static void run(Context context, int job) {
        Logger3.info(TAG, "job " + job);
        switch (job) {
            case 101:
                pushDeletes(context);
                break;
            case 102:
                ContactSyncScheduler.getInstance().startSync(context, null);
                break;
            case 103:
                PersonalFavorites.sync(context);
                break;
            default:
                break;
        }
    }

    /** DELETE for each contact marked deleted; the row goes once the server agrees. */
    private static void pushDeletes(Context context) {
        // The keys of the sparse array are contact ids. Only contacts of the mailbox current at
        // this moment are loaded.
        LongSparseArray<Contact> deleted = ContactStore.loadDeleted(context, UserSettings.getInstanceFor(context).getCurrentMailboxId());
        for (int i = 0; i < deleted.size(); i++) {
            // Final so that each iteration's listener captures its own id.
            final long id = deleted.keyAt(i);
            // The body argument is null, so the request carries no body. The contact id is given
            // as the path argument when the request is executed.
            RcRestRequest<CloudPersonalContactInfo> request = new UpdateContactRequest<CloudPersonalContactInfo>(
                    com.ixlevan.android.R.string.rest_update_delete_single_contact, null,
                    com.lorsatec.android.restapi.RestRequest.HttpMethod.DELETE, "[RC]DeleteContact", null);
            request.registerOnRequestListener(new RcRestRequest.OnRequestListener<CloudPersonalContactInfo>() {
                @Override
                public void onSuccess(RcRestRequest<CloudPersonalContactInfo> request, CloudPersonalContactInfo response) {
                    List<Long> ids = new ArrayList<Long>();
                    ids.add(id);
                    // deleteByIds takes a list, so the single id is wrapped in one.
                    ContactStore.deleteByIds(ids);
                }

                @Override
                public void onFail(RcRestRequest request, int errorCode) {
                    // A failure is only logged, so the contact stays in the store with its deleted
                    // flag.
                    Logger3.error(TAG, "delete failed " + errorCode);
                }

                @Override
                public void onComplete(RcRestRequest request) {
                }
            });
            request.executeRequest(context, String.valueOf(id));
        }
    }
}
