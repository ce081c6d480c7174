/*
 * Downloads the full list of country dialing-plan records page by page and saves them together
 * once the last page arrives. fetch empties the countries list and starts the first request. Each
 * successful page appends its records and, while the paging request reports more, executes the
 * next page request. After the final page the whole list is saved, the poll time is stamped for
 * the current mailbox and the listener is told it finished. A failure resets that poll time to 0
 * and passes the error code to the listener's onProgress.
 */
package com.ixlevan.android.service.dialingplans;

import android.content.Context;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.dialingplans.DialingPlansStore;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.model.dictionary.CountryRecord;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.service.BaseRestService;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.request.RestPageRequest;
import com.ixlevan.android.service.response.RestPageResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DialingPlansService extends BaseRestService {

    /**
     * Collects records across the pages of one fetch; it is cleared only when fetch starts, so
     * pages from a failed run stay here until the next fetch.
     */
    private final List<CountryRecord> countries = new ArrayList<CountryRecord>();

    public DialingPlansService(RestRequestFactory requestFactory) {
        super(requestFactory);
    }

    public void fetch() {
        countries.clear();
        requestCountries();
    }

    /**
     * Loads all pages of country records and stores them as dialing plans.
     */
    private void requestCountries() {
        final Context context = IxleVanApp.getAppContext();
        RcRestRequest<RestPageResponse<CountryRecord>> request = requestFactory.createGetDialingPlansRequest(1000);
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<RestPageResponse<CountryRecord>>() {
            @Override
            public void onSuccess(RcRestRequest<RestPageResponse<CountryRecord>> request,
                                  RestPageResponse<CountryRecord> response) {
                Logger3.verbose("[RC]DialingPlansCountriesService", "DialingPlansCountriesService onSuccess");
                // The cast requires the request built by createGetDialingPlansRequest to be a
                // RestPageRequest; any other type would throw ClassCastException here.
                RestPageRequest<RestPageResponse<CountryRecord>> paging = (RestPageRequest<RestPageResponse<CountryRecord>>) request;
                Collections.addAll(countries, response.getRecords());
                if (paging.hasMore()) {
                    // Nothing is saved while pages remain, so a failure partway through stores no
                    // partial list.
                    paging.createNextPageRequest().executeRequest(context);
                } else {
                    DialingPlansStore.saveDialingPlans(countries);
                    RcmProviderHelper.saveRcmLastRestDialingPlansPollTime(context, System.currentTimeMillis(), UserSettings.getInstance().getCurrentMailboxId());
                    if (listener != null) {
                        listener.onFinished();
                    }
                }
            }

            @Override
            public void onFail(RcRestRequest<RestPageResponse<CountryRecord>> request, int errorCode) {
                Logger3.error("[RC]DialingPlansCountriesService", "onFail get GetDialingPlans errorCode=" + errorCode);
                // Writing 0 clears the last dialing-plans poll time for the current mailbox.
                RcmProviderHelper.saveRcmLastRestDialingPlansPollTime(context, 0, UserSettings.getInstance().getCurrentMailboxId());
                if (listener != null) {
                    listener.onProgress(errorCode);
                }
            }

            @Override
            public void onComplete(RcRestRequest<RestPageResponse<CountryRecord>> request) {
                Logger3.verbose("[RC]DialingPlansCountriesService", "on get GetDialingPlans onComplete send broadcast");
            }
        });

        Logger3.verbose("[RC]DialingPlansCountriesService", "extension info service request");
        request.executeRequest(context);
    }
}
