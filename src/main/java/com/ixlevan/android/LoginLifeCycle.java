/*
 * Drives an account login from a password, a token or a resume, then runs a fixed queue of REST
 * requests and finishes the session. Each login entry point refills the request queue and either
 * authorizes a RestSession or launches offline from stored settings. executeLoginRelatedRequest
 * then starts the queue, and onFinished with processNextRequest advances it one request at a time,
 * while some success handlers prune the queue and defer phone or special numbers to
 * finishLoginTasks. When the queue empties, the EULA/E911 dialogs run and their end broadcasts
 * result 0. A separate permission-intro and dialing-plan step leads through extendedLogin to
 * completeLogin.
 */
package com.ixlevan.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorsatec.android.activity.UserCredentialDetectHelper;
import com.lorsatec.android.logging.Logger2;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.RestSessionState;
import com.ixlevan.android.calendar.CalendarSyncService;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.dialingplans.DialingPlansStore;
import com.ixlevan.android.phonenumbers.PhoneNumberDataStore;
import com.ixlevan.android.encryption.EncryptedValueStore;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.faxout.FaxOutDAO;
import com.ixlevan.android.faxout.FaxOutUtils;
import com.ixlevan.android.gcm.GcmService;
import com.ixlevan.android.ibo.DialingPlanActivity;
import com.ixlevan.android.ibo.DialingPlanFragment;
import com.ixlevan.android.ibo.IboUtils;
import com.ixlevan.android.messages.MMSAttachmentDownloadService;
import com.ixlevan.android.messages.MessageRefreshController;
import com.ixlevan.android.model.dictionary.CountryRecord;
import com.ixlevan.android.presence.PresenceDataStore;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.service.ServiceListener;
import com.ixlevan.android.service.clientInfo.AssetsConfigHelper;
import com.ixlevan.android.service.clientInfo.FeatureSwitchHelper;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.AppUtils;
import com.ixlevan.android.utils.UpdatePolicy;
import com.ixlevan.android.utils.ui.EulaDialogsOperator;
import com.ixlevan.android.utils.ui.widget.RCMListSwitcherPermission;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Requests that get this instance as listener report back through onFinished on success and
 * through onProgress, whose code is turned into a result flag.
 */
public class LoginLifeCycle extends RestProcedure implements ServiceListener {

    /**
     * Used in restAuthorization() method to customize the way how 
     * and with which credentials session should be authorized.
     */
    public interface SessionAuthorizer {
        /**
         * Return true when the session ended up authorized; on false, restAuthorization decides
         * from the session state whether to broadcast failure flag 1.
         */
        public boolean authorize(RestSession session);
    }

    private static final String TAG = "[RC]LoginLifeCycle";

    /**
     * Set when phone numbers for the current mailbox are already stored, which also drops request
     * type 8; finishLoginTasks then loads them with getPhoneNumber(null) and clears the flag.
     */
    private boolean mLoadPhoneNumbersInBackground = false;
    /**
     * Same pattern for special numbers: set in onClientInfoSuccess when any are stored, which also
     * drops request type 12.
     */
    private boolean loadSpecialNumbersInBackground = false;

    /**
     * True for loginWithToken, the caller's value for login, and left unchanged by resumeLogin; it
     * gates the multi-plan check in onDialingPlanListSuccess and the IllegalStateException guards
     * in checkDialingPlanUi.
     */
    private boolean registering;
    /**
     * Set by markPermissionIntroRequired and never cleared here, so once extendedLogin has run
     * with iboEnabled, a registering login that would still need the dialing-plan picker throws
     * instead of opening it.
     */
    private boolean permissionIntroShown;
    /**
     * Once destroy sets this, onFinished drops every later result without advancing the queue.
     */
    private boolean destroyed = false;

    private Activity activity;
    /**
     * Runs the EULA/E911 dialog chain once the request queue is empty; its DialogCallbackHandler
     * reports the end of that chain.
     */
    private EulaDialogsOperator dialogsOperator;

    /**
     * While true, the queued HTTP registration (type 11) is removed after the dialing-plan list
     * arrives, and extendedLogin registers instead.
     */
    private boolean iboEnabled = false;
    
    /**
     * Package-visible; set by each login entry point and consumed by executeLoginRelatedRequest,
     * so the queue is started at most once per login call.
     */
    boolean pendingLoginRequest = false;



