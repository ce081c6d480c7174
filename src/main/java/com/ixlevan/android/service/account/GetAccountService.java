/*
 * Fetches account info over REST and stores it locally. fetch builds the request from the factory,
 * attaches an anonymous listener and executes it with the application context. On success the
 * response is saved through AccountDataStore and the account poll time is set to now; on failure
 * the poll time is set to 0. When the inherited listener is set, it gets onFinished on success and
 * onProgress with the HTTP error code on failure.
 */
package com.ixlevan.android.service.account;

import android.content.Context;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.account.store.AccountDataStore;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.service.BaseRestService;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.response.AccountResponse;

public class GetAccountService extends BaseRestService {

	public GetAccountService(RestRequestFactory requestFactory) {
		super(requestFactory);
	}

	public void fetch() {
		requestAccount();
	}

    private void requestAccount() {

        // Held in a final local so that the anonymous listener can use it in its callbacks.
        final Context context = IxleVanApp.getAppContext();
        final RcRestRequest<AccountResponse> request = requestFactory.createGetAccountInfoRequest();
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<AccountResponse>() {
            @Override
            public void onSuccess(RcRestRequest<AccountResponse> request, AccountResponse response) {
                Logger3.verbose("[RC]GetAccountService", "on get account success");

                AccountDataStore.storeAccountData(response);

                RcmProviderHelper.saveRcmLastAccountApiPollTime(context, System.currentTimeMillis());

                if (null != listener)
                    listener.onFinished();
            }

            @Override
            public void onFail(RcRestRequest request, int httpErrorCode) {
                Logger3.error("[RC]GetAccountService", "onFail  get account errorCode=" + httpErrorCode);

                // Writing 0 replaces the time of any earlier successful fetch.
                RcmProviderHelper.saveRcmLastAccountApiPollTime(context, 0);

                if (null != listener)
                    listener.onProgress(httpErrorCode);
            }

            @Override
            public void onComplete(RcRestRequest request) {
                Logger3.verbose("[RC]GetAccountService", "on  get account  onComplete send broadcast");
            }
        });

        Logger3.verbose("[RC]GetAccountService", "account service request");
        request.executeRequest(context);
    }
}
