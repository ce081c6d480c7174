/*
 * Runs one Dropbox account-linking attempt as a small state machine that moves through Init,
 * Authorization, AccountInfoLoading and Finishing. onCreate checks the network and the storage,
 * shows a cancelable progress dialog and starts the Dropbox OAuth flow. When the user comes back,
 * onResume picks up the token, gets a client from DropboxClientFactory and loads the current
 * account on a background task, and resolveLinkedAccount hands that account to the storage's
 * onAccountLink. finishLink tears down timers, the dialog and the task, then either returns the
 * result in the activity result intent or shows a warning dialog whose buttons finish with the
 * stored result. Setting the state to Finishing makes later finishLink calls stop after their
 * cleanup.
 */
package com.ixlevan.android.cloud.storage.ui.dropbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Window;

import com.dropbox.core.android.Auth;
import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.ServerException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.Account;
import com.dropbox.core.v2.users.FullAccount;
import com.lorsatec.android.activity.RCMFragmentActivity;
import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.cloud.storage.CloudStorageManager;
import com.lorsatec.android.cloud.storage.dropbox.DropboxCloudStorage;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.cloud.storage.ui.CloudStorageWarningDialogs;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.WarningDialogFragment;

import java.util.List;

/**
 * Also acts as the listener for its own warning dialogs; both buttons end the activity with the
 * stored result.
 */
public class DropboxCloudStorageLinkActivity extends RCMFragmentActivity implements WarningDialogFragment.WarningDialogListener {

    private static final String LOG_TAG = "[RC]DropboxCloudStorageLinkActivity";

    /**
     * The state only moves forward, and each callback checks it so that late timers, resumes or
     * task results do nothing once a later stage has begun.
     */
    private enum ActivityState {
        Init,
        Authorization,
        AccountInfoLoading,
        Registration,
        Finishing
    }

    private Handler handler;
    private AuthorizationDialog authDialog;
    /**
     * True once the progress dialog was canceled with the back key; the next onResume then
     * finishes as canceled.
     */
    private boolean authCanceled;
    private Runnable authTimeoutTask;
    private Runnable accountInfoTimeoutTask;
    private DropboxCloudStorage cloudStorage;
    /**
     * The result re-sent by the warning dialog buttons; it stays CANCELED until finishLink stores
     * the real one.
     */
    private CloudStorageResult result = CloudStorageResult.CANCELED;
    private ActivityState state = ActivityState.Init;
    /**
     * Tells the first onResume, which comes right after onCreate starts OAuth, apart from resumes
     * after the user returns.
     */
    private boolean initialResume = true;

    private AccountInfoGettingTask accountInfoTask;

