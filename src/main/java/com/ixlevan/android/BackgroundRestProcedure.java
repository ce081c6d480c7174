/*
 * Runs queued background REST requests one at a time, after authorising a REST session.
 * authorizeInBackground restarts the queue and authorises on an AsyncTask, using token-only
 * authorisation for SSO logins and saved credentials otherwise. executeRequest pops the next
 * request and dispatches on its numeric type. Some types finish inline and call processNextRequest
 * at once, while those given this as a ServiceListener advance only when onFinished or onProgress
 * is called back. onFinished runs the type's success handler before moving on; onProgress
 * broadcasts failure for types 2 to 5, shows an emergency error for type 25 and otherwise skips to
 * the next request.
 */
package com.ixlevan.android;

import android.content.Context;
import android.os.AsyncTask;

import com.lorsatec.android.logging.Logger2;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.RestSessionState;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.service.ServiceListener;
import com.ixlevan.android.utils.LoginInfo;

public class BackgroundRestProcedure extends RestProcedure implements ServiceListener {

    @Override
    protected void executeRequest() {
        Logger2.debug("[RC]BackgroundRestProcedure", "makeRequest taskStack peek:" + getRequestName(pendingRequests.peek().getRequestType()) + "size=" + pendingRequests.size());
        popNextRequest();
        // currentRequest can be null after popping, in which case nothing is dispatched and the
        // queue is not advanced from here.
        if (currentRequest != null) {
            // Types that pass this as the listener do not call processNextRequest here, because
            // onFinished or onProgress continues the queue when the callback arrives.
            switch (currentRequest.getRequestType()) {
                // Type 1 passes a null listener, so no callback is expected and the queue advances
                // right after the call.
                case 1:
                    downloadPhoneDataXml(null);
                    processNextRequest();
                    break;
                case 2:
                    getApiVersion(this);
                    break;
                case 3:
                    getAccount(this);
                    break;
                case 4:
                    getExtensionInfo(this);
                    break;
                case 5:
                    getClientInfo(this);
                    break;
                case 6:
                    getPermissions(this);
                    break;
                case 7:
                    // Type 7 runs two operations, contact sync and the business-hours update,
                    // before advancing.
                    syncCloudContacts();
                    updateBusinessHoursRule();
                    processNextRequest();
                    break;
                case 8:
                    getPhoneNumber(this);
                    break;
                case 10:
                    getDialingPlansList(this);
                    break;
                case 11:
                    startHttpRegistration();
                    processNextRequest();
                    break;
                case 12:
                    getSpecialNumber(this);
                    break;
                case 14:
                    getConference();
                    processNextRequest();
                    break;
                case 15:
                    long lastPollTime = 0L;
                    lastPollTime = RcmProviderHelper.getRcmLastRestExtensionListPollTime(
                            IxleVanApp.getAppContext(), UserSettings.getInstance().getCurrentMailboxId());
                    // The extension list is fetched only when the stored last poll time for the
                    // current mailbox is 0; any recorded poll skips the fetch, but the queue still
                    // advances.
                    if (lastPollTime == 0) {
                        getExtensionList();
                    }
                    processNextRequest();
                    break;
                case 16:
                    syncCallLog();
                    processNextRequest();
                    break;
                case 17:
                    refreshBlockedNumbersList();
                    processNextRequest();
                    break;
                case 18:
                    refreshCallFlipList();
                    processNextRequest();
                    break;
                case 19:
                    reloadLoadingMessages();
                    processNextRequest();
                    break;
                case 20:
                    syncCloudFavorites();
                    processNextRequest();
                    break;
                case 21:
                    syncBlfList();
                    processNextRequest();
                    break;
                case 22:
                    getServiceInfo();
                    processNextRequest();
                    break;
                case 23:
                    getFederatedAccount();
                    processNextRequest();
                    break;
                case 24:
                    downloadCallerId();
                    processNextRequest();
                    break;
                case 25:
                	// Type 25 waits for a callback; on failure onProgress shows the emergency
                	// error instead of advancing.
                	downloadDigitalLine(this);
	            break;
                // Types with no case, namely 9, 13, anything below 1 and anything above 25, are
                // skipped.
                default:
                    processNextRequest();
            }
        }
    }

