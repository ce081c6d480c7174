package com.ixlevan.android.contacts;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.service.request.RcRestRequest;

/**
 * GET of the personal address book sync: a full sync (no token) or an incremental sync from the
 * given token, perPage records at most.
 */
public class ContactSyncRequest extends RcRestRequest<CloudPersonalContactsSyncResponse> {
    private final int pathRes;
    private final int perPage;
    private final String syncToken;

    public ContactSyncRequest(int pathRes, int perPage, String syncToken, String logTag) {
        super(pathRes, new TypeToken<CloudPersonalContactsSyncResponse>() {}.getType(), RestRequest.HttpMethod.GET, logTag);
        this.pathRes = pathRes;
        this.perPage = perPage;
        this.syncToken = syncToken;
    }

    /** The path with syncType, perPage and, for an incremental sync, syncToken. */
    public String buildPath(Context context) {
        Uri.Builder b = Uri.parse(API_PREFIX + context.getString(pathRes)).buildUpon()
                .appendQueryParameter("syncType", TextUtils.isEmpty(syncToken) ? "FSync" : "ISync")
                .appendQueryParameter("perPage", String.valueOf(perPage));
        if (!TextUtils.isEmpty(syncToken)) {
            b.appendQueryParameter("syncToken", syncToken);
        }
        return b.build().toString();
    }

    public void execute(Context context) {
        executeRequestWithGivenPath(context, buildPath(context));
    }
}
