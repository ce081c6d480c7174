/*
 * Shows progress while one cloud file downloads into a local attachment folder, then returns the
 * outcome to the caller as an activity result. onCreate registers a broadcast receiver, inflates
 * the views, validates the launch intent, fills the layout and only then starts the download. The
 * download listener, the cancel button, the receiver and onActivityResult all end through
 * finishWithResult, which reports only while the activity is not yet finishing, so the first
 * result wins. The running operation is kept in download so the cancel button or onDestroy can
 * cancel it.
 */
package com.ixlevan.android.cloud.storage.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackFragmentActivity;
import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudFile;
import com.lorsatec.android.cloud.storage.CloudOperation;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.faxout.FaxFileTypes;
import com.ixlevan.android.faxout.FaxOutUtils;
import com.ixlevan.android.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * <pre>
 * Visual component for loading file from any cloud provider.
 *
 * Thread: main only
 * </pre>
 */
public class CloudStorageFileLoadingActivity extends SwipeBackFragmentActivity {

    private static final String TAG = "[RC]CloudStorageFileLoadingActivity";

    /**
     * Read from the launch intent; it is echoed back in the result intent whenever it is non-null.
     */
    private CloudFile.ID fileId;
    private CloudFile cloudFile;
    /**
     * Destination path; it stays null if startLoading fails before assigning it or the name
     * resolves outside the cloud folder, and it is put in the result either way.
     */
    private String localPath;
    private TextView fileNameView;
    private TextView fileSizeView;
    private ImageView iconView;
    private CloudStorageProgressBar progressBar;
    private TextView progressValueView;
    private ClickMainTabReceiver tabReceiver;
    /**
     * Handle of the running transfer; cleared on completion, on cancel and on failure to start, so
     * later cancel attempts skip it.
     */
    private CloudOperation download;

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

        // Registered before validation, so a main-tab click can close the screen at any point;
        // onDestroy unregisters it, also after an early finish.
        tabReceiver = new ClickMainTabReceiver();
        final IntentFilter filter = new IntentFilter("com.ixlevan.android.intent.action.ACTION_CLICK_MAIN_TAB_TO_FINISH");
        registerReceiver(tabReceiver, filter);

        initViews();