    public LoginLifeCycle(Activity aParent) {
        activity = aParent;
        dialogsOperator = new EulaDialogsOperator(activity, new DialogCallbackHandler());
        // Read only here, so a later change in the dialing-plan requirement is not seen by this
        // instance.
        iboEnabled = IboUtils.isDialingPlanSelectionRequired();
    }
    
    /**
     * Side effect: if offline mode is off or the stored support marker differs from the constant,
     * the flag is cleared and the marker is rewritten. A stale marker therefore forces one online
     * login. Offline launch also needs a current user id above 0. completeLogin sets the flag
     * again.
     */
    public static boolean hasValidOfflineSession() {
        long accountId = GeneralSettings.getInstance().getCurrentUser();
        boolean canBeOffline = UserSettings.getInstance().isCanBeOfflineMode();
        // The literal is the receiver of equals, so a null stored marker simply counts as a
        // mismatch.
        boolean isOfflineSupport = "21.2.2.1.11".equals(UserSettings.getInstance().getOfflineModeSupportVersion());
        if (!canBeOffline || !isOfflineSupport) {
            UserSettings.getInstance().setCanBeOfflineMode(false);
            UserSettings.getInstance().setOfflineModeSupportVersion("21.2.2.1.11");
            canBeOffline = false;
        }
        
        // Example: offline allowed, marker matches, user id 42 gives true; the same settings with
        // user id 0 give false and login falls through to REST authorization.
        return (accountId > 0 && canBeOffline);
    }

