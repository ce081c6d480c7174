package com.ixlevan.android.pdfviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.utils.PDFFileStream;
import com.radaee.pdf.view.PDFViewer;
import com.lorsatec.android.activity.RCMFragmentActivity;
import com.lorsatec.android.logging.AppLog;
import com.ixlevan.android.R;
import com.ixlevan.android.status.FaxOutFeature;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.faxout.FaxOutDialogs;
import com.ixlevan.android.faxout.FaxOutMainActivity;
import com.ixlevan.android.faxout.FaxOutUtils;
import com.ixlevan.android.messages.MessageRecord;
import com.ixlevan.android.messages.MessageHandler;
import com.ixlevan.android.messages.MessageProjection;
import com.ixlevan.android.messages.MessagesQuery;
import com.ixlevan.android.messages.MessageUtils;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.titlebar.DropdownMenuItem;
import com.ixlevan.android.titlebar.TitleBarDropdown;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.utils.ui.widget.OpenModeAppListDialog;
import com.ixlevan.android.utils.ui.widget.RightDropDownDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Shows one PDF file in PDFViewer, in one of two modes. With a "messageId" extra it is a message
 * attachment with read/unread and forwarding actions. Without it (default -1), isFaxDocument is
 * true and the file is a local document whose deletion is reported back to the caller.
 */
public class PDFPreviewActivity extends RCMFragmentActivity implements PDFViewer.IPDFViewerEvents, HeaderViewBase.HeaderButtons {

    private static final boolean isImmersiveSupported = Build.VERSION.SDK_INT >= 19;
    private HeaderViewBase header;
    private TextView pageCounter;
    private boolean isFaxDocument = false;
    private PDFViewer pdfViewer = null;
    private Document pdfDocument = new Document();
    private PDFFileStream fileStream = new PDFFileStream();
    private String originalFilePath;
    private String filePath;
    private String fileExtension;
    private long messageId;
    private MessageRecord message;
    private Cursor cursor;
    private TitleBarDropdown titleBar;
    private OpenModeAppListDialog openModeDialog;
    private Handler handler = new Handler();
    private Runnable hideControlsRunnable;
    private boolean documentLoaded;
    private Animation fadeOutAnimation;
    private Animation fadeInAnimation;
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture hidePageCounterTask;
    private boolean hasAnnouncedPage;
    private int lastAnnouncedPage;
    private int statusBarHeight;
    private boolean menuShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView. The overlay feature lets the
        // header sit over the viewer instead of pushing it down.
        requestWindowFeature(android.view.Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        filePath = intent.getStringExtra("filePath");
        this.originalFilePath = intent.getStringExtra("originalFilePath");

        setContentView(R.layout.pdf_viewer);

        Global.Init(this, 2, "Example Company", "licensee@mail.example", "LICENSE-KEY-PLACEHOLDER");
        titleBar = new TitleBarDropdown(this);
        setupDropdownListener();
        header = (HeaderViewBase) findViewById(R.id.header);

        header.setButtonsClickCallback(this);
        header.setTitleLayoutOnClickListener(null);
        final boolean isFaxOutEnabled = FaxOutFeature.getInstance().isFaxOutEnabled(this);
        pdfViewer = (PDFViewer) findViewById(R.id.controller);
        pageCounter = (TextView) findViewById(R.id.page_counter);
        messageId = intent.getLongExtra("messageId", -1L);

        // -1 is the getLongExtra default, so a missing extra selects document mode.
        if (messageId == -1L) {
            isFaxDocument = true;
        }
        if (!isFaxDocument) {
            // loadMessage calls finish() and returns null when no row matches, but onCreate still
            // runs to the end.
            message = loadMessage();
            fileExtension = FaxOutUtils.getFileExtension(filePath);
        } else {
            String documentName = getFileNameWithoutExtension(filePath);
            if (!TextUtils.isEmpty(documentName)) {
                header.setNameText(documentName);
            }
            // Document mode requires the launching intent to carry extras with "fileExtension"; a
            // null from getExtras() would throw here.
            fileExtension = getIntent().getExtras().getString("fileExtension");
        }

        if (isFaxDocument) {
            header.setRightFirstImageVisibility(View.GONE);
            header.setRightImageRes(R.drawable.ic_action_share);
            if (!isFaxOutEnabled) {
                header.setRightFirstImageVisibility(View.GONE);
            }
        } else {
            header.setRightFirstImageVisibility(View.VISIBLE);
            if (MessageHandler.isRead(this, messageId)) {
                header.setFirstRightImageRes(R.drawable.read_icon);
                header.setFirstRightImageContentDesc(getString(R.string.accessibility_mark_as_read));
            } else {
                header.setFirstRightImageRes(R.drawable.unread_icon);
                header.setFirstRightImageContentDesc(getString(R.string.accessibility_mark_as_unread));
            }
            header.setRightImageRes(R.drawable.ic_action_share);
        }


        // Free rotation is the default. openDocument below may replace it with portrait on phones
        // when the file cannot be opened.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        // False means the error dialog is already showing. It also stops controls from auto-hiding
        // here and on rotation.
        documentLoaded = openDocument(filePath);

        fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        if (fadeInAnimation != null) {
            fadeInAnimation.setDuration(500);
        }

        fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        if (fadeOutAnimation != null) {
            fadeOutAnimation.setDuration(1000);
        }

        hideControlsRunnable = new Runnable() {
            @Override
            public void run() {
                // System UI stays visible while the dropdown menu is open.
                if (!titleBar.isShowing()) {
                    hideSystemUi();
                }
            }
        };

        // Controls are never auto-hidden while TalkBack is enabled, and never when the document
        // failed to open.
        if (documentLoaded && !DeviceUtils.isTalkBackEnabled()) {
            handler.postDelayed(hideControlsRunnable, 1000);
        }

        setupLayoutRules();
        // Used by isBelowHeader to tell taps on the header from taps on the page.
        statusBarHeight = getStatusBarHeight();

    }

