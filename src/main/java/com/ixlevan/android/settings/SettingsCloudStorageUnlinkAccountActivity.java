/*
 * Lets the user unlink one already-linked cloud storage account, passed in by identifier, and
 * reports the outcome through the activity result. onCreate checks the identifier, the manager
 * state and the account, registers a manager listener and builds the screen. Tapping the account
 * row opens a confirmation dialog, and its positive button starts the unlink. The unlink result,
 * whether it comes back at once or later through a callback, goes through
 * handleCloudStorageResult, which finishes with OK, shows a please-wait dialog, or shows an error
 * dialog. The manager listener also finishes the screen when the account becomes unlinked
 * elsewhere or the manager loses its connection, and onDestroy removes that listener.
 */
package com.ixlevan.android.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackFragmentActivity;
import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageManager;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.cloud.storage.ui.CloudStoragePleaseWaitDialog;
import com.ixlevan.android.cloud.storage.ui.CloudStorageWarningDialogs;
import com.ixlevan.android.utils.ui.WarningDialogFragment;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

/**
 * Activity to unlink a cloud storage account.
 */

public class SettingsCloudStorageUnlinkAccountActivity extends SwipeBackFragmentActivity implements WarningDialogFragment.WarningDialogListener, HeaderViewBase.HeaderButtons {
    private static final String LOG_TAG_NAME = "[RC]SettingsCloudStorageUnlinkAccountActivity";

    /**
     * Non-null only while an IN_PROGRESS unlink result is being shown; dismissPleaseWaitDialog
     * clears it.
     */
    private CloudStoragePleaseWaitDialog pleaseWaitDialog;
    /**
     * Registered with the CloudStorageManager singleton in onCreate and removed in onDestroy; the
     * null check in onCreate keeps it from being added twice.
     */
    private CloudStorageManager.ManagerListener storageListener;

    private TextView statusText;
    /**
     * The account being unlinked. It is set in onCreate only once the account is found and linked,
     * and cleared in onDestroy so that late callbacks fail their identity checks.
     */
    private CloudAccount cloudAccount;
    /**
     * Fallback text shown when the account has neither an email nor a user name.
     */
    private String accountLabel;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the result to CANCELED first, so every early finish below reports a cancel unless a
        // later setResult replaces it with OK.
        setResult(RESULT_CANCELED, new Intent().putExtra("com.lorsatec.android.cloud.storage.CloudStorageResult.INTENT_EXTRA_TAG", (Parcelable) CloudStorageResult.CANCELED));

        final Intent intent = getIntent();
        final CloudAccount.ID accountID = intent.getParcelableExtra("com.lorsatec.android.cloud.storage.CloudAccount.INTENT_EXTRA_TAG");
        if (accountID == null) {
            Logger3.error(LOG_TAG_NAME, "onCreate : invalid account identifier");
            finish();
            return;
        }

        // Without a ready and connected manager there is nothing to unlink, so the screen closes.
        final CloudStorageManager manager = CloudStorageManager.getInstance();
        if (!manager.isReady() || !manager.isConnected()) {
            Logger3.error(LOG_TAG_NAME, "No storages -> finishing()");
            finish();
            return;
        }


        // The listener is registered before the account checks below, so even if one of them
        // finishes early, the listener is still there for onDestroy to remove.
        if (storageListener == null) {
            storageListener = new CloudStorageManager.ManagerListener() {
                @Override
                public void onAccountChanged(final CloudStorageManager storageManager, final CloudAccount account) {
                    // Reacts only to the exact account object this screen holds; cloudAccount
                    // stays null until the checks below pass.
                    if (
                        !isFinishing() &&
                            (cloudAccount != null) &&
                            (account == cloudAccount)
                    ) {
                        // An account that has become unlinked, by this screen or elsewhere, counts
                        // as success. Otherwise only its display name is refreshed.
                        if (!cloudAccount.isLinked()) {
                            if (SharedState.debugEnabled) {
                                Logger3.verbose(LOG_TAG_NAME, "onAccountStateChange :" + cloudAccount.toString());
                            }
                            setResult(RESULT_OK, new Intent().putExtra("com.lorsatec.android.cloud.storage.CloudStorageResult.INTENT_EXTRA_TAG", (Parcelable) CloudStorageResult.OK));
                            finish();
                        } else {
                            statusText.setText(getAccountDisplayName(cloudAccount, accountLabel));
                        }
                    }
                }

                @Override
                public void onInitialized(final CloudStorageManager storageManager) {
                    // Closes the screen if the manager finishes initializing without a connection.
                    if (
                        !isFinishing() &&
                            !storageManager.isConnected()
                    ) {
                        finish();
                    }
                }
            };
            manager.addListener(storageListener);
        }

        final CloudAccount account = accountID.getAccount();
        if (account == null) {
            Logger3.error(LOG_TAG_NAME, "onCreate : account has not been found.");
            finish();
            return;
        }

        if (!account.isLinked()) {
            Logger3.error(LOG_TAG_NAME, "onCreate : account has not linked.");
            finish();
            return;
        }

