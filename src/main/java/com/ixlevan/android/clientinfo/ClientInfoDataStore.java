/*
 * Spreads a parsed client-info response over app state: the application's upgrade object and
 * upgrade value, the credential helper singleton, and one row per mailbox in the client info
 * table, reached through the content resolver. Each method reads one hint node. A present node
 * means the condition applies, and its action-required flag picks the stronger variant. The
 * methods keep no state of their own and need no order between them. storeClientInfo updates the
 * current mailbox's row first and inserts a row only when the update matched nothing.
 */
package com.ixlevan.android.clientinfo;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorsatec.android.activity.ForceUpgradeDialogHelper;
import com.lorsatec.android.activity.UserCredentialDetectHelper;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.MixpanelHelper;
import com.ixlevan.android.model.clientInfo.ForceUpgradeObject;
import com.ixlevan.android.model.clientInfo.HintNode;
import com.ixlevan.android.model.clientInfo.Hints;
import com.ixlevan.android.model.clientInfo.IntropClientIds;
import com.ixlevan.android.model.clientInfo.WebUris;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.wtl.client.PhoneManager;

public class ClientInfoDataStore
{
   
    /**
     * Upgrade flags stored from the hints:
     * a) forced upgrade: {isOptionalUpgrade: true, isForceUpgrade: true}
     * b) optional upgrade: {isOptionalUpgrade: true, isForceUpgrade: false}
     * c) no upgrade: {isOptionalUpgrade: false, isForceUpgrade: false}
     */
    public static void storeAppUpgradeData(Hints hints, WebUris webUris)
    {
        // The cast holds only while the application context is an IxleVanApp; any other
        // application class would throw ClassCastException here.
        IxleVanApp ixleVanApp = (IxleVanApp)IxleVanApp.getAppContext().getApplicationContext();

        // A new object is installed before any field is filled, so flags from an earlier response
        // never carry over, even when hints is null and no flag is set below.
        ForceUpgradeObject upgradeObject = new ForceUpgradeObject();
        ixleVanApp.setForceUpgradeObject(upgradeObject);
  
        if (webUris != null)
        {
            // The download URI is set apart from the hints, so it is kept even when no upgrade is
            // pending.
            upgradeObject.setAppDownloadUri(webUris.getAppDownload());
        }
        
        if (hints != null)
        {
            HintNode appVersionUpgradeNode = hints.getAppVersionUpgrade();
            if (appVersionUpgradeNode != null)
            {
                // The node's presence alone marks an optional upgrade. Action-required escalates
                // to forced and keeps optional true, which gives states a and b of the doc
                // comment. A missing node gives state c.
                upgradeObject.setOptionalUpgrade(true);
                Logger3.verbose("[RC]ClientInfoDataStore", "storeClientInfoData optional upgrade true");
                if (appVersionUpgradeNode.isActionRequired())
                {
                    Logger3.verbose("[RC]ClientInfoDataStore", "storeClientInfoData force upgrade true");
                    upgradeObject.setForceUpgrade(true);
                }
                
                // The dialog helper is checked only after both flags are final, and only when an
                // upgrade node exists.
                ForceUpgradeDialogHelper.getInstance().checkUpgradeInfo();
            }
            else
            {
                Logger3.verbose("[RC]ClientInfoDataStore", "storeClientInfoData not upgrade");
            }
        }
    }
    
    public static void storeUnifiedMobileAppState(Hints hints)
    {
        IxleVanApp ixleVanApp = (IxleVanApp)IxleVanApp.getAppContext().getApplicationContext();

        if (hints != null)
        {
            HintNode forceUnifiedMobileAppNode = hints.getForceUnifiedMobileApp();
            // Three-level value: 0 when the node is absent, 1 when it is present but not
            // action-required, 2 when action-required. For example, a node with isActionRequired()
            // true stores 2. With null hints nothing is stored and the previous value stays.
            int defaultValueInSp = 0;
            if (forceUnifiedMobileAppNode != null)
            {
                defaultValueInSp = forceUnifiedMobileAppNode.isActionRequired() ? 2 : 1;
            }
            
            ixleVanApp.setForceUpgradeValue(defaultValueInSp);

            // broadcast the forced upgrade only while no call is active
            if (defaultValueInSp == 2 && PhoneManager.calls().size() == 0)
            {
                ixleVanApp.sendBroadcast(new Intent("com.ixlevan.android.intent.action.FORCE_UPGRADE_ACTION"));
            }
            // The same 0/1/2 value goes to the analytics helper whether or not the broadcast was
            // sent.
            MixpanelHelper.getInstance().setUpgradeToggle(defaultValueInSp);
        }
    }

