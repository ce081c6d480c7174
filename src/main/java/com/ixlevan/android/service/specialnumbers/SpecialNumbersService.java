/*
 * A fetch first checks the mailbox's last poll time; unless the fetch is forced or that time is a
 * day old, it only reports onFinished. Otherwise one listener drives a chain of page requests.
 * Page 1 marks the stored rules for processing, each page is processed into the store, and while
 * the server reports more pages the next request is sent with the same listener and country. The
 * last page saves the poll time, and a request failure resets it to 0.
 */
package com.ixlevan.android.service.specialnumbers;

import android.content.Context;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.model.specialnumber.ServiceNumberRuleRecord;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.service.BaseRestService;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.request.RestPageRequest;
import com.ixlevan.android.service.response.RestPageResponse;
import com.ixlevan.android.specialnumber.datastore.ServiceNumberRuleDataStore;

/**
 * Loads the service number rules (special numbers) page by page into the special_number table.
 * The listener hears onFinished when all pages are stored, onProgress(error) on a failure.
 */
public class SpecialNumbersService extends BaseRestService {

    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86400000.
     */
    private static final long POLL_INTERVAL = 86400000L;

    public SpecialNumbersService(RestRequestFactory requestFactory) {
        super(requestFactory);
    }

    /** Without force, rules fetched within the last day are kept. */
    public void fetch(Context context, boolean force) {
        fetch(context, force, null);
    }

    /** The rules of the given country, or of the account's when countryId is null. */
    public void fetch(final Context context, boolean force, final String countryId) {
        // Read once, so every page's callbacks save the poll time of the mailbox that was current
        // when the fetch began.
        final long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        long last = RcmProviderHelper.getRcmLastRestSpecialNumbersPollTime(context, mailboxId);
        // A last time of 0, as saved after a failure, makes the difference far larger than the
        // interval, so the fetch goes ahead.
        if (!force && System.currentTimeMillis() - last < POLL_INTERVAL) {
            if (listener != null) {
                listener.onFinished();
            }
            return;
        }
        RcRestRequest<RestPageResponse<ServiceNumberRuleRecord>> request = requestFactory.createGetServiceNumberRuleRequest(1000);
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<RestPageResponse<ServiceNumberRuleRecord>>() {
            @Override
            public void onSuccess(RcRestRequest<RestPageResponse<ServiceNumberRuleRecord>> request, RestPageResponse<ServiceNumberRuleRecord> response) {
                // onSuccess treats the request as a RestPageRequest, whose page number and paging
                // drive the rest of the chain.
                RestPageRequest<RestPageResponse<ServiceNumberRuleRecord>> pageRequest = (RestPageRequest<RestPageResponse<ServiceNumberRuleRecord>>) request;
                try {
                    // Only the first page of a chain calls markForProcessing; later pages only
                    // process.
                    if (pageRequest.getPage() == 1) {
                        ServiceNumberRuleDataStore.markForProcessing(context);
                    }
                    ServiceNumberRuleDataStore.processPage(context, ServiceNumberRuleDataStore.buildRuleMap(response));
                } catch (Exception e) {
                    Logger3.error(tag, "storing special numbers failed: " + e);
                    if (listener != null) {
                        listener.onProgress(-500);
                    }
                    return;
                }
                // Example: paging of page 1 of 3 sends page 2, then page 3, and the response to
                // page 3 ends the chain.
                if (pageRequest.hasMore()) {
                    execute(context, pageRequest.createNextPageRequest(), countryId);
                } else {
                    RcmProviderHelper.saveRcmLastRestSpecialNumbersPollTime(context, System.currentTimeMillis(), mailboxId);
                    if (listener != null) {
                        listener.onFinished();
                    }
                }
            }

            @Override
            public void onFail(RcRestRequest<RestPageResponse<ServiceNumberRuleRecord>> request, int errorCode) {
                Logger3.error(tag, "special numbers fetch failed: " + errorCode);
                // Zero rather than the current time, so this failure does not suppress the next
                // unforced fetch.
                RcmProviderHelper.saveRcmLastRestSpecialNumbersPollTime(context, 0, mailboxId);
                if (listener != null) {
                    listener.onProgress(errorCode);
                }
            }

            @Override
            public void onComplete(RcRestRequest<RestPageResponse<ServiceNumberRuleRecord>> request) {
            }
        });
        execute(context, request, countryId);
    }

    private static void execute(Context context, RcRestRequest<?> request, String countryId) {
        // The path is built here so that a countryId can be added. A RestPageRequest then sees the
        // "?" and appends "&page=2&perPage=N", giving "<path>?countryId=X&page=2&perPage=N".
        String path = RcRestRequest.API_PREFIX + context.getString(com.ixlevan.android.R.string.rest_path_get_service_number_rule);
        request.executeRequestWithGivenPath(context, countryId == null ? path : path + "?countryId=" + countryId);
    }
}
