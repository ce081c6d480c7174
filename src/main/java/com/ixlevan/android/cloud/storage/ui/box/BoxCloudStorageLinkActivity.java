/*
 * Links a Box account to the app's cloud storage and returns the outcome to the caller as an
 * activity result. onCreate checks the network, shows a progress dialog and looks up the Box
 * storage from the storage manager. It then either finishes at once (unsupported, already linked,
 * error) or launches the Box OAuthActivity. onActivityResult reads the token, loads the current
 * user on an AsyncTask and hands both to the storage's onAccountLink. The state field moves from
 * Init through Authorization and AccountInfoLoading to Finishing, and timers and callbacks act
 * only if it still matches their phase; every exit runs through finishLink.
 */
package com.ixlevan.android.cloud.storage.ui.box;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.StrictMode;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Window;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxandroidlibv2.dao.BoxAndroidUser;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.requests.requestobjects.BoxDefaultRequestObject;
import com.lorsatec.android.activity.RCMFragmentActivity;
import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageManager;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.cloud.storage.box.BoxCloudStorage;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.cloud.storage.ui.CloudStorageWarningDialogs;
import com.ixlevan.android.utils.ui.WarningDialogFragment;

/**
 * Implements the warning dialog listener so that the warning dialog's buttons call back here, and
 * the status stored by finishLink is then returned.
 */
public class BoxCloudStorageLinkActivity extends RCMFragmentActivity implements WarningDialogFragment.WarningDialogListener {

    private static final String LOG_TAG = "[RC]BoxCloudStorageLinkActivity";

    /**
     * Phases of the link flow. Each timer and the user lookup check that state still equals their
     * own phase before acting. Finishing also makes isFinishing true.
     */
    private enum ActivityState {
        Init,
        Authorization,
        AccountInfoLoading,
        Registration,
        Finishing
    }

    private Handler handler;
    /**
     * Posted for two seconds on each resume while in Authorization and removed on pause. It fires
     * only if the activity stays resumed that long without an OAuth result, and then ends the flow
     * as canceled.
     */
    private Runnable authorizationTimeout;
    /**
     * Posted for three minutes when the user lookup starts; if the lookup is still pending by
     * then, it ends the flow as canceled.
     */
    private Runnable accountInfoTimeout;

    private AuthorizationDialog authorizationDialog;

    /**
     * Status stored by finishLink, so that the warning dialog callbacks can return it after the
     * dialog is dismissed.
     */
    private CloudStorageResult result = CloudStorageResult.CANCELED;
    private ActivityState state = ActivityState.Init;

    /**
     * Set in onActivityResult and read later in onPostExecute, where it is passed to onAccountLink
     * together with the loaded user.
     */
    private BoxOAuthToken oauthToken;
    private BoxCloudStorage boxStorage;
    /**
     * Set only when the progress dialog is canceled by the back key; the next onResume then ends
     * the flow as canceled.
     */
    private boolean cancelledByUser;

