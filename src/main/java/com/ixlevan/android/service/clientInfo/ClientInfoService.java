package com.ixlevan.android.service.clientInfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.EnvConfig;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.clientinfo.ClientInfoDataStore;
import com.ixlevan.android.model.clientInfo.Provisioning;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.service.BaseRestService;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.response.ClientInfoResponse;
import com.ixlevan.android.settings.EmbeddedBrowserActivity;

/**
 * Fetches client-info and keeps its web addresses in the mailbox's client_info_table row; opens
 * the web page of a setting type (EmbeddedBrowserActivity, extra "setting_type") once they are
 * fresh. The listener hears onFinished after a fetch, onProgress(error) when it fails.
 */
public class ClientInfoService extends BaseRestService {

    /** Client info older than this is fetched again. */
    private static final long REFRESH_INTERVAL = 24L * 3600 * 1000;
    private static final String TAG = "[RC]ClientInfoService";

    private volatile boolean cancelled;

    public ClientInfoService(RestRequestFactory requestFactory) {
        super(requestFactory);
    }

    public boolean needsFetch(Context context) {
        long last = RcmProviderHelper.getLastGetClientInfoTime(context);
        return TextUtils.isEmpty(RcmProviderHelper.getMobileWebResetPassword(context))
                || System.currentTimeMillis() - last > REFRESH_INTERVAL;
    }

    /** Fetches client info now. */
    public void fetch() {
        cancelled = false;
        final Context context = IxleVanApp.getAppContext();
        RcRestRequest<ClientInfoResponse> request = requestFactory.createGetClientInfoRequest();
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<ClientInfoResponse>() {
            @Override
            public void onSuccess(RcRestRequest<ClientInfoResponse> request, ClientInfoResponse response) {
                store(context, response);
                RcmProviderHelper.saveLastGetClientInfoTime(context, System.currentTimeMillis());
                sendCompletion(context, true);
                if (listener != null && !cancelled) {
                    listener.onFinished();
                }
            }

            @Override
            public void onFail(RcRestRequest<ClientInfoResponse> request, int errorCode) {
                Logger3.warn(TAG, "client info fetch failed: " + errorCode);
                sendCompletion(context, false);
                if (listener != null && !cancelled) {
                    listener.onProgress(errorCode);
                }
            }

            @Override
            public void onComplete(RcRestRequest<ClientInfoResponse> request) {
            }
        });
        request.executeRequest(context);
    }

    /** Tells the screens waiting for client info (Reports, web pages, password reset) that the fetch ended. */
    private static void sendCompletion(Context context, boolean success) {
        context.sendBroadcast(new Intent("com.ixlevan.android.restapi.account.RestClientAPICompletion_NOTIFICATION")
                .putExtra("CLIENT_API_FETCH_DATA_IS_SUCCESS", success));
    }

    /** Opens the page of the setting type, fetching client info first when it is stale. */
    public void fetch(int settingType, Activity activity) {
        if (needsFetch(activity)) {
            fetch();
        } else {
            Intent intent = new Intent(activity, EmbeddedBrowserActivity.class);
            intent.putExtra("setting_type", settingType);
            activity.startActivity(intent);
        }
    }

    /** Stops reporting to the listener. */
    public void cancel() {
        cancelled = true;
    }

    public void release() {
        cancelled = true;
        listener = null;
    }

    /** The stored address of the setting type's page, "" when none. */
    public String getUrl(int settingType, Context context) {
        String url;
        switch (settingType) {
            case 30: url = RcmProviderHelper.getMobileWebUserSettings(context); break;
            case 31: url = RcmProviderHelper.getMobileWebPhoneSystem(context); break;
            case 32: url = RcmProviderHelper.getMobileWebInternationalCalling(context); break;
            case 33: url = RcmProviderHelper.getMobileWebBilling(context); break;
            case 35: url = RcmProviderHelper.getMobileWebTellAFriend(context); break;
            case 36: url = RcmProviderHelper.getExpressSetupMobile(context); break;
            case 38: url = buildResetPasswordUrl(context, getDefaultResetPasswordBaseUrl(context)); break;
            case 40: url = RcmProviderHelper.getMobileWebTrialUpgrade(context); break;
            default: url = RcmProviderHelper.getMobileWebUsers(context); break;
        }
        return url == null ? "" : url;
    }

    public String getDefaultResetPasswordBaseUrl(Context context) {
        String url = RcmProviderHelper.getMobileWebResetPassword(context);
        return url == null ? "" : url;
    }

    /** The page address with the app's URL scheme for the way back. */
    public static String processUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        return url + (url.contains("?") ? "&" : "?") + EnvConfig.getAppUrlSchemeQuery(url.contains("?"));
    }

    public static String buildResetPasswordUrl(Context context, String baseUrl) {
        return processUrl(context, baseUrl);
    }

    /** The provisioning's web pages, hints and client ids, under the names the app reads them by. */
    private static void store(Context context, ClientInfoResponse response) {
        if (response == null || response.getProvisioning() == null) {
            return;
        }
        Provisioning provisioning = response.getProvisioning();
        ClientInfoDataStore.storeClientInfo(provisioning.getWebUris(), provisioning.getHints(), provisioning.getInteropClientIds());
        ClientInfoDataStore.storeAppUpgradeData(provisioning.getHints(), provisioning.getWebUris());
        ClientInfoDataStore.storeUnifiedMobileAppState(provisioning.getHints());
        ClientInfoDataStore.storeUserCredentialState(provisioning.getHints());
    }
}