    public static void storeUserCredentialState(Hints hints)
    {
        if (hints != null)
        {
            HintNode userCredentialNode = hints.getUserCredentialState();
            if (userCredentialNode != null)
            {
                // The expired flag mirrors action-required, and the expire time comes straight
                // from the node. With null hints the helper is left untouched.
                UserCredentialDetectHelper.getInstance().setExpired(userCredentialNode.isActionRequired());
                Logger3.verbose("[RC]ClientInfoDataStore", "storeUserCredentialStateData node.getExpiresIn()=" + userCredentialNode.getExpiresIn()
                        + "node.isActionRequired()=" + userCredentialNode.isActionRequired());
                UserCredentialDetectHelper.getInstance().setExpireTime(userCredentialNode.getExpiresIn());
            }
            else
            {
                // A missing node resets the helper to not expired, with -1 as the expire time.
                UserCredentialDetectHelper.getInstance().setExpired(false);
                UserCredentialDetectHelper.getInstance().setExpireTime(-1L);    
            }
        }
    }
    
    public static void storeClientInfo(WebUris webUris, Hints hints, IntropClientIds intropClientId)
    {
        // Nothing is written when webUris is null, not even the trial state or the client ids.
        if (webUris != null)
        {            
            Context mContext = IxleVanApp.getAppContext();
            String mobileWebReportingUri = webUris.getMobileWebReporting();
            String mobileWeblaterialReportsUri = webUris.getLiveReports();
            String mobileWebQOSReportUri = webUris.getMobileWebQosReports();
            String mobileWebAnalyticsPortalUri = webUris.getAnalyticsPortal();
            long mExpireTime = webUris.getExpiresIn();
            // The device type is appended with "&". For example, "host/r?x=1" on a tablet becomes
            // "host/r?x=1&deviceType=tablet".
            if(!TextUtils.isEmpty(mobileWebReportingUri))
            {
                mobileWebReportingUri += "&deviceType=" + (ActivityUtils.isTablet() ? "tablet" : "phone");
            }
            
            if (!TextUtils.isEmpty(mobileWebReportingUri) && !mobileWebReportingUri.startsWith("http://") && !mobileWebReportingUri.startsWith("https://"))
            {
                mobileWebReportingUri = "http://" + mobileWebReportingUri;
            }
            
            String expressSetupMobileUri = webUris.getExpressSetupMobile();
            String mobileWebBillingUri = webUris.getMobileWebBilling();
            String mobileWebPhoneSystemUri = webUris.getMobileWebPhoneSystem();
            String mobileWebUserSettingsUri = webUris.getMobileWebUserSettings();
            String mobileWebTellAFriendUri = webUris.getMobileWebTellAFriend();
            String mobileWebInternationalCallingUri = webUris.getMobileWebInternationalCalling();
            String mobileWebCallHandlingUri = webUris.getMobileWebCallHandling();
            String mobileWebResetPasswordUri = webUris.getMobileWebResetPassword();
            String mobileWebChangePasswordUri = webUris.getMobileWebChangePassword();
            String mobileWebUsersUri = webUris.getMobileWebUsers();
            String mobileWeTrialUpgradeUri = webUris.getMobileWebTrialUpgrade();
            
            Logger3.info("mobileWebTrialUpgrade", "mobileWebTrialUpgrade =" + mobileWeTrialUpgradeUri);
            UserCredentialDetectHelper.getInstance().setAccountName(mobileWebChangePasswordUri);           
            
            String eula = webUris.getEULA();
            String emergencyDisclaimer = webUris.getEmergencyDisclaimer();
            String mobileAssetsHomeUri = webUris.getMobileAssetsHome();
            
            // Trial state has four outcomes. With null hints it stays the empty string with time
            // 0. An absent node gives "NotExpired" with time 0. An action-required node gives
            // "Expired", and any other node gives "ExpiredInXDays"; both of these carry the node's
            // expire time.
            String trialState = "";
            long trialExpireTime = 0;
            if (hints != null)
            {
                HintNode trialStateNode = hints.getTrialState();
                if (trialStateNode != null)
                {
                    trialState = trialStateNode.isActionRequired() ? "Expired" : "ExpiredInXDays";
                    trialExpireTime = trialStateNode.getExpiresIn();
                }
                else
                {
                    trialState = "NotExpired";
                }
            }
            
            // The row is keyed by the current mailbox. The selection is built by concatenating the
            // numeric id, so no selection arguments are needed.
            long currentMailboxId = UserSettings.getInstanceFor(mContext).getCurrentMailboxId();
            String selection = "mailboxId=" + currentMailboxId;
            ContentValues cvValues = new ContentValues();
            cvValues.put("MOBILE_WEB_REPORTING", mobileWebReportingUri);
            cvValues.put("MOBILE_WEB_LIVE_REPORTS", mobileWeblaterialReportsUri);
            cvValues.put("MOBILE_QOS_REPORTS", mobileWebQOSReportUri);
            cvValues.put("MOBILE_ANALYTICS_REPORTS", mobileWebAnalyticsPortalUri);
            cvValues.put("EXPIRE_TIME", mExpireTime);
            cvValues.put("expressSetupMobile", expressSetupMobileUri);
            cvValues.put("mobileWebBilling", mobileWebBillingUri);
            cvValues.put("mobileWebPhoneSystem", mobileWebPhoneSystemUri);
            cvValues.put("mobileWebUserSettings", mobileWebUserSettingsUri);
            cvValues.put("mobileWebTellAFriend", mobileWebTellAFriendUri);
            cvValues.put("mobileWebInternationalCalling", mobileWebInternationalCallingUri);
            cvValues.put("mobileWebCallHandling", mobileWebCallHandlingUri);
            cvValues.put("mobileWebTrialUpgrade", mobileWeTrialUpgradeUri);
            cvValues.put("mobileWebResetPassword", mobileWebResetPasswordUri);
            cvValues.put("mobileWebUsers", mobileWebUsersUri);
            cvValues.put("eula", eula);
            cvValues.put("emergencyDisclaimer", emergencyDisclaimer);
            cvValues.put("assetsHome", mobileAssetsHomeUri);
            cvValues.put("TRIAL_STATE", trialState);
            cvValues.put("TRIAL_EXPIRETIME", Long.valueOf(trialExpireTime));
            // The client-id columns are written only when ids are supplied. Without them an update
            // keeps the row's stored ids, and an insert leaves those columns out.
            if (intropClientId != null)
            {
                cvValues.put("EXPRESS_SETUP_CLIENT_ID", intropClientId.getExpressSetup());
                cvValues.put("SERVICE_WEB_CLIENT_ID", intropClientId.getServiceWeb());
                cvValues.put("LIVE_REPORT_CLIENT_ID", intropClientId.getLiveReports());
                cvValues.put("QOS_REPORT_CLIENT_ID", intropClientId.getQosReports());
                cvValues.put("ANALYTICS_REPORT_CLIENT_ID", intropClientId.getAnalyticsPortal());
            }

            // Update-then-insert: a count of 0 means no row exists for this mailbox. mailboxId is
            // added only for the insert, so the update never rewrites the key column.
            int count = mContext.getContentResolver().update(UriHelper.buildProviderUri("client_info_table"), cvValues, selection, null);
            Logger3.verbose("[RC]ClientInfoDataStore", "storeClientInfoData count=" + count + " mExpireTime=" + mExpireTime);
            if (count == 0)
            {
                cvValues.put("mailboxId", currentMailboxId);
                mContext.getContentResolver().insert(UriHelper.buildProviderUri("client_info_table"), cvValues);
            }
        }
    }
}
