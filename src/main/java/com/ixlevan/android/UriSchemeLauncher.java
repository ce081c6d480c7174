/*
 * Routes deep-link URIs of the app's custom scheme to screens and actions. isNeedOpenByScheme
 * first checks that an intent's data has that scheme and a host from validHosts; launchFromIntent
 * or launchByUri then dispatch on the host to one handler. A handler may return a main-menu tab
 * ordinal for the caller to open, store a sub-tab choice in shared preferences or user settings,
 * put extras on the caller's intent, start an activity itself, place a call, or show a modal error
 * dialog. -1 means no tab was chosen. Most handlers also log an analytics event naming the action.
 */
package com.ixlevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.conference2.ConferenceDataStore;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.faxout.FaxOutDialogs;
import com.ixlevan.android.status.ConnectivityChecker;
import com.ixlevan.android.status.FaxOutFeature;
import com.ixlevan.android.status.PermissionControl;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.settings.MeScreenLauncher;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.InstallUtils;
import com.ixlevan.android.utils.ui.widget.RCMListSwitcherPermission;
import com.ixlevan.phoneparser.PhoneParser;

import java.util.HashMap;

/**
 * Stateless static helper. The only shared state is the validHosts table, filled once in the
 * static initializer and only read afterwards.
 */
public class UriSchemeLauncher {
    /**
     * Used as a set: containsKey is the only lookup and every value is 1. Matching is exact String
     * equality, so a host of "Calllog" is rejected while "calllog" is accepted.
     */
    private static HashMap<String, Integer> validHosts = new HashMap<String, Integer>();
    static {
        // Each key here should have a matching branch in launchByUri; a key without one passes
        // isNeedOpenByScheme but then falls through to a plain open returning -1.
        validHosts.put("messages", 1);
        validHosts.put("calllog", 1);
        validHosts.put("contacts", 1);
        validHosts.put("favorites", 1);
        validHosts.put("documents", 1);
        validHosts.put("settings", 1);
        validHosts.put("dialer", 1);
        validHosts.put("call", 1);
        validHosts.put("sms", 1);
        validHosts.put("fax", 1);
        validHosts.put("fcccall", 1);
        validHosts.put("meetings.ixlevan.com", 1);
        validHosts.put("badge", 1);
    }

    /**
     * Returns a MenuTab ordinal for the caller to select, or -1 for "just open the app". The
     * settings and call branches and the meetings branch never assign selection, so they return -1
     * even though they act. The uri must be non-null because getHost is called on it without a
     * check.
     */
    public static int launchByUri(Activity caller, Intent intent, Uri uri)
    {
        String uriData = uri.getHost();
        int selection = -1; //if not one of the special host names, selection will be -1 -- just open the app
        // A URI with no host (scheme only) skips all dispatch and returns -1.
        if(uriData != null) {
            Logger3.warn("[RC]LaunchHelper", "launchByUri host:" + uriData);
            if("messages".equals(uriData)) {
                selection = handleMessages(caller, intent, uri);
            } else if("calllog".equals(uriData)) {
                selection = handleCalllog(caller, intent, uri);
            } else if("contacts".equals(uriData)) {
                selection = handleContacts(caller, intent, uri);
            } else if("favorites".equals(uriData)) {
                selection = handleFavorites(caller, intent, uri);
            } else if("documents".equals(uriData)) {
                selection = handleDocuments(caller, intent, uri);
            } else if("settings".equals(uriData)) {
                handleSettings(caller, intent, uri);
            } else if("dialer".equals(uriData)) {
                selection = handleDialer(caller, intent, uri);
            } else if("call".equals(uriData)) {
                handleCall(caller, intent, uri);
            } else if("sms".equals(uriData)) {
                selection = handleSms(caller, intent, uri);
            } else if("fax".equals(uriData)) {
                selection = handleFax(caller, intent, uri);
            } else if("fcccall".equals(uriData)) {
                selection = handleFcccall(caller, intent, uri);
            } else if (uriData.startsWith("meetings.ixlevan.com")) {
                createMeetingsNotSupportedDialog(caller).show();
            } else if (uriData.startsWith("badge")) {
                selection = handleBadge(caller, intent);
            }
        }
        return selection;
    }

