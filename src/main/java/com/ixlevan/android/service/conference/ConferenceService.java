/*
 * Requests conference information from the REST server, stores it and records when the poll
 * happened, but only while the organize-conference permission is enabled. fetch() picks the
 * request form from the server's version, and fetch(String) takes a country id directly. Both go
 * through requestConference, where createRequest and the execute call each choose the same variant
 * depending on whether the country id is empty. On success the response is stored and the poll
 * time stamped. On failure the poll time is reset to 0 and the poll interval shortened, and the
 * optional completeListener is notified from the request's onComplete callback.
 */
package com.ixlevan.android.service.conference;

import android.content.Context;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.DisplayConfig;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.conference2.ConferenceDataStore;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.service.BaseRestService;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.response.ConferenceResponse;
import com.ixlevan.android.status.PermissionControl;
import com.ixlevan.android.utils.AppVersion;
import com.ixlevan.android.utils.RCMService;

import java.io.IOException;

public class ConferenceService extends BaseRestService {
    /**
     * Set through setListener and read inside the request callback; while it is null nobody is
     * notified.
     */
    private OnCompleteListener completeListener;

    public ConferenceService(RestRequestFactory requestFactory) {
        super(requestFactory);
    }

    public void fetch() {
        if (PermissionControl.getInstance().isOrganizeConferenceEnabled(IxleVanApp.getAppContext())) {
            AppVersion version = AppVersion.parse(RcmProviderHelper.getRestServerVersion(IxleVanApp.getAppContext()));
            // Servers whose parsed version is lower than VERSION_7_5 (compareParts returns a
            // negative value) get the request without a country id.
            if (version.compareParts(DisplayConfig.VERSION_7_5) < 0) {
                requestConference(null);
            } else {
                // If this id comes back null or empty, requestConference still falls back to the
                // plain conference info request.
                String countryId = PhoneParserProvider.getCountryIdString();
                Logger3.verbose("[RC]GetConferenceService", "Conference Service has countryId id=" + countryId);
                requestConference(countryId);
            }
        } else {
            Logger3.verbose("[RC]GetConferenceService", "Conference Service don't have conference permission");
        }
    }

    /**
     * Unlike fetch(), this skips the server version check and logs nothing when the permission is
     * missing; a null or empty countryId still yields the plain info request.
     */
    public void fetch(String countryId) {
        if (PermissionControl.getInstance().isOrganizeConferenceEnabled(IxleVanApp.getAppContext())) {
            requestConference(countryId);
        }
    }


    private void requestConference(String countryId) {
        final Context context = IxleVanApp.getAppContext();
        RcRestRequest<ConferenceResponse> request = createRequest(countryId);
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<ConferenceResponse>() {
            @Override
            public void onSuccess(RcRestRequest<ConferenceResponse> request,
                                  ConferenceResponse response) {
                Logger3.verbose("[RC]GetConferenceService", "ConferenceService onSuccess");
                try {
                    // The poll time is saved only after storing. If storeConference throws
                    // IOException, the poll is handled like a failed request.
                    ConferenceDataStore.storeConference(response);
                    RcmProviderHelper.saveRcmLastConferencePollTime(context, System.currentTimeMillis());
                } catch (IOException exception) {
                    Logger3.verbose("[RC]GetConferenceService", "ConfereceService exception=" + exception);
                    RcmProviderHelper.saveRcmLastConferencePollTime(context, 0);
                    RCMService.shortenConferencePollInterval();
                }
            }
            @Override
            public void onFail(RcRestRequest request, int errorCode) {
                Logger3.verbose("[RC]GetConferenceService", "ConferenceService onFail errorCode=" + errorCode);
                // Same handling as the IOException path in onSuccess: the stored poll time becomes
                // 0 and the conference poll interval is shortened.
                RcmProviderHelper.saveRcmLastConferencePollTime(context, 0);
                RCMService.shortenConferencePollInterval();
            }

            @Override
            public void onComplete(RcRestRequest request) {
                Logger3.verbose("[RC]GetConferenceService", "ConferenceService onComplete");
                if (completeListener != null) {
                    completeListener.onComplete();
                }
            }
        });
        Logger3.verbose("[RC]GetConferenceService", "conference service request");
        // This emptiness test must match the one in createRequest, so that the country-id request
        // is executed with the id and the info request without it.
        if (!TextUtils.isEmpty(countryId)) {
            request.executeRequest(context, countryId);
        } else {
            request.executeRequest(context);
        }
    }

    /**
     * Null and empty strings both count as having no country id.
     */
    private RcRestRequest<ConferenceResponse> createRequest(String countryId) {
        RcRestRequest<ConferenceResponse> request;
        if (!TextUtils.isEmpty(countryId)) {
            request = requestFactory.createGetConferenceWithCountryIdRequest();
        } else {
            request = requestFactory.createGetConferenceInfoRequest();
        }
        return request;
    }

    /**
     * Replaces any earlier listener; passing null stops the notifications.
     */
    public void setListener(OnCompleteListener listener) {
        this.completeListener = listener;
    }

    public interface OnCompleteListener {
        void onComplete();
    }


}
