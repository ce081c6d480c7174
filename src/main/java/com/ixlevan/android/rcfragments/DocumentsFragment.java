/*
 * Fragment for the documents tab. It lists imported documents, drafts and the outbox, imports a
 * shared file into the attachment folder, and lets the user select and delete documents or drafts.
 * An import starts in onResume from static state that IxleVanMain hands over. It then passes
 * through startImport (permission, URI scheme, content metadata) and copyToAttachment (unique
 * name, checks, placeholder row). CopyTask copies the bytes on a new thread and reports to
 * progressHandler, which saves the file to the database on success. The int field mode decides
 * what clicks, the back key and the tab receiver do; edit mode is entered from onEditClick and
 * left through exitEditMode, and deletes run on a single-thread executor that reports back through
 * DeleteHandler.
 */
package com.ixlevan.android.rcfragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.android.activity.ActivityListener;
import com.lorsatec.android.fragment.ActivityCallbacks;
import com.lorsatec.android.logging.Logger2;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.utils.AndroidVersion;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.faxout.FaxFileTypes;
import com.ixlevan.android.faxout.FaxOutDAO;
import com.ixlevan.android.faxout.FaxOutDialogs;
import com.ixlevan.android.faxout.FaxOutDocumentInfo;
import com.ixlevan.android.faxout.FaxOutDocumentsEditAdapter;
import com.ixlevan.android.faxout.FaxOutUtils;
import com.ixlevan.android.faxout.OutBoxItem;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.titlebar.DropDownMenuClickListener;
import com.ixlevan.android.titlebar.LorsaTecTitleBar;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.TimeFormatUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Receives activity events, the storage-permission result from IxleVanMain and title bar button
 * clicks. These callbacks all branch on the inherited mode field, which is set when views switch
 * and when edit mode is entered or left.
 */
public class DocumentsFragment extends BaseDocumentsFragment implements ActivityListener, IxleVanMain.StoragePermissionListener, LorsaTecTitleBar.TitleBarCallback {

    /**
     * Host activity cast in onAttach. onRightClick uses it to switch to the More tab.
     */
    private ActivityCallbacks listener;
    /**
     * Built anew each time RC document edit mode is entered. onDestroy releases it, and the delete
     * path reads its selection from the executor thread.
     */
    private FaxOutDocumentsEditAdapter rcAdapter;
    /**
     * Built anew each time draft edit mode is entered and read by deleteDrafts when not every
     * draft is being cleared.
     */
    private FaxOutDocumentsEditAdapter draftAdapter;
    /**
     * Copied from IxleVanMain's static fields in onResume, before clearImportState wipes them. It
     * stays set so a later permission grant can rerun startImport.
     */
    private Uri importUri = null;
    private String importExtension = "";
    /**
     * importFile is the source for file URIs and null for content URIs. targetFile is the chosen
     * destination in the attachment folder, which the handler saves to the database once the copy
     * finishes.
     */
    private File importFile = null, targetFile = null;
    /**
     * Display name and byte size from the content provider. startImport resets both for each
     * import; a size of 0 means unknown.
     */
    private String importName = "";
    private long importSize = 0;
    /**
     * True from the moment the copy thread starts until progressHandler gets message 0 or 2. While
     * true, startImport refuses a second import and the empty view stays hidden.
     */
    private boolean isImporting;
    /**
     * Confirmation shown before importing a file that already lies under the app's own attachment
     * or user directory.
     */
    private Dialog importDialog;
    private ProgressBar importProgressBar;
    /**
     * Progress bar maximum in kilobytes. CopyTask advances the bar by one per 1024-byte read.
     */
    private int importProgressMax = 0;

    /**
     * Registered on the activity in onCreate and unregistered in onDestroy, so it lives as long as
     * the fragment.
     */
    private CurrentTabReceiver tabChangeReceiver;

    /**
     * Draft list loaded when draft edit mode starts. It is reloaded from storage when every draft
     * is cleared.
     */
    private ArrayList<OutBoxItem> drafts;

    /**
     * allSelected picks the "clear all" wording in the delete dialog. The two counts pick singular
     * or plural wording and are refreshed each time the delete button is clicked.
     */
    private boolean allSelected;
    private int selectedDraftCount;
    private int selectedRcCount;
    /**
     * Kept so onResume can dismiss an open delete prompt when a new import arrives.
     */
    private AlertDialog deleteDialog;

