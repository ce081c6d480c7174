/*
 * Runs one contact sync request built by a subclass and routes its outcome through three hooks:
 * processResult on success, onRequestError on failure, and a finished flag plus listener call on
 * completion. The failed flag, raised through fail() from inside those hooks, decides whether the
 * server's new token is stored or the stored token is cleared.
 */
package com.ixlevan.android.contacts;

import android.content.Context;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.service.BaseRestService;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;

import java.util.List;

/**
 * One run of the personal contacts sync: sends the request, hands the records to processResult
 * and, unless the run failed, stores the server's next sync token. The listener gets
 * onFinished at the end.
 */
public abstract class SyncTaskBase extends BaseRestService {
    protected String logTag;
    /**
     * Written by the completion callback and read through isFinished; volatile makes that write
     * visible to any thread polling it.
     */
    private volatile boolean finished;
    /**
     * Set only by fail() and cleared at each start, so it describes the current run alone.
     */
    private boolean failed;

    public SyncTaskBase(RestRequestFactory requestFactory) {
        super(requestFactory);
        // getClass() yields the concrete subclass, so each sync kind logs under its own tag,
        // "[RC]" plus its simple name.
        logTag = "[RC]" + getClass().getSimpleName();
    }

    protected abstract ContactSyncRequest createRequest();

    protected abstract void processResult(Context context, List<CloudPersonalContactInfo> infoList);

    protected abstract void onRequestError(RcRestRequest<CloudPersonalContactsSyncResponse> request, int errorCode);

    public boolean isFinished() {
        return finished;
    }

    /**
     * The flag is checked right after processResult or onRequestError returns: a fail() inside
     * processResult keeps the new token from being stored, and one inside onRequestError clears
     * the stored token.
     */
    protected void fail(String reason) {
        Logger3.error(logTag, "sync failed " + reason);
        failed = true;
    }

    public void start(final Context context) {
        // Both flags are reset so the same task object can be started again without the last run's
        // state.
        finished = false;
        failed = false;
        ContactSyncRequest request = createRequest();
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<CloudPersonalContactsSyncResponse>() {
            @Override
            public void onSuccess(RcRestRequest<CloudPersonalContactsSyncResponse> request, CloudPersonalContactsSyncResponse response) {
                if (response != null) {
                    processResult(context, response.records);
                    // processResult runs first, so a fail() it raises is seen here; the token is
                    // stored only when the response carries one.
                    if (!failed && response.syncInfo != null && response.syncInfo.syncToken != null) {
                        UserSettings.getInstanceFor(context).setCloudPersonalContactsSyncToken(response.syncInfo.syncToken);
                    }
                }
            }

            @Override
            public void onFail(RcRestRequest request, int errorCode) {
                onRequestError(request, errorCode);
                // The token is reset only when onRequestError called fail(); an error the subclass
                // lets pass keeps the current token.
                if (failed) {
                    // a failed incremental sync starts over with a full one
                    UserSettings.getInstanceFor(context).setCloudPersonalContactsSyncToken("");
                }
            }

            @Override
            public void onComplete(RcRestRequest request) {
                // Set before the listener is told, so a listener that checks isFinished sees true.
                finished = true;
                if (listener != null) {
                    listener.onFinished();
                }
            }
        });
        // The listener is registered before execute, so no callback can arrive before it is in
        // place.
        request.execute(context);
    }
}
