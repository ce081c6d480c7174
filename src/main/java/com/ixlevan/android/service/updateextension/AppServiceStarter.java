/*
 * Fetches the current mailbox's extension info over REST, writes it to the content provider, and
 * then records when the poll happened. start() reads the mailbox id before the request is sent, so
 * a response is always stored against the mailbox that was current when the fetch began. On
 * success the request listener calls store(), which upserts the service_extension_info row and
 * sets single account_info values. store() uses featureColumn() to map each reported service
 * feature name to an existing flag column. Success and failure both end by writing the last poll
 * time and notifying the inherited listener, if one is set.
 */
package com.ixlevan.android.service.updateextension;

import android.content.ContentValues;
import android.content.Context;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.DatabaseTables;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.service.BaseRestService;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.response.ExtensionInfoResponse;

/**
 * Reads the extension info and keeps it in the mailbox's service_extension_info row: id, admin
 * flag, site code, home country and the service feature flags (VMT, voicemail transcripts, in the
 * user's settings); the extension number (the pin),
 * the setup wizard state and the user's name go to account_info.
 */
public class AppServiceStarter extends BaseRestService {

    public AppServiceStarter(RestRequestFactory requestFactory) {
        super(requestFactory);
    }

    public void start() {
        final Context context = IxleVanApp.getAppContext();
        final long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        RcRestRequest<ExtensionInfoResponse> request = requestFactory.createGetExtensionInfoRequest();
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<ExtensionInfoResponse>() {
            @Override
            public void onSuccess(RcRestRequest<ExtensionInfoResponse> request, ExtensionInfoResponse response) {
                // A null response still counts as a finished poll: the poll time below is saved
                // and the listener is told it finished, but nothing is stored.
                if (response != null) {
                    store(context, mailboxId, response);
                }
                RcmProviderHelper.saveRcmLastRestExtensionInfoPollTime(context, System.currentTimeMillis(), mailboxId);
                if (listener != null) {
                    listener.onFinished();
                }
            }

            @Override
            public void onFail(RcRestRequest<ExtensionInfoResponse> request, int errorCode) {
                Logger3.error(tag, "extension info fetch failed: " + errorCode);
                // On failure the poll time is reset to 0 instead of being left at the last
                // success. The error code goes to the listener's onProgress, not onFinished.
                RcmProviderHelper.saveRcmLastRestExtensionInfoPollTime(context, 0, mailboxId);
                if (listener != null) {
                    listener.onProgress(errorCode);
                }
            }

            @Override
            public void onComplete(RcRestRequest<ExtensionInfoResponse> request) {
            }
        });
        request.executeRequest(context);
    }

    private static void store(Context context, long mailboxId, ExtensionInfoResponse info) {
        ContentValues values = new ContentValues();
        // Flags are stored as the strings "1" and "0", and the id as its decimal text.
        values.put("EXTENSION_INFO_ID", String.valueOf(info.getId()));
        values.put("REST_IS_ADMIN", info.isAdmin() ? "1" : "0");
        values.put("SITE_CODE", info.getSiteCode());
        values.put("EXTENSION_INFO_ISO_CODE", info.getHomeCountryIsoCode());
        if (info.getServiceFeatures() != null) {
            // The table's column names are read once per response so each feature can be matched
            // against them. A feature with no matching column is skipped, but VMT is still copied
            // into the user settings below.
            java.util.Collection<String> columns = java.util.Arrays.asList(DatabaseTables.tables.get("service_extension_info").getColumns());
            for (ExtensionInfoResponse.ServiceFeature feature : info.getServiceFeatures()) {
                String column = featureColumn(columns, feature.featureName);
                if (column != null) {
                    values.put(column, feature.enabled ? "1" : "0");
                }
                if ("VMT".equalsIgnoreCase(feature.featureName)) {
                    UserSettings.getInstanceFor(context).setVmtFeatureEnabled(feature.enabled);
                }
            }
        }
        // Updates first and inserts only when no row was updated, so the mailbox keeps one row
        // that each poll overwrites. Both calls get the same values.
        if (context.getContentResolver().update(UriHelper.buildProviderUriForMailbox("service_extension_info", mailboxId), values, null, null) == 0) {
            context.getContentResolver().insert(UriHelper.buildProviderUriForMailbox("service_extension_info", mailboxId), values);
        }
        // The number and the wizard state are written only when present, so a missing one leaves
        // the previous value in place.
        if (info.getExtensionNumber() != null) {
            RcmProviderHelper.setValueForMailboxId(context, mailboxId, "account_info", "PIN", info.getExtensionNumber());
        }
        // The user's own name, read by the Me screen (RcmProviderHelper.getUserName).
        if (info.getContact() != null) {
            RcmProviderHelper.setValueForMailboxId(context, mailboxId, "account_info", "FIRST_NAME", info.getContact().firstName);
            RcmProviderHelper.setValueForMailboxId(context, mailboxId, "account_info", "LAST_NAME", info.getContact().lastName);
        }
        if (info.getSetupWizardState() != null) {
            RcmProviderHelper.setValueForMailboxId(context, mailboxId, "account_info", "SETUP_WIZARD_STATE", info.getSetupWizardState());
        }
    }

    /** The flag column of a feature: "SmsReceiving" is SMSRECEIVING_ENABLED, or with REST_, or in words (REST_SMS_RECEIVING_ENABLED). */
    static String featureColumn(java.util.Collection<String> columns, String featureName) {
        if (featureName == null) {
            return null;
        }
        // Builds two spellings of the name. One is the plain upper case. The other splits it into
        // words wherever a lower-case letter or digit meets a capital. For example,
        // "VoicemailToText" gives VOICEMAILTOTEXT and VOICEMAIL_TO_TEXT, while "VMT" has no such
        // boundary and gives VMT both ways.
        String upper = featureName.toUpperCase(java.util.Locale.US);
        String words = featureName.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase(java.util.Locale.US);
        // Candidates are tried in this order and the first column that exists wins. So if both
        // SMSRECEIVING_ENABLED and SMS_RECEIVING_ENABLED are in the table, the joined form is
        // used.
        for (String candidate : new String[]{upper + "_ENABLED", "REST_" + upper + "_ENABLED", words + "_ENABLED", "REST_" + words + "_ENABLED"}) {
            if (columns.contains(candidate)) {
                return candidate;
            }
        }
        return null;
    }
}
