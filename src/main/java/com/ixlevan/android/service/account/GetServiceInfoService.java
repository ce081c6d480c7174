/*
 * Fetches service info and saves the extension-number length limits to the account_info provider
 * table. On success the maximum length gets a default when the server gives none, both lengths and
 * the current time are written, and PhoneParserProvider then resets its settings key. On failure
 * the service-info poll time is set to 0 and the inherited listener gets onProgress with the HTTP
 * code. storeExtensionLengths updates the current mailbox's row when account info exists and
 * inserts a new row otherwise.
 */
package com.ixlevan.android.service.account;

import android.content.ContentValues;
import android.content.Context;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.service.BaseRestService;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.response.ServiceInfoResponse;

public class GetServiceInfoService extends BaseRestService {

	public GetServiceInfoService(RestRequestFactory requestFactory) {
		super(requestFactory);
	}

    public void fetch() {
        requestServiceInfo();
    }

    private void requestServiceInfo() {

        final Context context = IxleVanApp.getAppContext();
        final RcRestRequest<ServiceInfoResponse> request = requestFactory.createGetServiceInfoRequest();
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<ServiceInfoResponse>() {
            @Override
            public void onSuccess(RcRestRequest<ServiceInfoResponse> request, ServiceInfoResponse response) {
                Logger3.verbose("[RC]GetServiceInfoService", "on get service info success");

                // Assumes getLimits() is non-null. A value of 0 or less, for example 0 or -1, is
                // stored as 5; the short length is stored as the server gives it, with no default.
                int maxExtensionNumberLength = response.getLimits().getMaxExtensionNumberLength();
                if (maxExtensionNumberLength <= 0) {
                    maxExtensionNumberLength = 5;
                }

                storeExtensionLengths(context, maxExtensionNumberLength,
                        response.getLimits().getShortExtensionNumberLength());

                Logger3.verbose("[RC]GetServiceInfoService", "PhoneParseLib re-set setting key due to extensionInfo change");
                // Runs only after storeExtensionLengths has written the new lengths, so the reset
                // comes after the stored change.
                PhoneParserProvider.setSettingsKey(false);

                if (null != listener)
                    listener.onFinished();
            }

            @Override
            public void onFail(RcRestRequest request, int httpErrorCode) {
                Logger3.error("[RC]GetServiceInfoService", "onFail  get service info errorCode=" + httpErrorCode);

                RcmProviderHelper.saveRcmLastRestServiceInfoPollTime(context, 0);

                if (null != listener)
                    listener.onProgress(httpErrorCode);
            }

            @Override
            public void onComplete(RcRestRequest request) {
                Logger3.verbose("[RC]GetServiceInfoService", "on  get service info onComplete send broadcast");
            }
        });

        Logger3.verbose("[RC]GetServiceInfoService", "service info service request");
        request.executeRequest(context);
    }

    /**
     * Writes both lengths and the poll time in one ContentValues, so a successful fetch records
     * its poll time here rather than through saveRcmLastRestServiceInfoPollTime, which only the
     * failure path calls.
     */
    private void storeExtensionLengths(Context context, int maxExtensionLength, int shortExtensionLength) {
        RcmProviderHelper.resetCallLogCounters();

        ContentValues values = new ContentValues();
        values.put("MAX_EXTENSION_NUMBER_LENGTH", maxExtensionLength);
        values.put("SHORT_EXTENSION_NUMBER_LENGTH", shortExtensionLength);
        values.put("RCM_LAST_REST_SERVICEINFO_POLL_TIME", System.currentTimeMillis());

        // The update targets the row for the current mailbox id, while the insert uses the plain
        // account_info URI, so a new row is added only when no account info exists yet.
        if (RcmProviderHelper.hasAccountInfo(context)) {
            Logger3.info("[RC]GetServiceInfoService", "storeSettingsKeyInfo(); isAccountInfoHasData=true");
            context.getContentResolver().update(UriHelper.buildProviderUriForMailbox(
                    "account_info", UserSettings.getInstanceFor(context).getCurrentMailboxId()), values, null, null);
        } else {
            Logger3.info("[RC]GetServiceInfoService", "storeSettingsKeyInfo(); isAccountInfoHasData=false");
            context.getContentResolver().insert(UriHelper.buildProviderUri("account_info"), values);
        }
    }
}