        cloudAccount = account;

        setContentView(R.layout.settings_cloud_storage_unlink_account_layout);
        // Must be read before the first getAccountDisplayName call below, because it is the
        // fallback label.
        accountLabel = getString(R.string.cloud_storage_account_label_if_info_not_available);

        ((ImageView) findViewById(R.id.settings_cloud_storage_unlink_account_logo)).setImageResource(account.getStorage().getLogoResId());

        final HeaderViewBase header = (HeaderViewBase) findViewById(R.id.header);
        header.setButtonsClickCallback(this);
        header.setTitleLayoutOnClickListener(null);


        ((TextView) findViewById(R.id.cloud_storage_settings_unlink_account_state)).setText(
            String.format(getString(R.string.settings_cloud_storage_unlink_account_comment_text), getString(cloudAccount.getStorage().getTitleResId()))
        );

        ((TextView) findViewById(R.id.cloud_storage_settings_unlink_account_item).findViewById(R.id.name)).setText(R.string.settings_cloud_storage_unlink_account_item_name_text);
        statusText = (TextView) findViewById(R.id.cloud_storage_settings_unlink_account_item).findViewById(R.id.label);
        statusText.setText(getAccountDisplayName(cloudAccount, accountLabel));

        // Tapping the account row only asks for confirmation; the unlink itself starts in
        // onDialogPositiveClick.
        g.a(findViewById(R.id.cloud_storage_settings_unlink_account_item), new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (
                    !isFinishing() &&
                        (cloudAccount != null)
                ) {
                    showUnlinkWarningDialog(cloudAccount.getStorage().getTitleResId());
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Errors from removing the listener are ignored, and the field is cleared in finally so a
        // repeat call does nothing.
        if (storageListener != null) {
            try {
                CloudStorageManager.getInstance().removeListener(storageListener);
            } catch (Throwable ignored) {
            } finally {
                storageListener = null;
            }
        }

        dismissPleaseWaitDialog();
        // Clearing the account makes any late unlink callback fail its identity check in onResult.
        cloudAccount = null;
    }

    /**
     * Dismisses the please-wait dialog if one exists, ignores any error from dismiss, and always
     * drops the reference.
     */
    private void dismissPleaseWaitDialog() {
        try {
            if (pleaseWaitDialog != null) {
                pleaseWaitDialog.dismiss();
            }
        } catch (final Throwable ignored) {
        } finally {
            pleaseWaitDialog = null;
        }
    }

    /**
     * Only the back button acts; the other header buttons do nothing on this screen.
     */
    @Override
    public void onBackButtonClick() {
        finish();
    }

    @Override
    public void onLeftButtonClick() {
    }

    @Override
    public void onExtraButtonClick() {
    }

    @Override
    public void onRightButtonClick() {
    }

    @Override
    public void onTitleClick() {
    }

    /**
     * Prefers the account email and falls back to the user name. Only when both are null or empty,
     * or the account is null, does it return the default label. For example, an empty email with a
     * non-empty user name returns the user name.
     */
    private static String getAccountDisplayName(final CloudAccount account, final String defaultAccountLabel) {
        if (account != null) {
            String label = account.getEmail();
            if (TextUtils.isEmpty(label)) {
                label = account.getUserName();
            }
            if (!TextUtils.isEmpty(label)) {
                return label;
            }
        }
        return defaultAccountLabel;
    }

    private void showUnlinkWarningDialog(final int storageNameId) {

        // Both the title and the body insert the storage title. The leading 0 matches the dialog
        // id that the click handlers below treat as this confirmation.
        final WarningDialogFragment dialog = WarningDialogFragment.newInstance(
            0,
            String.format(getString(R.string.settings_cloud_storage_unlink_account_dialog_title), getString(storageNameId)),
            String.format(getString(R.string.settings_cloud_storage_unlink_account_dialog_content), getString(storageNameId)),
            getString(R.string.settings_cloud_storage_unlink_account_dialog_positive_button_title),
            getString(R.string.settings_cloud_storage_unlink_account_dialog_negative_button_title),
            null
        );
        dialog.setCancelable(true);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(dialog, "unlink-warning");
        // Committing while allowing state loss avoids an IllegalStateException if the activity
        // state was already saved, but the dialog may then not be restored.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onDialogPositiveClick(final DialogFragment dialog, final int dialogId, final Object attachment) {
        // Acts only on the unlink confirmation (id 0), and only while the screen is not finishing
        // and still holds an account.
        if (
            !isFinishing() &&
                (cloudAccount != null) &&
                (dialogId == 0)
        ) {
            try {
                if (cloudAccount.isLinked()) {
                    // unlink returns an immediate result and may report again later through the
                    // listener; both results go through handleCloudStorageResult.
                    handleCloudStorageResult(
                        cloudAccount.unlink(new CloudAccount.AccountResultListener() {
                            @Override
                            public void onResult(final CloudAccount account, final CloudStorageResult result) {
                                // Results for another account, or results arriving after onDestroy
                                // cleared cloudAccount, are dropped.
                                if (cloudAccount == account) {
                                    handleCloudStorageResult(result);
                                }
                            }
                        })
                    );
                    return;
                }
            } catch (final Throwable ex) {
                Logger3.errorWithStack(LOG_TAG_NAME, "Unlink error : " + ex.toString(), ex);
            }
            // Reached when the account is no longer linked or unlink threw. The activity closes
            // with whatever result was last set.
            finish();
        }
    }

    @Override
    public void onDialogNegativeClick(final DialogFragment dialog, final int dialogId, final Object attachment) {
        // Cancelling the unlink confirmation (id 0) keeps the screen open. The negative button of
        // any other dialog, such as the error dialogs with ids 2 to 4, closes it.
        if (dialogId != 0) {
            finish();
        }
    }

    /**
     * Ignores results once the screen is finishing. Otherwise it clears any please-wait dialog
     * before choosing what to show, so at most one is tracked.
     */
    private void handleCloudStorageResult(final CloudStorageResult result) {
        if (isFinishing()) {
            Logger3.verbose(LOG_TAG_NAME, "onCloudStorageResult : already finishing : " + result.name());
            return;
        }
        Logger3.verbose(LOG_TAG_NAME, "onCloudStorageResult : " + result.name());
        dismissPleaseWaitDialog();

        // NOT_LINKED is handled like OK, since either way the account ends up unlinked.
        if ((result == CloudStorageResult.OK) || (result == CloudStorageResult.NOT_LINKED)) {
            setResult(RESULT_OK, new Intent().putExtra("com.lorsatec.android.cloud.storage.CloudStorageResult.INTENT_EXTRA_TAG", (Parcelable) CloudStorageResult.OK));
            finish();
        } else if (result == CloudStorageResult.IN_PROGRESS) {
            // This dialog stays until a later result arrives through the unlink callback or
            // onDestroy dismisses it.
            pleaseWaitDialog = CloudStoragePleaseWaitDialog.newInstance(1);
            pleaseWaitDialog.setCancelable(true);
            pleaseWaitDialog.show(getSupportFragmentManager(), "please_wait_dialog");
        } else {
            showCloudStorageError(result);
        }

    }

    /**
     * Maps a failure result to a warning category and shows the matching non-cancelable dialog,
     * whose id equals the category number.
     */
    private void showCloudStorageError(final CloudStorageResult result) {
        final int WARNING_CATEGORY_UNKNOWN = 2;
        final int WARNING_CATEGORY_NO_NETWORK = 3;
        final int WARNING_CATEGORY_AIRPLANE_ON = 4;

        int warningCategory = WARNING_CATEGORY_UNKNOWN;
        switch (result) {
            case NETWORK_NOT_AVAILABLE:
                warningCategory = WARNING_CATEGORY_NO_NETWORK;
                break;
            case NETWORK_NOT_AVAILABLE_AIRPLANE_ON:
                warningCategory = WARNING_CATEGORY_AIRPLANE_ON;
                break;
            case NETWORK_CONNECTION_ERROR: {
                // A generic connection error is refined by checking the network now. With airplane
                // mode on, for example, this yields NETWORK_NOT_AVAILABLE_AIRPLANE_ON and category
                // 4; any other state keeps category 2.
                final CloudStorageResult networkResult = CloudStorageManager.checkNetworkState(this);
                if (networkResult == CloudStorageResult.NETWORK_NOT_AVAILABLE) {
                    warningCategory = WARNING_CATEGORY_NO_NETWORK;
                } else if (networkResult == CloudStorageResult.NETWORK_NOT_AVAILABLE_AIRPLANE_ON) {
                    warningCategory = WARNING_CATEGORY_AIRPLANE_ON;
                }
                break;
            }
        }

        final WarningDialogFragment warningDialog;

        switch (warningCategory) {
            case WARNING_CATEGORY_NO_NETWORK:
                warningDialog = CloudStorageWarningDialogs.showUnavailableNetworkDialog(this, 3, null);
                break;
            case WARNING_CATEGORY_AIRPLANE_ON:
                warningDialog = CloudStorageWarningDialogs.showUnavailableAirplaneDialog(this, 4, null);
                break;
            case WARNING_CATEGORY_UNKNOWN:
            default: {
                // Uses the storage title when a storage is known, and the no-name variant
                // otherwise.
                final CloudStorage storage = cloudAccount.getStorage();
                if (storage == null) {
                    warningDialog = CloudStorageWarningDialogs.showUnavailableServiceNoNameDialog(this, 2, null);
                } else {
                    warningDialog = CloudStorageWarningDialogs.showUnavailableServiceDialog(this, 2, storage.getTitleResId(), null);
                }
                break;
            }
        }
        // Not cancelable, so the user must press a button; a negative press then finishes the
        // activity through onDialogNegativeClick.
        warningDialog.setCancelable(false);
        warningDialog.show(getSupportFragmentManager(), "warning-dialog");
    }
}
