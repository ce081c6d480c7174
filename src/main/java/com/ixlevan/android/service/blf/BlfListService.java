/*
 * Downloads the complete BLF record list one page at a time and stores it once the last page
 * arrives. refresh empties the in-memory list and requests page 1. Each successful page appends
 * its records and, while the server reports more, starts the next page request. After the final
 * page the full list is saved through BlfListDataStore and the listener is told it has finished. A
 * failed page is only logged, so the listener is not notified. The poll time is written as soon as
 * the first request has been started.
 */
package com.ixlevan.android.service.blf;

import android.content.Context;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.blflist.BlfListDataStore;
import com.ixlevan.android.model.parklocation.BLFRecord;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.service.BaseRestService;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.request.RestPageRequest;
import com.ixlevan.android.service.response.RestPageResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class BlfListService extends BaseRestService {

    /**
     * Collects records across every page of one refresh. It is emptied only by refresh, so pages
     * from one download are never mixed with records from an earlier one.
     */
    private ArrayList<BLFRecord> blfRecords = new ArrayList<BLFRecord>();

    public BlfListService(RestRequestFactory requestFactory) {
        super(requestFactory);
    }

    public void refresh(Context context) {
        blfRecords.clear();
        fetchPage(context, 1);
    }

    private void fetchPage(final Context context, int page) {
        // Both casts to RestPageRequest (here and before setPage) depend on the factory returning
        // that type, or a ClassCastException is thrown.
        RcRestRequest<RestPageResponse<BLFRecord>> blfListRecordRequest = requestFactory.createGetBlfListRequest(1000);
        blfListRecordRequest.registerOnRequestListener(new RcRestRequest.OnRequestListener<RestPageResponse<BLFRecord>>() {
            @Override
            public void onSuccess(RcRestRequest<RestPageResponse<BLFRecord>> request, RestPageResponse<BLFRecord> result) {
                onPageResponse(request, result);
            }

            @Override
            public void onFail(RcRestRequest<RestPageResponse<BLFRecord>> request, int errorCode) {
                Logger3.verbose("[RC]BLFListService", "get blf service store data fail");
            }

            @Override
            public void onComplete(RcRestRequest<RestPageResponse<BLFRecord>> request) {
                Logger3.verbose("[RC]BLFListService", "get blf service store data onComplete");
            }

            public void onPageResponse(RcRestRequest<RestPageResponse<BLFRecord>> request, RestPageResponse<BLFRecord> response) {
                RestPageRequest<RestPageResponse<BLFRecord>> pageRequest = (RestPageRequest<RestPageResponse<BLFRecord>>) request;
                // Appends in page order, so records from page 1 come before those from page 2 in
                // the saved list.
                Collections.addAll(blfRecords, response.getRecords());
                if (pageRequest.hasMore()) {
                    // Saving waits until a page reports no more: with three pages, records from
                    // pages 1 and 2 exist only in blfRecords until page 3 arrives.
                    pageRequest.createNextPageRequest().executeRequest(context);
                } else {
                    try {
                        Logger3.verbose("[RC]BLFListService", "get blf service store data start");
                        // An IOException here is only logged, and the listener below is still
                        // notified.
                        BlfListDataStore.saveParkLocations(context, blfRecords);
                    } catch (IOException ex) {
                        Logger3.warn("[RC]BLFListService", "message ex=" + ex);
                    }

                    if (listener != null) {
                        listener.onFinished();
                    }
                }
            }
        });
        ((RestPageRequest<RestPageResponse<BLFRecord>>) blfListRecordRequest).setPage(page);
        blfListRecordRequest.executeRequest(context);
        // Stamped right after the request starts, before any page has arrived and whatever the
        // outcome.
        RcmProviderHelper.saveRcmLastBlfListPollTime(context, System.currentTimeMillis());
    }
}