    /**
     * Always returns the Messages ordinal. The sub-tab code is written under key "state" in a
     * private preferences file: voicemail gives 13, fax 14, text 12, "all" and any unknown type
     * keep the initial 11, and no type gives -1, which writes nothing.
     */
    private static int handleMessages(Activity context, Intent newIntent, Uri uri) {
        int selection = IxleVanMain.MenuTab.Messages.ordinal();
        int tab = 11;
        String type = uri.getQueryParameter("type");
        // Tier service type 4 sets permission false, which skips every type branch below, so tab
        // stays 11 and is still written.
        boolean permission = 4 == UserInfoUtils.getTierServiceType(context) ? false : true;
        if(permission) {
            if(type == null) {
                tab = -1;
                FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Open Messages - Home");
                selection = IxleVanMain.MenuTab.Messages.ordinal();
            } else if(type.equals("all")) {
                tab = 11;
                selection = IxleVanMain.MenuTab.Messages.ordinal();
                FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Open Messages – All");
            } else if(type.equals("voicemail")) {
                FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Open Messages – VM");
                // The voicemail, fax and text branches only pick their sub-tab when the feature
                // check passes; otherwise tab becomes -1, so the stored sub-tab is left as it was
                // while the Messages tab still opens.
                if(RcmProviderHelper.isVoicemailEnabled(context, UserSettings.getInstance().getCurrentMailboxId())) {
                    tab = 13;
                    selection = IxleVanMain.MenuTab.Messages.ordinal();
                } else {
                    tab = -1;
                }
            } else if(type.equals("fax")) {
                FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Open Messages – Fax");
                if(RcmProviderHelper.isFaxReceivingEnabled(context, UserSettings.getInstance().getCurrentMailboxId())) {
                    tab = 14;
                    selection = IxleVanMain.MenuTab.Messages.ordinal();
                } else {
                    tab = -1;
                }
            } else if(type.equals("text")) {
                FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Open Messages – Text");
                if(ConnectivityChecker.getInstance().isConnected(context)) {
                    tab = 12;
                    selection = IxleVanMain.MenuTab.Messages.ordinal();
                } else {
                    tab = -1;
                }
            } else {
                selection = IxleVanMain.MenuTab.Messages.ordinal();
            }
        }
        Logger3.warn("[RC]LaunchHelper", "handleMessage type:" + type + "-->tab:" + tab);
        // -1 keeps whatever sub-tab was stored before. apply() updates the in-memory preferences
        // at once and writes to disk in the background.
        if(tab != -1) {
            SharedPreferences sp = context.getSharedPreferences("com.ixlevan.android.messages", Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt("state", tab).apply();
        }

        return selection;
    }

    /**
     * Always returns the Calllog ordinal. Mode stored under "mode": "missed" gives 1, any other
     * type gives 0, no type gives -1 and stores nothing. handleBadge relies on the "missed" value
     * to land on missed calls.
     */
    private static int handleCalllog(Activity context, Intent newIntent, Uri uri) {
        int selection = IxleVanMain.MenuTab.Calllog.ordinal();
        int tab = 0;
        String type = uri.getQueryParameter("type");
        if(type == null) {
            tab = -1;
            FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Open Call Log – Home");
            selection = IxleVanMain.MenuTab.Calllog.ordinal();
        } else {
            if(type.equals("missed")) {
                tab = 1;
                selection = IxleVanMain.MenuTab.Calllog.ordinal();
                FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Open Call Log – Missed");
            } else {
                tab = 0;
                selection = IxleVanMain.MenuTab.Calllog.ordinal();
                FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Open Call Log – All");
            }
        }
        Logger3.warn("[RC]LaunchHelper", "handleCalllog type:" + type + "-->tab:" + tab);
        if(tab != -1) {
            SharedPreferences rcmPreferences = context.getSharedPreferences("com.ixlevan.android.call_logs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = rcmPreferences.edit();
            editor.putInt("mode", tab).apply();
        }
        return selection;
    }

    /**
     * Returns the Contacts ordinal except for type=favorites, which returns the Favorites ordinal
     * early without storing anything. "personal" maps to DEVICE, "companydir" to COMPANY, and any
     * other value keeps ALL.
     */
    private static int handleContacts(Activity context, Intent intent, Uri uri) {
        int selection = IxleVanMain.MenuTab.Contacts.ordinal();
        com.ixlevan.android.rcfragments.ContactsTabFragment.ContactsTabType tab = com.ixlevan.android.rcfragments.ContactsTabFragment.ContactsTabType.ALL;
        String type = uri.getQueryParameter("type");
        if(type == null) {
            FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Open Contacts – Home");
        } else {
            if(type.equals("personal")) {
                FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Open Contacts – Personal");
                tab = com.ixlevan.android.rcfragments.ContactsTabFragment.ContactsTabType.DEVICE;
            } else if(type.equals("companydir")) {
                FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Open Contacts – Company Directory");
                tab = com.ixlevan.android.rcfragments.ContactsTabFragment.ContactsTabType.COMPANY;
            } else if(type.equals("favorites")) {
                FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Open Contacts – Favorites");
                selection = openFavorites(context, intent);
                return selection;
            } else {
                FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Open Contacts – Personal");
            }
        }
        Logger3.warn("[RC]LaunchHelper", "handleContacts type:" + type + "-->tab:" + tab);
        // Only a non-empty type stores the tab, so a bare contacts URI leaves the previously
        // chosen tab in place. An empty "type=" reached the else branch above but is not stored
        // here either.
        if(!TextUtils.isEmpty(type)) {
            UserSettings.getInstance().setContactsTab(tab);
        }

        return selection;
    }

    private static int handleFavorites(Activity caller, Intent intent, Uri uri) {
        return openFavorites(caller, intent);
    }

    /**
     * Needs both the list permission and the account flag. Without them it shows an error dialog
     * and returns -1. With them it returns the RCDocuments ordinal and stores a mode under "mode":
     * "draft" gives 1, "outbox" 2, any other type 0, and no type -1, which stores nothing.
     */
    private static int handleDocuments(Activity context, Intent newIntent, Uri uri) {
        int selection = -1;
        int type = 1;
        boolean permission = RCMListSwitcherPermission.getInstance().hasListPermission(context) && UserInfoUtils.isAccountFlagSet(context);
        if(permission) {
            String tab = uri.getQueryParameter("type");
            if(tab == null) {
                type = -1;
                FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Open Documents – Home");
                selection = IxleVanMain.MenuTab.RCDocuments.ordinal();
            } else if(tab.equals("draft")) {
                type = 1;
                selection = IxleVanMain.MenuTab.RCDocuments.ordinal();
                FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Open Documents – Draft");
            } else if(tab.equals("outbox")) {
                type = 2;
                selection = IxleVanMain.MenuTab.RCDocuments.ordinal();
                FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Open Documents – Outbox");
            } else {
                type = 0;
                selection = IxleVanMain.MenuTab.RCDocuments.ordinal();
                FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Open Documents – Documents");
            }
            Logger3.warn("[RC]LaunchHelper", "handleDocument type:" + tab + "-->tab:" + type);
            if(type != -1) {
                SharedPreferences sp = context.getSharedPreferences("com.ixlevan.android.contacts.documents", Context.MODE_PRIVATE);
                SharedPreferences.Editor spe = sp.edit();
                spe.putInt("mode", type).apply();
            }
        } else {
            FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Open Documents No Permission");
            createErrorDialog(context, newIntent, R.string.scheme_no_fax_permission, R.string.document_no_permission_message).show();
        }
        return selection;
    }

    /**
     * Opens the Me screen directly, passing the Messages tab name as its argument. It returns
     * nothing, so launchByUri yields -1 for this host.
     */
    public static void handleSettings(Activity context, Intent newIntent, Uri uri) {
        Logger3.warn("[RC]LaunchHelper", "handleSettings()");
        FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Open Settings");
        MeScreenLauncher.openMeScreen(context, IxleVanMain.MenuTab.Messages.toString());
    }

    /**
     * For tier service type 4 it shows an error dialog and returns -1. Otherwise it returns the
     * Ringout ordinal and adds extras to the caller's intent. These extras are seen only by code
     * that reads this same intent after the call.
     */
    private static int handleDialer(Activity context, Intent newIntent, Uri uri) {
        int selection = -1;
        boolean isFaxTier = 4 == UserInfoUtils.getTierServiceType(context) ? true : false;
        Logger3.warn("[RC]LaunchHelper", "handleDialer() isFaxTier" + isFaxTier);
        if(isFaxTier) {
            createErrorDialog(context, newIntent, R.string.scheme_no_fax_permission, R.string.fcc_no_permission_message).show();
        } else {
            selection = IxleVanMain.MenuTab.Ringout.ordinal();
            // Always tagged with the call source; "PhoneNumber" is added only when a non-empty
            // number query parameter exists, e.g. ?number=5551234.
            newIntent.putExtra("com.ixlevan.android.intent.extra.make_a_call_from", "Make a call from URI Scheme");
            String number = uri.getQueryParameter("number");
            if(!TextUtils.isEmpty(number)) {
                FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Open Dialpad with Number");
                newIntent.putExtra("PhoneNumber", number);
            } else {
                FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Open Dialpad");
            }
        }
        return selection;
    }

    /**
     * Runs three checks in order: tier service type 4, then the special-account flag, then a
     * non-empty number. The first failing check shows its own dialog. When all pass, it places the
     * call at once through RingOutAgent using the raw number string, and no tab is returned.
     */
    private static void handleCall(Activity context, Intent newIntent, Uri uri) {
        boolean isFaxTier = 4 == UserInfoUtils.getTierServiceType(context) ? true : false;
        Logger3.warn("[RC]LaunchHelper", "handleCall() isFaxTier" + isFaxTier);
        if(isFaxTier) {
            createErrorDialog(context, newIntent, R.string.scheme_no_fax_permission, R.string.fcc_no_permission_message).show();
        } else {
            boolean isCallAllow = UserInfoUtils.isSpecialAccount(context);
            Logger3.warn("[RC]LaunchHelper", "handleCall() isCallAllow:" + isCallAllow);
            if(!isCallAllow) {
                FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Place Call No Permission");
                createErrorDialog(context, newIntent, R.string.call_error_title_no_permissions, R.string.no_permissions).show();
            } else {
                FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Place Call");
                String number = uri.getQueryParameter("number");
                if(!TextUtils.isEmpty(number)) {
                    RingOutAgent ringOutAgent = new RingOutAgent(context);
                    ringOutAgent.setCallFrom("Make a call from URI Scheme");
                    ringOutAgent.call(number, null, null, true);
                } else {
                    createErrorDialog(context, newIntent, R.string.call_no_dial_number_title,
                            R.string.call_no_dial_number_message).show();
                }
            }
        }
    }

    /**
     * Decides between hosting and joining a conference. selection is set to the Conferencing
     * ordinal only on the two hosting paths, and only when organizing conferences is enabled and a
     * conference record exists for the current mailbox; every other path returns -1.
     */
    private static int handleFcccall(Activity context, Intent newIntent, Uri uri) {
        int selection = -1;
        boolean isFaxTier = 4 == UserInfoUtils.getTierServiceType(context) ? true : false;
        Logger3.warn("[RC]LaunchHelper", "handleFcccall() isFaxTier" + isFaxTier);
        if(isFaxTier) {
            createErrorDialog(context, newIntent, R.string.scheme_no_fax_permission, R.string.fcc_no_permission_message).show();
        } else {
            boolean isCallAllow = UserInfoUtils.isSpecialAccount(context);
            Logger3.warn("[RC]LaunchHelper", "handleFcccall() isCallAllow:" + isCallAllow);
            if(!isCallAllow) {
                FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Host FCC No Permission");
                createErrorDialog(context, newIntent, R.string.call_error_title_no_permissions, R.string.no_permissions).show();
            } else {
                String type = uri.getQueryParameter("type");
                String number = uri.getQueryParameter("number");
                String accessCode = uri.getQueryParameter("accessCode");
                boolean numberInValid = TextUtils.isEmpty(number);
                // An access code counts as invalid when empty or when any character is not a
                // digit, so "123456" is valid while "12-34" is not.
                boolean accessCodeInValid = TextUtils.isEmpty(accessCode) ? true : !TextUtils.isDigitsOnly(accessCode);

                // No type means hosting: the join-from-scheme extra is false. When type is present
                // but both number and code are invalid, the same hosting check runs with the extra
                // set to true.
                if(TextUtils.isEmpty(type)) {
                    if(PermissionControl.getInstance().isOrganizeConferenceEnabled(context)
                            && ConferenceDataStore.getConferenceRecord(context, UserSettings.getInstanceFor(context).getCurrentMailboxId(), false) != null) {
                        FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Host FCC");
                        selection = IxleVanMain.MenuTab.Conferencing.ordinal();
                        newIntent.putExtra("com.ixlevan.android.intent.extra.EXTRA_JOIN_FCC_FROM_SCHEME", false);
                    } else {
                        FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Host FCC No Permission");
                        createErrorDialog(context, newIntent, R.string.report_error_title, R.string.fcc_host_error_message).show();
                    }
                } else if(numberInValid && accessCodeInValid) {
                    FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Host FCC");
                    if(PermissionControl.getInstance().isOrganizeConferenceEnabled(context)
                            && ConferenceDataStore.getConferenceRecord(context, UserSettings.getInstanceFor(context).getCurrentMailboxId(), false) != null) {
                        selection = IxleVanMain.MenuTab.Conferencing.ordinal();
                        newIntent.putExtra("com.ixlevan.android.intent.extra.EXTRA_JOIN_FCC_FROM_SCHEME", true);
                    } else {
                        FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Host FCC No Permission");
                        createErrorDialog(context, newIntent, R.string.report_error_title, R.string.fcc_host_error_message).show();
                    }
                } else if(numberInValid || accessCodeInValid) {
                    if(numberInValid) {
                        createErrorDialog(context, newIntent, R.string.fcc_no_dial_number_title,
                                R.string.fcc_no_dial_number_message).show();
                    }
                    if(accessCodeInValid) {
                        FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Join FCC");
                        RingOutAgent ringOutAgent = new RingOutAgent(context);
                        ringOutAgent.call(number, null, null, true);
                    }
                } else {
                    // Both are valid, e.g. ?type=join&number=5551234&accessCode=123456, so it
                    // dials the number and sends the code.
                    joinConference(context, number, accessCode);
                }
            }
        }
        return selection;
    }

    /**
     * Always returns -1, because it starts the composer activity itself instead of picking a tab.
     * Tier service type 4 gets an error dialog, a network that is not ready gets a different one,
     * and otherwise the composer opens with whichever of number and content are present.
     */
    private static int handleSms(Activity context, Intent intent, Uri uri) {
        int selection = -1;
        boolean isFaxTier = 4 == UserInfoUtils.getTierServiceType(context) ? true : false;
        Logger3.warn("[RC]LaunchHelper", "handleDialer() isFaxTier" + isFaxTier);
        if(isFaxTier) {
            createErrorDialog(context, intent, R.string.scheme_no_fax_permission, R.string.text_no_permission_message).show();
        } else if(ConnectivityChecker.getInstance().isNetworkReady(context)) {
            String number = uri.getQueryParameter("number");
            String content = uri.getQueryParameter("content");
            boolean numberInValid = TextUtils.isEmpty(number);
            boolean contentInValid = TextUtils.isEmpty(content);
            Logger3.warn("[RC]LaunchHelper", "handleSms() numberInValid:" + numberInValid + "-->contentInValid:" + contentInValid);
            // The three cases only choose the analytics label; content without a number matches
            // none of them, yet the composer still opens below.
            if(numberInValid && contentInValid) {
                FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "New Text Composer");
            } else if(!numberInValid && contentInValid) {
                FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "New Text Composer - Person");
            } else if(!numberInValid && !contentInValid) {
                FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "New Text Composer - Person & Content");
            }
            if(!numberInValid) {
                intent.putExtra("com.ixlevan.android.intent.extra.MESSAGES_TO_NUMBER", number);
            }
            if(!contentInValid) {
                intent.putExtra("com.ixlevan.android.intent.extra.SEND_CONTENT", content);
            }
            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CREATE_NEW_MESSAGE_FROM_SCHEME", true);
            intent.putExtra("com.ixlevan.android.intent.extra.create_new_message_from", "Send text message from URI Scheme");
            // Retargets the caller's own intent, which still carries the original URI as its data
            // plus the extras added above, before starting it.
            intent.setClass(context, com.ixlevan.android.messages.CreateNewMessage.class);
            context.startActivity(intent);
            // Must follow startActivity so the override applies to this transition.
            clearTransition(context);
        } else {
            createErrorDialog(context, intent, R.string.sms_error_title_sms_error, R.string.sms_no_permissions).show();
        }
        return selection;
    }

    /**
     * Always returns -1. When fax-out is enabled and the account flag is set, it starts the fax
     * composer on the caller's intent, adding the number only if present; otherwise it shows the
     * not-allowed dialog.
     */
    private static int handleFax(Activity context, Intent intent, Uri uri) {
        int selection = -1;
        Logger3.warn("[RC]LaunchHelper", "handleFax()");
        if(FaxOutFeature.getInstance().isFaxOutEnabled(context)
                && UserInfoUtils.isAccountFlagSet(context)) {
            String number = uri.getQueryParameter("number");
            boolean contactNumberInValid = TextUtils.isEmpty(number);
            if(!contactNumberInValid) {
                FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "New Fax Composer");
                intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NUMBER", number);
            } else {
                FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "New Fax Composer - Person");
            }
            intent.putExtra("com.ixlevan.android.intent.extra.FAX_OUT_ENTRIES", "Send a fax from URI Scheme");
            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_FROM_SCHEME", true);
            intent.setClass(context, com.ixlevan.android.faxout.FaxOutMainActivity.class);
            context.startActivity(intent);
            clearTransition(context);
        } else {
            FaxOutDialogs.showFaxOutNotAllowed(context);
        }
        return selection;
    }

    /**
     * Picks a destination by priority: missed calls first, then unread messages, else the dialer.
     * It builds a matching URI, replaces the intent's data with it so later readers see that URI,
     * and delegates to the normal handler. Example: 0 missed calls and 3 unread messages go to
     * messages?type=all, which stores sub-tab 11 and returns the Messages ordinal.
     */
    private static int handleBadge(Activity caller, Intent intent) {
        final int messageCount = RcmProviderHelper.getUnreadMessagesCount(IxleVanApp.getAppContext());
        final int missedCallCount = UserSettings.getInstance().getUnreadCallLog();
        // Click on badge: find what needs for attention and open appropriate tab
        Uri uri;
        int selection;
        if (messageCount + missedCallCount > 0) {
            if (missedCallCount > 0) {
                uri = new Uri.Builder()
                        .scheme("rcmobile")
                        .authority("calllog")
                        .appendQueryParameter("type", "missed")
                        .build();
                intent.setData(uri);
                selection = handleCalllog(caller, intent, uri);
            } else {
                uri = new Uri.Builder()
                        .scheme("rcmobile")
                        .authority("messages")
                        .appendQueryParameter("type", "all")
                        .build();
                intent.setData(uri);
                selection = handleMessages(caller, intent, uri);
            }
        } else {
            // No number parameter, so this opens a plain dialpad; tier service type 4 still gets
            // handleDialer's error dialog and -1.
            uri = new Uri.Builder()
                    .scheme("rcmobile")
                    .authority("dialer")
                    .build();
            intent.setData(uri);
            selection = handleDialer(caller, intent, uri);
        }
        return selection;
    }

    /**
     * Ignores both arguments; the only effect is choosing the Favorites ordinal.
     */
    private static int openFavorites(Context context, Intent intent) {
        return IxleVanMain.MenuTab.Favorites.ordinal();
    }

    /**
     * Reuses the incoming intent, so its data and extras travel to the login screen. It then
     * finishes the calling activity so back navigation does not return to it.
     */
    public static void openLoginScreen(Activity activity, Intent intent) {
        intent.setClass(activity, com.ixlevan.android.LoginScreen.class);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * True only when the intent has data, the scheme matches exactly, and the host is non-empty,
     * not "open", and a validHosts key. Example: calllog?type=missed gives true, while a bare
     * "open" host or an unknown host gives false. Callers should check this before
     * launchFromIntent.
     */
    public static boolean isNeedOpenByScheme(Intent intent) {
        Uri uri = intent.getData();
        if(uri != null) {
            String scheme = uri.getScheme();
            // Scheme matching is case-sensitive String equality.
            if(scheme != null && "rcmobile".equals(scheme)) {
                String host = uri.getHost();
                if(!TextUtils.isEmpty(host) && !"open".equals(host) && isHostValid(host)) {
                    Logger3.warn("[RC]LaunchHelper", "isNeedOpenByScheme: true");
                    return true;
                } else {
                    Logger3.warn("[RC]LaunchHelper", "isNeedOpenByScheme: false");
                }
            }
        }

        return false;
    }

    private static boolean isHostValid(String host) {
        boolean valid = validHosts.containsKey(host);
        Logger3.warn("[RC]LaunchHelper", "isHostValid: " + valid);
        return valid;
    }

    /**
     * Passes intent.getData() through unchecked; a null data URI would make launchByUri throw,
     * which isNeedOpenByScheme rules out when called first.
     */
    public static int launchFromIntent(Intent intent, Activity activity) {
        return launchByUri(activity, intent, intent.getData());
    }

    /**
     * Dials the number in its original parsed form and passes the access code, with spaces
     * removed, through PhoneNumberUtils2.toDtmfSequence as the extra call argument. Both number
     * and accessCode must be non-null because both are dereferenced.
     */
    public static void joinConference(Activity context, String number, String accessCode) {
        Logger3.warn("[RC]LaunchHelper", "joinConference()");
        FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Join FCC with Access Code");
        PhoneParser p = PhoneParserProvider.createParser(number);
        RingOutAgent ringOutAgent = new RingOutAgent(context);
        ringOutAgent.setCallFrom("Conference");
        ringOutAgent.call(p.getOriginal(), null, null, true, true, com.ixlevan.android.utils.PhoneNumberUtils2.toDtmfSequence(accessCode.replace(" ", "")));
    }

    /**
     * Builds but does not show the dialog; every caller here chains show(). It cannot be cancelled
     * by back or an outside tap, so only the OK button closes it, which AlertDialog does by itself
     * after the empty listener runs.
     */
    public static Dialog createErrorDialog(Activity context, Intent intent, int title, int message){
        return new AlertDialog.Builder(context, R.style.RCAccessibilitySupportDialog).setCancelable(false).setTitle(title)
                .setMessage(message).setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(context.getString(R.string.dialog_btn_ok),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                    }
                }).create();
    }

    /**
     * Not cancelable, so only its two buttons close it. Cancel dismisses explicitly; the positive
     * button opens the store page for the app's own package name.
     */
    public static Dialog createMeetingsNotSupportedDialog(Activity context) {
        return new AlertDialog.Builder(context, R.style.RCAccessibilitySupportDialog).setCancelable(false).setTitle(R.string.new_meetings_uri_not_support_dialog_title)
                .setMessage(R.string.new_meetings_uri_not_support_dialog_content).setIcon(R.drawable.symbol_exclamation)
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (dialogInterface != null) {
                            dialogInterface.dismiss();
                        }
                    }
                })
                .setPositiveButton(context.getString(R.string.new_meetings_uri_not_support_dialog_btn_ok),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        InstallUtils.openStorePage(context, "com.ixlevan.android");
                    }
                }).create();
    }

    /**
     * Reads the last main-menu tab name stored under "state". It is true when nothing has been
     * recorded yet (empty default) or when the stored name equals curTab; for example, a stored
     * "Messages" with curTab "Calllog" gives false.
     */
    public static boolean isCurrentTabInTop(String curTab) {
        SharedPreferences sp = IxleVanApp.getAppContext().getSharedPreferences("com.ixlevan.android.main_menu_state", Context.MODE_PRIVATE);
        String menuTab = sp.getString("state", "");
        Logger3.error("[RC]LaunchHelper", "isCurrentTabInTop menu tab:" + menuTab + "-->currentTab:" + curTab);
        return TextUtils.isEmpty(menuTab) || menuTab.equals(curTab);
    }

    /**
     * Disables the activity open animation only when the API level is above O (26), so on 26 and
     * below the default transition still plays.
     */
    private static void clearTransition(Activity context) {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            context.overridePendingTransition(0, 0);
        }
    }
}