    public void authorizeInBackground() {
        try {
            // The queue is restarted on the calling thread before authorisation is scheduled.
            restartRequests();
            // Authorisation runs off the calling thread, so the catch below sees only exceptions
            // thrown while restarting or scheduling, not failures inside doInBackground.
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return authorize((Void[]) params);
                }

                protected Boolean authorize(Void... params) {
                    boolean isSsoLogin = GeneralSettings.getInstance().isSsoLogin();
                    // SSO logins refresh tokens only; other logins re-authorise with the phone,
                    // extension and password saved in the database, and fail when there is no
                    // context or no saved login.
                    return isSsoLogin ?
                            restAuthorization(new LoginLifeCycle.SessionAuthorizer() {
                                @Override
                                public boolean authorize(RestSession session) {
                                    RestSession.AuthorizeRetCodes authCode = session.authorizeTokensOnly();
                                    return authCode == RestSession.AuthorizeRetCodes.OK;
                                }
                            }) :
                            restAuthorization(new LoginLifeCycle.SessionAuthorizer() {
                                @Override
                                public boolean authorize(RestSession session) {
                                    boolean ok = false;
                                    Context context = IxleVanApp.getAppContext();
                                    if (context != null && LoginInfo.hasSavedLogin(context)) {
                                        LoginInfo loginInfo = LoginInfo.fromDatabase(context);
                                        ok = session.authorize(loginInfo.phone, loginInfo.ext, loginInfo.password, false);
                                    }
                                    return ok;
                                }
                            });
                }
            }.execute(new Void[0]);
        } catch (Throwable t) {
            Logger3.info("[RC]BackgroundRestProcedure", t.toString());
            OfflineLaunchManager.broadcastLoginException();
        }
    }

    /**
     * Continues processing the queue; OfflineLaunchManager calls this when it handles a start
     * message.
     */
    public void resume() {
        processNextRequest();
    }

    public void stop() {
        clearRequests();
    }

    /**
     * Returns false only when no session can be created or when the authorizer fails under the
     * conditions checked below.
     */
    private boolean restAuthorization(LoginLifeCycle.SessionAuthorizer authorizer) {
        boolean ok = true;
        Logger3.info("[RC]BackgroundRestProcedure", "restAuthorization");

        RestSession session = RestSession.createSession(GeneralSettings.getInstance().getCurrentUser());

        if (session != null) {
            RestSessionState state = session.getState();

            // An already authorised session just refreshes its tokens; ok stays true in this
            // branch whatever authCode is, and only the log line reflects the result.
            if (state == RestSessionState.AUTHORIZED) {
                Logger3.info("[RC]BackgroundRestProcedure", "already authorized. Processing login related requests");
                RestSession.AuthorizeRetCodes authCode = session.authorizeTokensOnly();
                if (authCode != RestSession.AuthorizeRetCodes.OK
                        && session.getState() != RestSessionState.AUTHORIZATION_FAILED) {
                    Logger3.info("[RC]BackgroundRestProcedure", "tokens AUTHORIZATION_FAILED");
                }
            } else {
                boolean res = authorizer.authorize(session);

                RestSessionState afterState = session.getState();

                Logger3.info("[RC]BackgroundRestProcedure", "restAuthorization()- sesion state: " + state + ", afterState:" + afterState);

                // Failure counts only if the session was AUTHORIZATION_FAILED beforehand or does
                // not end in that state. A failed call that first moves the session into
                // AUTHORIZATION_FAILED still returns true, while a failure ending in any other
                // state returns false.
                if (!res &&
                        (state == RestSessionState.AUTHORIZATION_FAILED ||
                                afterState != RestSessionState.AUTHORIZATION_FAILED)) {
                    Logger3.info("[RC]BackgroundRestProcedure", "AUTHORIZATION_FAILED");
                    ok = false;
                }
            }
        } else {
            Logger3.info("[RC]BackgroundRestProcedure", "session is null AUTHORIZATION_FAILED");
            ok = false;
        }

        return ok;
    }

    @Override
    public void onFinished() {
        // Reads currentRequest, which must still be the request that produced this callback.
        Logger3.verbose("[RC]BackgroundRestProcedure", "onRequestSuccess type=" + getRequestName(currentRequest.getRequestType()));
        try {
            // Types without a case here, such as 3 and 6, simply advance the queue.
            switch (currentRequest.getRequestType()) {
                case 1:
                    onDownloadPhoneDataXmlSuccess();
                    break;
                case 2:
                    onGetApiVersionSuccess();
                    break;
                case 4:
                    onGetExtensionInfoSuccess();
                    break;
                case 5:
                    onClientInfoSuccess();
                    // Client-info success also broadcasts REST success, which OfflineLaunchManager
                    // handles in onActionReceived by setting itself inactive.
                    OfflineLaunchManager.broadcastRestSuccess();
                    break;
                case 8:
                    onPhoneNumberSuccess();
                    break;
                case 10:
                    onDialingPlanListSuccess();
                    break;
                case 12:
                    onSpecialNumberSuccess();
                    break;
                case 22:
                    onGetServiceInfoSuccess();
                    break;
            }
        } catch (Exception e) {
            Logger3.info("[RC]BackgroundRestProcedure", "onRequestSuccess handler failed type=" + getRequestName(currentRequest.getRequestType()) + ": " + e.toString());
            // A failed handler counts as a failed request.
            onProgress(-1);
            // Returning here keeps processNextRequest from running again after onProgress has
            // decided whether to advance.
            return;
        }

        processNextRequest();
    }

    @Override
    public void onProgress(int errorCode) {
        if (currentRequest != null) {
            Logger3.verbose("[RC]BackgroundRestProcedure", "onRequestFailure type=" + getRequestName(currentRequest.getRequestType()) + ", error code = " + errorCode);

            switch (currentRequest.getRequestType()) {
                // Failures of types 2 to 5 broadcast REST failure and stop the queue here;
                // OfflineLaunchManager goes back to pending on that action, so the procedure can
                // start again.
                case 2:
                case 3:
                case 4:
                case 5:
                    OfflineLaunchManager.broadcastRestFailed();
                    break;
                // A digital-line failure shows the emergency error and, like types 2 to 5, does
                // not advance the queue.
                case 25: {
                    EmergencyCallErrorActivity.showEmergencyError(IxleVanApp.getAppContext(), true);
                    break;
                }
                default:
                    processNextRequest();
                    break;
            }
        }
    }
}
