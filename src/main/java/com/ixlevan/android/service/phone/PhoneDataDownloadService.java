/*
 * Downloads the phone data file into the given destination file and records when that last
 * succeeded. If PhoneParserUtil reports a current version, it is sent as a quoted If-None-Match
 * value, making the request conditional. On success the parser is told about the new download
 * before the sync time is stamped. On failure the error is logged and the sync time is reset to 0.
 */
package com.ixlevan.android.service.phone;

import android.content.Context;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.service.BaseRestService;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.phoneparser.PhoneParserUtil;

import java.io.File;

public class PhoneDataDownloadService extends BaseRestService {

    public PhoneDataDownloadService(RestRequestFactory requestFactory) {
        super(requestFactory);
    }

    public void download(File destinationFile) {
        downloadPhoneData(destinationFile);
    }

    private void downloadPhoneData(File destinationFile) {
        final Context context = IxleVanApp.getAppContext();
        RcRestRequest<Void> phoneDataRequest = requestFactory.createDownloadPhoneDataRequest(destinationFile);
        String version = PhoneParserUtil.getCurrentVersion(context);
        // With an empty or null version no header is added and the download is unconditional.
        if (!TextUtils.isEmpty(version)) {
            // A version of abc is sent as "abc", including the double quotes, which is the quoted
            // form HTTP entity tags use.
            phoneDataRequest.addHeader("If-None-Match", "\"" + version + "\"");
        }
        phoneDataRequest.registerOnRequestListener(new RcRestRequest.OnRequestListener<Void>() {
            @Override
            public void onSuccess(RcRestRequest<Void> request, Void result) {
                onDownloaded(request, result);
            }

            @Override
            public void onFail(RcRestRequest<Void> request, int errorCode) {
                Logger3.error(tag, "onFail download phone data errorCode=" + errorCode);
                // Failure stores 0 as the last sync time in place of a real timestamp.
                GeneralSettings.getInstance().setPhoneDataXmlLastSyncTime(0);
            }

            @Override
            public void onComplete(RcRestRequest<Void> request) {
                Logger3.verbose(tag, "on download phone data  onComplete send broadcast");
            }

            public void onDownloaded(RcRestRequest<Void> request, Void result) {
                Logger3.verbose(tag, "on download phone data success");
                // The parser is notified before the sync time is stored, so the time is written
                // only after that call returns.
                PhoneParserUtil.onDownloadSuccess(IxleVanApp.getAppContext());
                GeneralSettings.getInstance().setPhoneDataXmlLastSyncTime(System.currentTimeMillis());
            }
        });
        Logger3.verbose(tag, "download phone data service request");
        phoneDataRequest.executeRequest(context);
    }
}