    /**
     * Returns null when the path has no slash or no dot, for example "/sdcard/fax/report.pdf"
     * gives "report" and "report.pdf" gives null.
     */
    private String getFileNameWithoutExtension(String file) {
        int lastSlashPos = file.lastIndexOf("/");
        int lastDotPos = file.lastIndexOf(".");
        String fileName = null;
        if(lastSlashPos != -1 && lastDotPos != -1){
            fileName = file.substring(lastSlashPos + 1, lastDotPos);
        }
        return fileName;
    }

    /**
     * From API 19 this uses immersive system UI flags. Older versions fall back to the window
     * FLAG_FULLSCREEN.
     */
    private void hideSystemUi() {
        final View decorView = getWindow().getDecorView();
        if (isImmersiveSupported) {
            // The right button stays disabled until the listener below sees the next visibility
            // change.
            header.setRightImageBtnEnabled(false);
            header.setSlideVisibility(View.GONE);
            decorView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
            // Each call replaces the listener the decor view held before, so only one is ever
            // installed.
            decorView.setOnSystemUiVisibilityChangeListener
                    (new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // The fullscreen bit is cleared when the user brings the system bars
                            // back. The header is then shown and only LAYOUT_STABLE is kept, which
                            // leaves immersive mode.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                header.setVisibility(View.VISIBLE);
                                getWindow().getDecorView().setSystemUiVisibility(
                                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                            } else {
                                header.setSlideVisibility(View.GONE);
                            }
                            header.setRightImageBtnEnabled(true);

                        }
                    });
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            header.setSlideVisibility(View.GONE);
        }
    }

    /**
     * Removes every pending callback on handler, not only hideControlsRunnable. A page-counter
     * fade already posted from the scheduler is dropped too.
     */
    private void hideControlsOnTouch(MotionEvent event) {
        handler.removeCallbacksAndMessages(null);
        if (!DeviceUtils.isTalkBackEnabled()) {
            final View decorView = getWindow().getDecorView();
            if (isImmersiveSupported) {
                AppLog.debug("[RC]PDFPreviewActivity", "hide PDFPreviewer hideSystemControls title");

                // While the dropdown is open the header is kept, since the menu hangs from it.
                if (!menuShowing) {
                    header.setSlideVisibility(View.GONE);
                }
                // Only a press below the header and status bar re-enters immersive mode. Taps on
                // the header area leave the bars visible.
                if (event.getAction() == MotionEvent.ACTION_DOWN && isBelowHeader((int) event.getY())) {
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                AppLog.debug("[RC]PDFPreviewActivity", "hide PDFPreviewer title");

                if (!menuShowing) {
                    header.setSlideVisibility(View.GONE);

                }

            }
        }
    }

    /**
     * Undoes both hiding paths. For API 19+ it clears the immersive flags; for older versions it
     * swaps the window fullscreen flags back.
     */
    private void showControls() {
        header.setVisibility(View.VISIBLE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (!isImmersiveSupported) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }

    }

    private void setupLayoutRules() {
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                .addRule(RelativeLayout.BELOW, 0);
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                .addRule(RelativeLayout.BELOW, R.id.header);
    }

    /**
     * Reads the platform's status_bar_height dimension. Yields 0 when the resource is not found.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Returns true only when OpenStream reports 0. On any other code the viewer is not opened and
     * the error dialog is shown.
     */
    private boolean openDocument(String path) {
        boolean rv = true;

        fileStream.open(path);

        if (pdfDocument.OpenStream(fileStream, null) == 0) {
            pdfViewer.open(pdfDocument, this);
        } else {
            // Phones are locked to portrait while the error dialog is up; tablets keep free
            // rotation.
            if (ActivityUtils.isTablet()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            showOpenErrorDialog();
            rv = false;
        }
        return rv;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Rotating to landscape schedules hiding again, but only if the header is visible and
            // the document loaded.
            if (header.getVisibility() == View.VISIBLE && documentLoaded) {
                handler.postDelayed(hideControlsRunnable, 1000);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Menu key-down and every Search key event are consumed. All other keys, including Menu
     * key-up, go to the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Showing the menu also brings back the header and system bars, because the dropdown
            // is anchored to the header.
            if (header.isMenuEnabled()) {
                header.setVisibility(View.VISIBLE);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                showDropdownMenu();
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
        } else {
            ret = super.dispatchKeyEvent(event);
        }

        return ret;
    }

    @Override
    public void onDestroy() {
        // Released in reverse of the opening order: viewer, then document, then the stream it
        // reads from. Fields are nulled so each is closed at most once.
        if (pdfViewer != null) {
            pdfViewer.close();
            pdfViewer = null;
        }
        if (pdfDocument != null) {
            pdfDocument.Close();
            pdfDocument = null;
        }
        if (fileStream != null) {
            fileStream.close();
            fileStream = null;
        }

        // The cursor from loadMessage is left open while the message is shown and is only closed
        // here.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        Global.RemoveTmp();

        super.onDestroy();
    }

    @Override
    public void onRightButtonClick() {
        showDropdownMenu();
    }

    private void logFaxMenuClick(String menuName) {
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("Option", menuName);
        AppLog.debug("[RC]PDFPreviewActivity", "addActionButtonsFlurry document name=" + menuName);
        FlurryEvents.logEventWithProperties("Click Extent Menu on Fax Viewer Screen", properties);
    }

    private void logDocumentMenuClick(String menuName) {
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("Option", menuName);
        AppLog.debug("[RC]PDFPreviewActivity", "addActionButtonsFlurry document name=" + menuName);
        FlurryEvents.logEventWithProperties("Click Extent Menu on Document Viewer Screen", properties);
    }


    @Override
    public void onRightSecondButtonClick() {
        AppLog.info("[RC]PDFPreviewActivity", "User: Menu: Mark read/unread");
        // message is set only in message mode. The button that triggers this is hidden in document
        // mode (see onCreate).
        boolean isRead = MessageHandler.isRead(this, message.msgId);
        if (isRead) {
            if (isFaxDocument) {
                logDocumentMenuClick("Mark Unread");
            } else {
                logFaxMenuClick("Mark Unread");
            }
            header.setFirstRightImageRes(R.drawable.unread_icon);
            header.setFirstRightImageContentDesc(getString(R.string.accessibility_mark_as_unread));
        } else {
            if (isFaxDocument) {
                logDocumentMenuClick("Mark Read");
            } else {
                logFaxMenuClick("Mark Read");
            }
            header.setFirstRightImageRes(R.drawable.read_icon);
            header.setFirstRightImageContentDesc(getString(R.string.accessibility_mark_as_read));
        }
        FlurryEvents.logEventWithParam("Mark unopened", "Voicemail");
        MessageHandler.toggleReadStatus(this, message.msgId);
    }

    @Override
    public void onExtraButtonClick() {
        if (isFaxDocument) {
            logDocumentMenuClick("Delete");
        } else {
            logFaxMenuClick("Delete");
        }
        confirmDelete();
    }

    @Override
    public void onTitleClick() {
    }

    @Override
    public void onBackButtonClick() {
        finish();
    }


    /**
     * Builds the ACTION_VIEW intent for other apps. The MIME type comes from the extension, with
     * FaxOutUtils as fallback when MimeTypeMap has none.
     */
    private void prepareOpenInDialog() {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        final Intent openIntent = new Intent();
        openIntent.setAction(Intent.ACTION_VIEW);
        openIntent.addCategory(Intent.CATEGORY_DEFAULT);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String type = mimeType;
        if (type == null) {
            type = FaxOutUtils.getFileTypeName(fileExtension);
        }
        // The receiving app reads through a content URI, so it needs this read grant to open the
        // file.
        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The FileProvider authority is the package name. filePath must lie under a path that
        // provider exposes, or getUriForFile throws IllegalArgumentException.
        openIntent.setDataAndType(FileProvider.getUriForFile(this, getPackageName(), new File(filePath)), type);

        openModeDialog = new OpenModeAppListDialog(this, openIntent, fileExtension, true, false);
    }

    /**
     * Matches the row by MsgID and keeps it only when it is not deleted under the flags that apply
     * to its API mode.
     */
    private MessageRecord loadMessage() {
        MessageRecord item = null;
        cursor = getContentResolver().query(
                UriHelper.buildProviderUriForMailbox("messages",
                        UserSettings.getInstance().getCurrentMailboxId()),
                MessageProjection.COLUMNS,
                "MsgID = ? AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 ))",
                new String[]{String.valueOf(messageId)}, null);

        if (cursor != null && cursor.moveToFirst()) {
            item = MessagesQuery.parseMessage(this, cursor);
            // The sender number is parsed once here for later forwarding.
            item.phoneNumber = PhoneParserProvider.createParser(item.fromPhoneNormalizedNumber);
        } else {
            AppLog.warn("[RC]PDFPreviewActivity", "onCreate(): empty cursor; finish");
            if (cursor != null) {
                cursor.close();
            }
            finish();
        }
        return item;
    }


    /**
     * Rebuilds the items on every call. The open-in dialog is also rebuilt, so "open in" appears
     * only when an app can handle the file right now.
     */
    private void showDropdownMenu() {
        final ArrayList<DropdownMenuItem> menuItemsList = new ArrayList<DropdownMenuItem>();
        if (isFaxDocument) {
            menuItemsList.add(new DropdownMenuItem(getString(R.string.message_share_to),
                      R.string.faxout_document_context_menu_email, 0));
        } else {
            menuItemsList.add(new DropdownMenuItem(getString(R.string.message_share_to),
                    R.string.messageview_menu_forward_as_email, 0));
            boolean isFaxEnabled = FaxOutFeature.getInstance().isFaxOutEnabled(this);
            if (isFaxEnabled) {
                menuItemsList.add(new DropdownMenuItem(getString(R.string.messageview_menu_forward_as_fax),
                        R.string.messageview_menu_forward_as_fax, 0));
            }
        }

        prepareOpenInDialog();
        if (openModeDialog.hasAvailableApps()) {
            menuItemsList.add(new DropdownMenuItem(getString(R.string.fax_preview_menu_open_in_external_viewer), R.string.fax_preview_menu_open_in_external_viewer, 0));
        }
        titleBar.setMenuItems(menuItemsList);
        titleBar.show(true, null);
        // Reset to false by the dropdown's onDismiss. It keeps the header from sliding away while
        // the menu is open.
        menuShowing = true;

    }

    private void setupDropdownListener() {
        titleBar.setOnDropdownClickListener(new RightDropDownDialog.OnDropdownClickListener() {

            @Override
            public void onDismiss() {
                menuShowing = false;
            }

            @Override
            public void onItemClick(int menuRes) {
                // Item ids are the string resource ids passed to DropdownMenuItem, so the
                // comparisons must use the same ids as showDropdownMenu.
                if (isFaxDocument) {
                    if (menuRes == R.string.faxout_document_context_menu_email) {
                        AppLog.info("[RC]PDFPreviewActivity", "User: Menu: Forward");
                        logDocumentMenuClick("Email");
                        forwardAsEmail();
                    } else if (menuRes == R.string.fax_preview_menu_delete_fax) {
                        logDocumentMenuClick("Delete");
                        confirmDelete();
                    } else if (menuRes == R.string.fax_preview_menu_open_in_external_viewer) {
                        logDocumentMenuClick("Open With");
                        openInExternalViewer();
                    }

                } else {
                    if (menuRes == R.string.messageview_menu_forward_as_fax) {
                        logFaxMenuClick("Forward As Fax");
                        forwardAsFax();
                    } else if (menuRes == R.string.fax_preview_menu_open_in_external_viewer) {
                        AppLog.info("[RC]PDFPreviewActivity", "User: Menu: Open In External Viewer");
                        logFaxMenuClick("Open With");
                        openInExternalViewer();
                    } else if (menuRes == R.string.messageview_menu_forward_as_email) {
                        AppLog.info("[RC]PDFPreviewActivity", "User: Menu: Forward");
                        titleBar.dismiss();
                        logFaxMenuClick("Forward As Email");
                        MessageUtils.forwardByEmail(PDFPreviewActivity.this, message);
                    }
                }
            }
        });
    }

    /**
     * openModeDialog is null when neither the menu nor the error dialog has been shown yet.
     */
    private void openInExternalViewer() {
        if (openModeDialog == null) {
            prepareOpenInDialog();
        }
        openModeDialog.show(false, true);

    }

    private void forwardAsFax() {
        if (!UserInfoUtils.isAccountFlagSet(this)) {
            FaxOutDialogs.showFaxOutNotAllowed(this);
        } else {
            FlurryEvents.logEventWithNamedParam("Forward Fax", "Way of Sending Fax", "Send as Fax");
            Intent faxIntent = new Intent(this, FaxOutMainActivity.class);
            // The fax attachment is originalFilePath, while viewing and sharing use filePath.
            faxIntent.putExtra("com.ixlevan.android.intent.extra.FAX_OUT_ATTACHMENT_PATH", originalFilePath);
            faxIntent.putExtra("com.ixlevan.android.intent.extra.FAX_OUT_ENTRIES", "Forward Fax in Fax Details Screen");
            faxIntent.putExtra("com.ixlevan.android.intent.extra.FAX_OUT_ATTACHMENT_FROM", 8);
            startActivity(faxIntent);
        }
    }

    private void forwardAsEmail() {
        AppLog.info("[RC]PDFPreviewActivity", "Forward: Start share client");
        FlurryEvents.logEventWithNamedParam("Forward Fax", "Way of Sending Fax", "Send as Email");
        // Always shared as application/pdf, whatever fileExtension says.
        MessageUtils.shareFile(this, filePath, "application/pdf");
    }

    /**
     * Both branches end the activity with result -100 after a confirmed delete. Cancel leaves it
     * open.
     */
    private void confirmDelete() {
        if (isFaxDocument) {
            AppAlertDialog.createKeyBlockingBuilder(this)
                    .setTitle(R.string.delete).setMessage(R.string.faxout_delete_document_dialog_message)
                    .setIcon(R.drawable.symbol_exclamation)
                    .setPositiveButton(
                            R.string.dialog_btn_delete,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    // The caller gets back its own "filePosition" so it knows
                                    // which entry was deleted.
                                    intent.putExtra("position", getIntent().getExtras().getInt("filePosition"));
                                    // -100 tells the caller that the file was deleted
                                    setResult(-100, intent);
                                    finish();
                                }
                            })
                    .setNegativeButton(R.string.dialog_btn_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
        } else {
            MessageUtils.confirmDeleteMessage(this, message,
                    new MessageUtils.DeleteCallback() {
                        @Override
                        public void onBeforeDelete() {
                            setResult(-100);
                            finish();
                        }
                    });
        }
    }

    /**
     * Every way out of this dialog ends the activity: OK, cancel, or dismissing the app list
     * opened through the positive button.
     */
    private void showOpenErrorDialog() {
        prepareOpenInDialog();
        openModeDialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RCAccessibilitySupportDialog)
                .setTitle(getResources().getString(R.string.fax_preview_error_alert_title))
                .setIcon(R.drawable.symbol_exclamation);
        builder.setMessage(getResources().getString(R.string.fax_preview_error_alert_message));
        // The Open button is offered only when some installed app can view the file.
        if (openModeDialog.hasAvailableApps()) {
            builder.setPositiveButton(getResources().getString(R.string.fax_preview_error_alert_open), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openInExternalViewer();
                }
            });
        }
        builder.setNegativeButton(getResources().getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }

    @Override
    public void onPageChanged(int curPageNo, int totalPages) {
        // curPageNo is zero-based, so page index 2 of 5 is shown as 3 of 5.
        String pageCounterText = getString(R.string.fax_preview_page_counter, curPageNo + 1, totalPages);
        pageCounter.setText(pageCounterText);
        // The first callback, for the initial page, is never announced. Later ones are announced
        // only when the page index changes.
        if (hasAnnouncedPage && lastAnnouncedPage != curPageNo) {
            pageCounter.announceForAccessibility(pageCounterText);
            lastAnnouncedPage = curPageNo;
        }
        hasAnnouncedPage = true;
    }

    /**
     * Every scroll shows the counter and pushes its hide time 2 seconds further out.
     */
    @Override
    public void onScrollStarted() {
        scheduleHidePageCounter();
        if (pageCounter.getVisibility() != View.VISIBLE) {
            pageCounter.startAnimation(fadeInAnimation);
            pageCounter.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSingleTap(MotionEvent ev) {
        // A single tap toggles the controls: hidden ones are shown, visible ones are hidden.
        if (header.getVisibility() != View.VISIBLE) {
            showControls();
        } else {
            hideControlsOnTouch(ev);
        }
    }

    @Override
    public void onDisplayed() {

    }

    /**
     * Compared in pixels. For example, a 56 px header and a 24 px status bar give 80, so a press
     * at y = 81 counts as below the header.
     */
    private boolean isBelowHeader(int yPosition) {
        return yPosition > (header.getHeight() + statusBarHeight);
    }

    /**
     * The delay runs on the scheduler thread. The view change is posted to handler so that
     * pageCounter is only touched on the main thread.
     */
    private void scheduleHidePageCounter() {
        if (hidePageCounterTask != null) {
            // cancel(false) stops a pending hide but lets one that is already running finish.
            hidePageCounterTask.cancel(false);
        }
        hidePageCounterTask = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pageCounter.getVisibility() == View.VISIBLE) {
                            pageCounter.startAnimation(fadeOutAnimation);
                            pageCounter.setVisibility(View.INVISIBLE);
                        }

                    }
                });
            }
        }, 2, TimeUnit.SECONDS);
    }

}