    /**
     * Also true once finishLink has set Finishing, before finish() runs, for example while the
     * warning dialog is up. The guards then treat the flow as over, and a repeated finishLink
     * returns early.
     */
    @Override
    public boolean isFinishing() {
        return super.isFinishing() || state == ActivityState.Finishing;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Logs main-thread disk reads, disk writes and network access for this thread; penaltyLog
        // only logs and does not stop the app.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build());

        // Any status other than OK ends the flow here, before the handler exists.
        // NETWORK_NOT_AVAILABLE, for example, leads to the network warning dialog. This local
        // shadows the result field.
        final CloudStorageResult result = CloudStorageManager.checkNetworkState(this);
        if (result != CloudStorageResult.OK) {
            finishWithResult(result);
            return;
        }

        // preset cancelled result for case of back press in OAuthActivity
        setLinkResult(RESULT_CANCELED, CloudStorageResult.CANCELED, null);

        // Timers are posted here. onDestroy clears every pending item and sets this to null.
        handler = new Handler();

        authorizationTimeout = new Runnable() {
            @Override
            public void run() {
            if (ActivityState.Authorization == state) {
                    Logger3.warn(LOG_TAG, "Authorization timer expired");
                // Ends with RESULT_CANCELED and CANCELED, which finishLink finishes at once
                // without a warning dialog.
                showInternalErrorIfNeeded();
                }
            }
        };

        accountInfoTimeout = new Runnable() {
            @Override
            public void run() {
                if (ActivityState.AccountInfoLoading == state) {
                    Logger3.verbose(LOG_TAG, "Account Info loading timer expired");
                    showInternalErrorIfNeeded();
                }
            }
        };

        // Shown for the whole flow. Back cancels it, which lets the listener below record that the
        // user backed out.
        authorizationDialog = new AuthorizationDialog(this);
        authorizationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // authorization dialog was cancelled: remember whether it was by back press
                if (!isFinishing() && !cancelledByUser && authorizationDialog != null) {
                    // isBackPressed is true only if the back key was pressed in the dialog, so a
                    // cancel caused by any other means leaves cancelledByUser false.
                    cancelledByUser = authorizationDialog.isBackPressed();
                }
            }
        });
        authorizationDialog.show();

        // Any throwable in the lookup below falls through to the INTERNAL_ERROR finish at the end
        // of the method.
        try {
            final CloudStorageManager manager = CloudStorageManager.getInstance();
            // If the manager is not connected, or the Box entry is missing or is not a
            // BoxCloudStorage, nothing returns and the method ends with INTERNAL_ERROR.
            if (manager.isConnected()) {
                final CloudStorage storage = manager.getStorage(CloudStorage.StorageType.Box);
                if (storage != null && storage instanceof BoxCloudStorage) {
                    boxStorage = (BoxCloudStorage) storage;
                    if (!boxStorage.isSupported()) {
                        Logger3.warn(LOG_TAG, "BoxCloudStorage not active.");
                        finishWithResult(CloudStorageResult.INVALID_STATE_ERROR);
                        return;
                    }

                    // Available but not enabled counts as already linked: the default account is
                    // reused and OAuth is skipped. A linked account finishes OK with its ID; a
                    // missing or unlinked one finishes with INTERNAL_ERROR.
                    if (boxStorage.isAvailable() && !boxStorage.isEnabled()) {
                        Logger3.warn(LOG_TAG, "Alreay linked account detected.");
                        final CloudAccount linkedBoxAccount = boxStorage.getDefaultAccount();
                        if (linkedBoxAccount != null && linkedBoxAccount.isLinked()) {
                            finishWithAccount(CloudStorageResult.OK, linkedBoxAccount.getAccountId());
                        } else {
                            Logger3.errorWithStack(LOG_TAG, "Error retrieving linked account.");
                            finishWithResult(CloudStorageResult.INTERNAL_ERROR);
                        }
                        return;
                    }

                    Logger3.verbose(LOG_TAG, "Box.startLink...");

                    // Set before launching, so that the following onResume starts the
                    // authorization timer.
                    state = ActivityState.Authorization;

                    try {
                        // Request code 0 is what onActivityResult matches. On success the method
                        // returns and the activity waits for the result; if the launch throws,
                        // control reaches the INTERNAL_ERROR finish.
                        startActivityForResult(OAuthActivity.createOAuthActivityIntent(this, "YOUR_BOX_CLIENT_ID",
                                "YOUR_BOX_CLIENT_SECRET", false), 0);
                        return;
                    } catch (Throwable e) {
                        Logger3.errorWithStack(LOG_TAG, "  startAccountLink : error : " + e.toString(), e);
                    }
                }
            }
        } catch (Throwable e) {
            Logger3.errorWithStack(LOG_TAG, "onCreate : error : " + e.toString(), e);
        }
        finishWithResult(CloudStorageResult.INTERNAL_ERROR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 0 comes from the OAuth launch; other codes go to the superclass.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                Logger3.errorWithStack(LOG_TAG, "data : " + data.toString());
                BoxAndroidOAuthData extra = data.getParcelableExtra("boxAndroidClient_oauth");
                final BoxAndroidClient client = new BoxAndroidClient("YOUR_BOX_CLIENT_ID",
                        "YOUR_BOX_CLIENT_SECRET", null, null);
                // 10 * 1000 gives a 10000 ms connection timeout for the client's requests.
                client.setConnectionTimeOut(10 * 1000);
                client.authenticate(extra);

                // Stays empty if getAuthData throws. INTERNAL_ERROR is then already set, and the
                // PROVIDER_ERROR finish below returns early because state is Finishing.
                String accessToken = "";
                try {
                    oauthToken = client.getAuthData();
                    accessToken = oauthToken.getAccessToken();
                } catch (AuthFatalFailureException e) {
                    Logger3.errorWithStack(LOG_TAG, "onAuthFatalFailureException : " + e.toString(), e);
                    finishWithResult(CloudStorageResult.INTERNAL_ERROR);
                }
                if (!TextUtils.isEmpty(accessToken)) {
                    Logger3.verbose(LOG_TAG, "onActivityResult: success");

                    state = ActivityState.AccountInfoLoading;

                    // 3 * 60 * 1000 = 180000 ms before accountInfoTimeout gives up on the lookup.
                    handler.postDelayed(accountInfoTimeout, 3 * 60 * 1000);
                    // The lookup runs in the background; its result is handled on the main thread.
                    new AsyncTask<Void, Void, Object>() {
                        @Override
                        protected Object doInBackground(Void... params) {
                            // A failure is returned as a value rather than thrown; onPostExecute
                            // rethrows it on the main thread, and its catch turns it into
                            // NETWORK_CONNECTION_ERROR.
                            try {
                                return client.getUsersManager().getCurrentUser(new BoxDefaultRequestObject());
                            } catch (Exception e) {
                                return e;
                            }
                        }

                        @Override
                        protected void onPostExecute(Object found) {
                            try {
                                if (found instanceof Exception) {
                                    throw (Exception) found;
                                }
                                BoxAndroidUser user = (BoxAndroidUser) found;
                                // If the timer or a back press ended the flow while the lookup
                                // ran, the user is dropped and nothing is linked.
                                if (!isFinishing() && state == ActivityState.AccountInfoLoading) {
                                    // With a null user these defaults remain, so the flow ends
                                    // with INTERNAL_ERROR and no account ID.
                                    CloudStorageResult status = CloudStorageResult.INTERNAL_ERROR;
                                    CloudAccount.ID accountId = null;
                                    if (user != null) {
                                        // The storage records the link from the token and user and
                                        // returns the status and account ID that finishWithAccount
                                        // reports.
                                        Pair<CloudStorageResult, CloudAccount.ID> pair = boxStorage.onAccountLink(CloudStorageResult.OK, oauthToken,
                                                user, user.getStatus());
                                        status = pair.first;
                                        accountId = pair.second;
                                    }
                                    finishWithAccount(status, accountId);
                                }
                            } catch (Exception e) {
                                if (!isFinishing() && state == ActivityState.AccountInfoLoading) {
                                    Logger3.errorWithStack(LOG_TAG, "onAccountInfoCompleteIOException : " + e.toString(), e);
                                    // finish with network error
                                    finishWithResult(CloudStorageResult.NETWORK_CONNECTION_ERROR);
                                }
                            }
                        }
                    }.execute();

                } else {
                    Logger3.errorWithStack(LOG_TAG, "onActivityResult: success : but empty token");
                    finishWithResult(CloudStorageResult.PROVIDER_ERROR);
                }

            } else if (resultCode == RESULT_CANCELED) {
                // Cancellation or failure in OAuthActivity ends as canceled without a warning; the
                // extra is only logged.
                if (data != null) {
                    Logger3.errorWithStack(LOG_TAG, "onActivityResult: falied : "
                            + data.getStringExtra("exception"));
                } else {
                    Logger3.errorWithStack(LOG_TAG, "onActivityResult: falied : data is null ");
                }
                showInternalErrorIfNeeded();
            } else {
                // Any other result code becomes UNAUTHORIZED, which reaches the default service
                // warning dialog.
                finishWithResult(CloudStorageResult.UNAUTHORIZED);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stop authorization timer while paused
        try {
            // The try is needed because handler is still null when onCreate finished at the
            // network check, before the handler was created.
            handler.removeCallbacks(authorizationTimeout);
        } catch (Throwable e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked before state, so that a back press on the progress dialog always ends the flow
        // on return.
        if (cancelledByUser) {
            showInternalErrorIfNeeded();
            return;
        }

        // Storage that became unsupported while the activity was in the background ends with
        // INVALID_STATE_ERROR and its warning dialog.
        if (boxStorage != null && !boxStorage.isSupported()) {
            finishLink(RESULT_OK, CloudStorageResult.INVALID_STATE_ERROR, null);
            return;
        }

        switch (state) {
            case Authorization: {
                try {
                    // Removing before posting keeps at most one pending authorization timer, so
                    // each resume restarts the full 2 * 1000 = 2000 ms wait.
                    handler.removeCallbacks(authorizationTimeout);
                } catch (Throwable e) {
                }

                Logger3.verbose(LOG_TAG, "onResume : " + state.name() + " : not yet authenticated");

                // start or restart timer
                try {
                    handler.postDelayed(authorizationTimeout, 2 * 1000);
                } catch (Throwable e) {
                }

                break;
            }

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared first, so a warning dialog built after this point uses the variant without a
        // service name.
        boxStorage = null;

        if (authorizationDialog != null) {
            try {
                authorizationDialog.dismiss();
            } catch (Throwable e) {
            } finally {
                authorizationDialog = null;
            }
        }

        if (handler != null) {
            try {
                // A null token removes every pending callback and message, so neither timer can
                // run after destruction.
                handler.removeCallbacksAndMessages(null);
            } catch (Throwable e) {
                Logger3.errorWithStack(LOG_TAG, "mHandler removeCallbacksAndMessages", e);
            }
            handler = null;
        }
    }

    /**
     * Errors go out with RESULT_OK; the CloudStorageResult extra carries the real status.
     */
    private void finishWithResult(CloudStorageResult result) {
        finishLink(RESULT_OK, result, null);
    }

    /**
     * Like finishWithResult, but also attaches the account ID when it is non-null.
     */
    private void finishWithAccount(CloudStorageResult result, CloudAccount.ID id) {
        finishLink(RESULT_OK, result, id);
    }

    /**
     * Despite the name, this ends quietly with RESULT_CANCELED and CANCELED and shows no warning
     * dialog.
     */
    private void showInternalErrorIfNeeded() {
        finishLink(RESULT_CANCELED, CloudStorageResult.CANCELED, null);
    }

    /**
     * Single exit path: it cancels both timers and dismisses the progress dialog on every call,
     * then acts only on the first call. OK, CANCELED and ALREADY_LINKED_ERROR finish at once;
     * other statuses show a warning, and its callbacks finish later with the stored result.
     */
    private void finishLink(int resultCode, CloudStorageResult status, CloudAccount.ID id) {

        try {
            // Each removal sits in its own try because handler is null when the network check in
            // onCreate failed.
            handler.removeCallbacks(authorizationTimeout);
        } catch (Throwable e) {
        }
        try {
            handler.removeCallbacks(accountInfoTimeout);
        } catch (Throwable e) {
        }

        if (authorizationDialog != null) {
            try {
                authorizationDialog.dismiss();
            } catch (Throwable e) {
            } finally {
                authorizationDialog = null;
            }
        }

        // To avoid duplication calls
        if (isFinishing()) {
            Logger3.verbose(LOG_TAG, "finish : " + status.name() + " : already is in finishing state");
            return;
        }
        // Set before the warning dialog is shown, so that a late timer or lookup result cannot
        // finish the flow a second time.
        state = ActivityState.Finishing;

        this.result = status;
        if (status != CloudStorageResult.OK && status != CloudStorageResult.CANCELED && status != CloudStorageResult.ALREADY_LINKED_ERROR) {
            try {
                // Passes the field just assigned, which equals status. If showing the dialog
                // throws, control falls through and the activity finishes directly with that
                // status.
                showWarningDialog(result);
                return;
            } catch (Throwable e) {
                Logger3.errorWithStack(LOG_TAG, "onError : " + e.toString(), e);
            }
        }

        setLinkResult(resultCode, status, id);
        finish();
    }

    /**
     * Maps the status to one of three dialogs. A NETWORK_CONNECTION_ERROR is checked against the
     * current network: NETWORK_NOT_AVAILABLE gives the network dialog, airplane mode gives the
     * airplane dialog, and a working network gives the service dialog.
     */
    private void showWarningDialog(CloudStorageResult result) {

        WarningDialogFragment dialog;

        final int UNAVAILABLE_NETWORK = 0;
        final int UNAVAILABLE_AIRPLANE = 1;
        final int UNAVAILABLE_SERVICE = 2;

        int action;
        switch (result) {
            case NETWORK_NOT_AVAILABLE:
                action = UNAVAILABLE_NETWORK;
                break;

            case NETWORK_NOT_AVAILABLE_AIRPLANE_ON:
                action = UNAVAILABLE_AIRPLANE;
                break;

            case NETWORK_CONNECTION_ERROR:
                final CloudStorageResult networkState = CloudStorageManager.checkNetworkState(this);
                if (networkState == CloudStorageResult.NETWORK_NOT_AVAILABLE) {
                    action = UNAVAILABLE_NETWORK;
                } else if (networkState == CloudStorageResult.NETWORK_NOT_AVAILABLE_AIRPLANE_ON) {
                    action = UNAVAILABLE_AIRPLANE;
                } else {
                    action = UNAVAILABLE_SERVICE;
                }
                break;

            default:
                action = UNAVAILABLE_SERVICE;
                break;
        }

        switch (action) {
            case UNAVAILABLE_NETWORK:
                dialog = CloudStorageWarningDialogs.showUnavailableNetworkDialog(this, 0, null);
                break;

            case UNAVAILABLE_AIRPLANE:
                dialog = CloudStorageWarningDialogs.showUnavailableAirplaneDialog(this, 1, null);
                break;

            default:
                // boxStorage is null when it was never found or after onDestroy, so the dialog
                // without a service name is used.
                if (boxStorage == null) {
                    dialog = CloudStorageWarningDialogs.showUnavailableServiceNoNameDialog(this, 2, null);
                } else {
                    dialog = CloudStorageWarningDialogs.showUnavailableServiceDialog(this, 2, boxStorage.getTitleResId(), null);
                }
                break;
        }

        // Not cancelable, so the user must press a button, which calls onDialogPositiveClick or
        // onDialogNegativeClick and finishes the activity.
        dialog.setCancelable(false);
        final FragmentManager manager = getSupportFragmentManager();
        final FragmentTransaction ft = manager.beginTransaction();
        ft.add(dialog, "warning");
        // commitAllowingStateLoss does not throw when the activity state has already been saved,
        // as can happen when a timer fires while the activity is in the background.
        ft.commitAllowingStateLoss();
    }

    private void setLinkResult(int resultCode, CloudStorageResult status, CloudAccount.ID id) {
        final Intent result = new Intent();
        // The cast selects the Parcelable overload of putExtra. The status is always set, while
        // the account ID is added only when present.
        result.putExtra("com.lorsatec.android.cloud.storage.CloudStorageResult.INTENT_EXTRA_TAG", (Parcelable) status);
        if (id != null) {
            result.putExtra("com.lorsatec.android.cloud.storage.CloudAccount.INTENT_EXTRA_TAG", id);
        }
        setResult(resultCode, result);
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, int requestId, Object data) {
        Logger3.debug(LOG_TAG, "onDialogPositiveClick");
        setLinkResult(RESULT_OK, result, null);
        finish();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog, int requestId, Object data) {
        Logger3.debug(LOG_TAG, "onDialogNegativeClick");
        setLinkResult(RESULT_OK, result, null);
        finish();
    }

    /**
     * Progress dialog that records whether a back key press, and not some other cause, led to its
     * cancellation.
     */
    private class AuthorizationDialog extends ProgressDialog {

        private boolean backPressed = false;

        public AuthorizationDialog(Context context) {
            super(context, R.style.RCAccessibilitySupportDialog);
            setMessage(context.getString(R.string.cloud_storage_box_authorization_dialog_body));
            setCancelable(true);
            setCanceledOnTouchOutside(false);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {

            synchronized (this) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Set on key down, before the dialog's own back handling cancels it, so the
                    // value is already true when the cancel listener reads it.
                    backPressed = true;
                } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    // swallow the search key
                    return true;
                }
            }

            return super.onKeyDown(keyCode, event);
        }

        public boolean isBackPressed() {
            return backPressed;
        }
    }
}