    /**
     * On success, extendedLogin is posted to the main looper, so it runs after the caller
     * returns. No REST authorization is done in that case.
     */
    private boolean tryOfflineLaunch() {
        Logger2.debug("[rc]Performance", "LoginLifeCycle.tryOfflineLaunch begin, time=" + System.currentTimeMillis());
        boolean offlineLaunched = hasValidOfflineSession();

        // The offline path skips REST authorization entirely; the request queue stays as the
        // caller left it.
        if (offlineLaunched) {
            
            final Context appContext = IxleVanApp.getAppContext();
            ((IxleVanApp) activity.getApplication()).getMainHandler().setActive(true);

            long accountId = GeneralSettings.getInstance().getCurrentUser();
            // Later steps that read getCurrentMailboxId, such as the fax cleanup and the
            // account_info update in completeLogin, then use the stored user id.
            UserSettings.getInstanceFor(appContext).setCurrentMailboxId(accountId);
            
            // Posting defers extendedLogin to a later main-looper turn; the ACTION_OFFLINE_LAUNCH
            // broadcast goes out only after extendedLogin has returned.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    extendedLogin();
                    appContext.sendBroadcast(new Intent("com.ixlevan.android.intent.action.ACTION_OFFLINE_LAUNCH"));
                }
            });
        }
        return offlineLaunched;
    }

    /**
     * Token login always counts as registering, never tries the offline path and stores no
     * credentials.
     */
    public void loginWithToken(String token) {
        pendingLoginRequest = true;
        registering = true;
        // The queue is refilled before authorizing, so executeLoginRelatedRequest later starts
        // from a fresh sequence.
        resetRequestQueue();

        restAuthorization(new SessionAuthorizer() {
            @Override
            public boolean authorize(RestSession session) {
                return session.authorize(token);
            }
        });
    }

    public void login(
        final String loginNumber, final String extension, final String password, boolean isRegisteringNew) {
        
        Logger2.debug("[rc]Performance", "LoginLifeCycle.login begin, time=" + System.currentTimeMillis());
        pendingLoginRequest = true;
        registering = isRegisteringNew;
        resetRequestQueue();

        // Credentials are stored before any authorization attempt, so they persist even when the
        // offline launch is taken or REST authorization fails.
        saveLoginCredentials(activity, loginNumber, extension, password);
        if (!tryOfflineLaunch()) {

            restAuthorization(new SessionAuthorizer() {
                @Override
                public boolean authorize(RestSession session) {
                    return session.authorize(loginNumber, extension, password, false);
                }
            });
        }
        Logger2.debug("[rc]Performance", "LoginLifeCycle.login end, time=" + System.currentTimeMillis());
    }

    /**
     * Resumes the session with AUTHORIZE_TOKENS_ONLY instead of a full authorization.
     */ 
    public void resumeLogin() {
        // Unlike loginWithToken, resumeLogin keeps the registering value of the previous login.
        pendingLoginRequest = true;
        resetRequestQueue();

        if (!tryOfflineLaunch()) {
            restAuthorization(new SessionAuthorizer() {
                @Override
                public boolean authorize(RestSession session) {
                    // Only the OK return code counts as success; any other code is reported
                    // through a false return.
                    return session.authorizeTokensOnly() == RestSession.AuthorizeRetCodes.OK;
                }
            });
        }
    }

    /**
     * Performs authorization (or resume) session using given SessionAuthorizer interface.
     * An already authorized session is resumed with AUTHORIZE_TOKENS_ONLY, otherwise
     * the given authorizer is used.
     */
    private void restAuthorization(SessionAuthorizer authorizer) {
        Logger3.info(TAG, "restAuthorization");

        final long accountId = GeneralSettings.getInstance().getCurrentUser();
        // With no stored user (id 0 or less), Long.MIN_VALUE is passed as the account key.
        final RestSession session = RestSession.createSession(accountId > 0 ? accountId : Long.MIN_VALUE);

        // A null session is reported as failure flag 1 without any authorization attempt.
        if (session != null) {
            final RestSessionState preState = session.getState();

            if (preState == RestSessionState.AUTHORIZED) {
                Logger3.info(TAG, "already authorized. Processing login related requests");
                // Flag 1 is sent only if the token refresh failed while the session stayed out of
                // AUTHORIZATION_FAILED; a move into that state sends nothing from here.
                if (session.authorizeTokensOnly() != RestSession.AuthorizeRetCodes.OK
                        && session.getState() != RestSessionState.AUTHORIZATION_FAILED) {                
                    Logger3.info(TAG, "tokens AUTHORIZATION_FAILED");
                    sendRestRequestResultBroadcast(1);
                }
            } else {
                boolean authorized = authorizer.authorize(session);
                final RestSessionState afterState = session.getState();
                Logger3.info(TAG, "restAuthorization()- sesion state: " + preState + 
                        ", afterState:" + afterState);

                // Example: preState other than AUTHORIZATION_FAILED, authorizer false, afterState
                // AUTHORIZATION_FAILED sends nothing here; the same failure with preState already
                // AUTHORIZATION_FAILED, or with any other afterState, sends flag 1.
                if (!authorized && (preState == RestSessionState.AUTHORIZATION_FAILED 
                        || afterState != RestSessionState.AUTHORIZATION_FAILED)) {
                    Logger3.info(TAG, "AUTHORIZATION_FAILED");
                    sendRestRequestResultBroadcast(1);
                }
            }
        } else {
            Logger3.info(TAG, "session is null AUTHORIZATION_FAILED");
            sendRestRequestResultBroadcast(1);
        }
    }

    /**
     * Number and extension go through RcmProviderHelper; only the password is written through
     * EncryptedValueStore.
     */
    private void saveLoginCredentials(Context context, String number, String extension,
        String password) {
        RcmProviderHelper.saveLoginNumber(context, number);
        RcmProviderHelper.saveLoginExt(context, extension);
        EncryptedValueStore storage = new EncryptedValueStore(context);
        storage.setValue(password);
    }

    /**
     * destroyed is never cleared, so results are still ignored even if a login method is called on
     * this instance again.
     */
    public void destroy() {
        pendingRequests.clear();
        dialogsOperator.dismissDialogs();
        destroyed = true;
    }

    public boolean hasPendingDialogs() {
        return dialogsOperator.isDialogShowing();
    }

    @Override
    public void onFinished() {
        Logger3.verbose(TAG, "onRequestSuccess type=" 
            + getRequestName(currentRequest.getRequestType()));
        
        // Returning early also skips processNextRequest, so the queue stops here.
        if (destroyed) {
            Logger3.info(TAG, "login life circle destroyed");
            return;
        }

        try {
            // Only types with a success handler are listed; any other type falls through to the
            // queue check below.
            switch (currentRequest.getRequestType()) {
    
                case 1: {
                    onDownloadPhoneDataXmlSuccess();
                    break;
                }
    
                case 2: {
                    onGetApiVersionSuccess();
                    break;
                }
    
                case 4:
                    onGetExtensionInfoSuccess();
                    break;
    
                case 5:
                    onClientInfoSuccess();
                    break;
    
                case 8:
                    onPhoneNumberSuccess();
                    break;
    
                case 12:
                    onSpecialNumberSuccess();
                    break;
    
                case 10:
                    onDialingPlanListSuccess();
                    break;
                    
                case 22:
                    onGetServiceInfoSuccess();
                    break;
                
                default:
                    break;
            }
        } catch (TaskException e) {
            Logger3.debugWithException(TAG, "login flaw aborted", e);
            sendRestRequestResultBroadcast(4);
            return;
        }

        // The queue advances from here only when the finished request's getEnabled() is false.
        if (!currentRequest.getEnabled()) {
            processNextRequest();
        }
    }

    @Override
    public void onProgress(int anErrorCode) {
        // Error code -204 maps to result flag 2; every other code maps to flag 1.
        sendRestRequestResultBroadcast(anErrorCode == -204 ? 2 : 1);
    }

    /**
     * Continues with the next queued request, or starts the EULA/E911 dialogs once the queue is empty.
     */
    @Override
    protected void processNextRequest() {

        // When the queue is empty, the dialog chain starts instead; its end, through
        // DialogCallbackHandler, broadcasts flag 0, which runs finishLoginTasks.
        if (!isQueueEmpty()) {
            Logger3.warn(TAG, "continueWorkFlow makeNextRequest");

            executeRequest();
        } else {
            Logger3.warn(TAG, "mEula911DialogsOperator startDialogsChain");
            dialogsOperator.checkTosAndE911();
        }
    }
    @Override
    protected void resetRequestQueue() {
        // The queue is rebuilt on every login; each push lands on top of the previous ones, so
        // type 1, pushed last, is on top and type 24 is at the bottom.
        pendingRequests.clear();
        pendingRequests.push(new RestRequest2(24, false));
        pendingRequests.push(new RestRequest2(20, false));
        pendingRequests.push(new RestRequest2(12, false));
        pendingRequests.push(new RestRequest2(11, false));
        pendingRequests.push(new RestRequest2(10, false));
        pendingRequests.push(new RestRequest2(8, false));
        pendingRequests.push(new RestRequest2(5, false));
        pendingRequests.push(new RestRequest2(6, false));
        pendingRequests.push(new RestRequest2(4, false));
        pendingRequests.push(new RestRequest2(22, false));
        pendingRequests.push(new RestRequest2(3, false));
        pendingRequests.push(new RestRequest2(2, false));
        pendingRequests.push(new RestRequest2(7, false));
        
        // Type 25 (downloadDigitalLine) is queued only when emergency calling is usable, just
        // below type 1.
        if (AppUtils.canUseEmergencyCalling(activity)) {
            pendingRequests.push(new RestRequest2(25, false));
        }
        
        pendingRequests.push(new RestRequest2(1, false));
        
        // Type 0 matches no case in the switches of onFinished and executeRequest.
        currentRequest = new RestRequest2(0, false);
    }

    @Override
    protected void executeRequest() {
        Logger2.debug(TAG, "makeRequest taskStack peek:"
            + getRequestName(pendingRequests.peek().getRequestType()) + "size="
            + pendingRequests.size());

        popNextRequest();

        if (currentRequest != null) {
            // Types 3, 2, 4, 5, 8, 12, 10, 6 and 25 pass this as listener and wait for onFinished.
            // Types 1, 22, 11, 20, 7 and 24 are started and followed at once by
            // processNextRequest, so a run of them recurses through processNextRequest without
            // waiting.
            switch (currentRequest.getRequestType()) {
                case 1:
                    downloadPhoneDataXml(null);
                    processNextRequest();
                    break;
                case 3:
                    getAccount(this);
                    break;
                case 2:
                    // Before the API version request, ContactManager gets the current mailbox id
                    // and the presence store is emptied.
                    long currentMailboxId = UserSettings.getInstanceFor(activity).getCurrentMailboxId();
                    ContactManager.getInstance().setMailboxId(currentMailboxId);
                    initPresence();
                    getApiVersion(this);
                    break;
                case 4:
                    getExtensionInfo(this);
                    break;
    
                case 5:
                    getClientInfo(this);
                    break;
    
                case 8:
                    getPhoneNumber(this);
                    break;
    
                case 12:
                    getSpecialNumber(this);
                    break;
    
                case 10:
                    getDialingPlansList(this);
                    break;
    
                case 22:
                    getServiceInfo();
                    processNextRequest();
                    break;
                case 11:
                    startHttpRegistration();
                    processNextRequest();
                    break;
                case 20:
                    syncCloudFavorites();
                    processNextRequest();
                    break;
                case 7:
                    syncCloudContacts();
                    updateBusinessHoursRule();
                    processNextRequest();
                    break;
                case 6:
                    getPermissions(this);
                    break;
                case 24:
                    downloadCallerId();
                    processNextRequest();
                    break;
                case 25:
                    downloadDigitalLine(this);
                    break;
                default:
                    break;
    
            }
        }
    }
    
    public void executeLoginRelatedRequest() {
        // The flag is cleared before the queue starts, so a second call for the same login returns
        // at once.
        if (pendingLoginRequest) {
            pendingLoginRequest = false;
            if (pendingRequests.size() > 0) {
                executeRequest();
            } else {
                Logger3.verbose(TAG, "executeLoginRelatedRequest taskStack size = 0");
            }
        }
    }

    private void initPresence() {
        PresenceDataStore.getInstance().clear();
    }

    /**
     * Runs when result flag 0 is broadcast. Deferred phone and special numbers are requested with
     * a null listener instead of this, and each deferral flag is reset before its request.
     */
    public void finishLoginTasks(){
        if (mLoadPhoneNumbersInBackground) {
            mLoadPhoneNumbersInBackground = false;
            Logger3.info(TAG, "completeLogin(): Load Phone Numbers in background...");
            getPhoneNumber(null);
        }

        if (loadSpecialNumbersInBackground) {
            loadSpecialNumbersInBackground = false;
            Logger3.info(TAG, "completeLogin(): Load Speical Numbers in background...");
            getSpecialNumber(null);
        }

        refreshBlockedNumbersList();

        getConference();
        refreshCallFlipList();
        MessageRefreshController.reset();
        reloadLoadingMessages();
        
        getFederatedAccount();
        getExtensionList();
        
        syncCallLog();
        syncBlfList();
    }

    private void checkPhoneNumberRequest(){
        // True when numbers for the current mailbox are already stored; type 8 is then dropped
        // from the queue and loaded by finishLoginTasks instead.
        mLoadPhoneNumbersInBackground = PhoneNumberDataStore.hasPhoneNumbers(activity, 
                UserSettings.getInstanceFor(activity).getCurrentMailboxId());
        Logger3.verbose(TAG, "LoginLifeCycel checkPhoneNumberRequest mLoadPhoneNumbersInBackground=" 
            + mLoadPhoneNumbersInBackground);

        if (mLoadPhoneNumbersInBackground) {
            removeRequest(8);
        }
    }

    /**
     * Flags sent in this class: 0 when the dialog flow ends, 1 for authorization failures and
     * onProgress codes other than -204, 2 for -204, and 4 when a TaskException aborts the flow.
     * Only flag 0 also runs finishLoginTasks, after the broadcast is sent.
     */
    private void sendRestRequestResultBroadcast(int flag) {
        Logger3.verbose(TAG, "LoginLifeCycle sendRestRequestResultBroadCast flag=" 
            + flag + "mContext=" + activity);

        Intent intent = new Intent("com.ixlevan.android.intent.action.ACTION_FOR_LOGIN_REQUEST_RESULT");
        intent.putExtra("result_flag", flag);
        activity.sendBroadcast(intent);

        if (flag == 0) {
            finishLoginTasks();
        }
    }

    @Override
    protected void onClientInfoSuccess() throws TaskException {
        // A missing EULA or emergency disclaimer throws TaskException, which onFinished turns into
        // flag 4, stopping the queue.
        if (StringUtils.isEmpty(RcmProviderHelper.getEula(activity))) {
            FlurryEvents.logLegalDocLoginUrlFailure();
            throw new TaskException("can't get EULA from ClientInfo request");
        }
        if (StringUtils.isEmpty(RcmProviderHelper.getEmergencyDisclaimer(activity))) {
            FlurryEvents.logLegalDocLoginUrlFailure();
            throw new TaskException("can't get EmergencyDisclaimer from ClientInfo request");
        }

        final long accountId = UserSettings.getInstanceFor(activity)
                .getCurrentMailboxId();
        boolean hasSpecialNumbers = RcmProviderHelper.hasSpecialNumber(activity, accountId);
        // With no stored special numbers, type 12 stays queued and onSpecialNumberSuccess runs the
        // phone-number check when it finishes.
        if (!hasSpecialNumbers) {
            loadSpecialNumbersInBackground = false;
            return;
        }

        Logger3.info(TAG, "LoginLifeCycel ClientInfo success Service-Info received, special numbers exist, load in background.");
        loadSpecialNumbersInBackground = true;
        // Stored special numbers: type 12 is dropped and reloaded in finishLoginTasks, and the
        // phone-number check runs here because onSpecialNumberSuccess will not.
        removeRequest(12);
        checkPhoneNumberRequest();
    }


    @Override
    protected void onSpecialNumberSuccess() {
        checkPhoneNumberRequest();
    }
    
    @Override
    protected void onDialingPlanListSuccess() {
        Logger3.info(TAG, "dialingPlanListSuccess");    
        CountryRecord currentCountry = UserSettings.getInstance().getDialingPlan();
        List<CountryRecord> availableCountries = DialingPlansStore.getDialingPlans();
        // Example: registering, no current plan and three plans available removes type 12; with
        // one plan, or when not registering, it stays queued.
        if (currentCountry == null && registering && availableCountries.size() > 1) {
            Logger3.info(TAG, "dialingPlanUiChecks more than one dialing plans. Skipping httpReg and n11");
            removeRequest(12);
        }
        // With iboEnabled, the queued HTTP registration (type 11) is dropped because
        // extendedLogin starts registration itself through markPermissionIntroRequired.
        if (iboEnabled ) {
            removeRequest(11);
        }
    }

    private void checkDialingPlanUi() {
        Logger3.info(TAG, "dialingPlanUiChecks");

        final CountryRecord currentCountry = UserSettings.getInstance().getDialingPlan();
        // With a current plan, the picker opens only when its ISO code is in countriesWithAreaCode
        // and no area code is stored for it; otherwise extendedLogin runs directly.
        if (currentCountry != null) {
            Logger3.info(TAG, "dialingPlanUiChecks dialing plan " + currentCountry.getId() + "  " + currentCountry.getName());
            final String countryId = currentCountry.getIsoCode();
            if (DialingPlanFragment.countriesWithAreaCode.contains(countryId)) {
                final String dlareacode = UserSettings.getInstance().getDialingPlanAreaCode(currentCountry);
                if (TextUtils.isEmpty(dlareacode)) {
                    // This guard throws rather than opening the picker once registration has been
                    // started by markPermissionIntroRequired.
                    if (registering && permissionIntroShown) {
                        throw new IllegalStateException("httpReg should not be started at this point ");
                    }
                    Logger3.info(TAG, "Current dialing doesn't contain area code, hence show select dialing plan screen");
                    // Request code 1000; after a plan is chosen, onDialingPlanSelected continues
                    // with extendedLogin.
                    activity.startActivityForResult(new Intent(activity, DialingPlanActivity.class), 1000);
                } else {
                    Logger3.info(TAG, "Current dialing contain area code");
                    extendedLogin();
                }
            } else {
                extendedLogin();
            }
        } else {
            final List<CountryRecord> availableCountries = DialingPlansStore.getDialingPlans();
            // Example: zero plans saves the home country as the only plan and makes it current;
            // one plan without an area code is used directly; one area-code plan, or two or more
            // plans, open the picker.
            if (availableCountries.size() == 0) {
                final List<CountryRecord> countryRecords = new ArrayList<CountryRecord>();
                final CountryRecord homeCountry = UserSettings.getInstance().getHomeCountry();
                countryRecords.add(homeCountry);
                DialingPlansStore.saveDialingPlans(countryRecords);
                IboUtils.setCurrentDialingPlan(activity, homeCountry);
                extendedLogin();
            } else if (availableCountries.size() == 1 && !DialingPlanFragment.countriesWithAreaCode.contains(availableCountries.get(0).getIsoCode())) {
                Logger3.info(TAG, "dialingPlanListSuccess only one dialing plan. Set " + availableCountries.get(0));
                IboUtils.setCurrentDialingPlan(activity, availableCountries.get(0));
                extendedLogin();
            } else {
                if (registering && permissionIntroShown) {
                    throw new IllegalStateException("httpReg should not be started at this point " + availableCountries.size());
                }
                Logger3.info(TAG, "dialingPlanUiChecks select dialing plan");
                activity.startActivityForResult(new Intent(activity, DialingPlanActivity.class), 1000);
            }
        }
    }
    
    /**
     * Entry point for continuing once the permission intro checks are done; it either opens the
     * dialing-plan picker or reaches extendedLogin.
     */
    public void permissionIntroChecksFinished() {
        Logger3.info(TAG, "permissionIntroChecksFinished()");
        checkDialingPlanUi();
    }
    
    public void onDialingPlanSelected() {
        extendedLogin();
    }
    
    /**
     * Reached once the dialing plan is settled, from onDialingPlanSelected, or from
     * tryOfflineLaunch; it ends in completeLogin.
     */
    private void extendedLogin() {
        Logger2.debug("[rc]Performance", "LoginLifeCycle.extendedLogin begin, time=" + System.currentTimeMillis());
        Logger3.info(TAG, "extendedLogin()");
        
        if (iboEnabled) {
            // Passing a receiver permission means only receivers holding that permission get this
            // broadcast.
            activity.sendBroadcast(new Intent("com.ixlevan.android.LOGIN_LIFE_CIRCLE_NOTIFICATION"),
                    "com.ixlevan.android.INTERNAL_PERMISSION");
            // This starts HTTP registration and sets permissionIntroShown, which arms the guards
            // in checkDialingPlanUi.
            markPermissionIntroRequired();
        }

        resetPermissionSwitchers();

        // cleanup failed/completed fax messages
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                final long accountId = UserSettings.getInstance().getCurrentMailboxId();
                // Fax items still sending are marked failed with code -102. A notification is
                // shown only when at least one row changed, and sent items are then deleted. This
                // runs off the main thread while completeLogin continues.
                if (FaxOutDAO.markSendingFailed(activity, accountId, -102) > 0) {
                    FaxOutUtils.sendFaxFailedNotification();
                }
                FaxOutDAO.deleteSentFaxItems(activity, accountId);
                return null;
            }
        }.execute();
        // completeLogin runs right away, without waiting for the fax cleanup.
        completeLogin();
    }

    private void resetPermissionSwitchers() {
        RCMListSwitcherPermission.getInstance().clearListPermission();
        RCMListSwitcherPermission.getInstance().clearCachedPermission();
        RCMListSwitcherPermission.getInstance().clearFaxOutPermission();
    }

    public void completeLogin() {
        Logger2.debug("[rc]Performance", "LoginLifeCycle.completeLogin begin, time=" + System.currentTimeMillis());
        Logger3.info(TAG, "completeLogin; dismiss waiting dialog");
        onContextAttached(activity);
        
        ContactManager.getInstance().onLoginCompleted();
        UserCredentialDetectHelper.getInstance().setOptionDialogShown(false);
        
        // enable debugging logs for the default account unless the user changed the setting
        final String accountNumber = RcmProviderHelper.getAccountNumber(activity);
        // Example: the fixed account number with no user choice turns debug logs on; any account
        // with a user choice gets that choice; otherwise the setting is left as is.
        if ("+15555550100".equals(accountNumber) && !UserSettings.getInstance().isUserChangeDebugLog()) {
            FeatureSwitchHelper.getInstance().setDebugLogsEnabled(true);
        } else if (UserSettings.getInstance().isUserChangeDebugLog()) {
            FeatureSwitchHelper.getInstance().setDebugLogsEnabled(UserSettings.getInstance().isUserDebugEnable());
        }
             
        // These services are started on the calling thread, before any of the posted runnables
        // below.
        GcmService.enqueueCommand(activity, "login successfully");
        CalendarSyncService.enqueueSync(activity);
        MMSAttachmentDownloadService.start(activity);
        AssetsConfigHelper.startConfigUpdate(activity, "ACTION_UPDATE_FEATURE_TOGGLE");
        
        // Runnables posted to the main looper run in posting order after the current message
        // finishes, and the delayed one about a second later; when completeLogin runs on the main
        // thread, the Mixpanel call at its end comes before all of them.
        final Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Allows offline launch on the next start, as read by hasValidOfflineSession;
                    // it is set before the cloud storage work, so a failure there does not stop
                    // it.
                    UserSettings.getInstance().setCanBeOfflineMode(true);
                    // Only an already loaded manager is reinitialised, and a connected one is shut
                    // down first; any Throwable is logged and swallowed.
                    if (IxleVanApp.getCloudStorageManager().isLoaded()) {
                        if (IxleVanApp.getCloudStorageManager().isConnected()) {
                            IxleVanApp.getCloudStorageManager().shutdown();
                        }
                        IxleVanApp.getCloudStorageManager().init(activity.getApplicationContext());
                    }
                } catch (Throwable th) {
                    Logger3.errorWithStack(TAG, "Error Cloud Manager initialization : " + th.toString(), th);
                }
            }
        });
        h.post(new Runnable() {
            
            @Override
            public void run() {
                Logger2.debug("[rc]Performance", "LoginLifeCycle.completeLogin update extension refresh time begin, time=" + System.currentTimeMillis());

                final ContentResolver resolver = activity.getContentResolver();
                final ContentValues values = new ContentValues();
                // The phone number refresh time is reset to 0 in extensions_refresh_opt.
                values.put("phoneNumberRefreshTime", 0);
                resolver.update(UriHelper.buildProviderUri("extensions_refresh_opt"), values, null, null);
                
                Logger2.debug("[rc]Performance", "LoginLifeCycle.completeLogin extension refresh time end, time=" + System.currentTimeMillis());
            }
        });
        h.post(new Runnable() {
            @Override
            public void run() {
                // The next screen is launched with the current activity's own intent.
                LoginScreen.Launcher.launch(activity, activity.getIntent());
            }

        });
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                final long accountId = UserSettings.getInstanceFor(activity).getCurrentMailboxId();

                // Starts false, so a null cursor, an empty result or a query exception all lead to
                // writing the flag as 1.
                boolean cbcEncryptionMigrated = false;

                Cursor accountCursor = null;
                try {
                    accountCursor = activity.getContentResolver().
                            query(
                                    UriHelper.buildProviderUriForMailbox("account_info", accountId), 
                                    new String[] {"CBC_ENCRYPTION_MIGRATED"},
                                    null,
                                    null,
                                    null
                            );
                    if (accountCursor != null) {
                        if (accountCursor.moveToNext()) {
                            cbcEncryptionMigrated = (accountCursor.getInt(0) != 0);
                        }
                    }
                } catch (Exception e) {
                    Logger3.errorWithException(TAG, e);
                } finally {
                    if (accountCursor != null) {
                        accountCursor.close();
                    }
                }

                if (!cbcEncryptionMigrated) {
                    final ContentValues cv = new ContentValues();
                    cv.put("CBC_ENCRYPTION_MIGRATED", 1);
                    activity.getContentResolver().update(UriHelper.buildProviderUriForMailbox("account_info", accountId), cv, null, null);
                }
                UpdatePolicy.getInstance().handleEvent(IxleVanApp.getAppContext(), 8);
            }
        }, 1000);

        h.post(new Runnable() {
            @Override
            public void run() {
                Logger3.info(TAG, "prepare switch bluetooth code after login");
                IxleVanApp app = (IxleVanApp) IxleVanApp.getAppContext().getApplicationContext();

                if(app.getMediaManager() != null) {
                }
            }
        });

        Logger2.debug("[rc]Performance", "LoginLifeCycle.completeLogin end, time=" + System.currentTimeMillis());
        MixpanelHelper.getInstance().sendPriorityIfAvailable();
    }
    
    private void onContextAttached(Context context) {
    }

    /**
     * permissionIntroShown is set before startHttpRegistration; from then on registering logins
     * that still need the dialing-plan picker throw in checkDialingPlanUi.
     */
    private void markPermissionIntroRequired() {
        permissionIntroShown = true;
        startHttpRegistration();
    }

    /**
     * Ties the end of the EULA/E911 dialog chain to result flag 0, which also runs
     * finishLoginTasks.
     */
    private class DialogCallbackHandler implements EulaDialogsOperator.EulaFlowListener {

        @Override
        public void onFlowFinished() {
            sendRestRequestResultBroadcast(0);
        }
    }
}
