/*
 * Fetches the list of federated accounts and keeps the stored copy in step. On success the list is
 * stored and the poll time is saved under the current mailbox. On a failure with HTTP 404 the
 * stored list is cleared; any other failure leaves it as it is. The listener records whether the
 * inherited listener has been told onFinished, so onComplete notifies it only when neither
 * onSuccess nor onFail did.
 */
package com.ixlevan.android.service.account;

import android.content.Context;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.account.store.AccountDataStore;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.model.account.FederatedAccountListResponse;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.service.BaseRestService;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;

public class GetFederatedAccountService extends BaseRestService {
	
    public GetFederatedAccountService(RestRequestFactory requestFactory) {
        super(requestFactory);
    }

    public void fetch() {
        requestFederatedAccounts();
    }

    private void requestFederatedAccounts() {

        final Context context = IxleVanApp.getAppContext();
        final RcRestRequest<FederatedAccountListResponse> request = requestFactory.createGetFederatedAccountListRequest();
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<FederatedAccountListResponse>() {
            // Set by onSuccess and onFail before they notify; onComplete reads it to avoid sending
            // a second onFinished.
            private boolean finishedNotified;

            @Override
            public void onSuccess(RcRestRequest<FederatedAccountListResponse> request, FederatedAccountListResponse response) {
                Logger3.verbose(tag, "on get federated account success");

                AccountDataStore.storeFederatedAccounts(context, response);

                // The poll time is keyed by the current mailbox id from UserSettings.
                RcmProviderHelper.saveRcmLastRestFederatedAccountListPollTime(context, System.currentTimeMillis(), UserSettings.getInstance().getCurrentMailboxId());

                finishedNotified = true;
                if (null != listener)
                    listener.onFinished();
            }

            @Override
            public void onFail(RcRestRequest request, int httpErrorCode) {
                Logger3.verbose(tag, "on get federated account fail");
                // Only a 404 removes the stored federated accounts; any other error code keeps the
                // list that is already stored.
                if ( request.getHttpCode() == 404 ) {
                    AccountDataStore.clearFederatedAccounts(context);
                }
                // Unlike the account and service-info fetches, a failure here is reported as
                // onFinished, not onProgress.
                finishedNotified = true;
                if (null != listener) {
                    listener.onFinished();
                }
            }

            @Override
            public void onComplete(RcRestRequest request) {
                Logger3.verbose(tag, "on get federated account complete");
                // Covers an onComplete that arrives without onSuccess or onFail having run, so the
                // caller still gets one onFinished.
                if (null != listener && !finishedNotified) {
                    listener.onFinished();
                }
            }
        });
        request.executeRequest(context);
    }
}
