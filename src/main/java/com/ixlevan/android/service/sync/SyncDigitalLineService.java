/*
 * Downloads the account's digital lines and keeps the stored digital line number in step. fetch
 * looks for the first phone line that has a phone number, under a digital line that has an
 * emergency service address. It stores that number if it changed and stamps the sync time. If no
 * line qualifies or the request fails, the stored number is cleared, a DIGITAL_LINE_INVALID
 * broadcast is sent and the inherited listener gets onFinished. A null response or null records
 * sends only the broadcast.
 */
package com.ixlevan.android.service.sync;

import android.content.Context;
import android.content.Intent;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.service.BaseRestService;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.response.DigitalLineResponse;
import com.ixlevan.android.service.response.DigitalLineResponse.DigitalLine;
import com.ixlevan.android.service.response.DigitalLineResponse.PhoneLine;

import java.util.List;

public class SyncDigitalLineService extends BaseRestService {
	
    public SyncDigitalLineService(RestRequestFactory requestFactory) {
        super(requestFactory);
    }
    
    public void fetch() {
        final Context context = IxleVanApp.getAppContext();
        final RcRestRequest<DigitalLineResponse> request = requestFactory.createDownloadDigitalLineRequest();
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<DigitalLineResponse>() {
            @Override
            public void onSuccess(RcRestRequest<DigitalLineResponse> request, DigitalLineResponse response) {
            	// Unlike the no-valid-line path below, this exit neither clears the stored number
            	// nor calls onFinished.
            	if (response == null) {
                    Logger3.error("SyncDigitalLineService", "onSuccess: response is null");
                    sendDigitalLineInvalid();
                    return;
                }

                List<DigitalLine> digitalLines = response.getRecords();
                if (digitalLines == null) {
                    Logger3.error("SyncDigitalLineService", "onSuccess: digitalLines is null");
                    sendDigitalLineInvalid();
                    return;
                }

                // Set by the inner loop when a usable number is found; the outer loop checks it to
                // stop, so only the first usable line is taken.
                boolean hasValidLine = false;
                for (DigitalLine digitalLine : digitalLines) {
                    // A digital line with no emergency service address is skipped entirely, even
                    // if its phone lines carry numbers.
                    if (digitalLine.getEmergencyServiceAddress() == null) {
                        Logger3.error("SyncDigitalLineService", "onSuccess: digitalLine is null");
                        continue;
                    }

                    List<PhoneLine> phoneLines = digitalLine.getPhoneLines();
                    if (phoneLines == null) {
                        Logger3.error("SyncDigitalLineService", "onSuccess: phoneLines is null");
                        continue;
                    }

                    for (PhoneLine phoneLine : phoneLines) {
                        // Needs both phone info and a number. For example, records [A with no
                        // address, B with lines [no info, number X]] skip A and the first line of
                        // B, then pick X.
                        if (phoneLine.getPhoneInfo() != null && phoneLine.getPhoneInfo().getPhoneNumber() != null) {
                            hasValidLine = true;
                            // The sync time is stamped only when a usable number is found, never
                            // on failure or on an empty list.
                            GeneralSettings.getInstance().setDownloadDigitalLineLastSyncTime(System.currentTimeMillis());

                            // Skips the write when the number matches the one already stored.
                            if (!phoneLine.getPhoneInfo().getPhoneNumber().equals(RcmProviderHelper.getDigitalLineNumber())) {
                                RcmProviderHelper.setDigitalLineNumber(phoneLine.getPhoneInfo().getPhoneNumber());
                            }

                            // Called inside the loop just before the break, so it runs once, for
                            // the chosen line.
                            if (null != listener)
                                listener.onFinished();
                            break;
                        }
                    }

                    if (hasValidLine) {
                        break;
                    }
                }

                // Also reached for an empty record list, which clears the stored number just as a
                // failed request does.
                if (!hasValidLine) {
                    Logger3.error("SyncDigitalLineService", "onSuccess: doesn't contain any valid digital line, continue next request");
                    RcmProviderHelper.setDigitalLineNumber(null);
                    sendDigitalLineInvalid();

                    if (null != listener)
                        listener.onFinished();
                }
            }

            @Override
            public void onFail(RcRestRequest request, int httpErrorCode) {
                // A failed request is handled like a response with no valid line: the number is
                // cleared, the broadcast is sent and onFinished is called.
                RcmProviderHelper.setDigitalLineNumber(null);
                sendDigitalLineInvalid();

                if (null != listener)
                    listener.onFinished();
                Logger3.info("SyncDigitalLineService", "download() onFail(): ");
            }

            @Override
            public void onComplete(RcRestRequest request) {
                Logger3.info("SyncDigitalLineService", "download() onComplete(): ");
            }
        });

        Logger3.info("SyncDigitalLineService", "downloadDigitalLines(): ");
        request.executeRequest(context);
    }
	
    private void sendDigitalLineInvalid() {
        // The broadcast carries no extras, so receivers learn only that the lookup found no valid
        // digital line.
        Intent digiIntent = new Intent("com.ixlevan.android.intent.action.DIGITAL_LINE_INVALID");
        Context context = IxleVanApp.getAppContext();
        context.sendBroadcast(digiIntent);
    }
}