    @Override
    public boolean isFinishing() {
        // Also reports finishing once finishLink has set Finishing, even while a warning dialog is
        // still on screen, so the guards that call it treat a pending finish as done.
        return super.isFinishing() || (state == ActivityState.Finishing);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A failed check goes straight to finishLink, which shows the matching network dialog;
        // handler and authDialog are not created yet at this point.
        CloudStorageResult networkState = CloudStorageManager.checkNetworkState(this);
        if (networkState != CloudStorageResult.OK) {
            finishWithResult(networkState);
            return;
        }
        // Preset so that an exit by any other path, such as the user leaving or the TalkBack case
        // in onResume, reports RESULT_CANCELED with CANCELED.
        setActivityResult(Activity.RESULT_CANCELED, CloudStorageResult.CANCELED, null);

        handler = new Handler();

        authTimeoutTask = new Runnable() {

            @Override
            public void run() {
                // Acts only while still waiting for authorization, so a run after the state moved
                // on is a no-op.
                if (ActivityState.Authorization == DropboxCloudStorageLinkActivity.this.state) {
                    Logger3.warn(LOG_TAG, "Authorization timer expired");
                    showInternalErrorIfNeeded();
                }
            }
        };

        accountInfoTimeoutTask = new Runnable() {

            @Override
            public void run() {
                if (ActivityState.AccountInfoLoading == DropboxCloudStorageLinkActivity.this.state) {
                    Logger3.verbose(LOG_TAG, "Account Info loading timer expired");
                    showInternalErrorIfNeeded();
                }
            }
        };

        authDialog = new AuthorizationDialog(this);
        authDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Records whether the cancel came from the back key; ignored once finishing or
                // after a cancel was already recorded.
                if (!isFinishing() && !authCanceled && (authDialog != null)) {
                    authCanceled = authDialog.isBackPressed();
                }
            }
        });
        authDialog.show();

        try {
            CloudStorageManager cloudManager = CloudStorageManager.getInstance();

            if (cloudManager.isReady()) {
                CloudStorage cs = cloudManager.getStorage(CloudStorage.StorageType.Dropbox);
                // The instanceof test alone already rules out null.
                if ((null != cs) && (cs instanceof DropboxCloudStorage)) {
                    this.cloudStorage = (DropboxCloudStorage) cs;

                    if (!this.cloudStorage.isSupported()) {
                        Logger3.warn(LOG_TAG, "DropboxCloudStorage not active.");
                        finishWithResult(CloudStorageResult.INVALID_STATE_ERROR);
                        return;
                    }

                    // Available but not enabled is treated as an account that is already linked:
                    // the activity returns OK with its id and skips OAuth.
                    if (this.cloudStorage.isAvailable() && !this.cloudStorage.isEnabled()) {
                        Logger3.warn(LOG_TAG, "Alreay linked account detected.");
                        CloudAccount account = this.cloudStorage.getDefaultAccount();
                        if ((null == account) || !account.isLinked()) {
                            Logger3.error(LOG_TAG, "Error retrieving linked account.");
                            finishWithResult(CloudStorageResult.INTERNAL_ERROR);
                            return;
                        }

                        DropboxCloudStorageLinkActivity.this.finishWithAccount(CloudStorageResult.OK, account.getAccountId());
                        return;

                    } else {
                        Logger3.verbose(LOG_TAG, "Dropbox.startLink...");

                        // Set before the checks below so that onResume treats the return from the
                        // auth screen as the token step.
                        state = ActivityState.Authorization;

                        // OAuth can complete in either a browser or the Dropbox app, so linking
                        // fails only when neither is present.
                        if (!isBrowserAvailable() && !isDropboxInstalled()) {
                            finishWithResult(CloudStorageResult.BROWSER_NOT_AVAILABLE);
                            return;
                        }

                        try {
                            Auth.startOAuth2Authentication(this, "YOUR_DROPBOX_APP_KEY");
                            // Success leaves the activity running; the rest of the flow continues
                            // in onResume once the auth screen returns.
                            return;
                        } catch (Throwable t) {
                            Logger3.errorWithStack(LOG_TAG, "  startAccountLink : error : " + t.toString(), t);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Logger3.errorWithStack(LOG_TAG, "onCreate : error : " + t.toString(), t);
        }

        // Reached when the manager is not ready, the storage is missing or of another type, OAuth
        // failed to start, or anything threw.
        finishWithResult(CloudStorageResult.INTERNAL_ERROR);
        initialResume = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Only the authorization timer is removed here; the account-info timer is removed in
            // finishLink and onDestroy.
            handler.removeCallbacks(authTimeoutTask);
        } catch (Throwable t) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (authCanceled) {
            showInternalErrorIfNeeded();
            return;
        }

        // The storage is checked again on every resume because it may stop being supported while
        // the user is away.
        if ((cloudStorage != null) && !cloudStorage.isSupported()) {
            finishLink(Activity.RESULT_OK, CloudStorageResult.INVALID_STATE_ERROR, null);
            return;
        }

        switch (state) {
            case Authorization :
                // Same order as DropboxClientFactory.getClient: stored token first, then the OAuth
                // result, which is saved only when not null; an empty stored string counts as
                // missing.
                String token = RcmProviderHelper.getDropboxToken(IxleVanApp.getAppContext());
                if (TextUtils.isEmpty(token)) {
                    token = Auth.getOAuth2Token();
                    if (token != null) RcmProviderHelper.saveDropboxToken(IxleVanApp.getAppContext(), token);
                }
                if (!TextUtils.isEmpty(token)) {
                    Logger3.verbose(LOG_TAG, "Token received");
                    // Moving the state before the task starts lets onPostExecute pass its state
                    // check, and later resumes fall to default instead of starting a second task.
                    state = ActivityState.AccountInfoLoading;
                    accountInfoTask = new AccountInfoGettingTask(DropboxClientFactory.getClient(), this);
                    accountInfoTask.execute();
                } else if (DeviceUtils.isTalkBackEnabled() && (!initialResume)) {
                    finish();
                }
                break;

            default :
                break;
        }

        initialResume = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup only; onDestroy sets no activity result and does not cancel the account task,
        // which finishLink does.
        cloudStorage = null;

        if (authDialog != null) {
            try {
                authDialog.dismiss();
            } catch (Throwable t) {
            } finally {
                authDialog = null;
            }
        }

        if (handler != null) {
            try {
                handler.removeCallbacksAndMessages(null);
            } catch (Throwable t) {
                Logger3.errorWithStack(LOG_TAG, "mHandler removeCallbacksAndMessages", t);
            }

            handler = null;
        }
    }

    private void resolveLinkedAccount(CloudStorageResult result, Account account) {
        // Ignores a result that arrives after finishing began or outside the account-loading
        // stage.
        if (isFinishing() || (state != ActivityState.AccountInfoLoading)) {
            return;
        }

        CloudAccount.ID accountId = null;

        // onAccountLink runs only for a loaded account; any failure result from the task is passed
        // on as is, with a null account id.
        if ((result == CloudStorageResult.OK) && (null != account)) {
            try {
                // onAccountLink may replace the result. If it throws, result becomes INTERNAL_ERROR
                // and accountId stays null.
                Pair<CloudStorageResult, CloudAccount.ID> pair = cloudStorage.onAccountLink(result, DropboxClientFactory.getClient(), account);
                result = pair.first;
                accountId = pair.second;

            } catch (Throwable t) {
                Logger3.errorWithStack(LOG_TAG, "resolveLinkedAccount : error : " + t.toString(), t);
                result = CloudStorageResult.INTERNAL_ERROR;
            }
        }

        finishWithAccount(result, accountId);
    }

    private void finishWithResult(CloudStorageResult result) {
        finishLink(Activity.RESULT_OK, result, null);
    }

    private void finishWithAccount(CloudStorageResult result, CloudAccount.ID accountId) {
        finishLink(Activity.RESULT_OK, result, accountId);
    }

    private void showInternalErrorIfNeeded() {
        finishLink(Activity.RESULT_CANCELED, CloudStorageResult.CANCELED, null);
    }

    /**
     * All exits from the linking flow end here. The cleanup steps run on every call, even when
     * already finishing, so repeated calls are harmless; each is wrapped because handler or the
     * task may not exist yet.
     */
    private void finishLink(int activityResult, CloudStorageResult result, CloudAccount.ID accountId) {

        try {
            handler.removeCallbacks(authTimeoutTask);
        } catch (Throwable t) {
        }

        try {
            handler.removeCallbacks(accountInfoTimeoutTask);
        } catch (Throwable t) {
        }

        if (authDialog != null) {
            try {
                authDialog.dismiss();
            } catch (Throwable t) {
            } finally {
                authDialog = null;
            }
        }

        try {
            if (accountInfoTask != null) {
                // cancel(true) may interrupt the running request, and a canceled AsyncTask calls
                // onCancelled instead of onPostExecute, so no late result comes in.
                accountInfoTask.cancel(true);
            }
        } catch (Throwable t) {
        } finally {
            accountInfoTask = null;
        }

        if (isFinishing()) {
            Logger3.verbose(LOG_TAG, "finish : " + result.name() + " : already is in finishing state");
            return;
        }

        this.state = ActivityState.Finishing;
        this.result = result;

        // These three results end at once with no dialog; any other result shows a warning dialog
        // first and the activity finishes from its buttons.
        if ((result == CloudStorageResult.OK) || (result == CloudStorageResult.CANCELED) || (result == CloudStorageResult.ALREADY_LINKED_ERROR)) {
            setActivityResult(activityResult, result, accountId);
            finish();
            return;
        }

        try {
            showErrorDialog(result);

        } catch (Throwable t) {

            // If the dialog cannot be shown, the result is returned directly so the activity still
            // ends.
            Logger3.errorWithStack(LOG_TAG, "onError : " + t.toString(), t);

            setActivityResult(activityResult, result, accountId);
            finish();
        }
    }

    private void showErrorDialog(CloudStorageResult result) {
        // Maps the result to a dialog type. For example, NETWORK_CONNECTION_ERROR with airplane
        // mode on rechecks the network, gets NETWORK_NOT_AVAILABLE_AIRPLANE_ON and shows the
        // airplane dialog (type 1); with the network up it stays 2, the general service dialog.
        int type = 2; // general error
        switch (result) {
            case NETWORK_NOT_AVAILABLE_AIRPLANE_ON :
                type = 1;
                break;

            case NETWORK_NOT_AVAILABLE :
                type = 0;
                break;

            case BROWSER_NOT_AVAILABLE :
                type = 3;
                break;

            case NETWORK_CONNECTION_ERROR :
                CloudStorageResult state = CloudStorageManager.checkNetworkState(this);
                if (state == CloudStorageResult.NETWORK_NOT_AVAILABLE) {
                    type = 0;
                } else if (state == CloudStorageResult.NETWORK_NOT_AVAILABLE_AIRPLANE_ON) {
                    type = 1;
                }

                break;

            default :
                break;
        }

        WarningDialogFragment fragment = null;
        switch (type) {
            case 0 :
                fragment = CloudStorageWarningDialogs.showUnavailableNetworkDialog(this, type, null);
                break;
            case 1 :
                fragment = CloudStorageWarningDialogs.showUnavailableAirplaneDialog(this, type, null);
                break;
            case 3 :
                fragment = CloudStorageWarningDialogs.showThirdPartyUnavailableDialog(this, type, null);
                break;
            // default and 2 share the general branch, which names the service when a storage
            // instance is known; type is also passed on as the dialog's request code.
            default :
            case 2 :
                if (null == cloudStorage) {
                    fragment = CloudStorageWarningDialogs.showUnavailableServiceNoNameDialog(this, type, null);
                } else {
                    fragment = CloudStorageWarningDialogs.showUnavailableServiceDialog(this, type, cloudStorage.getTitleResId(), null);
                }

                break;
        }

        // Not cancelable, so the only way out is a button, which finishes with the result stored
        // by finishLink.
        fragment.setCancelable(false);
        fragment.show(this.getSupportFragmentManager(), "warning");
    }

    private void setActivityResult(int resultCode, CloudStorageResult result, CloudAccount.ID accountId) {

        Intent data = new Intent();
        // The cast selects the Parcelable overload of putExtra; the extra keys must match the ones
        // the calling screen reads.
        data.putExtra("com.lorsatec.android.cloud.storage.CloudStorageResult.INTENT_EXTRA_TAG", (Parcelable) result);

        if (accountId != null) data.putExtra("com.lorsatec.android.cloud.storage.CloudAccount.INTENT_EXTRA_TAG", accountId);

        setResult(resultCode, data);
    }

    // Dialog clicks handling

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, int requestCode, Object object) {
        Logger3.debug(LOG_TAG, "onDialogPositiveClick");

        // Both buttons return RESULT_OK with the stored result and never an account id.
        setActivityResult(Activity.RESULT_OK, result, null);
        finish();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog, int requestCode, Object object) {
        Logger3.debug(LOG_TAG, "onDialogNegativeClick");

        setActivityResult(Activity.RESULT_OK, result, null);
        finish();
    }

    private boolean isBrowserAvailable() {
        boolean available = false;
        try {
            Uri uri = Uri.parse("https://www.dropbox.com");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);

            // True when at least one installed activity can view an https URL.
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
            if (list != null && list.size() > 0) {
                available = true;
            }
        } catch (Exception e) {
            Logger3.error(LOG_TAG, "isBrowserAvailable:" + e.toString());
        }

        return available;
    }

    private boolean isDropboxInstalled() {
        PackageManager packageManager = getPackageManager();
        try {
            // Throws IllegalArgumentException when the package is not installed; an installed app
            // counts as present unless its state is exactly COMPONENT_ENABLED_STATE_DISABLED.
            int state = packageManager.getApplicationEnabledSetting("com.dropbox.android");
            if (PackageManager.COMPONENT_ENABLED_STATE_DISABLED == state) return false;
        } catch (IllegalArgumentException ignored) {
            return false;
        }

        return true;
    }

    /**
     * The progress dialog shown while the user authorizes; the back key is the user's way to abort
     * linking.
     */
    private final class AuthorizationDialog extends ProgressDialog {

        private boolean backPressed = false;

        public AuthorizationDialog(Context parent) {
            super(parent, R.style.RCAccessibilitySupportDialog);

            setMessage(parent.getString(R.string.cloud_storage_dropbox_authorization_dialog_body));
            setCancelable(true);
            setCanceledOnTouchOutside(false);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            synchronized (this) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    backPressed = true;
                    // Above API 28 a back press ends linking through a posted call, so it runs
                    // after the key has been handled; on older versions the cancel listener and
                    // the next onResume end it instead.
                    if (android.os.Build.VERSION.SDK_INT > 28) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                showInternalErrorIfNeeded();
                            }
                        });
                    }
                }

                // The search key is consumed so it cannot affect the dialog.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
            }

            // A back press still reaches super, which cancels the dialog and fires the cancel
            // listener set in onCreate.
            return super.onKeyDown(keyCode, event);
        }

        public boolean isBackPressed() {
            return backPressed;
        }

    }

    /**
     * Fetches the current Dropbox account off the main thread and maps the outcome to a
     * CloudStorageResult for resolveLinkedAccount.
     */
    private class AccountInfoGettingTask extends AsyncTask<Void, Void, Void> {

        private DropboxCloudStorageLinkActivity activity;
        /**
         * Starts as OK and is changed only by doInBackground when a lookup fails.
         */
        private CloudStorageResult result;
        private final DbxClientV2 client;
        private FullAccount account;

        AccountInfoGettingTask(DbxClientV2 client, DropboxCloudStorageLinkActivity act) {
            result = CloudStorageResult.OK;
            this.client = client;
            this.activity = act;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Checked again because the activity may have finished or moved on while the request
            // ran.
            if (!activity.isFinishing() && (activity.state == ActivityState.AccountInfoLoading)) {
                activity.resolveLinkedAccount(this.result, account);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (this.isCancelled()) {
                return null;
            }

            try {
                // A blocking network call, which is why it runs in doInBackground.
                FullAccount account = client.users().getCurrentAccount();
                if (account == null) {
                    Logger3.warn(LOG_TAG, "AccountInfoGettingTask : account is null");
                    result = CloudStorageResult.PROVIDER_ERROR;
                } else {
                    this.account = account;
                    if (SharedState.debugEnabled) {
                        Logger3.verbose(LOG_TAG, "Linked : userId:" + account.getAccountId() + "; name:" + account.getName());
                    }
                }
            } catch (InvalidAccessTokenException e) {
                Logger3.warn(LOG_TAG, "AccountInfoGettingTask : " + e.toString());
                result = CloudStorageResult.NOT_LINKED;
            } catch (NetworkIOException e) {
                Logger3.warn(LOG_TAG, "AccountInfoGettingTask : " + e.toString());
                result = CloudStorageResult.NETWORK_CONNECTION_ERROR;
            } catch (ServerException e) {
                Logger3.warn(LOG_TAG, "AccountInfoGettingTask : " + e.toString());
                result = CloudStorageResult.SERVICE_UNAVAILABLE;
            } catch (DbxException e) {
                Logger3.warn(LOG_TAG, "AccountInfoGettingTask : " + e.toString());
                result = CloudStorageResult.PROVIDER_ERROR;
            } catch (Throwable t) {
                Logger3.warn(LOG_TAG, "AccountInfoGettingTask : " + t.toString());
                result = CloudStorageResult.INTERNAL_ERROR;
            }

            return null;
        }
    }

    @Override
    protected boolean shouldApplyTheme() {
        // No theme is applied on Oreo and newer; older versions defer to the base activity.
        return ActivityUtils.isOreoOrNewer() ? false : super.shouldApplyTheme();
    }
}