    private static final String TAG = "[RC]DocumentsFragment";

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the fragment. Codes: 0 copy failed, 1 progress with arg1 as the read count, 2 copy
     * done, 3 show the delete menu, 4 hide it. onDestroy clears its queue and nulls it.
     */
    private Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // arg1 counts 1024-byte reads, matching a maximum measured in kilobytes.
                importProgressBar.setProgress(msg.arg1);
            } else if (msg.what == 2) {
                // Copy finished. The bar is filled to its maximum and the placeholder header row
                // is hidden before the real record is saved.
                isImporting = false;

                importProgressBar.setProgress(importProgressMax);

                if (documentHeaderLayout != null) {
                    documentHeaderLayout.setVisibility(View.GONE);
                }

                // The file is saved to the database only after both streams are closed. The list
                // is reloaded only if the plain document list is showing, so edit mode and the
                // other views are left as they are.
                FaxOutUtils.saveDocumentToDb(activity, targetFile, 0);

                if (mode == DocumentFilter.RC_DOCUMENT.ordinal()) {
                    refreshDocuments();
                }
            } else if (msg.what == 0) {
                Logger3.error(TAG, "mProgressHandler : copy file failed.");
                // Copy failed. Clearing isImporting lets the user try the import again after the
                // error dialog.
                setRemovable();

                isImporting = false;
                showErrorDialog(R.string.importing_error_title,
                        R.string.importing_file_failed);
            } else if (msg.what == 3) {
                // Codes 3 and 4 come from enterEditMode and exitEditMode with a few milliseconds
                // of delay.
                deleteMenuLayout.setVisibility(View.VISIBLE);
            } else if (msg.what == 4) {
                deleteMenuLayout.setVisibility(View.GONE);
            }
        }

    };

    /**
     * Registered on each entry to edit mode. It unregisters itself when the "show menu out of
     * edit" action arrives. onDestroy also tries to unregister it and ignores the
     * IllegalArgumentException thrown when it is not registered.
     */
    private BroadcastReceiver menuOutReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "com.ixlevan.android.intent.extra.MESSAGES_SHOW_MENU_OUT_EDIT")) {
                activity.unregisterReceiver(menuOutReceiver);
            }
        }

    };

    /**
     * One worker thread, so delete tasks run one after another in the order the user confirmed
     * them.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the host activity does not implement ActivityCallbacks.
        listener = (ActivityCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isImporting = false;
        tabChangeReceiver = new CurrentTabReceiver();
        IntentFilter filter = new IntentFilter("com.ixlevan.android.intent.action.CURRENT_TAB_CHANGED");
        // Registered on the activity rather than a local scope. The matching unregister is in
        // onDestroy, so these two must stay paired.
        activity.registerReceiver(tabChangeReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initView(true);

        // Each dropdown pick marks the item in the title bar first, then switches the list. An
        // index outside 0 to 2 only changes the selection mark.
        titleBarWithFilter.setOnDropDownMenuClick(new DropDownMenuClickListener() {

            @Override
            public void onItemClick(int index) {
                // Index 0 shows the documents, 1 the drafts and 2 the outbox.
                titleBarWithFilter.selectItem(index);
                switch (index) {
                    case 0:
                        showDocuments();
                        break;
                    case 1:
                        showDrafts();
                        break;
                    case 2:
                        showOutbox();
                        break;
                }
            }
        });
        // Routes the title bar's right, left-text, left-image and edit buttons to the callbacks
        // below.
        titleBar.setButtonsClickCallback(this);

        updateMoreIndicator();

        fileListView.setOnCreateContextMenuListener(this);

        AndroidVersion.setupListView(fileEditListView, TAG);

        outboxListView.setOnCreateContextMenuListener(this);

        // The delete button stays disabled until an item click in edit mode selects at least one
        // entry.
        deleteButton.setEnabled(false);
        deleteButton.setText(getResources().getString(R.string.delete));

        setupDeleteButton();

        createImportDialog();

        // appReady is a one-shot flag: when it is set, the outbox opens once and the flag is
        // cleared. CurrentTabReceiver consumes the same flag.
        if (IxleVanApp.appReady) {
            showOutbox();
            IxleVanApp.setAppReady(false);
        }
    }

    /**
     * Positive starts the import. Negative drops the pending handover so the next onResume does
     * not offer it again.
     */
    private void createImportDialog() {
        importDialog = AppAlertDialog
                .createKeyBlockingBuilder(activity)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.rc_documents_import_button_content,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startImport();
                                dialog.dismiss();
                            }

                        })
                .setNegativeButton(R.string.rc_documents_cancel_button_content,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                IxleVanMain.clearImportState();
                                dialog.dismiss();
                            }

                        })
                .setTitle(R.string.rc_documents_dialog_title)
                .setMessage(R.string.rc_documents_dialog_content).create();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs once per import handed over by IxleVanMain. A delete dialog or edit mode is
        // closed first so the import row shows in the normal list.
        if (IxleVanMain.importingFile) {
            if (deleteDialog != null && deleteDialog.isShowing()) {
                deleteDialog.dismiss();
                deleteDialog = null;
            }

            // From draft edit, exitEditMode lands on the draft list, so showDocuments must follow.
            // From RC edit it already lands on documents.
            if (mode == DocumentFilter.RC_DOCUMENT_EDIT.ordinal()) {
                exitEditMode();
            } else if (mode == DocumentFilter.DRAFT_EDIT.ordinal()) {
                exitEditMode();
                showDocuments();
            } else if (mode == DocumentFilter.DRAFT.ordinal()
                    || mode == DocumentFilter.OUTBOX.ordinal()) {
                showDocuments();
            }
            // Copied here because clearImportState at the end of onResume wipes IxleVanMain's
            // static values.
            importUri = IxleVanMain.importUri;
            importExtension = IxleVanMain.importExtension;
            boolean isUriSupport = true;
            // Only file URIs are checked by extension here. Content URIs are checked in
            // startImport once the display name is known.
            if ("file".equalsIgnoreCase(importUri.getScheme())) {
                isUriSupport = isSupportedFile(importUri.toString());
            }
            if (isUriSupport) {
                // Without mounted storage the import is dropped and the handover cleared. The
                // early return skips the rest of onResume.
                if (!FileUtils.isStorageMounted()) {
                    FaxOutDialogs.showSdCardUnavailableImport(activity);
                    IxleVanMain.clearImportState();
                    return;
                }

                // The event label is chosen by substring match on the whole URI string, so any URI
                // containing "email" counts as an email import.
                if (importUri.toString().contains("email") || importUri.toString().contains("gmail")) {
                    FlurryEvents.logEventWithDefaults("Import File From Email");
                } else {
                    FlurryEvents.logEventWithDefaults("Import File From File System");
                }

                // Files already under the app's attachment directory or external user directory
                // need the confirmation dialog. Any other path imports at once.
                if (importUri.getPath().contains(
                        FileUtils.getNewAttachmentDirPath(activity))
                        || importUri.getPath().contains(FileUtils.getExternalUserDirPath(IxleVanApp.getAppContext()))) {
                    if (importDialog != null && !importDialog.isShowing()) {
                        importDialog.show();
                    }
                } else {
                    startImport();
                }
            }
        }

        // clearImportState runs on every resume, so each handover from IxleVanMain is acted on at
        // most once.
        updateMoreIndicator();
        IxleVanMain.clearImportState();

        // Filter 0 is the document list. During a copy the placeholder header row must stay
        // visible instead of the empty view.
        if (isImporting && titleBarWithFilter.getFilterMode() == 0) {
            noContentView.setVisibility(View.GONE);
        }

        // With TalkBack on and Documents opened as a non-tab screen, focus moves to the back image
        // after 800 ms. isAdded guards against the fragment being detached during that delay.
        if (DeviceUtils.isTalkBackEnabled() && (activity instanceof IxleVanMain)) {
            if (!((IxleVanMain) activity).isTabVisible(IxleVanMain.MenuTab.RCDocuments.ordinal())) {
                titleBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded() && titleBar != null) {
                            View view = titleBar.findViewById(R.id.btnTopLeftImage);
                            view.requestFocus();
                            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    }
                }, 800L);

                titleBar.announceForAccessibility(titleBar.getTitleText());
            }
        }
    }

    private boolean isSupportedFile(String filePath) {
        if (filePath != null) {

            int iPos = filePath.lastIndexOf('.');
            String extension = "";
            if (iPos >= 0) {
                extension = filePath.substring(iPos + 1).toLowerCase();
            }
            boolean isSupport = FaxOutUtils.isSupportedFileType(extension);
            if (!isSupport) {
                FaxOutDialogs.showUnsupportedFile(activity, extension);
            }
            return isSupport;
        } else {
            return false;
        }
    }

    /**
     * The counts and allSelected are taken at click time, so the dialog wording matches the
     * current selection. For example, 3 of 3 selected gives the clear-all wording and 1 of 3 the
     * single-item wording.
     */
    private void setupDeleteButton() {
        com.appdynamics.eumagent.runtime.g.a(deleteButton, new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mode == DocumentFilter.RC_DOCUMENT_EDIT.ordinal()) {
                    selectedRcCount = rcAdapter.getSelectedCount();
                    allSelected = (selectedRcCount == rcAdapter.getCount());
                } else {
                    selectedDraftCount = draftAdapter.getSelectedCount();
                    allSelected = (selectedDraftCount == draftAdapter.getCount());
                }

                showDeleteConfirmDialog();
            }

        });
    }

    /**
     * Returns false after showing a dialog when the import cannot start. Returns true once the
     * copy thread is running. Callers clear the import state and close the stream on false.
     */
    private boolean copyToAttachment(InputStream fromInputStream) {
        String fileName;
        if (importFile != null) {
            fileName = importFile.getName();
        } else {
            // getName keeps only the last path segment, so a display name "a/b.pdf" becomes
            // "b.pdf". Empty, "." and ".." are rejected because they name no file.
            fileName = TextUtils.isEmpty(importName) ? "" : new File(importName).getName();
            if (TextUtils.isEmpty(fileName) || ".".equals(fileName) || "..".equals(fileName)) {
                showErrorDialog(R.string.importing_error_title, R.string.importing_file_failed);
                return false;
            }
        }
        // Tries the plain name first, then names from getNumberedFileName for tries 2 to 1000. It
        // stops at the first name with no attachment record; after 1000 taken names the same-name
        // dialog is shown. Uniqueness is checked against database records, not files on disk.
        int i = 0;
        try {
            do {
                i++;
                if (i > 1000) {
                    FaxOutDialogs.showImportSameName(activity);
                    return false;
                }
                String addFile = "";
                if (i > 1) {
                    addFile = FaxOutUtils.getNumberedFileName(fileName, i);
                } else {
                    addFile = fileName;
                }
                targetFile = new File(FileUtils
                        .getNewAttachmentDirPath(activity) + addFile);
            } while (FaxOutDAO.hasAttachmentByFileName(activity,
                    targetFile.getName()));

            // A file with the chosen name can exist on disk without a record. It is deleted so the
            // copy writes a fresh file.
            if (targetFile != null && targetFile.exists()) {
                if (targetFile.getParentFile() == null || (!targetFile.getParentFile().exists())) {
                    try {
                        targetFile.getParentFile().mkdirs();
                    } catch (Exception e) {
                        Logger2.error(TAG, "Importing file, create to file parent path error :" + e.toString());
                    }
                }

                if (targetFile != null && targetFile.exists()) {
                    try {
                        targetFile.delete();
                    } catch (Exception e) {
                        Logger2.error(TAG, "Importing file, delete toFile : error :" + e.toString());
                    }
                }
            }

        } catch (Exception ex) {
            Logger2.error(TAG, "create to file failed : " + ex.getMessage());
            showErrorDialog(R.string.importing_error_title, R.string.importing_file_failed);
            return false;
        }

        // File sources must exist, be a regular readable file and be at most 20971520 bytes, which
        // is 20 × 1024 × 1024.
        if (importFile != null) {
            if (!importFile.exists()) {
                Logger3.error(TAG, "copyFile() : fromFile is not exists.");
                showErrorDialog(R.string.importing_error_title, R.string.importing_file_failed);
                return false;
            }

            if (!importFile.isFile()) {
                Logger3.error(TAG, "copyFile() : fromFile is not a file.");
                showErrorDialog(R.string.importing_error_title, R.string.importing_file_failed);
                return false;
            }

            if (!importFile.canRead()) {
                Logger3.error(TAG, "copyFile() : fromFile cannot read.");
                showErrorDialog(R.string.importing_error_title, R.string.importing_file_failed);
                return false;
            }
            if (importFile.length() > 20971520L) {
                Logger3.error(
                        TAG,
                        "startToCopyFileToRCAttachment() : Individual fax attachment cannot exceed 20 MB.");
                FaxOutDialogs.showFileExceedsMaxSize(activity);
                return false;
            }
        } else {
            // Stream sources must be a FileInputStream because CopyTask casts to that type.
            // importSize 0 means unknown and passes the size limit.
            if (fromInputStream == null) {
                showErrorDialog(R.string.importing_error_title, R.string.importing_file_failed);
                return false;
            }

            if (!(fromInputStream instanceof FileInputStream)) {
                showErrorDialog(R.string.importing_error_title, R.string.importing_file_failed);
                return false;
            }

            if (importSize > 20971520L) {
                Logger3.error(
                        TAG,
                        "startToCopyFileToRCAttachment() : Individual fax attachment cannot exceed 5 MB.");
                FaxOutDialogs.showFileExceedsMaxSize(activity);
                return false;
            }
        }

        // The parent directory is created if missing, then checked for write access before any UI
        // changes.
        if (targetFile.getParentFile() == null || (!targetFile.getParentFile().exists())) {
            try {
                targetFile.getParentFile().mkdirs();
            } catch (Exception e) {
                Logger2.error(TAG, "Importing file, create to file parent path error :" + e.toString());
            }
        }

        if (!targetFile.getParentFile().canWrite()) {
            Logger3.error(TAG,
                    "copyFile() : the parentFile of toFile cannot write.");
            showErrorDialog(R.string.importing_error_title, R.string.importing_file_failed);
            return false;
        }

        // A placeholder header row at the top of the list shows the incoming file's icon, name,
        // the current time and a progress bar until message 2 hides it.
        noContentView.setVisibility(View.GONE);
        fileListView.setVisibility(View.VISIBLE);
        documentHeaderLayout.setVisibility(View.VISIBLE);
        View importRl = documentHeaderLayout
                .findViewById(R.id.document_relative);
        importRl.setVisibility(View.VISIBLE);
        fileListView.setSelection(0);

        String type = FaxOutUtils.getFileExtension(targetFile.getName());
        int typeInt = FaxOutUtils.getFileKind(type);
        // Unknown file kinds fall back to the default fax file icon.
        int resId = FaxFileTypes.iconResources.get(typeInt,
                R.drawable.icon_fax_file_default);

        ImageView iconImg = ((ImageView) documentHeaderLayout
                .findViewById(R.id.document_type));
        iconImg.setImageResource(resId);

        TextView nameTxt = (TextView) documentHeaderLayout
                .findViewById(R.id.document_name);
        nameTxt.setText(targetFile.getName());

        long sendTime = System.currentTimeMillis();
        TextView dateView = (TextView) documentHeaderLayout
                .findViewById(R.id.document_date);
        dateView.setText(TimeFormatUtils.formatRelativeTime(sendTime));

        importProgressBar = (ProgressBar) documentHeaderLayout
                .findViewById(R.id.document_progressbar);
        importProgressBar.setVisibility(View.VISIBLE);

        // The maximum comes from the provider size, else the file length, else the stream's
        // available() count, all in kilobytes. For example, 5242880 bytes gives 5120.
        if (importSize != 0) {
            importProgressMax = (int) importSize / 1024;
        } else if (importFile != null) {
            importProgressMax = (int) importFile.length() / 1024;
        } else if (fromInputStream != null) {
            try {
                importProgressMax = fromInputStream.available() / 1024;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        importProgressBar.setMax(importProgressMax);
        importProgressBar.setProgress(0);

        // A non-null stream wins; otherwise the copy reads importFile.
        CopyTask task = fromInputStream != null ? new CopyTask(fromInputStream, targetFile) : new CopyTask(importFile, targetFile);

        isImporting = true;
        if (fileListView != null) {
            // Rows cannot be removed while the copy runs.
            fileListView.setRemoveable(false);
        }
        IxleVanMain.clearImportState();
        // The copy runs on its own thread, not the delete executor, so imports and deletes do not
        // queue behind each other.
        new Thread(task).start();

        return true;
    }


    /**
     * Close errors are ignored because they happen after the data was read or written, or during
     * cleanup of a failed copy.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Builds a new dialog on each call, with a single OK button that only dismisses it.
     */
    private void showErrorDialog(int title, int message) {
        AppAlertDialog
                .createKeyBlockingBuilder(activity)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }

                        }).create().show();
    }

    /**
     * Runs on a plain thread started by copyToAttachment. It holds either a source file or an
     * already-open stream, never both, and reports through progressHandler with code 1 per chunk,
     * 2 on success and 0 on any exception.
     */
    private class CopyTask implements Runnable {

        private File destFile;
        private File sourceFile;
        private InputStream inputStream = null;

        public CopyTask(File fromFile, File toFile) {
            sourceFile = fromFile;
            destFile = toFile;
            inputStream = null;
        }

        public CopyTask(InputStream inputStream, File toFile) {
            this.inputStream = inputStream;
            destFile = toFile;
            sourceFile = null;
        }

        @Override
        public void run() {
            FileInputStream in = null;
            FileOutputStream out = null;

            try {
                // Interruption during either sleep is caught below and reported as a failed copy.
                TimeUnit.MILLISECONDS.sleep(800);
                if (inputStream != null) {
                    in = (FileInputStream) inputStream;
                } else {
                    in = new FileInputStream(sourceFile);
                }
                out = new FileOutputStream(destFile);

                byte[] buffer = new byte[1024];
                int n;
                int count = 0;
                // Stops when read returns 0 or -1. count is the number of reads, so a 2 MB file
                // sends about 2048 progress messages.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    count++;

                    Message progressMessage = progressHandler.obtainMessage();
                    progressMessage.what = 1;
                    progressMessage.arg1 = count;
                    progressHandler.sendMessage(progressMessage);
                }
                in.close();
                out.close();
                TimeUnit.MILLISECONDS.sleep(200);

                // Sent only after both streams are closed, so the handler saves a complete file.
                Message finishedMessage = progressHandler.obtainMessage();
                finishedMessage.what = 2;
                progressHandler.sendMessage(finishedMessage);
            } catch (Exception ex) {
                Logger3.errorWithStack(TAG, "CopyThread : copy file failed",
                        ex);
                // onDestroy nulls the handler. In that case the failure message is not sent.
                if (progressHandler != null) {
                    Message failedMessage = progressHandler.obtainMessage();
                    failedMessage.what = 0;
                    progressHandler.sendMessage(failedMessage);
                }
            } finally {
                // The finally block closes each stream again. Closing an already closed file
                // stream has no effect, and close errors are ignored.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ignored) {
                }
                closeQuietly(in);
                closeQuietly(out);
            }
        }
    }

    /**
     * In the method we manage to enter the document edit mode.
     */
    private void enterEditMode() {

        // Registered again on every entry. The receiver removes itself when the "menu out" action
        // arrives, and onDestroy removes it otherwise. The broadcast tells other listeners that
        // edit mode has started.
        registerEditStateReceiver();

        Intent editIntent = new Intent(
                "com.ixlevan.android.intent.extra.MESSAGES_IN_EDIT_STATE");

        activity.sendBroadcast(editIntent);
        int displayState = 8;
        titleBarWithFilter.setTitleBarEditMode(displayState);
        // show the loading view
        progressHandler.sendEmptyMessageDelayed(3, 5);
        // Message 3 above makes the delete menu visible after 5 ms. The delete button starts
        // disabled with no count, because no item is selected yet.
        deleteButton.setEnabled(false);
        deleteButton.setText(getResources().getString(
                R.string.delete));

        // The title bar turns blue in edit mode, with bottom padding the size of the border
        // dimension. exitEditMode restores the normal colour.
        titleBar.setBackgroundResource(R.drawable.bg_action_bar_blue);
        titleBar.setPadding(titleBar.getPaddingLeft(), titleBar.getPaddingTop(), titleBar.getPaddingRight(), getResources().getDimensionPixelSize(R.dimen.actoin_bar_border_width));
    }

    private void enterRcDocumentEdit() {
        Logger3.info(TAG, "in rc document edit mode");

        enterEditMode();

        // mode is set before the null check, so exitEditMode, which branches on it,
        // returns to the RC document list.
        mode = DocumentFilter.RC_DOCUMENT_EDIT.ordinal();
        // Offline mode stays on for the whole edit session. exitEditMode turns it off on every
        // exit path.
        IxleVanApp.setOfflineMode(true);

        titleBar.setRightText(R.string.dialog_btn_cancel);
        titleBar.setLeftText(R.string.select_all);
        titleBar.setRightVisibility(View.VISIBLE);

        // The list is reloaded from storage on each entry. A null list leaves edit mode at once
        // through the RC branch of exitEditMode.
        ArrayList<FaxOutDocumentInfo> rcDocuments = FaxOutUtils
                .getDocumentList(activity);
        if (rcDocuments == null) {
            exitEditMode();
        } else {
            rcAdapter = new FaxOutDocumentsEditAdapter(
                    activity, rcDocuments, null, false);
            fileEditListView.setAdapter(rcAdapter);
            updateViewsForMode(mode);

            // Each tap toggles a row and relabels the delete button with the count. For example, 2
            // selected gives count_of_delete formatted with 2, and 0 disables the button.
            com.appdynamics.eumagent.runtime.g.a(fileEditListView, new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    rcAdapter.toggleChecked(view, position);

                    int count = rcAdapter.getSelectedCount();
                    if (count > 0) {
                        deleteButton.setEnabled(true);
                        deleteButton.setText(activity.getString(R.string.count_of_delete, count));
                    } else {
                        deleteButton.setEnabled(false);
                        deleteButton.setText(getResources().getString(
                                R.string.delete));
                    }
                }

            });
        }

    }

    /**
     * Unlike RC edit, the left text here is "clear all". It deletes every draft through
     * requestClearAll instead of only selecting them.
     */
    private void enterDraftEdit() {
        Logger3.info(TAG, "in draft edit mode");

        enterEditMode();

        // mode is set first so a failed load leaves through exitEditMode's draft branch.
        mode = DocumentFilter.DRAFT_EDIT.ordinal();
        IxleVanApp.setOfflineMode(true);
        titleBar.setRightText(R.string.dialog_btn_cancel);
        titleBar.setLeftText(R.string.messages_header_clear_all);
        titleBar.setRightVisibility(View.VISIBLE);
        // Stored in the field because clear-all reloads and replaces it, and the adapter is built
        // from this list.
        drafts = FaxOutUtils.getOutBoxList(activity);
        if (drafts == null) {
            exitEditMode();
        } else {
            draftAdapter = new FaxOutDocumentsEditAdapter(
                    activity, null, drafts, true);
            draftEditListView.setAdapter(draftAdapter);
            updateViewsForMode(mode);

            com.appdynamics.eumagent.runtime.g.a(draftEditListView, new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    draftAdapter.toggleChecked(view, position);

                    int count = draftAdapter.getSelectedCount();
                    if (count > 0) {
                        deleteButton.setEnabled(true);
                        deleteButton.setText(activity.getString(R.string.count_of_delete, count));
                    } else {
                        deleteButton.setEnabled(false);
                        deleteButton.setText(getResources().getString(
                                R.string.delete));
                    }
                }

            });
        }
    }

    /*
     * Release the resources used by document edit mode.
     */
    private void exitEditMode() {
        // Any mode other than RC edit falls into the draft branch. Callers only call this in an
        // edit mode, or right after setting one.
        Logger3.info(TAG, "out rc document edit mode");

        // Message 4 hides the delete menu after 1 ms.
        progressHandler.sendEmptyMessageDelayed(4, 1);

        Intent editIntent = new Intent(
                "com.ixlevan.android.intent.extra.MESSAGES_OUT_EDIT_STATE");
        activity.sendBroadcast(editIntent);

        // The list is reloaded on the way out, so deleted items disappear before the normal view
        // shows.
        if (mode == DocumentFilter.RC_DOCUMENT_EDIT.ordinal()) {
            mode = DocumentFilter.RC_DOCUMENT.ordinal();
            refreshDocuments();
        } else {
            mode = DocumentFilter.DRAFT.ordinal();
            refreshDrafts();
        }
        IxleVanApp.setOfflineMode(false);
        updateViewsForMode(mode);
        int displayState = 0;
        titleBarWithFilter.setTitleBarEditMode(displayState);
        updateMoreIndicator();
        // Undoes the blue background set in enterEditMode.
        titleBar.setBackgroundColor(getResources().getColor(R.color.bgTitleBar));
    }

    /**
     * Listens only for the "show menu out of edit" action, which makes menuOutReceiver unregister
     * itself.
     */
    private void registerEditStateReceiver() {
        IntentFilter editStateFilter = new IntentFilter();
        editStateFilter
                .addAction("com.ixlevan.android.intent.extra.MESSAGES_SHOW_MENU_OUT_EDIT");

        activity.registerReceiver(menuOutReceiver, editStateFilter);

    }

    /**
     * Left text in RC edit selects every row, then relabels the delete button. For example, 7
     * documents gives count_of_delete with 7.
     */
    private void updateDeleteButton() {
        rcAdapter.selectAll();
        int count = rcAdapter.getSelectedCount();

        if (count > 0) {
            deleteButton.setEnabled(true);
            deleteButton.setText(activity.getString(R.string.count_of_delete, count));
        } else {
            deleteButton.setEnabled(false);
            deleteButton.setText(getResources().getString(R.string.delete));
        }
    }

    /**
     * Sets allSelected without touching the adapter. deleteDrafts then reloads and deletes the
     * whole stored draft list.
     */
    private void requestClearAll() {
        allSelected = true;
        showDeleteConfirmDialog();
    }

    /**
     * Wording: when all are selected, it uses the clear-all texts; RC keeps the plain "delete"
     * title while drafts get a clear-drafts title. Otherwise it uses singular or plural texts,
     * with plural when the count is above 1.
     */
    private void showDeleteConfirmDialog() {
        String title = getResources().getString(
                R.string.delete);
        String text = title;
        String deleteText = title;
        AlertDialog.Builder deleteDialogBuiler = new AlertDialog.Builder(activity, R.style.RCAccessibilitySupportDialog)
                .setIcon(R.drawable.symbol_exclamation);
        if (allSelected) {
            if (mode == DocumentFilter.RC_DOCUMENT_EDIT.ordinal()) {
                text = getResources().getString(
                        R.string.clear_all_rc_documents);
            } else {
                text = getResources().getString(
                        R.string.clear_all_drafts);
                title = getResources().getString(R.string.faxout_edit_draft_clear_drafts);
            }
            deleteText = getResources().getString(
                    R.string.messages_edit_clear_all);
        } else {
            if (mode == DocumentFilter.RC_DOCUMENT_EDIT.ordinal()) {
                text = selectedRcCount > 1 ? getResources()
                        .getString(R.string.delete_files_dialog_message)
                        : getResources().getString(
                        R.string.delete_file_dialog_message);
                title = selectedRcCount > 1 ? getResources()
                        .getString(R.string.delete_files_dialog_title)
                        : getResources().getString(
                        R.string.delete_file_dialog_title);
            } else {
                text = selectedDraftCount > 1 ? getResources().getString(
                        R.string.delete_drafts_dialog_message) : getResources()
                        .getString(R.string.delete_draft_dialog_message);
                title = selectedDraftCount > 1 ? getResources().getString(
                        R.string.delete_drafts_dialog_title) : getResources()
                        .getString(R.string.delete_draft_dialog_title);
            }

            deleteText = getResources().getString(
                    R.string.messages_edit_delete);
        }
        deleteDialogBuiler.setTitle(title);
        deleteDialogBuiler.setMessage(text);

        deleteDialogBuiler.setPositiveButton(deleteText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The delete only runs while the activity is IxleVanMain, not finishing, and
                // on the Documents tab. Otherwise the dialog just closes.
                if (activity != null && activity instanceof IxleVanMain
                        && (!activity.isFinishing()) && ((IxleVanMain) activity).getCurrentTab() == IxleVanMain.MenuTab.RCDocuments) {
                    // Dialog 21 is the progress dialog built in createDialog. DeleteHandler
                    // removes it when the delete finishes.
                    activity.showDialog(21);
                    // Created on the UI thread inside the click, so its messages run there even
                    // though the delete runs on the executor.
                    final DeleteHandler handler = new DeleteHandler(DocumentsFragment.this);
                    // Deletes run on the single-thread executor, off the UI thread and one at a
                    // time. mode and allSelected are read when the task runs, not when it
                    // was queued.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (mode == DocumentFilter.RC_DOCUMENT_EDIT
                                    .ordinal()) {
                                deleteRcDocuments(handler, allSelected);
                            } else if (mode == DocumentFilter.DRAFT_EDIT
                                    .ordinal()) {
                                deleteDrafts(handler, allSelected);
                            }
                        }
                    });
                }
            }

        });
        deleteDialogBuiler.setNegativeButton(
                getResources().getString(R.string.messages_edit_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }

                });
        // Stored so onResume can dismiss it if an import arrives while it is open.
        deleteDialog = deleteDialogBuiler.create();
        deleteDialog.show();
    }

    /**
     * The edit image is hidden when there is nothing to edit. Filter item 0 is marked as selected.
     */
    @Override
    protected void showDocuments() {
        super.showDocuments();
        titleBar.setRightFirstImageResVisiblility(isDocumentsEmpty() ? View.GONE
                : View.VISIBLE);

        titleBarWithFilter.selectItem(0);

        // The base class may show the empty view. During a copy it is hidden again so the
        // placeholder row stays visible.
        if (isImporting) {
            noContentView.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as showDocuments, for the draft list and filter item 1.
     */
    @Override
    protected void showDrafts() {
        super.showDrafts();

        titleBar.setRightFirstImageResVisiblility(isDraftsEmpty() ? View.GONE
                : View.VISIBLE);

        titleBarWithFilter.selectItem(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // If the outbox was showing, the base class reloads it in the background on the way out.
        if (mode == DocumentFilter.OUTBOX.ordinal()) {
            loadOutboxInBackground();
        }

        if (rcAdapter != null) {
            rcAdapter.release();
            rcAdapter = null;
        }
        // Unregistered on the activity it was registered on in onCreate, and nulled so this runs
        // once.
        if (tabChangeReceiver != null) {
            activity.unregisterReceiver(tabChangeReceiver);
            tabChangeReceiver = null;
        }
        try {
            activity.unregisterReceiver(menuOutReceiver);
        } catch (IllegalArgumentException ignored) {
        }

        // Pending progress and menu messages are dropped, and the handler is nulled so CopyTask's
        // failure path sends nothing.
        if (progressHandler != null) {
            try {
                progressHandler.removeCallbacksAndMessages(null);
            } catch (Throwable ignored) {
                Logger3.errorWithStack(TAG,
                        "mProgressHandler removeCallbacksAndMessages", ignored);
            }
            progressHandler = null;
        }
    }

    /**
     * Back on key-down in an edit mode leaves edit mode and consumes the key. Outside edit mode,
     * when Documents is not a visible tab, back returns to the previous tab. Any other key goes to
     * the base class.
     */
    @Override
    public boolean handleKeyEvent(KeyEvent event) {
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if(mode == DocumentFilter.RC_DOCUMENT_EDIT.ordinal() ||
                mode == DocumentFilter.DRAFT_EDIT.ordinal()) {
                exitEditMode();
                return true;
            }
            else {
                if(IxleVanMain.getActivity() != null && !((IxleVanMain) activity).isTabVisible(IxleVanMain.MenuTab.RCDocuments.ordinal())) {
                    ((IxleVanMain) IxleVanMain.getActivity()).restorePreviousTab();
                    return true;
                }
            }
        }
        return super.handleKeyEvent(event);
    }

    /**
     * Static, holding only a weak reference, so queued delete results do not keep a destroyed
     * fragment alive. Messages arriving after the fragment is collected are dropped.
     */
    private static class DeleteHandler extends Handler {

        private final WeakReference<DocumentsFragment> fragmentRef;

        public DeleteHandler(DocumentsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            DocumentsFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // -100 is the only code sent here; arg1 is the number of rows deleted. The
                // fragment always leaves edit mode and removes the progress dialog, and a count of
                // 0 or less also shows a failure toast.
                if (msg.what == -100) {
                    fragment.exitEditMode();
                    fragment.removeDialogSafely(21);

                    if (msg.arg1 <= 0) {
                        Toast.makeText(fragment.activity, R.string.faxout_delete_document_failed, Toast.LENGTH_SHORT).show();
                        Logger2.error(TAG, "delete document or draft : row : " + msg.arg1);
                    }
                }

                super.handleMessage(msg);
            }
        }

    }

    /**
     * In edit mode the right text is Cancel. Otherwise the right control opens the More tab and
     * logs which tab it came from.
     */
    @Override
    public void onRightClick() {
        if (mode == DocumentFilter.RC_DOCUMENT_EDIT.ordinal()
                || mode == DocumentFilter.DRAFT_EDIT.ordinal()) {
            exitEditMode();
        } else {
            listener.handleResult(IxleVanMain.MenuTab.More.ordinal(), null);
            FlurryEvents.logEventWithNamedParam(
                    "More Button Clicked",
                    "Entry",
                    IxleVanMain.getTabTitle(IxleVanMain.MenuTab.RCDocuments.ordinal()));
        }
    }

    /** The left image is Back, shown when Documents is reached through More. */
    @Override
    public void onLeftImageClick() {
        // Does nothing when no IxleVanMain activity is registered.
        if (IxleVanMain.getActivity() != null) {
            ((IxleVanMain) IxleVanMain.getActivity()).restorePreviousTab();
        }
    }

    /**
     * Logs the picked option together with the current filter's screen name.
     */
    private void trackOptionClick(String option) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Option", option);
        params.put("Screen", titleBarWithFilter.getScreenName());
        Logger3.verbose(
                TAG,
                "addActionButtonsFlurry document name=" + option + "screen="
                        + titleBarWithFilter.getScreenName());
        FlurryEvents
                .logEventWithProperties(
                        "Click Extent Menu on Documents Screen",
                        params);
    }

    @Override
    public void onEditClick() {
        // The banner is hidden and list editing reset in every mode. Only the document list and
        // the draft list enter an edit mode; the outbox does not.
        if (banner != null) banner.setVisibility(View.GONE);
        setListsEditing(false);
        if (mode == DocumentFilter.RC_DOCUMENT.ordinal()) {
            FlurryEvents.logEventWithNamedParam(
                    "Documents Edit",
                    "Edit Target",
                    "Documents");
            trackOptionClick("Edit");
            enterRcDocumentEdit();
        } else if (mode == DocumentFilter.DRAFT.ordinal()) {
            FlurryEvents.logEventWithNamedParam(
                    "Documents Edit",
                    "Edit Target",
                    "Drafts");
            trackOptionClick("Edit");
            enterDraftEdit();
        }
    }

    @Override
    public void onLeftTextClick() {
        // The left text has three roles: select all in RC edit, clear all in draft edit, and back
        // otherwise.
        if (mode == DocumentFilter.RC_DOCUMENT_EDIT.ordinal()) {
            updateDeleteButton();
        } else if (mode == DocumentFilter.DRAFT_EDIT.ordinal()) {
            requestClearAll();
        } else {
            if(IxleVanMain.getActivity() != null) {
                ((IxleVanMain) IxleVanMain.getActivity()).restorePreviousTab();
            }
        }
    }

    /**
     * Any throwable from removeDialog is logged and ignored, so finishing a delete never crashes
     * the fragment.
     */
    private void removeDialogSafely(int dialogId) {
        try {
            activity.removeDialog(dialogId);
        } catch (Throwable ignored) {
            Logger3.info(TAG, "onDismissDialog " + dialogId
                    + " error occured " + ignored.toString());
        }
    }

    /**
     * Id 21 is built here; other ids (the outbox's 31) are built by BaseDocumentsFragment.
     */
    @Override
    public Dialog createDialog(int dialogId) {
        ProgressDialog progressDialog = null;

        switch (dialogId) {

            case 21:
                // Shown at once and returned, so the activity keeps it under id 21 until
                // removeDialogSafely removes it.
                progressDialog = ProgressDialog.show(activity, getResources()
                                .getString(R.string.landt_collecting_log_message),
                        getResources().getString(R.string.landt_deleting_log));
                break;
            default:
                return super.createDialog(dialogId);
        }

        return progressDialog;
    }

    /**
     * Runs on the executor thread and deletes the adapter's current selection. The result is
     * posted after 500 ms with arg1 set to the deleted row count.
     */
    private void deleteRcDocuments(DeleteHandler handler, boolean selectAll) {
        Message handlerMessage = handler.obtainMessage(-100);

        ArrayList<FaxOutDocumentInfo> selectedList = rcAdapter.getSelectedDocuments();

        int row = FaxOutDAO.deleteAttachmentsByList(activity, selectedList);
        handlerMessage.arg1 = row;

        handler.sendMessageDelayed(handlerMessage, 500);
    }

    private void deleteDrafts(DeleteHandler handler, boolean selectAll) {
        Message handlerMessage = handler.obtainMessage(-100);

        int row = 0;
        // Clear-all reloads the stored draft list when the task runs and deletes all of it.
        // Otherwise only the adapter's selected drafts are deleted.
        if (selectAll) {
            drafts = FaxOutUtils.getOutBoxList(activity);
            row = FaxOutDAO.deleteDrafts(activity, drafts);
        } else {
            row = FaxOutDAO.deleteDrafts(activity, draftAdapter.getSelectedDrafts());
        }

        handlerMessage.arg1 = row;

        handler.sendMessageDelayed(handlerMessage, 500);
    }

    /**
     * Any tab change leaves an open edit mode, so selections do not carry over. It also consumes
     * the one-shot appReady flag to open the outbox and mark filter item 2.
     */
    private class CurrentTabReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.ixlevan.android.intent.action.CURRENT_TAB_CHANGED".equals(intent.getAction())) {
                if (mode == DocumentFilter.RC_DOCUMENT_EDIT.ordinal()
                        || mode == DocumentFilter.DRAFT_EDIT.ordinal()) {
                    exitEditMode();
                }

                if (IxleVanApp.appReady) {
                    showOutbox();
                    titleBarWithFilter.selectItem(2);
                    IxleVanApp.setAppReady(false);
                }
            }

        }

    }

    @Override
    public void onResultHandled(boolean isTurnByScheme, Intent intent) {
        super.onResultHandled(isTurnByScheme, intent);
        // Only scheme-driven results reload the document list. The filters are reloaded in both
        // cases when the title bar exists.
        if (isTurnByScheme) {
            refreshDocuments();
        }
        Logger3.verbose(TAG, "onProcessUriScheme Document isTurnByScheme=" + isTurnByScheme);
        if (titleBarWithFilter != null) {
            titleBarWithFilter.reloadFilters();
        }
    }

    @Override
    public void onOrientationChanged() {
        super.onOrientationChanged();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onPermissionResult(boolean result) {
        // A grant reruns startImport with importUri still set from onResume. A denial shows the
        // explanation dialog; the rationale check separates a plain denial from "don't ask again"
        // for logging.
        if (result) {
            startImport();
            FlurryEvents.logSystemPermissionDialog(
                    "Storage",
                    "Import file",
                    "Allow"
            );
        } else {
            showPermissionDeniedDialog();
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                FlurryEvents.logSystemPermissionDialog(
                        "Storage",
                        "Import file",
                        "Deny"
                );
            } else {
                FlurryEvents.logSystemPermissionDialog(
                        "Storage",
                        "Import file",
                        "Deny & Don't show again"
                );
            }
        }
    }

    /**
     * Checks run in order: already importing gives a toast and drops the handover; on Android 6 or
     * later a missing read permission asks for it and waits for onPermissionResult; then file and
     * content URIs are handled. Other schemes do nothing.
     */
    private void startImport() {
        if (isImporting) {
            Toast.makeText(activity, R.string.multiple_file_importing_toast,
                    Toast.LENGTH_LONG).show();
            IxleVanMain.clearImportState();
        } else if (DeviceUtils.isMarshmallowOrAbove()
                && activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ((IxleVanMain) activity).requestStoragePermission();
        } else if (importUri != null
                && "file".equalsIgnoreCase(importUri.getScheme())) {
            // The path becomes the source file. Name and size are reset so copyToAttachment uses
            // the file itself.
            importFile = new File(importUri.getPath());
            importName = "";
            importSize = 0;
            if (!copyToAttachment(null)) {
                IxleVanMain.clearImportState();
            }
        } else if (importUri != null
                && "content".equalsIgnoreCase(importUri.getScheme())) {
            importFile = null;
            importName = "";
            importSize = 0;
            // The stream opens before the metadata query. A failed open leaves it null, and
            // copyToAttachment then rejects the import.
            InputStream fromStream = null;
            try {
                fromStream = activity.getContentResolver().openInputStream(
                        importUri);
            } catch (Exception ex) {
                fromStream = null;
                Logger3.error(TAG, "Open File Error : " + ex.getMessage());
            }
            Cursor cursor = null;
            try {
                cursor = activity.getContentResolver().query(
                        importUri,
                        new String[]{MediaStore.MediaColumns.DISPLAY_NAME,
                                MediaStore.MediaColumns.SIZE}, null, null, null);
                // Only the first row is read. With no row, importName stays empty and
                // isSupportedFile rejects the empty extension.
                if (cursor != null && cursor.moveToFirst()) {
                    importName = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                    importSize = cursor.getLong(cursor
                            .getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
                }
            } catch (Exception e) {
                Logger3.error(TAG, "p1, Can't query file name and size by uri");
                Logger3.error(TAG, e.getMessage());
                // Fallback when the query throws: for hosts containing "email" or "mms" the name
                // becomes a prefix, a 12-digit timestamp from two-digit year to seconds, and an
                // extension. For example, "email-import-" plus the timestamp plus ".pdf".
                String emailOrMmsFileSys = null;
                String host = importUri.getHost().toLowerCase();
                if (host.contains("email")) {
                    emailOrMmsFileSys = "email-import-";
                } else if (host.contains("mms")) {
                    emailOrMmsFileSys = "mms-import-";
                }
                if (emailOrMmsFileSys != null && fromStream != null) {
                    try {
                        if (!TextUtils.isEmpty(importExtension)) {
                            importName = String.format("%s%s.%s",
                                    emailOrMmsFileSys, TimeFormatUtils.formatWithPattern(System.currentTimeMillis(), "yyMMddHHmmss"),
                                    importExtension);
                            // Size comes from available(). The stream is then closed and reopened
                            // so the copy starts at byte 0.
                            importSize = fromStream.available();
                            closeQuietly(fromStream);
                            fromStream = activity.getContentResolver()
                                    .openInputStream(importUri);
                        } else {
                            // With no extension handed over, the type is sniffed from the stream's
                            // content. Sniffing consumes bytes, so the stream is reopened. If
                            // nothing is found, the name stays empty.
                            String extension = FileUtils
                                    .getFileTypeByStream(fromStream);
                            if (!TextUtils.isEmpty(extension)) {
                                importName = String.format("%s%s.%s",
                                        emailOrMmsFileSys, TimeFormatUtils.formatWithPattern(System.currentTimeMillis(), "yyMMddHHmmss"),
                                        extension);
                                importSize = fromStream.available();
                                closeQuietly(fromStream);
                                fromStream = activity.getContentResolver()
                                        .openInputStream(importUri);
                            }
                        }
                    } catch (Exception ex) {
                        Logger3.error(TAG,
                                "p2, Can't query file name and size by Stream");
                        Logger3.error(TAG, ex.getMessage());
                        // A failure here drops the stream, so the import is rejected later.
                        closeQuietly(fromStream);
                        fromStream = null;
                    }
                }
            } finally {
                try {
                    // The cursor is closed on every path. Errors while closing are ignored.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                } catch (Exception ignored) {
                }
            }
            // An unsupported or empty name shows the unsupported-file dialog, and the open stream
            // is closed.
            if (isSupportedFile(importName)) {
                if (!copyToAttachment(fromStream)) {
                    closeQuietly(fromStream);
                    IxleVanMain.clearImportState();
                }
            } else {
                closeQuietly(fromStream);
            }
        }

    }

    /**
     * It cannot be cancelled, so the user must pick a button. OK asks for permission again if the
     * system still allows a prompt; otherwise it opens this app's settings page with request code
     * 1002.
     */
    private void showPermissionDeniedDialog() {
        AlertDialog denyDialog = AppAlertDialog
                .createKeyBlockingBuilder(activity)
                .setTitle(R.string.permission_denied_alert_title_storage)
                .setMessage(
                        String.format(
                                getString(R.string.permission_denied_alert_content_storage_for_import_document),
                                getString(R.string.app_name),
                                getString(R.string.app_name)
                        ))
                .setPositiveButton(R.string.dialog_btn_ok,
                        new DialogInterface.OnClickListener() {
                            @TargetApi(Build.VERSION_CODES.M)
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (activity
                                        .shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                    ((IxleVanMain) activity)
                                            .requestStoragePermission();
                                } else {
                                    Intent intent = new Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:"
                                            + activity.getPackageName()));
                                    // The result arrives in onActivityResult2 under code 1002.
                                    activity.startActivityForResult(intent,
                                            1002);
                                }
                                FlurryEvents.logCustomPermissionDialog(
                                        "Storage",
                                        "Import file",
                                        "OK"
                                );
                            }
                        })
                .setNegativeButton(R.string.dialog_btn_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                FlurryEvents.logCustomPermissionDialog(
                                        "Storage",
                                        "Import file",
                                        "Cancel"
                                );
                            }
                        }).create();
        denyDialog.setCanceledOnTouchOutside(false);
        denyDialog.setCancelable(false);
        denyDialog.show();
    }

    @Override
    public void onActivityResult2(int requestCode, int resultCode, Intent data) {
        super.onActivityResult2(requestCode, resultCode, data);
        // After the user returns from settings, the permission is checked again: granted reruns
        // the import, and denied shows the same dialog again.
        if (requestCode == 1002) {
            if (ActivityCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                startImport();
            } else {
                showPermissionDeniedDialog();
            }
        }
    }

    @Override
    public void release() {
        super.release();
        // The base release may change what is shown, so the title bar controls are refreshed after
        // it.
        updateMoreIndicator();
    }

    /**
     * Skipped in edit modes, where the title bar shows Cancel and select-all instead. As a non-tab
     * screen it shows a back image and hides the banner. As a tab it shows More only when
     * showInternalErrorIfNeeded returns non-null, using the new-item icon when hasMoreIndicator is
     * true.
     */
    private void updateMoreIndicator() {
        if (mode != DocumentFilter.DRAFT_EDIT.ordinal() && mode != DocumentFilter.RC_DOCUMENT_EDIT.ordinal()
                && titleBar != null) {
            if (activity instanceof IxleVanMain) {
                titleBar.setRightVisibility(View.GONE);
                if (!((IxleVanMain) activity).isTabVisible(IxleVanMain.MenuTab.RCDocuments.ordinal())) {
                    titleBar.setLeftImageVisible();
                    titleBar.setRightImageVisibility(View.GONE);
                    if (banner != null) banner.setVisibility(View.GONE);
                } else {
                    if (((IxleVanMain) activity).showInternalErrorIfNeeded() == null) {
                        titleBar.setRightImageVisibility(View.GONE);
                    } else {
                        if (activity != null && IxleVanMain.hasMoreIndicator()) {
                            titleBar.setRightImageRes(R.drawable.ic_action_more_indicator);
                            // The content description adds a new-item note so TalkBack reads the
                            // indicator.
                            titleBar.setRightImageContentDesc(getString(R.string.accessibility_more) + ", " + getString(R.string.accessibility_new_item));
                        } else {
                            titleBar.setRightImageRes(R.drawable.ic_action_more);
                            titleBar.setRightImageContentDesc(getString(R.string.accessibility_more));
                        }
                        titleBar.setRightImageVisibility(View.VISIBLE);
                        // The right image gets the More menu item id.
                        titleBar.setRightImageId(R.id.top_menu_more_item);
                    }
                    titleBar.refresh();
                    if (banner != null) banner.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Reached in either edit mode as well as when the title bar is null; the log records
            // which case applied.
            Logger3.verbose(TAG, "Try to update more indicator, but the title bar is null? " + String.valueOf(titleBar == null));
        }
    }
}