        // Each step finishes the activity itself on failure, so a false result just stops the
        // chain; loading starts only once fileId, cloudFile and the views are all set.
        if (validateIntent(getIntent())) {

            if (buildLayout()) {
                startLoading();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel errors are swallowed and the field is cleared in finally, so destruction still
        // goes on to unregister the receiver.
        if (download != null) {
            try {
                download.cancel();
            } catch (Throwable ignored) {
            } finally {
                download = null;
            }
        }
        if (tabReceiver != null) {
            unregisterReceiver(tabReceiver);
            tabReceiver = null;
        }
    }

    /**
     * Checks in order: intent present, file identifier extra present, identifier resolves to a
     * file, account exists and is linked. The first failure logs, finishes with INTERNAL_ERROR (or
     * INVALID_STATE_ERROR for the account) and returns false; on success fileId and cloudFile are
     * set for the later steps.
     */
    private boolean validateIntent(Intent intent) {

        if (intent == null) {
            Logger3.error(TAG, "Intent is null");
            finishWithResult(CloudStorageResult.INTERNAL_ERROR);
            return false;
        }

        fileId =
                intent.getParcelableExtra("com.lorsatec.android.cloud.storage.CloudFile.INTENT_EXTRA_TAG");
        if (fileId == null) {
            Logger3.error(TAG, "File identifier is missed.");
            finishWithResult(CloudStorageResult.INTERNAL_ERROR);
            return false;
        }

        cloudFile = fileId.getFile();
        if (cloudFile == null) {
            Logger3.error(TAG, "Cloud file is null.");
            finishWithResult(CloudStorageResult.INTERNAL_ERROR);
            return false;
        }

        final CloudAccount account = cloudFile.getAccount();
        if (account == null || !account.isLinked()) {
            Logger3.error(TAG, "Invalid account state.");
            finishWithResult(CloudStorageResult.INVALID_STATE_ERROR);
            return false;
        }

        return true;
    }

    /**
     * Start file loading
     */
    private void startLoading() {
        try {
            final File cloudDir = new File(FileUtils.getNewAttachmentDirPath(this) + File.separator + "cloud");
            localPath = FileUtils.getNewAttachmentDirPath(this) + File.separator +
                "cloud" + File.separator + cloudFile.getName();

            Logger3.verbose(TAG, "startLoading : Path(" + localPath + ")");

            final File localFile = new File(localPath);

            // The cloud file's name comes from outside, so a name such as "../x" would resolve to
            // <attachment dir>/x; such paths clear localPath and end with LOCAL_STORAGE_ERROR
            // before anything is written.
            if (!isInsideDirectory(localFile, cloudDir)) {
                Logger3.error(TAG, "startLoading : file path is outside of the cloud directory");
                localPath = null;
                finishWithResult(CloudStorageResult.LOCAL_STORAGE_ERROR);
                return;
            }

            // Failure to create the parent folders is only logged and loading continues.
            if (localFile.getParentFile() == null || !localFile.getParentFile().exists()) {
                try {
                    localFile.getParentFile().mkdirs();
                } catch (Exception error) {
                    Logger3.warn(TAG, "startLoading : create parents error : " + error.toString());
                }
            }

            // A leftover file with the same name is removed so the download writes a fresh copy;
            // delete errors are only logged.
            if (localFile.exists()) {
                try {
                    localFile.delete();
                } catch (Exception error) {
                    Logger3.warn(TAG, "startLoading : delete previous file error : " + error.toString());
                }
            }

            try {
                // Callbacks are matched by identity with cloudFile and ignored once the activity
                // is finishing, so late callbacks after a cancel neither update views nor report a
                // second result.
                download = cloudFile.download(localFile, new CloudFile.FileTransferListener() {

                    @Override
                    public void onProgress(final CloudFile aFile, final File aLocalFile, final int aProgress) {

                        if (aFile == cloudFile && !isFinishing()) {
                            setProgressValue(aProgress);
                        }
                    }

                    @Override
                    public void onComplete(final CloudFile aFile, final File aLocalFile, final CloudStorageResult aResult) {

                        if (aFile == cloudFile && !isFinishing()) {
                            // Cleared before reporting so onDestroy does not try to cancel an
                            // operation that has already completed.
                            download = null;
                            Logger3.verbose(TAG, "onDownload : result : " + (aResult == null ? "null" : aResult.name()));
                            finishWithResult(aResult);
                        }
                    }
                });
            } catch (Throwable error) {
                // Failure to start the transfer itself maps to INTERNAL_ERROR, unlike path
                // problems caught by the outer block.
                Logger3.errorWithStack(TAG, "onActivityResult : selection; file operation error : " + error.toString(), error);
                finishWithResult(CloudStorageResult.INTERNAL_ERROR);
                download = null;
            }
        } catch (Throwable error) {
            // Reached by errors outside the transfer start, such as an IOException from canonical
            // path resolution, and reported as LOCAL_STORAGE_ERROR.
            Logger3.errorWithStack(TAG, "startLoading : exception : " + error.toString(), error);

            finishWithResult(CloudStorageResult.LOCAL_STORAGE_ERROR);
        }
    }

    /**
     * Both paths are canonicalized, so ".." segments are resolved before comparing. A separator is
     * appended to the folder so a sibling is not accepted: with dir /a/cloud,
     * "/a/cloudX/f".startsWith("/a/cloud/") is false. The IOException propagates to startLoading's
     * outer catch.
     */
    private static boolean isInsideDirectory(final File aFile, final File aDir) throws IOException {
        final String dirPath = aDir.getCanonicalPath();
        final String filePath = aFile.getCanonicalPath();
        return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
    }

    /**
     * Must run before buildLayout and setProgressValue, which use the cached view references.
     */
    private void initViews() {
        enableEdgeTracking();

        setContentView(R.layout.cloud_storage_file_loading_layout);
        fileNameView = (TextView)findViewById(R.id.cloud_storage_file_loading_file_name);
        fileSizeView = (TextView)findViewById(R.id.cloud_storage_file_loading_file_size);
        iconView = (ImageView)findViewById(R.id.cloud_storage_file_loading_icon);
        progressBar = (CloudStorageProgressBar)findViewById(R.id.cloud_storage_file_progress_bar);
        progressValueView = (TextView)findViewById(R.id.cloud_storage_file_progress_value);

        // The button cancels any running transfer, then reports CANCELED; the isFinishing check
        // drops taps after a result has already been reported.
        g.a((Button)findViewById(R.id.cloud_storage_file_progress_button), new View.OnClickListener() {

            @Override
            public void onClick(final View aView) {

                if (!isFinishing()) {

                    if (download != null) {
                        try {
                            download.cancel();
                        } catch (Throwable ignored) {
                        } finally {
                            download = null;
                        }
                    }
                    finishWithResult(CloudStorageResult.CANCELED);
                }
            }
        });
    }

    /**
     * Configure layout, set default values etc
     */
    private boolean buildLayout() {

        // Fills name, size, 0% progress and the type icon; anything thrown finishes with
        // INTERNAL_ERROR and returns false so loading never starts.
        try {
            fileNameView.setText(cloudFile.getName());

            String size = FileUtils.formatFileSize(cloudFile.getSize());
            // A null formatted size is shown as an empty label.
            if (size == null) size = "";

            fileSizeView.setText(size);
            setProgressValue(0);

            String fileExtension = cloudFile.getExtension();
            if (fileExtension == null) fileExtension = "";

            boolean isSupportedFileType;
            int iconRes = 0;

            // If the support check throws, the type is treated as supported so the icon lookup is
            // still tried; if the lookup throws, the unsupported icon is used instead.
            try {
                isSupportedFileType = FaxOutUtils.isSupportedFileType(fileExtension);
            } catch (Throwable error) {
                isSupportedFileType = true;
            }

            try {
                if (isSupportedFileType) {
                    iconRes = FaxFileTypes.iconResources.get(FaxOutUtils.getFileKind(fileExtension));
                }
            } catch (Throwable error) {
                iconRes = 0;
                isSupportedFileType = false;
            }

            // icon
            if (!isSupportedFileType) {
                iconRes = R.drawable.icon_fax_file_unsupported;
            }

            iconView.setImageResource(iconRes);

            return true;

        } catch (Throwable error) {
            Logger3.errorWithStack(TAG, "buildLayout : error : "+ error.toString(), error);

            finishWithResult(CloudStorageResult.INTERNAL_ERROR);
            return false;
        }
    }

    /**
     * Label and bar get the same value, e.g. 42 shows "42%" and sets the bar to 42.
     */
    private void setProgressValue(final int aProgressValue) {
        progressValueView.setText(Integer.toString(aProgressValue) + "%");
        progressBar.setProgress(aProgressValue);
    }


    /**
     * Single exit path for every outcome; the isFinishing guard keeps later calls from the
     * listener, button or receiver from overwriting the first result.
     */
    private void finishWithResult(final CloudStorageResult aResult) {

        if (!isFinishing()) {
            reportResult(aResult);
            finish();
        }
    }

    /**
     * Always RESULT_OK; the real outcome travels in the result extra, with the file identifier
     * when known and localPath, which may be null.
     */
    private void reportResult(final CloudStorageResult aResult) {
        Logger3.verbose(TAG,  "setResult : " + (aResult == null ? "null" : aResult.name()) );

        final Intent responseIntent = new Intent();
        responseIntent.putExtra("com.lorsatec.android.cloud.storage.CloudStorageResult.INTENT_EXTRA_TAG", (Parcelable) aResult);
        if (fileId != null) {
            responseIntent.putExtra("com.lorsatec.android.cloud.storage.CloudFile.INTENT_EXTRA_TAG", fileId);
        }
        responseIntent.putExtra("com.lorsatec.android.cloud.storage.CloudFile.LOCAL_FILE_PATH_INTENT_EXTRA_TAG", localPath);

        setResult(Activity.RESULT_OK, responseIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        switch (requestCode) {

            // authorization request codes
            case 2:
            // Both request codes end the screen: RESULT_OK reports CANCELED, any other result code
            // reports SERVICE_UNAVAILABLE; other request codes go to the superclass.
            case 3:

                Logger3.warn(TAG,  "onActivityResult : REQUEST_AUTH_VIA_***");
                if (resultCode == Activity.RESULT_OK) {

                    Logger3.verbose(TAG,  "onActivityResult : REQUEST_AUTH_VIA_***: OK");
                    finishWithResult(CloudStorageResult.CANCELED);

                } else {
                    Logger3.warn(TAG,  "onActivityResult : REQUEST_AUTH_VIA_***: " + resultCode);
                    finishWithResult(CloudStorageResult.SERVICE_UNAVAILABLE);
                }
                break;

            default:

                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Touches whose coordinates fall outside the decor view's hit rectangle are consumed and never
     * dispatched to the views.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        final Rect topParentBounds = new Rect();
        getWindow().getDecorView().getHitRect(topParentBounds);

        if (!topParentBounds.contains((int)ev.getX(), (int)ev.getY())) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Closes the screen with FINISH_BY_USER when the main-tab click action arrives; the action is
     * checked again before acting.
     */
    private class ClickMainTabReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context aContext, final Intent aIntent) {
            if ("com.ixlevan.android.intent.action.ACTION_CLICK_MAIN_TAB_TO_FINISH".equals(aIntent.getAction())) {
                finishWithResult(CloudStorageResult.FINISH_BY_USER);
            }
        }
    }
}
