/*
 * Lets the user pick a fax attachment from the app's own documents, the device gallery or one of
 * three cloud storage accounts, then opens the fax composer with the chosen file. Taps go through
 * onClick, which either starts a picker activity for a result or starts a cloud account link.
 * Every answer comes back through onActivityResult and is routed by request code: 1 for the
 * document chooser, 2 for account linking, 3 for the cloud file explorer, 11 for the gallery and
 * 2018 for the storage permission. Cloud item state is rebuilt from CloudStorageManager whenever
 * the manager reports a change, with a Handler bringing those callbacks onto the UI thread. Some
 * gallery images are copied into the draft directory on a worker thread, and the static
 * pendingFileName decides whether that copy still leads to the composer or was cancelled.
 */
package com.ixlevan.android.faxout;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudFile;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageManager;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.utils.DialogHelper;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.cloud.storage.ui.CloudStorageExplorerActivity;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.ui.widget.FaxOutSelectSourceItemLayout;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.utils.ui.widget.ImportingWaitingDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Acts as its own click listener for every source row and as the header button callback, so one
 * onClick switch on view ids handles all row taps.
 */
public class FaxOutSelectSourceActivity extends SwipeBackActivity implements
        View.OnClickListener, HeaderViewBase.HeaderButtons {

    /**
     * 1 routes finished selections to IxleVanMain on its fax tab; any other value, including the
     * default 2, routes them to FaxOutMainActivity.
     */
    private int faxOutFromLevel = 2;
    /**
     * When true, the document row starts a chooser for a result whose data is passed back to this
     * activity's caller; when false, it starts a menu activity and expects nothing back.
     */
    private boolean selectDocumentFromFaxOut;
    /**
     * Created once by refreshCloudStorageItems and removed in onDestroy; the null check there
     * stops it being added to the manager twice.
     */
    private CloudStorageManager.ManagerListener storageListener;
    /**
     * Bound to the looper of the thread that runs onCreate, so manager callbacks sent from any
     * thread trigger the rebuild on that thread.
     */
    private Handler handler;

    /**
     * Each cloud row also carries its storage type and default account, set by
     * buildCloudStorageItem and read back in onClick.
     */
    private FaxOutSelectSourceItemLayout dropboxItem;

    private FaxOutSelectSourceItemLayout boxItem;

    private FaxOutSelectSourceItemLayout googleDriveItem;

    /**
     * Reads the launch extras before inflating the layout, so both flags are set before any click
     * can arrive.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing intent or missing extras leave the field defaults: false here and 2 for
            // the level.
            selectDocumentFromFaxOut = intent.getBooleanExtra(
                    "SELECT_DOCUMENT_FROM_FAX_OUT",
                    false);
            faxOutFromLevel = intent.getIntExtra(
                    "FAX_OUT_FROM_LEVEL",
                    2);
        }

        setContentView(R.layout.fax_out_select_source_layout);

        HeaderViewBase headerView = (HeaderViewBase) findViewById(R.id.fax_out_select_source_header);
        headerView.setButtonsClickCallback(this);
        // Passing null removes any title click handler, so only the header buttons answer taps.
        headerView.setTitleLayoutOnClickListener(null);

        // With TalkBack on, focus is moved to the back button after a one second delay, giving the
        // screen reader a known starting point once the layout has settled.
        if (DeviceUtils.isTalkBackEnabled()) {
            final View backButton = headerView.findViewById(R.id.btnTopLeftImage);
            backButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The runnable may run after the activity is gone, so it first checks
                    // isDestroyed before touching the view.
                    if (!isDestroyed() && backButton != null) {
                        backButton.requestFocus();
                        backButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }
            }, 1000);
        }

        FaxOutSelectSourceItemLayout ixlevan = (FaxOutSelectSourceItemLayout) findViewById(R.id.fax_out_select_source_ixlevan_docurment);
        FaxOutSelectSourceItemLayout photos = (FaxOutSelectSourceItemLayout) findViewById(R.id.fax_out_select_source_photos);
        FaxOutSelectSourceItemLayout camera = (FaxOutSelectSourceItemLayout) findViewById(R.id.fax_out_select_source_camera);
        // The camera row is hidden but still gets the listener; onClick has no case for its id, so
        // a tap on it would reach the default branch.
        camera.setVisibility(View.GONE);

        //Cloud Storages parts
        dropboxItem = (FaxOutSelectSourceItemLayout) findViewById(R.id.fax_out_select_source_dropbox);
        boxItem = (FaxOutSelectSourceItemLayout) findViewById(R.id.fax_out_select_source_box);
        googleDriveItem = (FaxOutSelectSourceItemLayout) findViewById(R.id.fax_out_select_source_google_drive);
        ixlevan.setOnClickListener(this);
        photos.setOnClickListener(this);
        camera.setOnClickListener(this);
        dropboxItem.setOnClickListener(this);
        boxItem.setOnClickListener(this);
        googleDriveItem.setOnClickListener(this);
        // Builds the cloud rows at once so they show the current manager state before any change
        // callback arrives.
        refreshCloudStorageItems();

        // Both message codes, 1 for initialization and 0 for an account change, lead to the same
        // full rebuild.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                refreshCloudStorageItems();
            }
        };
    }

    /**
     * Registers the manager listener on the first call only, then rebuilds all three cloud rows;
     * it is also the recovery step onClick and onActivityResult take whenever a row's state turns
     * out stale.
     */
    private void refreshCloudStorageItems() {
        CloudStorageManager manager = CloudStorageManager.getInstance();

        if (storageListener == null) {
            storageListener = new CloudStorageManager.ManagerListener() {
                @Override
                public void onInitialized(CloudStorageManager manager) {
                    Logger3.debug("[RC]FaxOutSelectSourceActivity", "onStateChange");

                    handler.sendEmptyMessage(1);
                }

                @Override
                public void onAccountChanged(CloudStorageManager manager,
                    CloudAccount account) {
                    Logger3.debug("[RC]FaxOutSelectSourceActivity", "onAccountStateChange");

                    handler.sendEmptyMessage(0);
                }
            };
            manager.addListener(storageListener);
        }

        buildCloudStorageItem(manager, dropboxItem, CloudStorage.StorageType.Dropbox);
        buildCloudStorageItem(manager, boxItem, CloudStorage.StorageType.Box);
        buildCloudStorageItem(manager, googleDriveItem, CloudStorage.StorageType.GoogleDrive);
    }

    /**
     * Sets one row from the manager state: hidden with no account when the manager is not ready or
     * not connected, or when the storage is missing or unsupported; otherwise visible with its
     * storage type and either the default account's label or no account.
     */
    private void buildCloudStorageItem(CloudStorageManager manager, FaxOutSelectSourceItemLayout item, CloudStorage.StorageType storageType) {
        try {
            if (manager == null || !manager.isReady() || !manager.isConnected()) {
                Logger3.verbose("[RC]FaxOutSelectSourceActivity", "buildCloudStorageItem : No Cloud Storages");
                // Clearing the account on every hidden path keeps onClick from opening the
                // explorer with an account left over from an earlier build.
                item.account = null;
                item.setVisibility(View.GONE);
                return;
            }

            CloudStorage storage = manager.getStorage(storageType);

            if (storage == null || !storage.isSupported()) {
                Logger3.verbose("[RC]FaxOutSelectSourceActivity", "buildCloudStorageItem : " + storageType.name() + " not available");
                item.account = null;
                item.setVisibility(View.GONE);
                return;
            }

            CloudAccount account = storage.getDefaultAccount();

            item.setVisibility(View.VISIBLE);
            // The type is stored even when no account is linked, because onClick needs it to find
            // the storage and start a link.
            item.storageType = storageType;
            if (account == null) {
                Logger3.info("[RC]FaxOutSelectSourceActivity", "buildCloudStorageItem : no linked accounts for " + storageType.name());
                item.account = null;
                // A null label stands for no linked account; onClick then takes the link path
                // because item.account is null.
                item.setTypeAccount(null);
            } else {
                item.account = account;
                // The label falls back in order from email to user name to a string resource, so
                // an account with an empty email but user name "sam" shows "sam".
                String accountLabel = account.getEmail();
                if (TextUtils.isEmpty(accountLabel)) {
                    accountLabel = account.getUserName();
                }
                if (TextUtils.isEmpty(accountLabel)) {
                    accountLabel = getString(R.string.cloud_storage_account_label_if_info_not_available);
                }
                // The full account text is logged only in debug mode.
                if (SharedState.debugEnabled) {
                    Logger3.info("[RC]FaxOutSelectSourceActivity", "buildCloudStorageItem : " + account.toString());
                }
                item.setTypeAccount(accountLabel);
            }
        } catch (Throwable t) {
            Logger3.errorWithStack("[RC]FaxOutSelectSourceActivity", "buildCloudStorageItem : error : " + t.toString(), t);
            item.account = null;
            item.setVisibility(View.GONE);
        }
    }

    /**
     * Cloud rows either open the file explorer for a linked account or start a link flow; the
     * document row and the photo row start their own pickers.
     */
    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {

        CloudStorage storage;
        switch (v.getId()) {
            case R.id.fax_out_select_source_dropbox:
            case R.id.fax_out_select_source_box:
            case R.id.fax_out_select_source_google_drive:
                //Cloud storage item was pressed
                try {
                    // A break inside this try leaves the whole switch, so the refresh at the end
                    // of the case is skipped on these early exits.
                    if (!(v instanceof FaxOutSelectSourceItemLayout)) {
                        Logger3.error("[RC]FaxOutSelectSourceActivity", "onClick : invalid Cloud Storage item.");
                        break;
                    }

                    FaxOutSelectSourceItemLayout item = (FaxOutSelectSourceItemLayout) v;

                    // A null storage type means the row was never built as visible, so the rows
                    // are rebuilt instead of acting on the tap.
                    if (item.storageType == null) {
                        Logger3.error("[RC]FaxOutSelectSourceActivity", "onClick : invalid Cloud Storage type.");
                        refreshCloudStorageItems();
                        break;
                    }

                    try {
                        storage = CloudStorageManager.getInstance().getStorage(item.storageType);

                        // The row is acted on only when its storage exists, is supported and needs
                        // a link; otherwise the rows are rebuilt from the manager.
                        if (storage == null || !storage.isLinkRequired() || !storage.isSupported()) {
                            Logger3.error("[RC]FaxOutSelectSourceActivity", "OnClick : Invalid storage state : " + item.storageType.name());
                            refreshCloudStorageItems();
                            break;
                        }
                    }
                    catch (Throwable t) {
                        Logger3.errorWithStack("[RC]FaxOutSelectSourceActivity", "OnClick : Getting storage : error : " + t.toString(), t);
                        refreshCloudStorageItems();
                        break;
                    }

                    // A row with an account goes straight to the explorer, while a row without one
                    // goes on to the link step below.
                    if (item.account != null) {

                        // The account may have been unlinked since the row was built, so the rows
                        // are rebuilt and the tap dropped.
                        if (!item.account.isLinked()) {
                            refreshCloudStorageItems();
                            break;
                        }

                        if (SharedState.debugEnabled) {
                            Logger3.verbose("[RC]FaxOutSelectSourceActivity", "File selection " + item.account.toString());
                        }

                        try {
                            Intent i = new Intent(this, CloudStorageExplorerActivity.class);
                            i.putExtra("com.lorsatec.android.cloud.storage.CloudAccount.INTENT_EXTRA_TAG", item.account.getAccountId());
                            // Request code 3 sends the explorer's answer to the file selection
                            // branch of onActivityResult.
                            startActivityForResult(i, 3);
                        }
                        catch (Throwable t) {
                            Logger3.errorWithStack("[RC]FaxOutSelectSourceActivity", "OnClick : Start file selection : error : " + t.toString(), t);
                        }

                        break;
                    }

                    //Account link required
                    try {
                        Logger3.info("[RC]FaxOutSelectSourceActivity", "startAccountLink for " + storage.getType().name());
                        // Request code 2 sends the link flow's answer to the account branch of
                        // onActivityResult.
                        CloudStorageResult result = storage.activate(this, 2);

                        // IN_PROGRESS means the link flow was started and will answer later, so no
                        // refresh is done here; any other result is logged and falls to the
                        // refresh after the try.
                        if (result == CloudStorageResult.IN_PROGRESS) {
                            break;
                        }
                        Logger3.error("[RC]FaxOutSelectSourceActivity", "startAccountLink failed for " + storage.getType().name() + "; result:" + result.name());
                    }
                    catch (Throwable t) {
                        Logger3.errorWithStack("[RC]FaxOutSelectSourceActivity", "OnClick : Start link : error : " + t.toString(), t);
                    }
                }
                catch (Throwable t) {
                    Logger3.errorWithStack("[RC]FaxOutSelectSourceActivity", "onClick : Cloud Storage item : error : " + t.toString(), t);
                    break;
                }

                // Reached after a failed or thrown link attempt, so the rows reflect whatever
                // state the storage is now in.
                refreshCloudStorageItems();
                break;

            // With selectDocumentFromFaxOut the chooser is started for result code 1;
            // onActivityResult passes its data back to this activity's caller when the chooser
            // returns result code 1.
            case R.id.fax_out_select_source_ixlevan_docurment:
                if (selectDocumentFromFaxOut) {
                    Intent intent = new Intent(FaxOutSelectSourceActivity.this,
                            FaxOutChooseFilesActivity.class);
                    intent.putExtra(
                            "SELECT_DOCUMENT_FROM_FAX_OUT",
                            selectDocumentFromFaxOut);
                    startActivityForResult(intent, 1);
                } else {
                    Intent i = new Intent(FaxOutSelectSourceActivity.this,
                            FaxOutRCDocumentsFromMenuActivity.class);
                    startActivity(i);
                }
                break;

            // On Android 6 and above, read access must be granted before the gallery picker opens;
            // below that the picker opens directly.
            case R.id.fax_out_select_source_photos:
                if (DeviceUtils.isMarshmallowOrAbove()) {
                    boolean canAccessExternalStorage = (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                    if (canAccessExternalStorage) {
                        pickPhotoFromGallery();
                    } else {
                        // Asks for both read and write storage access under code 2018; the answer
                        // comes to onRequestPermissionsResult, which checks only the first entry,
                        // the read permission.
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2018);
                    }
                } else {
                    pickPhotoFromGallery();
                }
                break;

            default:
                break;
        }
    }

    /**
     * The header buttons other than back need no action here, so these callbacks are empty.
     */
    @Override
    public void onLeftButtonClick() {
    }

    @Override
    public void onRightButtonClick() {
    }

    @Override
    public void onTitleClick() {
    }

    @Override
    public void onLeftSecondButtonClick() {
    }

    /**
     * Passes BACK to registerListener, distinguishing the header back button from the hardware
     * back key below, then finishes.
     */
    @Override
    public void onBackButtonClick() {
        registerListener(GoBackTracker.DismissMethod.BACK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Uses HARDWARE_BACK so the two ways of leaving are told apart, then lets the base class
        // handle the key.
        registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
        super.onBackPressed();
    }

    /**
     * Unregisters the manager listener so the manager stops calling into this destroyed activity,
     * and drops queued handler messages so no rebuild runs afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (storageListener != null) {
            // A failure while removing the listener is ignored, and the finally block clears the
            // field either way.
            try {
                CloudStorageManager.getInstance().removeListener(storageListener);

            } catch (Throwable ignored) {
            } finally {
                storageListener = null;
            }
        }

        if (handler != null) {
            try {
                handler.removeCallbacksAndMessages(null);
            } catch (Throwable e) {
                Logger3.errorWithStack("[RC]FaxOutSelectSourceActivity", "handler removeCallbacksAndMessages", e);
            }
            handler = null;
        }
    }

    /**
     * Opens any app that can pick from external images; the result comes back under code 11 and
     * goes to handlePhotoResult.
     */
    private void pickPhotoFromGallery() {
        try {
            Intent intentPick = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intentPick, FAX_OUT_SELECT_SOURCES_GALLERY);
        } catch (ActivityNotFoundException ex) {
            String photo = getString(R.string.photo);
            DialogHelper.createErrorDialog(
                    FaxOutSelectSourceActivity.this,
                    String.format(
                            getString(R.string.select_source_third_party_unavailable_title),
                            photo),
                    String.format(
                            getString(R.string.select_source_third_party_unavailable_text),
                            photo)).show();
        }
    }

    //Cloud Storage part
    private static final int FAX_OUT_SELECT_SOURCES_GALLERY = 11;

    /**
     * Request codes 2, 3 and 2018 are handled first; the remaining ones reach the null data check
     * and the code 1 and gallery handling further down.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a link finishes, a linked account in the result opens the explorer for it at once;
        // a missing account or missing data is only logged, and a non OK result code does nothing.
        if (requestCode == 2) {
            //Cloud Provider / Connection
            if (resultCode == RESULT_OK) {

                String resultStr;
                if (data != null) {
                    CloudStorageResult result = data.getParcelableExtra("com.lorsatec.android.cloud.storage.CloudStorageResult.INTENT_EXTRA_TAG");
                    CloudAccount.ID accountId = data.getParcelableExtra("com.lorsatec.android.cloud.storage.CloudAccount.INTENT_EXTRA_TAG");

                    // The result name appears only in the log line; it does not change the flow.
                    resultStr = (result != null) ? result.name() : "Unknown";

                    if (accountId != null) {

                        CloudAccount account = accountId.getAccount();

                        // The account is looked up again from its id, and a missing or unlinked
                        // account stops here without opening the explorer.
                        if (account == null) {
                            Logger3.error("[RC]FaxOutSelectSourceActivity", "onActivityResult : Linked : extracted account is null");
                            return;
                        }

                        if (!account.isLinked()) {
                            Logger3.error("[RC]FaxOutSelectSourceActivity", "onActivityResult : Linked : extracted account not linked.");
                            return;
                        }

                        if (SharedState.debugEnabled) {
                            Logger3.verbose("[RC]FaxOutSelectSourceActivity", "File selection from " + account.toString());
                        }

                        try {
                            Intent i = new Intent(this, CloudStorageExplorerActivity.class);
                            i.putExtra("com.lorsatec.android.cloud.storage.CloudAccount.INTENT_EXTRA_TAG", account.getAccountId());
                            startActivityForResult(i, 3);
                        }
                        catch (Throwable t) {
                            Logger3.errorWithStack("[RC]FaxOutSelectSourceActivity", "onActivityResult : Linked : Start file selection : error : " + t.toString(), t);
                        }

                        // Returning here skips the warning below, which is kept for results that
                        // carry no account id.
                        return;
                    }
                } else {
                    resultStr = "Unknown";
                }

                Logger3.warn("[RC]FaxOutSelectSourceActivity", "onActivityResult(Link) : result:" + resultStr + "; account:null");
            }
        } else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                CloudStorageResult result = data.getParcelableExtra("com.lorsatec.android.cloud.storage.CloudStorageResult.INTENT_EXTRA_TAG");
                CloudFile.ID selectedFileId = data.getParcelableExtra("com.lorsatec.android.cloud.storage.CloudFile.INTENT_EXTRA_TAG");
                boolean errorDialogWasShown = data.getBooleanExtra("com.lorsatec.android.cloud.storage.CloudStorageResult.ERROR_DIALOG_WAS_SHOWN_INTENT_EXTRA_TAG", false);
                String selectedFilePath = data.getStringExtra("com.lorsatec.android.cloud.storage.CloudFile.LOCAL_FILE_PATH_INTENT_EXTRA_TAG");
                CloudStorage.ID selectedStorageId = data.getParcelableExtra("com.lorsatec.android.cloud.storage.CloudStorage.INTENT_EXTRA_TAG");

                if (result == null) {
                    Logger3.error("[RC]FaxOutSelectSourceActivity", "onActivityResult : cloud selection; result is null");
                    return;
                }

                // FINISH_BY_USER closes this screen too.
                if (result == CloudStorageResult.FINISH_BY_USER) {
                    this.finish();
                    return;
                }

                // UNAUTHORIZED rebuilds the rows so a revoked account shows as unlinked, and then
                // the method still returns through the non OK check below.
                if (result == CloudStorageResult.UNAUTHORIZED) {
                    refreshCloudStorageItems();
                }

                if (result != CloudStorageResult.OK) {
                    Logger3.error("[RC]FaxOutSelectSourceActivity", "onActivityResult : cloud selection; result:" + result.name() + "; warnShown:" + errorDialogWasShown);
                    return;
                }

                if (selectedFileId == null || TextUtils.isEmpty(selectedFilePath)) {
                    Logger3.error("[RC]FaxOutSelectSourceActivity", "onActivityResult : cloud selection; file identifier is null or path is invalid.");
                    return;
                }

                Logger3.info("[RC]FaxOutSelectSourceActivity", "onActivityResult : cloud selection;");

                try {
                    Intent i = new Intent();
                    // Uses the same level routing as openFaxOutWithAttachment, so level 1 opens
                    // the fax tab of IxleVanMain and any other level opens FaxOutMainActivity.
                    if (faxOutFromLevel == 1) {
                        i.setClass(this, IxleVanMain.class);
                        i.setAction("com.ixlevan.android.intent.action.ACTION_OPEN_FRAGMENT");
                        i.putExtra("com.ixlevan.android.intent.extra.EXTRA_FRAGMENT_TAB", IxleVanMain.MenuTab.Fax.ordinal());
                    } else
                        i.setClass(this, FaxOutMainActivity.class);
                    i.putExtra("com.ixlevan.android.intent.extra.FAX_OUT_ATTACHMENT_PATH", selectedFilePath);
                    CloudStorage selectedStorage = selectedStorageId.getStorage();
                    // Each of the three storage types sets its own FAX_OUT_ATTACHMENT_CLOUD_FROM
                    // value, 3, 2 or 4; any other type sets none.
                    if (selectedStorage.getId().getStorage().getType() == CloudStorage.StorageType.Box){
                        i.putExtra("com.ixlevan.android.intent.extra.FAX_OUT_ATTACHMENT_CLOUD_FROM", 3);
                    }
                    else if (selectedStorage.getId().getStorage().getType() == CloudStorage.StorageType.Dropbox)
                        i.putExtra("com.ixlevan.android.intent.extra.FAX_OUT_ATTACHMENT_CLOUD_FROM", 2);
                    else if (selectedStorage.getId().getStorage().getType() == CloudStorage.StorageType.GoogleDrive)
                        i.putExtra("com.ixlevan.android.intent.extra.FAX_OUT_ATTACHMENT_CLOUD_FROM", 4);
                    // FAX_OUT_ATTACHMENT_FROM is 1 for a cloud file, while the gallery path in
                    // openFaxOutWithAttachment uses 9.
                    i.putExtra("com.ixlevan.android.intent.extra.FAX_OUT_ATTACHMENT_FROM", 1);
                    startActivity(i);
                    // This screen is closed once the composer has started; a failure to start it
                    // is logged and the screen stays open.
                    finish();
                }
                catch (Throwable t) {
                    Logger3.errorWithStack("[RC]FaxOutSelectSourceActivity", "onActivityResult : FaxOutMainActivity invocation error " + t.toString(), t);
                }
            }
            return;
        }
        else if (requestCode == 2018) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                pickPhotoFromGallery();
            } else {
                DialogHelper.showPhotoPermissionDialog(this);
            }
            return;
        }

        // The remaining request codes, 1 and the gallery, need result data, so a cancelled pick
        // with no data ends here.
        if (data == null) {
            return;
        }

        if (requestCode == 1) {
            // Only result code 1 from the document chooser is passed on; the data goes unchanged
            // to the caller through setResult.
            if (resultCode == 1) {
                setResult(1, data);
                this.finish();
            }
        } else {
            switch (requestCode) {
                case FAX_OUT_SELECT_SOURCES_GALLERY:
                    try {
                        // Any exception while resolving the picked image is logged, and the screen
                        // stays open.
                        handlePhotoResult(data);
                    } catch (Exception e) {
                        Logger3.error("[RC]FaxOutSelectSourceActivity", "onPhotoSelected() : " + e.getMessage());
                    }
                    break;
            }
        }
    }

    /**
     * Resolves a picked image to a file path: a file URI gives its path directly, content URIs
     * from the listed providers are copied into the draft directory on a worker thread, and other
     * content URIs are queried for their DATA column.
     */
    private void handlePhotoResult(Intent data) {
        Uri selectedImageUri = data.getData();
        if (selectedImageUri != null) {
            String selectedImagePath = "";
            if ("file".equalsIgnoreCase(selectedImageUri.getScheme())) {
                selectedImagePath = selectedImageUri.getPath();
            } else if ("content".equalsIgnoreCase(selectedImageUri.getScheme())) {
                String uriStr = selectedImageUri.toString();
                if (uriStr.startsWith("content://com.sec.android.gallery3d.provider/picasa")
                        || uriStr.startsWith("content://com.google.android.gallery3d.provider/picasa")
                        || uriStr.startsWith("content://com.google.android.apps.photos.contentprovider")) {
                    // These providers are not read through a DATA column lookup here; the stream
                    // is copied instead, and the dialog stays up until the copy ends or the user
                    // backs out.
                    showImportingDialog();
                    copyPhotoFromUri(selectedImageUri);
                    return;
                } else {
                    try {
                        String[] filePathColumn = { MediaStore.Images.Media.DATA };
                        // If the query gives no row or throws, the path stays empty and
                        // openFaxOutWithAttachment below only dismisses the dialog.
                        Cursor cursor = managedQuery(selectedImageUri, filePathColumn, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                            selectedImagePath = cursor.getString(columnIndex);
                        }
                    } catch (Exception e) {
                        Logger3.error("[RC]FaxOutSelectSourceActivity", e.toString());
                    }
                }
            }
            openFaxOutWithAttachment(selectedImagePath, false);
        }
    }


    /**
     * Set by showImportingDialog and cleared by dismissImportingDialog; it is null whenever no
     * import is running.
     */
    private ImportingWaitingDialog importingDialog;

    /**
     * Copies the content stream into the draft directory under its sanitized display name, then
     * opens the composer with that name unless the import was cancelled in the meantime.
     */
    private void copyPhotoFromUri(final Uri uri) {
        new Thread(new Runnable() {
            // Reports to openFaxOutWithAttachment whether the file now sits in the draft
            // directory, which decides whether the draft path is put in front of the name.
            boolean success = true;
            String displayName = "";

            @Override
            public void run() {
                InputStream inputStream = null;
                try {
                    String[] filePathColumn = { MediaStore.Files.FileColumns.DISPLAY_NAME };
                    Cursor cursor = managedQuery(uri, filePathColumn, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        displayName = toFileName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)));
                        // Recording the name marks this import as the pending one; a cancel resets
                        // pendingFileName, so the check at the end of run no longer matches.
                        pendingFileName = displayName;
                    }
                    inputStream = getContentResolver().openInputStream(uri);
                    // The stream is written under the display name alone, so a name such as
                    // photo.jpg becomes photo.jpg inside the draft directory.
                    FileUtils.writeStreamToDraftDir(inputStream, displayName);
                    success = true;
                } catch (FileNotFoundException e) {
                    success = false;
                    Logger3.error("[RC]FaxOutSelectSourceActivity", "onPhotoSelected(), " + e.toString());
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                            Logger3.error("[RC]FaxOutSelectSourceActivity", "onPhotoSelected(), Can't close InputStream, " + e.toString());
                        }
                    }
                }
                // Only continue if the import was not cancelled in the meantime
                if (TextUtils.equals(pendingFileName, displayName)) {
                    openFaxOutWithAttachment(displayName, success);
                }
            }
        }).start();
    }



    /**
     * Keeps only the last path segment of a display name, so a/b/c.jpg becomes c.jpg; "." and ".."
     * become an empty string and null stays null.
     */
    private static String toFileName(String name) {
        if (name == null) {
            return null;
        }
        String fileName = new File(name).getName();
        if (".".equals(fileName) || "..".equals(fileName)) {
            return "";
        }
        return fileName;
    }

    /**
     * Shows a waiting dialog whose cancel callback tells a back press apart from other cancels
     * through isBackPressed.
     */
    private void showImportingDialog() {
        importingDialog = new ImportingWaitingDialog(this);
        // Resets the back press flag on the new dialog so a later cancel is read correctly.
        importingDialog.clearBackPressed();
        importingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                boolean isCancel = ((ImportingWaitingDialog) dialog).isBackPressed();
                // A back press counts as a user cancel and clears pendingFileName, which makes the
                // worker thread skip opening the composer.
                dismissImportingDialog(isCancel);
            }
        });
        importingDialog.show();
    }

    /**
     * On cancel the dialog is already closing, so only the pending name and the reference are
     * cleared; otherwise a still showing dialog is dismissed first.
     */
    private void dismissImportingDialog(boolean isCancel) {
        if (isCancel) {
            pendingFileName = "";
        }
        if (importingDialog != null) {
            if (importingDialog.isShowing() && !isCancel) {
                importingDialog.dismiss();
            }
            importingDialog = null;
        }
    }

    /**
     * Static, so every instance of this activity shares it; the worker thread reads it after the
     * copy to find out whether the import is still wanted.
     */
    private static String pendingFileName = "";

    /**
     * Dismisses any import dialog first, so the dialog also closes on an empty path, where no
     * composer is opened and this screen stays.
     */
    private void openFaxOutWithAttachment(String attachmentFilePath, boolean gotoDraftDir) {
        dismissImportingDialog(false);
        if (!TextUtils.isEmpty(attachmentFilePath)) {
            Intent i = new Intent();
            if (faxOutFromLevel == 1) {
                i.setClass(FaxOutSelectSourceActivity.this, IxleVanMain.class);
                i.setAction("com.ixlevan.android.intent.action.ACTION_OPEN_FRAGMENT");
                i.putExtra("com.ixlevan.android.intent.extra.EXTRA_FRAGMENT_TAB", IxleVanMain.MenuTab.Fax.ordinal());
            } else
                i.setClass(FaxOutSelectSourceActivity.this, FaxOutMainActivity.class);
            if (gotoDraftDir) {
                // Draft copies pass only a file name, so the draft directory path is put in front
                // of it; gallery paths from the query or a file URI are used as they are.
                attachmentFilePath = FileUtils.getDraftDirPath(IxleVanApp.getAppContext()) + attachmentFilePath;
            }
            i.putExtra("com.ixlevan.android.intent.extra.FAX_OUT_ATTACHMENT_PATH", attachmentFilePath);
            // 9 marks the attachment as coming from the gallery, and EXTRA_FAX_ATTACHMENT_GALLERY
            // tells the composer whether it lives in the draft directory.
            i.putExtra("com.ixlevan.android.intent.extra.FAX_OUT_ATTACHMENT_FROM", 9);
            i.putExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_ATTACHMENT_GALLERY", gotoDraftDir);
            startActivity(i);
            finish();
        }
    }

    /**
     * Handles the answer to the code 2018 storage request; an empty result array, given when the
     * request is interrupted, is ignored.
     */
    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0) {
            return;
        }
        switch (requestCode) {
            case 2018:
                // Only the first result, for the read permission, decides between opening the
                // picker and showing the permission dialog.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickPhotoFromGallery();
                    FlurryEvents.logSystemPermissionDialog("Storage", "Take Photo/ Select Photo", "Allow");
                } else {
                    DialogHelper.showPhotoPermissionDialog(this);
                    // After a denial, a rationale still being allowed means a plain deny, while no
                    // rationale means the user chose not to be asked again; FlurryEvents logs the
                    // two cases apart.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        FlurryEvents.logSystemPermissionDialog("Storage", "Take Photo/ Select Photo", "Deny");
                    } else {
                        FlurryEvents.logSystemPermissionDialog("Storage", "Take Photo/ Select Photo", "Deny & Don't show again");
                    }
                }
                break;
            default:
                break;
        }
    }
}
