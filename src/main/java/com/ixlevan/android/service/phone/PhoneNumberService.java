/*
 * Downloads every phone number record page by page, then processes the full set in one pass.
 * refresh empties the map and requests page 1. Each page is merged into numbersByKey and, while
 * the server reports more, the next page request is started. After the last page the store is
 * marked, the merged map processed, the default caller id refreshed and the account number
 * inserted, and then the listener is notified. The poll time for the current mailbox is written
 * after every received page. A failure resets it to 0 and passes the error code to onProgress
 * rather than onFinished.
 */
package com.ixlevan.android.service.phone;

import android.content.Context;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.phonenumbers.PhoneNumberDataStore;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.model.phonenumber.NumberRecord;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.service.BaseRestService;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.request.RestPageRequest;
import com.ixlevan.android.service.response.RestPageResponse;

import java.io.IOException;
import java.util.HashMap;

public class PhoneNumberService extends BaseRestService {
    /**
     * Keyed storage merges duplicates across pages: a record whose key reappears on a later page
     * replaces the earlier one.
     */
    private HashMap<String, PhoneNumberDataStore.PhoneNumberRecord> numbersByKey = new HashMap<>();

    public PhoneNumberService(RestRequestFactory requestFactory) {
        super(requestFactory);
    }

    public void refresh() {
        fetchFirstPage();
    }

    private void fetchFirstPage() {
        // Cleared before page 1, so records from a previous refresh cannot leak into this one.
        numbersByKey.clear();
        fetchPage(1);
    }

    private void fetchPage(int page) {
        final Context context = IxleVanApp.getAppContext();
        RcRestRequest<RestPageResponse<NumberRecord>> phoneNumberRequest = requestFactory.createGetPhoneNumberRequest(1000);
        phoneNumberRequest.registerOnRequestListener(new RcRestRequest.OnRequestListener<RestPageResponse<NumberRecord>>() {
            @Override
            public void onSuccess(RcRestRequest<RestPageResponse<NumberRecord>> request, RestPageResponse<NumberRecord> result) {
                onPageResponse(request, result);
            }

            @Override
            public void onFail(RcRestRequest<RestPageResponse<NumberRecord>> request, int errorCode) {
                RcmProviderHelper.saveRcmLastRestPhoneNumbersPollTime(context, 0, UserSettings.getInstance().getCurrentMailboxId());
                if (listener != null) {
                    // Failure is reported through onProgress with the error code; onFinished is
                    // not called on this path.
                    listener.onProgress(errorCode);
                }
            }

            @Override
            public void onComplete(RcRestRequest<RestPageResponse<NumberRecord>> request) {
            }

            public void onPageResponse(RcRestRequest<RestPageResponse<NumberRecord>> request, RestPageResponse<NumberRecord> response) {
                RestPageRequest<RestPageResponse<NumberRecord>> pageRequest = (RestPageRequest<RestPageResponse<NumberRecord>>) request;

                // putAll overwrites equal keys: if page 1 and page 2 both map key K, page 2's
                // record is the one kept.
                numbersByKey.putAll(PhoneNumberDataStore.toRecordMap(response));

                if (pageRequest.hasMore()) {
                    pageRequest.createNextPageRequest().executeRequest(context);
                } else {
                    try {
                        Logger3.verbose("[RC]GetPhoneNumberService", "phone number service store data start");
                        // The steps run in order inside one try. If processPage throws an
                        // IOException, clearCache and insertAccountPhoneNumber are skipped, but
                        // the listener is still notified.
                        PhoneNumberDataStore.markForProcessing(context);
                        PhoneNumberDataStore.processPage(context, numbersByKey);
                        clearCache(context);
                        PhoneNumberDataStore.insertAccountPhoneNumber(context);

                    } catch (IOException e) {
                        Logger3.warn("[RC]GetPhoneNumberService", "message ex=" + e);
                    }
                    if (listener != null) {
                        listener.onFinished();
                    }
                }

                // Save the poll time after each received page
                RcmProviderHelper.saveRcmLastRestPhoneNumbersPollTime(context, System.currentTimeMillis(), UserSettings.getInstance().getCurrentMailboxId());
            }
        });
        ((RestPageRequest<RestPageResponse<NumberRecord>>) phoneNumberRequest).setPage(page);
        phoneNumberRequest.executeRequest(context);
    }

    private void clearCache(Context context) {
        // The only effect of clearing the cache here is refreshing the default caller id from the
        // provider.
        RcmProviderHelper.refreshDefaultCallerId(context);
    }
}
