/*
 * Writes a plain-text diagnostic report of app, login, account, VoIP, URL, terms, echo delay,
 * current call and REST state to a caller-supplied writer, and builds short version and summary
 * strings. dumpAppInfo reads each value from provider, settings and utility helpers and writes it
 * as a labelled line. Identifiers are passed through the TextFormatUtils mask helpers, and some
 * lines with unmasked values appear only when SharedState.debugEnabled is set. Lookups that may
 * fail sit in their own try blocks that catch Throwable, so one failure drops only the rest of
 * that block. getAppVersion and getFullVersion both go through getVersion to getBaseVersion, which
 * cuts a fixed version literal.
 */
package com.lorsatec.android.logging.diagnostics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.restapi.RestSession;
import com.ixlevan.android.EnvConfig;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.DndManager;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.ui.TextFormatUtils;
import com.ixlevan.wtl.R;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.client.media.Codec;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;

/**
 * Holds only static methods and keeps no state between calls.
 */
public final class AppInfoReport {

    /**
     * Each value is written after a newLine, so the report begins with an empty line and never
     * ends mid-line. A null writer returns with no output; mContext is used without a null check.
     * An IOException outside the inner blocks ends the report silently, while any other Exception
     * leads to an attempt to append an "Error writing app info" line carrying its message.
     */
    public static void dumpAppInfo(Context mContext, BufferedWriter writer) {
        if (writer == null) {
            return;
        }

        try {
            writer.newLine();
            // getAppVersion resolves to getBaseVersion, so this prints "21.2.2" whatever the flag.
            writer.write("App Version: " + getAppVersion(mContext, true));
            writer.newLine();
            writer.write("Brand: " + mContext.getString(R.string.app_name) + " (1)");
            writer.newLine();
            writer.write("DB Version: 119200");
            writer.newLine();
            writer.newLine();
            // Only whether an IMSI is stored is reported, never its value; a null or empty IMSI
            // prints NOT PRESENT.
            writer.write("Device IMSI: " +
                    (TextUtils.isEmpty(GeneralSettings.getInstance().getDeviceImsi()) ? "NOT PRESENT" : "PRESENT"));
            writer.newLine();
            writer.write("Device Phone Number: " + TextFormatUtils.maskDigits(DeviceUtils.getDeviceNumber(mContext)));
            writer.newLine();
            writer.newLine();
            writer.write("#Login Info");
            writer.newLine();
            writer.write("Login Number: " + TextFormatUtils.maskLetters(RcmProviderHelper.getLoginNumber(mContext)));
            // The extension is written unmasked, so it appears only in debug mode; the PIN, names
            // and last call number below follow the same rule.
            if (SharedState.debugEnabled) {
                writer.newLine();
                writer.write("Login Ext.: " + RcmProviderHelper.getLoginExt(mContext));
            }
            writer.newLine();
            writer.write("Login IP Address: " + TextFormatUtils.maskLetters(RcmProviderHelper.getLoginIpAddress(mContext)));
            writer.newLine();
            writer.write("Login Request ID: " + RcmProviderHelper.getLoginRequestId(mContext));
            writer.newLine();
            writer.write("User ID: " + TextFormatUtils.maskLetters(RcmProviderHelper.getUserIdCredential(mContext)));
            writer.newLine();
            writer.write("Mailbox ID: " + UserSettings.getInstanceFor(mContext).getCurrentMailboxId());
            writer.newLine();
            writer.newLine();
            writer.write("#Account Info");
            writer.newLine();
            writer.write("User ID: " + TextFormatUtils.maskLetters(UserInfoUtils.getAccountUserId(mContext)));
            writer.newLine();
            writer.write("Account Number: " + TextFormatUtils.maskLetters(RcmProviderHelper.getAccountNumber(mContext)));
            if (SharedState.debugEnabled) {
                writer.newLine();
                writer.write("PIN: " + RcmProviderHelper.getPin(mContext));
                writer.newLine();
                writer.write("User First Name: " + RcmProviderHelper.getFirstName(mContext));
                writer.newLine();
                writer.write("User Last Name: " + RcmProviderHelper.getLastName(mContext));
            }
            writer.newLine();
            writer.write("Free: " + RcmProviderHelper.getFreeFlag(mContext));
            // Each newLine runs before its value is looked up, so if a getter here throws, an
            // empty line is left behind and the remaining lines of this block are skipped. The
            // next block is still tried; for example, a failing getUserType drops the tier and
            // service lines but BrandName is still written.
            try {
                writer.newLine();
                writer.write("BrandId: " + UserInfoUtils.getBrandId2(mContext));
                writer.newLine();
                writer.write("New User: true");
                writer.newLine();
                writer.write("User type: " + UserInfoUtils.getUserType(mContext));
                writer.newLine();
                writer.write("Tier service type: " + UserInfoUtils.getTierServiceType(mContext));
                writer.newLine();
                writer.write("Service API version: " + RcmProviderHelper.getRestServerVersion(mContext));
                writer.newLine();
                writer.write("Service version: " + RcmProviderHelper.getServiceVersion(mContext));
            } catch (Throwable e) {
            }
            try {
                writer.newLine();
                writer.write("BrandName: " + UserInfoUtils.getDisplayName(mContext));
            } catch (Throwable e) {
            }
            try {
                writer.newLine();
                writer.write("Extended DND: " + DndManager.getInstance().getExtendedDndStatus(mContext));
            } catch (Throwable e) {
            }
            writer.newLine();
            // Each counter is printed twice: the temporary value first, then the one labelled
            // previous.
            writer.write("ExtModCounter: " + RcmProviderHelper.getGlobalExtModCounterTemp(mContext));
            writer.newLine();
            writer.write("ExtModCounter (previous): " + RcmProviderHelper.getGlobalExtModCounter(mContext));
            writer.newLine();
            writer.write("MsgModCounter: " + RcmProviderHelper.getMsgModCounterTemp(mContext));
            writer.newLine();
            writer.write("MsgModCounter (previous): " + RcmProviderHelper.getMsgModCounter(mContext));

            writer.newLine();
            writer.write("#VoIP: ");
            // Everything up to the codec lists shares this single Throwable catch, so one failing
            // lookup hides the rest of the VoIP section, but the report carries on with the app
            // settings.
            try {
                writer.newLine();
                // The flags are printed in hex, and the VoIP line reports whether the bit with
                // value 4 is set: flags 6 print 0x6 and true, flags 3 print 0x3 and false.
                long httpRegSipFlags = RcmProviderHelper.getHttpRegSipFlags(mContext);
                writer.write("HTTP REG SIP flags: 0x" + Long.toHexString(httpRegSipFlags));
                writer.newLine();
                writer.write("HTTP REG SIP flag VoIP enabled: " + ((httpRegSipFlags & 4) != 0));
                writer.newLine();
                writer.write(RcmProviderHelper.getVoipSettingsStatesTrace(mContext));
                writer.newLine();
                writer.write("Settings:  isVoipEnabled_Env: " + RcmProviderHelper.isVoipEnvEnabled(mContext));
                writer.newLine();
                writer.write("Settings:  isVoipEnabled_Acc: " + RcmProviderHelper.isVoipAccountEnabled(mContext));
                writer.newLine();
                writer.write("Settings:  isVoipEnabled_SipFlagHttpReg: " + RcmProviderHelper.isVoipSipFlagEnabled(mContext));
                writer.newLine();
                writer.write("Settings:  isVoipEnabled_Env_Acc_SipFlagHttpReg: " + RcmProviderHelper.isVoipEnabledEnvAccSipFlagHttpReg(mContext));
                writer.newLine();
                writer.write("Settings:  isVoipEnabled_Env_Acc_ToS: " + RcmProviderHelper.isVoipAccountEnabledForTos(mContext));
                writer.newLine();
                writer.write("Settings:  isVoipEnabled_Env_Acc_SipFlagHttpReg_ToS_UserVoIP: " + RcmProviderHelper.isVoipEnabledForTos(mContext));
                writer.newLine();
                writer.write("Settings:  isVoipEnabled_Env_Acc_SipFlagHttpReg_ToS: " + RcmProviderHelper.isVoipEnabledForEnvAcc(mContext));
                writer.newLine();
                writer.write("Settings:  isVoipSwitchedOn_UserVoip: " + RcmProviderHelper.isUserVoipEnabled(mContext));
                writer.newLine();
                writer.write("Settings:  isVoipSwitchedOn_UserWiFi: " + RcmProviderHelper.isUserWifiVoipEnabled(mContext));
                writer.newLine();
                writer.write("Settings:  isVoipSwitchedOn_User3g4g: " + RcmProviderHelper.isUser3g4gVoipEnabled(mContext));
                writer.newLine();
                writer.write("Settings:  isVoipSwitchedOn_UserIncomingCalls: " + RcmProviderHelper.isUserIncomingCallsEnabled(mContext));
                writer.newLine();
                writer.write("Settings:  isNeedToIncludeEDGEintoMobVoIP: " + RcmProviderHelper.isEdgeIncludedInMobVoip(mContext));
                writer.newLine();
                writer.write("Settings:  isAlwaysCPULockForSIPstack: " + RcmProviderHelper.isAlwaysPartialLockForStack(mContext));
                writer.newLine();

                writer.write("Settings:  isDSCP enabled: " + RcmProviderHelper.isDscpEnabled(mContext));
                writer.newLine();

                writer.write("Wide-Band codec set: ");
                // Each default codec is written through its toString on its own indented line
                // under the matching heading.
                for (Codec codec : Codec.getDefaultsForWideBand()) {
                    writer.newLine();
                    writer.write("  " + codec);
                }

                writer.newLine();
                writer.write("Narrow-Band codec set: ");
                for (Codec codec : Codec.getDefaultsForNarrowBand()) {
                    writer.newLine();
                    writer.write("  " + codec);
                }
            } catch (Throwable e) {
            }

            writer.newLine();
            writer.newLine();
            writer.write("#My Mobile App Settings");
            writer.newLine();
            writer.write("Caller ID: " + TextFormatUtils.maskDigits(RcmProviderHelper.getCallerId(mContext)));
            // Only 0 and 1 have names; any other mode keeps the fallback text, so 5 prints
            // "Unknown (5)".
            int ringoutMode = RcmProviderHelper.getRingoutMode(mContext);
            String ringoutModeStr = "Unknown (" + ringoutMode + ")";
            if (ringoutMode == 0) {
                ringoutModeStr = "My Android";
            } else if (ringoutMode == 1) {
                ringoutModeStr = "Another Phone";
            }
            writer.newLine();
            writer.write("RingOut Mode: " + ringoutModeStr);
            writer.newLine();
            writer.write("Another Phone: " + TextFormatUtils.maskDigits(RcmProviderHelper.getRingoutAnotherPhone(mContext)));
            writer.newLine();
            writer.write("Custom Number: " + TextFormatUtils.maskDigits(RcmProviderHelper.getCustomNumber(mContext)));
            writer.newLine();
            writer.write("Confirm Connection: " + RcmProviderHelper.isConfirmConnection(mContext));
            if (SharedState.debugEnabled) {
                writer.newLine();
                writer.newLine();
                writer.write("Last success call number: " + RcmProviderHelper.getLastCallNumber(mContext));
            }
            writer.newLine();
            writer.newLine();
            writer.write("Extensions total: " + RcmProviderHelper.getExtensionsCount(mContext));
            writer.newLine();
            writer.write("Company Favorites total: " + RcmProviderHelper.getStarredExtensionsCount(mContext));
            writer.newLine();
            writer.write("Personal Favorites total: " + RcmProviderHelper.getCloudFavoritesCount(mContext));
            writer.newLine();
            writer.newLine();
            writer.write("Call Log: Calls total: " + RcmProviderHelper.getInboxCallLogCount(mContext));
            writer.newLine();
            writer.write("Call Log: Missed calls: " + RcmProviderHelper.getFolderCallLogCount(mContext));
            writer.newLine();
            writer.newLine();
            writer.write("Messages: total: " + RcmProviderHelper.getMessagesCount(mContext));
            writer.newLine();
            writer.write("Messages: Last Loaded Msg ID: " + RcmProviderHelper.getLastLoadedMsgId(mContext));
            writer.newLine();
            writer.write("Messages: Read: " + RcmProviderHelper.getMessagesCountWithStatus1(mContext));
            writer.newLine();
            writer.write("Messages: Unread: " + RcmProviderHelper.getMessagesCountWithStatus0(mContext));
            writer.newLine();
            writer.write("Messages: Locally Deleted: " + RcmProviderHelper.getLocallyDeletedMessagesCount(mContext));
            writer.newLine();
            writer.write("Messages: Loaded: " + RcmProviderHelper.getMessagesCountSyncStatus2(mContext));
            writer.newLine();
            writer.write("Messages: Loading: " + RcmProviderHelper.getMessagesCountSyncStatus1(mContext));
            writer.newLine();
            writer.write("Messages: Not Loaded: " + RcmProviderHelper.getMessagesCountSyncStatus0(mContext));
            writer.newLine();
            writer.newLine();
            writer.write("#URLs: ");
            // Each URL has its own try, so one environment lookup that throws does not hide the
            // others.
            try {
                writer.newLine();
                writer.write("JEDI   : " + EnvConfig.getJediUrl(mContext));
            } catch (Throwable e) {
            }
            try {
                writer.newLine();
                writer.write("REST   : " + EnvConfig.getRestUrl(mContext));
            } catch (Throwable e) {
            }
            try {
                writer.newLine();
                writer.write("MsgSync: " + EnvConfig.getMsgSyncUrl(mContext));
            } catch (Throwable e) {
            }
            try {
                writer.newLine();
                writer.write("HTTPReg(true): " + EnvConfig.getHttpRegUrl(mContext, true));
                writer.newLine();
                writer.write("HTTPReg(false): " + EnvConfig.getHttpRegUrl(mContext, false));
            } catch (Throwable e) {
            }
            try {
                writer.newLine();
                writer.write("WebBase: " + EnvConfig.getWebSettingsBaseUrl(mContext));
            } catch (Throwable e) {
            }
            try {
                writer.newLine();
                writer.write("WebSignUp(empty): " + EnvConfig.getSignupUrl(mContext, false));
            } catch (Throwable e) {
            }
            try {
                writer.newLine();
                writer.write("WebSetup(empty): " + EnvConfig.getSetupUrl(mContext, false));
            } catch (Throwable e) {
            }
            writer.newLine();
            writer.newLine();
            writer.write("#ToS: ");
            try {
                writer.newLine();
                // The acceptance check is made for the current brand ID, the same value printed as
                // BrandId above.
                writer.write("EULA Accepted: " + GeneralSettings.getInstance().hasAcceptedTos(UserInfoUtils.getBrandId2(mContext)));
                writer.newLine();
                // The raw stored number is written; the label carries the meaning of 0, 1 and 2.
                writer.write("911 State (0 not decided/1 yes/2 no): " + GeneralSettings.getInstance().getTos911AcceptedValue());
            } catch (Throwable e) {
            }

            writer.newLine();
            writer.write("#Echo delay values: ");
            writer.newLine();
            int defAudModeXT = RcmProviderHelper.getDeviceEchoValueSpeaker(mContext);
            // Integer division by 8 turns samples into milliseconds at 8 samples per millisecond,
            // so 200 samples prints "~ 25ms" and anything below 8 prints 0.
            writer.write("external speaker: " + defAudModeXT + " samples ~ " + defAudModeXT / 8 + "ms");
            writer.newLine();
            int defAudModeIT = RcmProviderHelper.getDeviceEchoValueEarpiece(mContext);
            writer.write("internal speaker: " + defAudModeIT + " samples ~ " + defAudModeIT / 8 + "ms");

            try {
                writer.newLine();
                writer.write(">>> VoIP state: ====================== ");
                writer.newLine();
                writer.write(NetworkUtils.getVoipConfigDump(mContext));
                writer.newLine();
                writer.write("RegisterExpiration:" + NetworkUtils.getRegisterExpiration(mContext));
                writer.newLine();
                writer.write("ForcedSIPport:" + NetworkUtils.getForcedSipPort(mContext));
                writer.newLine();
                // The CPU lock line is added only when the flag is true; there is no line for
                // false.
                if (RcmProviderHelper.isAlwaysPartialLockForStack(mContext)) {
                    writer.newLine();
                    writer.write("  Always CPU Lock for SIP: TRUE");
                }

                // An empty list prints one "none" line; otherwise the count line, the alive and
                // ending totals and then one header per call are written.
                List<TelephonyCall> calls = PhoneManager.calls();
                if (calls.size() == 0) {
                    writer.newLine();
                    writer.write(" Current calls : none");
                } else {
                    writer.newLine();
                    writer.write("> Current calls " + calls.size());
                    int alive = 0;
                    int ending = 0;
                    StringBuffer sb = new StringBuffer();
                    int i = 1;
                    final int last_i = calls.size();
                    // The call headers are built in the buffer during the same pass that counts
                    // states, which is why the totals line can be written before them. With three
                    // calls the headers read "Call 1/3", "Call 2/3" and "Call 3/3".
                    for (TelephonyCall call : calls) {
                        sb.append('\n');
                        sb.append("  Call ").append(i).append("/").append(last_i);
                        sb.append('\n');

                        // A null entry still gets a header and advances the numbering but counts
                        // toward neither total.
                        if (call != null) {
                            // TALK and IN_PROGRESS count as alive, FINISHED and TERMINATED as
                            // ending; calls in any other state are numbered but not counted.
                            if (call.state() == CallState.TALK || call.state() == CallState.IN_PROGRESS) {
                                alive++;
                            }
                            if (call.state() == CallState.FINISHED || call.state() == CallState.TERMINATED) {
                                ending++;
                            }
                        }
                        i++;
                    }
                    sb.append('\n');

                    writer.newLine();
                    writer.write("   Active(alive): " + alive + " Ending:" + ending);
                    writer.newLine();
                    writer.write(sb.toString());
                    writer.newLine();
                    writer.write("< Current calls");
                }

                writer.newLine();
                writer.write("<<< VoIP state: ====================== ");
            } catch (Throwable e) {
            }

            writer.newLine();
            writer.write("# REST API related info: ");
            writer.newLine();
            // This dump is outside any inner try, so a failure here goes to the outer handlers and
            // ends the report.
            writer.write(RestSession.dumpState());
            writer.newLine();

            // A mailbox ID of 0, which buildDebugSummary shows as no logged-in user, skips the
            // whole feature section.
            final long m_id = UserSettings.getInstanceFor(mContext).getCurrentMailboxId();
            if (m_id != 0L) {
                // Every feature check is made for this mailbox ID, and each result goes through
                // isOnOffString.
                writer.write("# Features: ");
                writer.newLine();
                writer.write(" SMS     :" + isOnOffString(RcmProviderHelper.isSmsEnabled(mContext, m_id)));
                writer.newLine();
                writer.write(" DND     :" + isOnOffString(RcmProviderHelper.isDndEnabled(mContext, m_id)));
                writer.newLine();
                writer.write(" Fax     : " + isOnOffString(RcmProviderHelper.isFaxEnabled(mContext, m_id)));
                writer.newLine();
                writer.write(" Pager   :" + isOnOffString(RcmProviderHelper.isPagerEnabled(mContext, m_id)));
                writer.newLine();
                writer.write(" RingOut :" + isOnOffString(RcmProviderHelper.isRingoutEnabled(mContext, m_id)));
                writer.newLine();
                writer.write(" Presence:" + isOnOffString(RcmProviderHelper.isPresenceEnabled(mContext, m_id)));
                writer.newLine();
                writer.write(" Voicemail    :" + isOnOffString(RcmProviderHelper.isVoicemailEnabled(mContext, m_id)));
                writer.newLine();
                writer.write(" VOIP Calling :" + isOnOffString(RcmProviderHelper.isVoipCallingEnabled(mContext, m_id)));
                writer.newLine();
                writer.write(" International Calling:" + isOnOffString(RcmProviderHelper.isInternationalCallingEnabled(mContext, m_id)));
                writer.newLine();
                writer.write(" CallPark     :" + isOnOffString(RcmProviderHelper.isCallParkEnabled(mContext, m_id)));
                writer.newLine();
                writer.write(" OnDemandCallRecording:" + isOnOffString(RcmProviderHelper.isCallRecordingEnabled(mContext, m_id)));
                writer.newLine();
                writer.write(" CallForwarding:" + isOnOffString(RcmProviderHelper.isCallForwardingEnabled(mContext, m_id)));
                writer.newLine();
            }

            writer.newLine();

        } catch (IOException e) {
            // write failures are ignored silently
        } catch (Exception e) {
            // The error line is written to the same writer; if that also fails, nothing more is
            // attempted.
            try {
                writer.newLine();
                writer.write("Error writing app info: " + e.getMessage());
                writer.newLine();
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * The returned words start with a space, so " SMS     :" plus true reads " SMS     : ENABLED".
     */
    private static String isOnOffString(final boolean on) {
        if (on) {
            return " ENABLED";
        }
        return " DISABLED";
    }

    /**
     * Returns a newline-separated summary that always starts with the mailbox line and ends with
     * the "App info" line. Credentials are added unmasked only in debug mode, and each reads NONE
     * when the mailbox ID is 0. For example, outside debug mode with mailbox 42 the result is
     * "Mailbox ID: 42" followed by the App info line on the next line.
     */
    public static String buildDebugSummary(final Context mContext) {
        final StringBuilder sb = new StringBuilder();
        final StringBuilder app = new StringBuilder();
        final long m_id = UserSettings.getInstanceFor(mContext).getCurrentMailboxId();
        sb.append("Mailbox ID: ");
        if (m_id != 0L) {
            sb.append(m_id);
            sb.append('\n');
        } else {
            sb.append("NONE (User not logged in)\n");
        }

        if (SharedState.debugEnabled) {
            sb.append("User ID: ");
            if (m_id != 0L) {
                sb.append(RcmProviderHelper.getUserIdCredential(mContext));
                sb.append('\n');
            } else {
                sb.append("NONE\n");
            }

            sb.append("Login Number: ");
            if (m_id != 0L) {
                sb.append(RcmProviderHelper.getLoginNumber(mContext));
                // The extension and the PIN are appended after " / " only when non-empty, so an
                // empty extension leaves just the login number.
                final String loginExt = RcmProviderHelper.getLoginExt(mContext);
                if (!TextUtils.isEmpty(loginExt)) {
                    sb.append(" / ").append(loginExt);
                }
                sb.append('\n');
            } else {
                sb.append("NONE\n");
            }

            sb.append("Account Number: ");
            if (m_id != 0L) {
                sb.append(RcmProviderHelper.getAccountNumber(mContext));
                final String pin = RcmProviderHelper.getPin(mContext);
                if (!TextUtils.isEmpty(pin)) {
                    sb.append(" / ").append(pin);
                }
                sb.append('\n');
            } else {
                sb.append("NONE\n");
            }
        }

        final String version = getBaseVersion() + ".1";
        final String appName = mContext.getString(R.string.app_name);
        // The login number is added here without masking, even outside debug mode.
        final String me = PhoneParserProvider.formatAsNumRaw(RcmProviderHelper.getLoginNumber(mContext));
        final String device = Build.MANUFACTURER + " " + Build.MODEL;
        final String androidVersion = Build.VERSION.RELEASE;
        // Joins the parts with ", " as app name, version, login number, maker and model, then
        // Android release.
        app.append(appName).append(", ").append(version).append(", ").append(me).append(", ").append(device).append(", ").append(androidVersion);
        sb.append("App info: ").append(app);
        return sb.toString();
    }

    private static String getVersion(Context mContext) {
        return getBaseVersion();
    }

    public static String getAppVersion(Context mContext, boolean showRequestID) {
        return getVersion(mContext);
    }

    /**
     * The check is made on a fixed non-empty literal, so it always passes and the first six
     * characters give "21.2.2".
     */
    public static String getBaseVersion() {
        return !TextUtils.isEmpty("21.2.2.1.11") ? "21.2.2.1.11".substring(0, 6) : null;
    }

    /**
     * Builds the base version, appends ".1", and appends ".11" because the check on the fixed
     * literal always passes, giving "21.2.2.1.11". It then adds the fixed tag in parentheses and
     * the package version code with no separator, so code 1234 ends the string with ")1234".
     */
    public static String getFullVersion(Context context) {
        String version = getVersion(context) + ".1";
        if ((!TextUtils.isEmpty("11")) && !"null".equals("11")) {
            version += ".11";
        }
        return version + " (6f1e772)" + getVersionCode(context);
    }

    /**
     * Reads the installed package's versionCode; if the package is not found, the result is 0.
     */
    private static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }
}
