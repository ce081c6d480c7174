/*
 * Runs the profile screen: a header with the user's photo, name, presence and mood; rows for
 * presence, call acceptance (DND), data calling and call settings; and a menu of settings,
 * reports, help and logout entries. onCreate builds and wires the views and registers broadcast
 * receivers. Each onResume reloads the name, the call settings and the presence from stored data,
 * and then the DND rows, in that order because the DND rows read flags set by the earlier steps. A
 * presence or DND change is written locally first and then sent through PresenceAPI. It is rolled
 * back from prePresenceType and savedDndStatus when the send returns false or a failure broadcast
 * arrives. A photo change goes through the camera or the gallery and then CropImageActivity.
 */
package com.ixlevan.android.profile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.appdynamics.eumagent.runtime.g;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lorsatec.android.activity.ActivityListener;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.presence.PresenceAPI;
import com.lorsatec.android.restapi.presence.parsers.PresenceInfo;
import com.lorsatec.android.utils.DialogHelper;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.account.AccountResetter;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.ibo.BrandResources;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.presence.PresenceDataStore;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.rcfragments.RingOutFragment;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.ServiceListener;
import com.ixlevan.android.service.clientInfo.ClientInfoService;
import com.ixlevan.android.service.updateextension.AppServiceStarter;
import com.ixlevan.android.settings.About;
import com.ixlevan.android.settings.AboutForTablet;
import com.ixlevan.android.settings.Help;
import com.ixlevan.android.settings.HelpForTablet;
import com.ixlevan.android.settings.ReportActivity;
import com.ixlevan.android.settings.RingOutMode;
import com.ixlevan.android.settings.RingOutModeForTablet;
import com.ixlevan.android.settings.Settings;
import com.ixlevan.android.settings.SettingsForTablet;
import com.ixlevan.android.settings.TermsWebViewDialog;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.status.PermissionControl;
import com.ixlevan.android.utils.RestartAppIntentReceiver;
import com.ixlevan.android.utils.PresenceHelper;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.DndManager;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MeScreenActivity extends SwipeBackActivity implements View.OnClickListener, ActivityListener, HeaderViewBase.HeaderButtons
{
    /**
     * Request code for the tablet status screen. Its RESULT_OK result carries the chosen presence
     * ordinal in the presence_status extra.
     */
    public static final int REQUEST_CODE_SHOW_ME_FRAGMENT = 3;
    /**
     * Serves two roles. logout() sets it as this screen's own result. It is also the result code
     * from the settings screen (request 10) that makes this screen close as well.
     */
    public static final int REQUEST_CODE_LOGOUT_FROM_DETAIL = 11;
    private static final String TAG = "[RC]MeScreenActivity";

    /**
     * Returned by RestartAppIntentReceiver.register in onCreate and unregistered in onDestroy.
     */
    private RestartAppIntentReceiver restartReceiver;
    /**
     * Non-null only while registered with PresenceDataStore. onDataChanged sets it on resume and
     * unregisterPresenceListener clears it on pause.
     */
    private PresenceDataStore.PresenceListener presenceListener;
    public RelativeLayout rootView;

    // DND
    private DndStatusReceiver dndReceiver;
    /**
     * Reloads the header photo when the profile image update broadcast arrives. It is registered
     * in onCreate and unregistered in onDestroy.
     */
    private ProfileImageReceiver profileImageReceiver;
    // Header
    private int avatarSize;
    /**
     * Header avatar. updatePresenceUi appends the presence label to its content description.
     */
    private SimpleDraweeView topPhotoView;
    private ImageView presenceImageView;
    private TextView nameText;
    private TextView moodText;
    private ImageView editButton;

    private TextView presenceLabel;

    private View presenceStatusLayout;
    private View acceptCallsLayout;
    private View acceptQueueCallsLayout;
    private View voipCallingLayout;
    private View voipCallingItem;
    private View callSettingsItem;
    private View subtextView;
    private ToggleButton acceptCallsToggle;
    private ToggleButton acceptQueueToggle;
    private ToggleButton voipToggle;

    /**
     * Phone-only presence picker built anew by each showPresenceDialog call. It stays null until
     * first shown, and the four check images below belong to it.
     */
    private Dialog presenceDialog;
    private ImageView availableCheck;
    private ImageView busyCheck;
    private ImageView dndCheck;
    private ImageView invisibleCheck;

    /**
     * DND option last chosen, as written by onSelectionCountChanged and sent by
     * updatePresenceOnServer. savedDndStatus holds the option that was stored before it, for
     * rollback.
     */
    private int dndStatus;
    private int savedDndStatus;

    private static final int REQUEST_CODE_CROP_IMAGE = 5;
    private static final int REQUEST_CODE_GET_IMAGE_FROM_GALLERY = 1;
    private static final int REQUEST_CODE_GET_IMAGE_FROM_CAMERA = 2;
    private static final int REQUEST_CODE_EDIT_MOOD = 4;

    /**
     * Selects which fields updatePresenceOnServer sends. 100 sends only the DND status, 101 only
     * the presence, and 102 both, unless presence is DONOTDISTURB. The start value 99 matches
     * neither 100 nor 101, so it also sends both.
     */
    private int updateState = 99;
    /**
     * presenceType is the presence shown or being picked now. prePresenceType is the last
     * confirmed one: switchPresenceStatus compares against it to detect a change, and
     * revertPresence rolls back to it.
     */
    private PresenceHelper.PresenceState presenceType = PresenceHelper.PresenceState.DEFAULT;
    private PresenceHelper.PresenceState prePresenceType = PresenceHelper.PresenceState.DEFAULT;

    private ServiceListener requestCallback;
    /**
     * pendingRequestId is the menu code of the last openSettingsRequest, which requestCallback
     * reuses to fetch again. While isCanceled is true, both that repeat fetch and the fetch error
     * dialog are skipped.
     */
    private int pendingRequestId = 0;
    private ProgressDialog progressDialog;
    private boolean isCanceled = false;
    private ClientInfoService clientInfoService = null;

    /**
     * File path the camera writes to. showPhotoChooser sets it before the capture starts, and
     * onActivityResult reads it to crop the result.
     */
    private String photoPath = null;
    /**
     * True until the end of the first onResume. While it is true, syncPrePresence copies presence
     * into prePresenceType and refreshDndViews loads the queue toggle from UserSettings.
     */
    private boolean firstResume = true;
    /**
     * Feature flags refreshed on resume. refreshPresenceView sets presenceEnabled;
     * refreshCallSettings sets callsEnabled and ringOutAllowed; refreshDndViews and
     * switchPresenceStatus set dndEnabled.
     */
    private boolean presenceEnabled = true;
    private boolean callsEnabled = true;
    private boolean ringOutAllowed = true;
    private boolean dndEnabled = true;

    /**
     * Builds the views and the fetch callback, then registers the restart, DND and profile image
     * receivers. Because these stay registered until onDestroy, DND results and photo updates also
     * arrive while the screen is paused. The AppServiceStarter service is started only when the
     * factory returns one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_screen_layout);
        rootView = (RelativeLayout) findViewById(R.id.root_view);
        avatarSize = getResources().getDimensionPixelSize(R.dimen.profile_avatar_width_height);
        HeaderViewBase headerView = (HeaderViewBase) findViewById(R.id.header);
        // This activity receives the header button callbacks; of these, only onLeftButtonClick
        // does anything.
        headerView.setButtonsClickCallback(this);
        headerView.setTitleLayoutOnClickListener(null);

        // Finds and wires every view that the refresh methods in onResume assume is already set.
        initViews();
        initRequestCallback();

        restartReceiver = RestartAppIntentReceiver.register(this);

        dndReceiver = new DndStatusReceiver();
        // Covers success, failure and server-pushed DND updates. DndStatusReceiver sends any
        // action other than the success and server-update ones, which here can only be the failure
        // action, to its rollback branches.
        IntentFilter dndFilter = new IntentFilter();
        dndFilter.addAction("com.ixlevan.android.intent.action.DND_STATUS_SUCCESS");
        dndFilter.addAction("com.ixlevan.android.intent.action.DND_STATUS_CHANG_FAILED");
        dndFilter.addAction("com.ixlevan.android.intent.action.ACTION_UPDATE_DND_STATUS_BY_SERVER");
        registerReceiver(dndReceiver, dndFilter);

        profileImageReceiver = new ProfileImageReceiver();
        registerReceiver(profileImageReceiver, new IntentFilter("com.ixlevan.android.intent.action.ACTION_PROFILE_IMAGE_UPDATED"));
        AppServiceStarter service = (AppServiceStarter) ServiceFactory.getInstance().getService(AppServiceStarter.class.getName());
        if (service != null)
        {
            service.start();
        }
    }

    /**
     * Reloads everything from stored data on each resume. refreshCallSettings runs before
     * refreshPresenceView because the DND rows drawn at the end of the latter read callsEnabled.
     * syncPrePresence follows so that it copies the freshly loaded presenceType. firstResume is
     * cleared only after both steps that check it, and the presence listener is registered last.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        refreshName();
        refreshLogoutLabel();
        refreshCallSettings();
        refreshPresenceView(false);
        syncPrePresence();
        firstResume = false;
        onDataChanged();
    }

    /**
     * Stops presence updates while paused and saves the queue toggle. refreshDndViews reads that
     * saved value back on the first resume of a new instance.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        unregisterPresenceListener();
        UserSettings.getInstance().setAcceptQueueCalls(acceptQueueToggle.isChecked());
    }

    /**
     * Cancels any client info fetch and unregisters the DND, restart and profile image receivers
     * registered in onCreate.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (clientInfoService != null)
        {
            clientInfoService.cancel();
        }

        if (dndReceiver != null)
        {
            unregisterReceiver(dndReceiver);
            dndReceiver = null;
        }

        if (restartReceiver != null)
        {
            restartReceiver.unregister();
            restartReceiver = null;
        }

        if (profileImageReceiver != null)
        {
            unregisterReceiver(profileImageReceiver);
        }
    }

    /**
     * Dispatches on request code. Some codes are the constants above; the others are literals
     * shared with the launch and permission calls elsewhere in this class.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 10 is the settings screen opened from item_general. A logout there returns
        // REQUEST_CODE_LOGOUT_FROM_DETAIL and closes this screen too. On tablets, a cancel also
        // closes it after re-enabling RingOutFragment refreshes.
        if (requestCode == 10)
        {
            if (resultCode == REQUEST_CODE_LOGOUT_FROM_DETAIL)
            {
                finish();
            }
            else if (ActivityUtils.isTablet())
            {
                if (resultCode == RESULT_CANCELED)
                {
                    Logger3.verbose(TAG, "Mescreen dialog dissmiss");
                    RingOutFragment.setSuppressRefresh(false);
                    finish();
                }
            }
        }
        else if (requestCode == REQUEST_CODE_GET_IMAGE_FROM_GALLERY && resultCode == RESULT_OK)
        {
            // The gallery result URI becomes the crop input, and the crop screen reports back
            // under REQUEST_CODE_CROP_IMAGE.
            Intent intent = new Intent(this, CropImageActivity.class);
            prepareCropIntent(intent);
            intent.setData(data.getData());
            startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
        }
        else if (requestCode == REQUEST_CODE_GET_IMAGE_FROM_CAMERA && resultCode == RESULT_OK)
        {
            // With EXTRA_OUTPUT set, the camera writes to the file chosen in showPhotoChooser, so
            // the crop input is built from photoPath rather than from data. An empty path skips
            // cropping.
            if (!TextUtils.isEmpty(photoPath))
            {
                Intent intent = new Intent(this, CropImageActivity.class);
                prepareCropIntent(intent);
                intent.setData(Uri.fromFile(new File(photoPath)));
                startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
            }
        }
        else if (requestCode == REQUEST_CODE_SHOW_ME_FRAGMENT && resultCode == RESULT_OK)
        {
            // The extra is an ordinal into PresenceState, and a missing extra falls back to
            // AVAILABLE. For example, an extra equal to BUSY.ordinal() sets BUSY, which
            // switchPresenceStatus then applies just as the done button does on phones.
            presenceType = PresenceHelper.PresenceState.values()[data.getIntExtra("presence_status", PresenceHelper.PresenceState.AVAILABLE.ordinal())];
            Logger3.error(TAG, "onActivityResult mPresenceType:" + presenceType);
            FlurryEvents.logEventWithNamedParam("Change Presence", "Status", presenceType.toString());
            switchPresenceStatus();

        }
        else if (requestCode == REQUEST_CODE_CROP_IMAGE)
        {
            // Reloads the avatar whatever the crop result was, so a cancelled crop just redraws
            // the current image.
            ProfileImageOperator.loadCurrentProfileImage((SimpleDraweeView) findViewById(R.id.top_photo_view), avatarSize, avatarSize);
        }
        else if (requestCode == 31 || requestCode == 32 || requestCode == 33 || requestCode == 34)
        {
            // Codes 31, 32 and 34 are the tablet About, ring-out mode and Help launches in this
            // class. A cancelled result under any of the listed codes closes this screen.
            if (resultCode == RESULT_CANCELED)
            {
                finish();
            }
        }
        else if (requestCode == 2018)
        {
            // After returning under the storage request code, the permission is checked again. If
            // granted, the photo chooser opens; otherwise DialogHelper shows its photo permission
            // dialog.
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                showPhotoChooser();
            }
            else
            {
                DialogHelper.showPhotoPermissionDialog(this);
            }
        }
        else if (requestCode == 38)
        {
            // Request 38 is the app details settings screen opened by showPhonePermissionDialog.
            // On return, the phone state permission is checked again before entering ring-out
            // mode.
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            {
                startRingOutMode();
            }
            else
            {
                showPhonePermissionDialog();
            }
        }
        else if (requestCode == REQUEST_CODE_EDIT_MOOD)
        {
            // On tablets, a cancelled mood edit is logged with the unchanged mood text and false.
            if (ActivityUtils.isTablet() && resultCode == RESULT_CANCELED)
            {
                FlurryEvents.logStatusMessageModify(moodText.getText().toString(), false);
            }
        }
    }

    /**
     * An empty grantResults is ignored. Only grantResults[0] is read, and it belongs to the first
     * permission in the array that was requested. That is READ_PHONE_STATE from the call settings
     * click, CALL_PHONE from showPhonePermissionDialog, and READ_EXTERNAL_STORAGE from the photo
     * click.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length != 0)
        {
            // Request 36: if granted, ring-out mode opens. If denied, the phone permission dialog
            // shows, and the log records whether the system would still show a rationale, which
            // tells a plain deny from a deny with don't ask again.
            if (requestCode == 36)
            {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startRingOutMode();
                    FlurryEvents.logSystemPermissionDialog("Phone", "RingOut Mode Settings", "Allow");
                }
                else
                {
                    showPhonePermissionDialog();
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE))
                    {
                        FlurryEvents.logSystemPermissionDialog("Phone", "RingOut Mode Settings", "Deny");
                    }
                    else
                    {
                        FlurryEvents.logSystemPermissionDialog("Phone", "RingOut Mode Settings", "Deny & Don't show again");
                    }
                }
            }
            else if (requestCode == 2018)
            {
                // Request 2018 follows the same pattern for storage, opening the photo chooser
                // when granted.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    showPhotoChooser();
                    FlurryEvents.logSystemPermissionDialog("Storage", "Take Photo/ Select Photo", "Allow");
                }
                else
                {
                    DialogHelper.showPhotoPermissionDialog(this);
                    if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE))
                    {
                        FlurryEvents.logSystemPermissionDialog("Storage", "Take Photo/ Select Photo", "Deny");
                    }
                    else
                    {
                        FlurryEvents.logSystemPermissionDialog("Storage", "Take Photo/ Select Photo", "Deny & Don't show again");
                    }
                }
            }
        }
    }

    /**
     * Tablets open RingOutModeForTablet with EXTRA_RINGOUT_MODE_FILL_SCREEN false and expect a
     * result under 32, whose cancel closes this screen in onActivityResult. Phones start
     * RingOutMode without expecting a result.
     */
    private void startRingOutMode()
    {
        Logger3.info(TAG, "User: RingOut Mode");
        Intent intent = new Intent();
        if (ActivityUtils.isTablet())
        {
            intent.putExtra("EXTRA_RINGOUT_MODE_FILL_SCREEN", false);
            intent.setClass(this, RingOutModeForTablet.class);
            startActivityForResult(intent, 32);
        }
        else
        {
            intent.setClass(this, RingOutMode.class);
            startActivity(intent);
        }
    }

    /**
     * Asks the crop screen for an output as large as the default display in pixels; a 1080 by 1920
     * display gives outputX 1080 and outputY 1920. Callers set the data URI after this call.
     */
    protected void prepareCropIntent(Intent intent)
    {
        int width;
        int height;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        intent.setType("image/*");
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
    }

    /**
     * Both back paths record a dismiss method and set result 205 before finishing, so the caller
     * receives 205 rather than RESULT_CANCELED.
     */
    @Override
    public void onBackPressed()
    {
        registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
        setResult(205);
        super.onBackPressed();
    }

    /**
     * The header's right and left-second buttons have no action on this screen.
     */
    @Override
    public void onRightButtonClick()
    {
    }

    @Override
    public void onRightSecondButtonClick()
    {
    }

    public void onRightTextButtonClick()
    {
    }

    @Override
    public void onLeftSecondButtonClick()
    {
    }

    /**
     * The header's left button acts like back, with BACK as the dismiss method.
     */
    @Override
    public void onLeftButtonClick()
    {
        registerListener(GoBackTracker.DismissMethod.BACK);
        setResult(205);
        finish();
    }

    /**
     * Handles clicks from the menu rows, the mood edit button, the call settings row, the presence
     * row and the phone presence dialog, keyed by view id.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_edit:
                // Editing the mood needs a network. The current mood text is passed in
                // mood_content, and a tablet cancel is logged in onActivityResult.
                if (!NetworkUtils.isNetworkAvailable())
                {
                    showNoNetworkDialog(this);
                }
                else
                {
                    Intent intent = new Intent();
                    intent.putExtra("mood_content", (moodText).getText().toString());
                    if (ActivityUtils.isTablet())
                    {
                        intent.setClass(MeScreenActivity.this, EditMoodActivityForTablet.class);
                    }
                    else
                    {
                        intent.setClass(MeScreenActivity.this, EditMoodActivity.class);
                    }
                    startActivityForResult(intent, REQUEST_CODE_EDIT_MOOD);
                }
                break;

            case R.id.call_settings:
                // The runtime request is made only when ring-out is allowed, the device runs API
                // 23 or later, READ_PHONE_STATE is not yet granted and the network is cellular.
                // Otherwise ring-out mode opens at once. The answer arrives in
                // onRequestPermissionsResult under code 36.
                if (ringOutAllowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED && NetworkUtils.isCellularNetwork(this))
                {
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE}, 36);
                }
                else
                {
                    startRingOutMode();
                }
                // The logged option follows the row title that refreshCallSettings set:
                // call_settings when local calls are enabled, ring-out settings otherwise.
                TextView textView = (TextView) callSettingsItem.findViewById(R.id.item_text);
                String option = textView.getText().toString().equals(getString(R.string.call_settings)) ? "Call Settings" : "Ringout Settings";
                FlurryEvents.logEventWithNamedParam("Data VoIP Calling Settings", "Option", option);
                break;

            case R.id.item_about:
                FlurryEvents.logEventWithNamedParam("Click Navigation Menu", "Option", "About");
                // Tablets open About expecting a result under 31, whose cancel closes this screen.
                Intent intent = new Intent();
                if (ActivityUtils.isTablet())
                {
                    intent.setClass(this, AboutForTablet.class);
                    startActivityForResult(intent, 31);
                }
                else
                {
                    intent.setClass(MeScreenActivity.this, About.class);
                    startActivity(intent);
                }
                break;

            case R.id.item_account_info:
                Logger3.info(TAG, "User: RCFax Account info");
                FlurryEvents.logEventWithNamedParam("Select Settings", "Option", "Account Info");
                // openSettingsRequest passes the code to ClientInfoService.fetch and keeps it in
                // pendingRequestId for the repeat fetch in requestCallback.
                openSettingsRequest(34);
                break;
            case R.id.item_billing:
                // setupMenuItems shows this row only under the same permission, and this check
                // repeats it at click time. The same pattern applies to the extension, phone
                // system, international calling and reports rows.
                if (PermissionControl.getInstance().isServicePlanEnabled(MeScreenActivity.this))
                {
                    Logger3.info(TAG, "User: Billing");
                    FlurryEvents.logEventWithNamedParam("Select Settings", "Option", "Billings");
                    openSettingsRequest(33);
                }
                break;

            case R.id.item_my_extension:
                if (PermissionControl.getInstance().isUserSettingsEnabled(MeScreenActivity.this))
                {
                    Logger3.info(TAG, "User: Incoming Calls");
                    FlurryEvents.logEventWithNamedParam("Select Settings", "Option", "Extension Settings");
                    openSettingsRequest(30);
                }
                break;

            case R.id.item_phone_system:
                if (PermissionControl.getInstance().isPhonesAndDevicesEnabled(MeScreenActivity.this))
                {
                    Logger3.info(TAG, "User: Phone System");
                    FlurryEvents.logEventWithNamedParam("Select Settings", "Option", "Phone System");
                    openSettingsRequest(31);
                }
                break;

            case R.id.item_international_calling:
                if (PermissionControl.getInstance().isInternationalCallingEnabled(MeScreenActivity.this))
                {
                    Logger3.info(TAG, "User: International Calling");
                    openSettingsRequest(32);
                }
                break;

            case R.id.item_general:
                Logger3.info(TAG, "User: General");
                FlurryEvents.logEventWithNamedParam("Select Settings", "Option", "Application Settings");
                Intent settingsIntent = new Intent();
                // The tag holds the app settings title that setupMenuItems set, passed on as
                // intent_from_settings5. Code 10 lets onActivityResult react to a logout or a
                // tablet cancel.
                settingsIntent.putExtra("intent_from_settings5", (String) v.getTag());
                if (ActivityUtils.isTablet())
                {
                    settingsIntent.setClass(MeScreenActivity.this, SettingsForTablet.class);
                }
                else
                {
                    settingsIntent.setClass(MeScreenActivity.this, Settings.class);
                }
                startActivityForResult(settingsIntent, 10);
                break;

            case R.id.item_reports:
                FlurryEvents.logEventWithNamedParam("Select Settings", "Option", "Reports");
                if (PermissionControl.getInstance().isReadCompanyCallLogEnabled(MeScreenActivity.this))
                {
                    ReportActivity.open(MeScreenActivity.this);
                }
                break;

            case R.id.item_help:
                Intent helpIntent = new Intent();
                // Tablets open Help expecting a result under 34, whose cancel closes this screen.
                if (ActivityUtils.isTablet())
                {
                    helpIntent.setClass(MeScreenActivity.this, HelpForTablet.class);
                    startActivityForResult(helpIntent, 34);
                }
                else
                {
                    helpIntent.setClass(MeScreenActivity.this, Help.class);
                    startActivity(helpIntent);
                }
                break;

            case R.id.item_logout:
                IxleVanApp myApp = (IxleVanApp) this.getApplication();
                // While PhoneManager still lists any call, logout goes through
                // showLogoutVoipDialog, which hangs the calls up first. Otherwise the user is
                // logged out at once.
                if (myApp != null && !PhoneManager.calls().isEmpty())
                {
                    Logger3.info(TAG, "Cannot logout during VoIP call.");
                    showLogoutVoipDialog();
                    break;
                }
                logout();
                break;

            case R.id.layout_available:
                // The four presence rows only change presenceType and the dialog checks; nothing
                // is sent until btn_done. prePresenceType keeps the confirmed value for the
                // comparison in switchPresenceStatus.
                presenceType = PresenceHelper.PresenceState.AVAILABLE;
                Logger3.error(TAG, "onClick mPresenceType:" + presenceType);
                updateDialogChecks(presenceType);
                break;
            case R.id.layout_busy:
                presenceType = PresenceHelper.PresenceState.BUSY;
                Logger3.error(TAG, "onClick mPresenceType:" + presenceType);
                updateDialogChecks(presenceType);
                break;
            case R.id.layout_do_not_disturb:
                presenceType = PresenceHelper.PresenceState.DONOTDISTURB;
                Logger3.error(TAG, "onClick mPresenceType:" + presenceType);
                updateDialogChecks(presenceType);
                break;
            case R.id.layout_invisible:
                presenceType = PresenceHelper.PresenceState.OFFLINE;
                Logger3.error(TAG, "onClick mPresenceType:" + presenceType);
                updateDialogChecks(presenceType);
                break;
            case R.id.btn_done:
                // The dialog is dismissed first. Without a network, the pick stays in presenceType
                // but is not sent, and the presence failure dialog shows instead.
                presenceDialog.dismiss();
                if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NONE)
                {
                    showErrorDialog(R.string.my_profile_set_presence_failed_message);
                }
                else
                {
                    switchPresenceStatus();
                    FlurryEvents.logEventWithNamedParam("Change Presence", "Status", presenceType.toString());
                }
                break;
            case R.id.presence_status_layout:
                // Without edit permission the method returns at once. Tablets edit presence in
                // StatusActivityForTablet, which returns under REQUEST_CODE_SHOW_ME_FRAGMENT;
                // phones use the bottom dialog.
                if (!PermissionControl.getInstance().isEditPresenceEnabled(MeScreenActivity.this))
                {
                    showPermissionDialog(R.string.no_edit_presence_status_permission_presence);
                    return;
                }
                if (NetworkUtils.isNetworkAvailable())
                {
                    if (ActivityUtils.isTablet())
                    {
                        Intent intentForTablet = new Intent();
                        intentForTablet.putExtra("presence_status", presenceType.ordinal());
                        intentForTablet.setClass(MeScreenActivity.this, StatusActivityForTablet.class);
                        startActivityForResult(intentForTablet, REQUEST_CODE_SHOW_ME_FRAGMENT);
                    }
                    else
                    {
                        showPresenceDialog(presenceType);
                    }
                }
                else
                {
                    showNoNetworkDialog(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Logs the event, logs out through ActivityUtils, and finishes with
     * REQUEST_CODE_LOGOUT_FROM_DETAIL as this screen's result code.
     */
    private void logout()
    {
        FlurryEvents.logEventWithDefaults("Logout");
        ActivityUtils.logout(this);
        setResult(REQUEST_CODE_LOGOUT_FROM_DETAIL);
        finish();
    }

    /**
     * Runs once from onCreate. It sets every view field that the refresh methods use without null
     * checks.
     */
    private void initViews()
    {
        initTopViews();
        initPresenceItems();
        initVoipItems();
        setupMenuItems();
    }

    /**
     * Loads the current profile image at avatarSize in both dimensions, then sets up the photo
     * click and the mood edit button.
     */
    private void initTopViews()
    {
        topPhotoView = (SimpleDraweeView) findViewById(R.id.top_photo_view);
        topPhotoView.setContentDescription(getString(R.string.accessibility_edit_profile_photo));
        ProfileImageOperator.loadCurrentProfileImage(topPhotoView, avatarSize, avatarSize);
        setupPhotoClick();
        presenceImageView = (ImageView) findViewById(R.id.presence_imageview);
        nameText = (TextView) findViewById(R.id.name);
        moodText = (TextView) findViewById(R.id.mood);
        editButton = (ImageView) findViewById(R.id.btn_edit);
        g.a(editButton, this);
    }

    private void setupPhotoClick()
    {
        g.a(topPhotoView, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A photo click needs a network. On API 23 and later without read storage
                // permission, it requests read and write storage under 2018 and continues in
                // onRequestPermissionsResult. With the permission, or on older versions, the
                // chooser opens directly.
                if (!NetworkUtils.isNetworkAvailable())
                {
                    showNoNetworkDialog(MeScreenActivity.this);
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2018);
                    }
                    else
                    {
                        showPhotoChooser();
                    }
                }
                else
                {
                    showPhotoChooser();
                }
            }
        });
    }

    /**
     * Offers the two items of select_image_dialog_items: index 0 takes a photo and index 1 picks
     * from the gallery. Any other index does nothing.
     */
    private void showPhotoChooser()
    {
        AlertDialog selectImageDialog = new AlertDialog.Builder(this, R.style.RCAccessibilitySupportDialog)
                .setItems(R.array.select_image_dialog_items, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == 0)
                        {
                            // camera
                            try
                            {
                                FlurryEvents.logEventWithNamedParam("Change Photo", "Action", "Take Photo");
                                // The capture starts only when some app resolves
                                // ACTION_IMAGE_CAPTURE. Otherwise nothing happens and photoPath
                                // keeps its old value.
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                                if (intent.resolveActivity(getPackageManager()) != null)
                                {
                                    // Create the File where the photo should go
                                    File imagesDir = new File(FileUtils.getPicturesDirPath());
                                    if (!imagesDir.exists())
                                    {
                                        // Every missing directory level is created, including
                                        // missing parents.
                                        imagesDir.mkdirs();
                                    }
                                    // The file name is the current time in the
                                    // year_month_day_hour_minute_second pattern plus .jpg, inside
                                    // the pictures directory from FileUtils.
                                    File photoFile = new File(imagesDir, dateFormat.format(new Date()) + ".jpg");
                                    // Stored before the capture because the camera gets only the
                                    // output URI, and onActivityResult needs the file path to crop
                                    // it.
                                    photoPath = photoFile.getPath();
                                    // The package name serves as the FileProvider authority, so a
                                    // provider with that authority must be declared. If none
                                    // matches, getUriForFile throws and the catch below only logs
                                    // it.
                                    Uri photoURI = FileProvider.getUriForFile(MeScreenActivity.this, getPackageName(), photoFile);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                                    // Below Lollipop, grant the URI permissions to the camera apps explicitly
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                                    {
                                        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                        for (ResolveInfo resolveInfo : resInfoList)
                                        {
                                            String packageName = resolveInfo.activityInfo.packageName;
                                            grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        }
                                    }
                                    startActivityForResult(intent, REQUEST_CODE_GET_IMAGE_FROM_CAMERA);
                                }
                            }
                            catch (Exception e)
                            {
                                // Any failure while preparing the capture is only logged; no
                                // dialog is shown.
                                Logger3.error(TAG, e.getMessage());
                            }
                        }
                        else if (which == 1)
                        {
                            // gallery
                            FlurryEvents.logEventWithNamedParam("Change Photo", "Action", "Choose Existing Photo");
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_PICK);
                            startActivityForResult(intent, REQUEST_CODE_GET_IMAGE_FROM_GALLERY);
                        }
                    }
                }).create();
        // Touching outside dismisses the chooser without a choice.
        selectImageDialog.setCanceledOnTouchOutside(true);
        selectImageDialog.show();
    }

    /**
     * Sets up the presence row and the accept calls and accept queue calls rows. The two call rows
     * share one row layout with its arrow hidden.
     */
    private void initPresenceItems()
    {
        presenceStatusLayout = findViewById(R.id.presence_status_layout);
        g.a(presenceStatusLayout, this);
        presenceLabel = (TextView) findViewById(R.id.presence_label);

        acceptCallsLayout = findViewById(R.id.accept_calls);
        acceptCallsToggle = (ToggleButton) acceptCallsLayout.findViewById(R.id.calls_toggle_button);
        acceptCallsLayout.findViewById(R.id.iv_arrow).setVisibility(View.GONE);

        g.a(acceptCallsToggle, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // ToggleButton flips its checked state before this listener runs, so isChecked()
                // is the state the user asked for. The toggle is flipped back at once and only the
                // DND status changes; refreshDndViews then sets the toggles from the stored
                // status. Asking for calls on stores 1 when the queue row is hidden and DND is
                // off, otherwise 1 or 2 by the queue toggle. Asking for calls off stores 3.
                if (acceptCallsToggle.isChecked())
                {
                    acceptCallsToggle.toggle();
                    if (acceptQueueCallsLayout.getVisibility() == View.GONE && !dndEnabled)
                    {
                        setDndStatus(1);
                    }
                    else
                    {
                        setDndStatus(acceptQueueToggle.isChecked() ? 1 : 2);
                    }
                }
                else
                {
                    acceptCallsToggle.toggle();
                    setDndStatus(3);
                }
            }
        });

        acceptQueueCallsLayout = findViewById(R.id.accept_queue_calls);
        TextView title = ((TextView) acceptQueueCallsLayout.findViewById(R.id.item_text));
        title.setText(R.string.my_profile_accept_queue_calls);
        acceptQueueToggle = (ToggleButton) acceptQueueCallsLayout.findViewById(R.id.calls_toggle_button);
        acceptQueueCallsLayout.findViewById(R.id.iv_arrow).setVisibility(View.GONE);
        g.a(acceptQueueToggle, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                HashMap<String, String> params = new HashMap<String, String>();
                // Uses the same flip-back pattern: asking for queue calls on stores DND status 1,
                // and asking for them off stores 2. The event records the requested option and,
                // unless presence is DEFAULT, the presence.
                if (acceptQueueToggle.isChecked())
                {
                    params.put("Option", "On");
                    acceptQueueToggle.toggle();
                    setDndStatus(1);
                }
                else
                {
                    params.put("Option", "Off");
                    acceptQueueToggle.toggle();
                    setDndStatus(2);
                }
                if (!presenceType.toString().equals(PresenceHelper.PresenceState.DEFAULT.toString()))
                {
                    params.put("Status", presenceType.toString());
                }
                FlurryEvents.logEventWithProperties("Accept Queue Call Toggle", params);
            }
        });
    }

    /**
     * Sets up the data calling toggle row and, below it, the call settings row, whose own toggle
     * is hidden. Also fills in the version text and shows the logo.
     */
    private void initVoipItems()
    {
        voipCallingLayout = findViewById(R.id.voip_calling_layout);
        voipCallingItem = voipCallingLayout.findViewById(R.id.voip_calling);
        ((TextView) voipCallingItem.findViewById(R.id.item_text)).setText(R.string.data_calling);
        voipCallingItem.findViewById(R.id.iv_arrow).setVisibility(View.GONE);
        voipToggle = (ToggleButton) voipCallingItem.findViewById(R.id.calls_toggle_button);
        g.a(voipToggle, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // toggleVoip may open a terms dialog that changes the toggle later, so the logged
                // status is the state right after the click.
                toggleVoip();
                updateCallSettingsVisibility();
                FlurryEvents.logEventWithNamedParam("VoIP toggled ON/OFF", "Status", voipToggle.isChecked() ? "On" : "Off");
            }
        });
        callSettingsItem = voipCallingLayout.findViewById(R.id.call_settings);
        callSettingsItem.setBackgroundResource(R.drawable.bg_list_item_selector);
        g.a(callSettingsItem, this);
        callSettingsItem.findViewById(R.id.content_layout).setBackgroundResource(0);
        callSettingsItem.findViewById(R.id.calls_toggle_button).setVisibility(View.GONE);
        subtextView = findViewById(R.id.subtext_view);
        ((TextView)findViewById(R.id.version)).setText(AccountResetter.getVersionText(this));
        findViewById(R.id.rc_logo).setVisibility(View.VISIBLE);
    }

    /**
     * Shows or hides each menu row by tier, brand and permission, and fills in the icon and text
     * of each shown row. A row backed by a RcmProviderHelper mobile web value shows only when that
     * value is non-empty.
     */
    private void setupMenuItems()
    {
        int tierType = UserInfoUtils.getTierServiceType(this);
        View accountInfo = findViewById(R.id.item_account_info);
        // Tier 4 shows account info and always hides My Extension. Any other tier hides account
        // info and may show My Extension.
        if (tierType == 4)
        {
            accountInfo.setVisibility(View.VISIBLE);
            ((ImageView) accountInfo.findViewById(R.id.image)).setImageResource(R.drawable.ico_extension);
            ((TextView) accountInfo.findViewById(R.id.text)).setText(R.string.settings5_item_account_info);
            g.a(accountInfo, this);
        }
        else
        {
            accountInfo.setVisibility(View.GONE);
        }

        View myExtension = findViewById(R.id.item_my_extension);
        if (tierType != 4 && PermissionControl.getInstance().isUserSettingsEnabled(MeScreenActivity.this) && !TextUtils.isEmpty(RcmProviderHelper.getMobileWebUserSettings(this)))
        {
            myExtension.setVisibility(View.VISIBLE);
            ((ImageView) myExtension.findViewById(R.id.image)).setImageResource(R.drawable.ico_extension);
            ((TextView) myExtension.findViewById(R.id.text)).setText(R.string.settings5_item_my_extension);
            myExtension.findViewById(R.id.content_layout).setBackgroundResource(R.drawable.bg_list_item_divider);
            g.a(myExtension, this);
        }
        else
        {
            myExtension.setVisibility(View.GONE);
        }

        View phoneSystemItem = findViewById(R.id.item_phone_system);
        if (PermissionControl.getInstance().isPhonesAndDevicesEnabled(this) && !TextUtils.isEmpty(RcmProviderHelper.getMobileWebPhoneSystem(this)))
        {
            phoneSystemItem.setVisibility(View.VISIBLE);
            ((ImageView) phoneSystemItem.findViewById(R.id.image)).setImageResource(R.drawable.ico_phone_system);
            ((TextView) phoneSystemItem.findViewById(R.id.text)).setText(R.string.settings5_item_phone_system);
            g.a(phoneSystemItem, this);
        }
        else
        {
            phoneSystemItem.setVisibility(View.GONE);
        }

        // When UserInfoUtils.isBrand7310 is true, the billing row is hidden and the international
        // calling row may show. For other brands it is the other way round.
        if (UserInfoUtils.isBrand7310(this))
        {
            findViewById(R.id.item_billing).setVisibility(View.GONE);

            View intCallItem = findViewById(R.id.item_international_calling);
            if (PermissionControl.getInstance().isInternationalCallingEnabled(this) && !TextUtils.isEmpty(RcmProviderHelper.getMobileWebInternationalCalling(this)))
            {
                intCallItem.setVisibility(View.VISIBLE);
                ((ImageView) intCallItem.findViewById(R.id.image)).setImageResource(R.drawable.ico_international);
                ((TextView) intCallItem.findViewById(R.id.text)).setText(R.string.settings5_item_international_calling);
                intCallItem.findViewById(R.id.content_layout).setBackgroundResource(R.drawable.bg_list_item_divider);
                g.a(intCallItem, this);
            }
            else
            {
                intCallItem.setVisibility(View.GONE);
            }
        }
        else
        {
            findViewById(R.id.item_international_calling).setVisibility(View.GONE);

            // set billing item
            View billingItem = findViewById(R.id.item_billing);
            if (PermissionControl.getInstance().isServicePlanEnabled(this) && !TextUtils.isEmpty(RcmProviderHelper.getMobileWebBilling(this)))
            {
                billingItem.setVisibility(View.VISIBLE);
                ((ImageView) billingItem.findViewById(R.id.image)).setImageResource(new BrandResources(UserInfoUtils.getBrandId2(this)).getBillingIcon());
                ((TextView) billingItem.findViewById(R.id.text)).setText(R.string.settings5_item_billing);
                billingItem.findViewById(R.id.content_layout).setBackgroundResource(R.drawable.bg_list_item_divider);
                g.a(billingItem, this);
            }
            else
            {
                billingItem.setVisibility(View.GONE);
            }
        }

        // set general item
        View generalItem = findViewById(R.id.item_general);
        generalItem.setVisibility(View.VISIBLE);
        ((ImageView) generalItem.findViewById(R.id.image)).setImageResource(R.drawable.ico_app_settings);
        String tag = getString(R.string.my_mobile_app_settings);
        ((TextView) generalItem.findViewById(R.id.text)).setText(tag);
        // The tag carries the title through onClick to the settings screen.
        generalItem.setTag(tag);
        g.a(generalItem, this);

        View reportsItem = findViewById(R.id.item_reports);
        // dividerTarget is the last row of the group: reports when shown, general otherwise. Its
        // content layout background is cleared.
        int dividerTarget;
        if (PermissionControl.getInstance().isReadCompanyCallLogEnabled(MeScreenActivity.this))
        {
            reportsItem.setVisibility(View.VISIBLE);
            ((ImageView) reportsItem.findViewById(R.id.image)).setImageResource(R.drawable.ico_reports);
            ((TextView) reportsItem.findViewById(R.id.text)).setText(R.string.menu_analytics_reports);
            g.a(reportsItem, this);
            reportsItem.findViewById(R.id.content_layout).setBackgroundResource(0);
            dividerTarget = R.id.item_reports;
        }
        else
        {
            reportsItem.setVisibility(View.GONE);
            dividerTarget = R.id.item_general;
        }
        View lastItem = findViewById(dividerTarget);
        if (lastItem != null)
        {
            lastItem.findViewById(R.id.content_layout).setBackgroundResource(0);
        }

        // set about item
        View aboutItem = findViewById(R.id.item_about);
        ((ImageView) aboutItem.findViewById(R.id.image)).setImageResource(R.drawable.ico_about);
        ((TextView) aboutItem.findViewById(R.id.text)).setText(R.string.menu_list_about);
        g.a(aboutItem, this);

        View helpItem = findViewById(R.id.item_help);
        ((ImageView) helpItem.findViewById(R.id.image)).setImageResource(R.drawable.ico_help);
        ((TextView) helpItem.findViewById(R.id.text)).setText(R.string.settings_item_help);
        g.a(helpItem, this);
        helpItem.findViewById(R.id.content_layout).setBackgroundResource(0);

        View logoutItem = findViewById(R.id.item_logout);
        g.a(logoutItem, this);
    }

    /**
     * Shows the name stored for the current mailbox. An empty or null name falls back to the phone
     * number with extension.
     */
    private void refreshName()
    {
        // set name
        final String name = RcmProviderHelper.getUserName(this, UserSettings.getInstance().getCurrentMailboxId(), false);
        nameText.setText(TextUtils.isEmpty(name) ? UserInfoUtils.getPhoneNumberWithExtension(this) : name);
    }

    /**
     * The logout row reads the logout string, a space, and the phone number with extension.
     */
    private void refreshLogoutLabel()
    {
        String logout = getString(R.string.logout_string) + " " + UserInfoUtils.getPhoneNumberWithExtension(this);
        ((TextView) findViewById(R.id.item_logout).findViewById(R.id.text)).setText(logout);
    }

    /**
     * Builds a new dialog each time, anchored to the bottom at full display width, with the DND
     * row only when dndEnabled is true. updateDialogChecks is called after show() because it
     * returns early while the dialog is not showing.
     */
    private void showPresenceDialog(PresenceHelper.PresenceState currentStatus)
    {
        presenceDialog = new Dialog(this, R.style.floatDialogTheme);
        presenceDialog.setContentView(R.layout.presence_set_window);
        Display d = getWindowManager().getDefaultDisplay();
        Window window = presenceDialog.getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        p.gravity = Gravity.BOTTOM;
        p.width = d.getWidth();
        window.setAttributes(p);
        window.setWindowAnimations(R.style.popupAnimation);
        g.a(presenceDialog.findViewById(R.id.layout_available), this);
        availableCheck = (ImageView) presenceDialog.findViewById(R.id.iv_available_check);
        g.a(presenceDialog.findViewById(R.id.layout_busy), this);
        busyCheck = (ImageView) presenceDialog.findViewById(R.id.iv_busy_check);
        View dndLayout = presenceDialog.findViewById(R.id.layout_do_not_disturb);
        dndLayout.setVisibility(dndEnabled ? View.VISIBLE : View.GONE);
        g.a(dndLayout, this);
        dndCheck = (ImageView) presenceDialog.findViewById(R.id.iv_do_not_disturb_check);
        g.a(presenceDialog.findViewById(R.id.layout_invisible), this);
        invisibleCheck = (ImageView) presenceDialog.findViewById(R.id.iv_invisible_check);
        g.a(presenceDialog.findViewById(R.id.btn_done), this);
        presenceDialog.show();
        updateDialogChecks(currentStatus);
    }

    /**
     * Registers one presence listener, and only when presence is permitted and the store exists; a
     * second call while registered does nothing. The listener skips refreshes while the phone
     * dialog is open, because refreshPresenceView(true) would overwrite the presenceType being
     * picked.
     */
    public void onDataChanged()
    {
        if (PermissionControl.getInstance().isPresenceEnabled(this))
        {
            if (presenceListener == null && PresenceDataStore.getInstance() != null)
            {
                presenceListener = new PresenceDataStore.PresenceListener()
                {
                    @Override
                    public void onPresenceChanged()
                    {
                        if (presenceDialog == null || !presenceDialog.isShowing())
                        {
                            refreshPresenceView(true);
                        }
                    }
                };
                PresenceDataStore.getInstance().addListener(presenceListener);
            }
        }
    }

    /**
     * Called from onPause. The field is cleared only when the store exists, and onDataChanged
     * registers a new listener only once the field is null.
     */
    public void unregisterPresenceListener()
    {
        if (presenceListener != null)
        {
            if (PresenceDataStore.getInstance() != null)
            {
                PresenceDataStore.getInstance().removeListener(presenceListener);
                presenceListener = null;
            }
        }
    }

    // Reloads the own presence into the header; syncPre also takes it as the previous presence.
    private void refreshPresenceView(boolean syncPre)
    {
        // A null own presence hides the whole presence UI and sets presenceEnabled false, which
        // refreshDndViews then uses for the accept calls row.
        PresenceInfo presenceInfo = PresenceHelper.loadOwnPresence(this);
        if (presenceInfo == null)
        {
            presenceEnabled = false;
            presenceImageView.clearAnimation();
            presenceImageView.setVisibility(View.GONE);
            topPhotoView.setContentDescription(getString(R.string.accessibility_edit_profile_photo));
            moodText.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            presenceStatusLayout.setVisibility(View.GONE);
        }
        else
        {
            presenceEnabled = PermissionControl.getInstance().isPresenceEnabled(this);
            if (presenceEnabled)
            {
                moodText.setText(presenceInfo.customMessage);
                // The presence icon shows only while a network is available.
                presenceImageView.setVisibility(NetworkUtils.isNetworkAvailable() ? View.VISIBLE : View.GONE);
                presenceStatusLayout.setVisibility(View.VISIBLE);
                moodText.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
                // Sets presenceType from the stored presence, and with syncPre also
                // prePresenceType, then draws it.
                updatePresenceState(PresenceHelper.getUserStatus(this, presenceInfo), false, syncPre);
                updatePresenceUi(presenceType);
            }
            else
            {
                presenceStatusLayout.setVisibility(View.GONE);
                presenceImageView.setVisibility(View.GONE);
                topPhotoView.setContentDescription(getString(R.string.accessibility_edit_profile_photo));
                moodText.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
            }
        }
        // Runs in every branch, so the DND rows always follow the presence just loaded.
        refreshDndViews();
    }

    /**
     * checkCurrentUserStatus picks the target: true sets prePresenceType and false sets
     * presenceType. forceUserStatus then copies presenceType into prePresenceType. For example,
     * (BUSY, false, true) sets both to BUSY, while (BUSY, true, false) changes only
     * prePresenceType.
     */
    private void updatePresenceState(PresenceHelper.PresenceState userStatus, boolean checkCurrentUserStatus, boolean forceUserStatus)
    {
        if (checkCurrentUserStatus)
        {
            prePresenceType = userStatus;
        }
        else
        {
            presenceType = userStatus;
        }
        if (forceUserStatus)
        {
            prePresenceType = presenceType;
        }
        Logger3.error(TAG, "updateCachePresenceType set mPresenceType:" + presenceType.ordinal() + "=mPrePresenceType" + ":" + prePresenceType.ordinal() + "=isPre" + ":" + checkCurrentUserStatus);
    }

    /**
     * On the first resume only, the previous presence starts equal to the loaded one, so
     * re-picking the same status is not seen as a change.
     */
    private void syncPrePresence()
    {
        if (firstResume)
        {
            prePresenceType = presenceType;
        }
    }

    /**
     * Sets the label, the icon and the avatar's content description for the four listed states.
     * DEFAULT or any other state leaves all three unchanged.
     */
    private void updatePresenceUi(PresenceHelper.PresenceState userStatus)
    {
        switch (userStatus)
        {
            case AVAILABLE:
                setPresenceLabel(R.string.my_profile_dnd_available, R.drawable.icon_online);
                presenceImageView.setImageResource(R.drawable.icon_online);
                topPhotoView.setContentDescription(getString(R.string.accessibility_edit_profile_photo) + ", " + getString(R.string.my_profile_dnd_available) + ", ");
                break;

            case BUSY:
                setPresenceLabel(R.string.my_profile_dnd_busy, R.drawable.icon_busy);
                presenceImageView.setImageResource(R.drawable.icon_busy);
                topPhotoView.setContentDescription(getString(R.string.accessibility_edit_profile_photo) + ", " + getString(R.string.my_profile_dnd_busy) + ", ");
                break;

            case OFFLINE:
                setPresenceLabel(R.string.my_profile_dnd_invisible, R.drawable.icon_offline);
                presenceImageView.setImageResource(R.drawable.icon_offline);
                topPhotoView.setContentDescription(getString(R.string.accessibility_edit_profile_photo) + ", " + getString(R.string.my_profile_dnd_invisible) + ", ");
                break;

            case DONOTDISTURB:
                setPresenceLabel(R.string.my_profile_dnd_do_not_disturb, R.drawable.icon_do_not_disturb);
                presenceImageView.setImageResource(R.drawable.icon_do_not_disturb);
                topPhotoView.setContentDescription(getString(R.string.accessibility_edit_profile_photo) + ", " + getString(R.string.my_profile_dnd_do_not_disturb) + ", ");
                break;
            default:
                break;
        }
    }

    /**
     * setCompoundDrawables uses the drawable's bounds as they are, so they are first set to its
     * minimum size; otherwise the drawable would keep empty bounds.
     */
    private void setPresenceLabel(int labelRes, int drawableRes)
    {
        presenceLabel.setText(labelRes);
        Drawable d = getResources().getDrawable(drawableRes);
        if (d != null)
        {
            d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
        }
        presenceLabel.setCompoundDrawables(d, null, null, null);
    }

    /**
     * For each of the four states, exactly one check shows and only it gets the checked content
     * description. The method returns at once if the dialog is null or hidden, so tablet picks and
     * calls made before show() change nothing.
     */
    private void updateDialogChecks(PresenceHelper.PresenceState userStatus)
    {
        if (presenceDialog == null || !presenceDialog.isShowing())
        {
            return;
        }

        switch (userStatus)
        {
            case AVAILABLE:
                availableCheck.setVisibility(View.VISIBLE);
                busyCheck.setVisibility(View.GONE);
                dndCheck.setVisibility(View.GONE);
                invisibleCheck.setVisibility(View.GONE);
                availableCheck.setContentDescription(getString(R.string.accessibility_checked));
                busyCheck.setContentDescription("");
                invisibleCheck.setContentDescription("");
                dndCheck.setContentDescription("");
                break;
            case BUSY:
                availableCheck.setVisibility(View.GONE);
                busyCheck.setVisibility(View.VISIBLE);
                dndCheck.setVisibility(View.GONE);
                invisibleCheck.setVisibility(View.GONE);
                busyCheck.setContentDescription(getString(R.string.accessibility_checked));
                availableCheck.setContentDescription("");
                invisibleCheck.setContentDescription("");
                dndCheck.setContentDescription("");
                break;
            case OFFLINE:
                availableCheck.setVisibility(View.GONE);
                busyCheck.setVisibility(View.GONE);
                dndCheck.setVisibility(View.GONE);
                invisibleCheck.setVisibility(View.VISIBLE);
                invisibleCheck.setContentDescription(getString(R.string.accessibility_checked));
                availableCheck.setContentDescription("");
                busyCheck.setContentDescription("");
                dndCheck.setContentDescription("");
                break;
            case DONOTDISTURB:
                availableCheck.setVisibility(View.GONE);
                busyCheck.setVisibility(View.GONE);
                dndCheck.setVisibility(View.VISIBLE);
                invisibleCheck.setVisibility(View.GONE);
                dndCheck.setContentDescription(getString(R.string.accessibility_checked));
                availableCheck.setContentDescription("");
                busyCheck.setContentDescription("");
                invisibleCheck.setContentDescription("");
                break;
            default:
                break;
        }
    }

    /**
     * Acts when presenceType differs from prePresenceType, or when prePresenceType differs from
     * the stored own userStatus. It picks updateState, writes the presence locally unless nothing
     * changed, redraws, and sends. If the send returns false, it reverts to prePresenceType and
     * shows an error.
     */
    private void switchPresenceStatus()
    {
        Logger3.error(TAG, "switchPresenceStatus mPresenceType:" + presenceType.ordinal() + "==mPrePresenceType:" + prePresenceType.ordinal());
        if (presenceType != null && (presenceType.ordinal() != prePresenceType.ordinal() || !prePresenceType.toString().equals(PresenceHelper.loadOwnPresence(this).userStatus)))
        {
            Logger3.error(TAG, "switchPresenceStatus change");
            // 101 sends presence only, unless a DND transition below raises it to 102 so that the
            // DND status is sent too.
            updateState = 101;
            // Entering DONOTDISTURB stores DND status 3.
            if (presenceType.ordinal() == PresenceHelper.PresenceState.DONOTDISTURB.ordinal())
            {
                updateState = 102;
                onSelectionCountChanged(3);
            }
            else if (prePresenceType == PresenceHelper.PresenceState.DONOTDISTURB)
            {
                // Leaving DONOTDISTURB stores 1 when DND is off or mapDndStatus gives 1; otherwise
                // it stores 1 or 2 by the queue toggle. For example, with DND on, a stored option
                // other than 4 and department extensions present, mapDndStatus gives 0, so a
                // checked queue toggle stores 1 and an unchecked one stores 2.
                dndEnabled = RcmProviderHelper.isDndEnabled(this, UserSettings.getInstanceFor(this).getCurrentMailboxId());
                int dndOption = mapDndStatus(DndManager.getInstance().getExtendedDndStatus(this));
                updateState = 102;
                if (!dndEnabled || dndOption == 1)
                {
                    onSelectionCountChanged(1);
                }
                else
                {
                    onSelectionCountChanged(acceptQueueToggle.isChecked() ? 1 : 2);
                }
            }

            // When both values already equal the stored status, nothing is written locally and
            // updateState becomes 100, so only the DND status is sent.
            if (presenceType.toString().equals(prePresenceType.toString()) && prePresenceType.toString().equals(PresenceHelper.loadOwnPresence(this).userStatus))
            {
                updateState = 100;
            }
            else
            {
                Logger3.verbose(TAG, "switchPresenceStatus to:" + presenceType);
                PresenceHelper.setPresenceStatus(this, presenceType.toString());
            }
            // Redraws from the locally written presence before the send, so revertPresence has a
            // drawn state to replace if the send fails.
            refreshPresenceView(false);
            if (!updatePresenceOnServer())
            {
                Logger3.verbose(TAG, "switchPresenceStatusForTablet request failed mNewPresenceStatus=" + presenceType + "mPrePresenceStatus=" + prePresenceType);
                revertPresence();
                showErrorDialog(R.string.my_profile_set_presence_failed_message);
            }
        }
    }

    /**
     * Sends presence and DND status as strings, with the one not being changed left empty.
     * updateState 100 or a DONOTDISTURB presence empties the presence, and 101 empties the DND
     * status. 102 with any other presence sends both. For example, BUSY with 101 sends
     * presenceType.toString() and an empty DND string. The boolean from
     * PresenceAPI.updateUserStatus is returned unchanged.
     */
    private boolean updatePresenceOnServer()
    {
        String newPresence = presenceType.toString();
        String dndStatusStr = DndManager.statusToString(this.dndStatus);
        if (updateState == 100 || PresenceHelper.PresenceState.DONOTDISTURB == presenceType)
        {
            newPresence = "";
        }
        else if (updateState == 101)
        {
            dndStatusStr = "";
        }

        return PresenceAPI.updateUserStatus(this, newPresence, dndStatusStr);
    }

    /**
     * Reads the stored extended DND status into savedDndStatus before overwriting it, so
     * restoreDndStatus(false) can write the old value back.
     */
    private void onSelectionCountChanged(int which)
    {
        dndStatus = which;
        savedDndStatus = DndManager.getInstance().getExtendedDndStatus(this);
        DndManager.getInstance().saveExtendedDndStatusInt(this, dndStatus);
    }

    /**
     * Without a network nothing changes and the no-network dialog shows. Otherwise the option is
     * stored, updateState 100 limits the send to DND, and the rows redraw from the stored option.
     * If the send returns false, savedDndStatus is restored and the DND failure dialog shows.
     */
    private void setDndStatus(final int which)
    {
        if (NetworkUtils.isNetworkAvailable())
        {
            onSelectionCountChanged(which);
            updateState = 100;

            refreshDndViews();
            if (!updatePresenceOnServer())
            {
                restoreDndStatus(false);
                showErrorDialog(R.string.my_profile_set_dnd_failed_message);
            }
        }
        else
        {
            showNoNetworkDialog(this);
        }
    }

    /**
     * Redraws the accept calls and accept queue calls rows from the flags, the presence and the
     * stored extended DND status.
     */
    private void refreshDndViews()
    {
        dndEnabled = RcmProviderHelper.isDndEnabled(this, UserSettings.getInstanceFor(this).getCurrentMailboxId());
        // This equals dndEnabled and (presence or local calls disabled), and the accept calls row
        // shows only then. For example, DND on with presence and local calls enabled hides it,
        // while DND on with callsEnabled false shows it.
        if ((!presenceEnabled || !callsEnabled || !dndEnabled) && dndEnabled)
        {
            acceptCallsLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            acceptCallsLayout.setVisibility(View.GONE);
        }
        // The queue row is hidden under DONOTDISTURB or with DND off; the block below can still
        // hide it in other cases.
        if (presenceType.ordinal() == PresenceHelper.PresenceState.DONOTDISTURB.ordinal() || !dndEnabled)
        {
            acceptQueueCallsLayout.setVisibility(View.GONE);
        }
        else
        {
            acceptQueueCallsLayout.setVisibility(View.VISIBLE);
        }
        // The queue toggle is loaded from UserSettings only on the first resume. After that it
        // keeps its on-screen state, which onPause saves.
        if (firstResume)
        {
            acceptQueueToggle.setChecked(UserSettings.getInstance().isAcceptQueueCalls());
        }
        if (dndEnabled && presenceType.ordinal() != PresenceHelper.PresenceState.DONOTDISTURB.ordinal())
        {
            // Stored status 1 checks both toggles, 2 checks calls and unchecks queue, and 3
            // unchecks calls and hides the queue row; other values leave the toggles as they are.
            // The queue row also hides when mapDndStatus gives 1, as with no department extensions
            // and an option other than 4.
            int dndOption = DndManager.getInstance().getExtendedDndStatus(this);
            int selectedItem = mapDndStatus(dndOption);
            Logger3.verbose(TAG, "updateDndView dndStatus=" + dndOption);
            if (selectedItem == 1)
            {
                acceptQueueCallsLayout.setVisibility(View.GONE);
            }
            else
            {
                acceptQueueCallsLayout.setVisibility(View.VISIBLE);
            }
            if (dndOption == 1)
            {
                acceptCallsToggle.setChecked(true);
                acceptQueueToggle.setChecked(true);
            }
            else if (dndOption == 3)
            {
                acceptCallsToggle.setChecked(false);
                acceptQueueCallsLayout.setVisibility(View.GONE);
            }
            else if (dndOption == 2)
            {
                acceptQueueToggle.setChecked(false);
                acceptCallsToggle.setChecked(true);
            }
            updateRingOutToggles();
        }
        // Runs after every visibility change above, because the divider choice reads the final row
        // visibility.
        updateDividers();
    }

    /**
     * Under AVAILABLE the accept calls toggle is forced on and disabled; otherwise it is enabled.
     * The queue toggle is enabled only while accept calls is checked.
     */
    private void updateRingOutToggles()
    {
        if (PresenceHelper.PresenceState.AVAILABLE.ordinal() == presenceType.ordinal())
        {
            acceptCallsToggle.setChecked(true);
            acceptCallsToggle.setEnabled(false);
        }
        else
        {
            acceptCallsToggle.setEnabled(true);
        }

        if (acceptCallsToggle.isChecked())
        {
            acceptQueueToggle.setEnabled(true);
        }
        else
        {
            acceptQueueToggle.setEnabled(false);
        }
    }

    /**
     * Option 4 maps to 2. Any other option maps to 0 when the account has call queues (department extensions) and to 1
     * otherwise. refreshDndViews hides the queue row when the result is 1.
     */
    private int mapDndStatus(int option)
    {
        if (option == 4)
        {
            return 2;
        }
        else
        {
            return RcmProviderHelper.getRecordsCount(this, "extensions", "rest_type = 'Department'") > 0 ? 0 : 1;
        }
    }

    /**
     * Has three layouts. With local calls enabled, data calling shows, and its toggle is on when
     * either RcmProviderHelper VoIP setting is on and the Tos911 terms for the brand are accepted.
     * With ring-out allowed on a cellular network, only the ring-out settings row shows. Otherwise
     * the whole calling block is hidden.
     */
    private void refreshCallSettings()
    {
        callsEnabled = UserInfoUtils.isLocalFeatureEnabled(this);
        ringOutAllowed = RcmProviderHelper.isRingoutEnabled(this, UserSettings.getInstanceFor(this).getCurrentMailboxId());
        if (callsEnabled)
        {
            voipCallingItem.setVisibility(View.VISIBLE);
            TextView title = (TextView) callSettingsItem.findViewById(R.id.item_text);
            title.setText(R.string.call_settings);
            subtextView.findViewById(R.id.tv_subtext_one).setVisibility(View.VISIBLE);
            voipToggle.setChecked((RcmProviderHelper.isUserWifiVoipEnabled(MeScreenActivity.this) || RcmProviderHelper.isUser3g4gVoipEnabled(this)) && GeneralSettings.getInstance().isTos911Accepted(UserInfoUtils.getBrandId2(this)));
            updateCallSettingsVisibility();
        }
        else if (ringOutAllowed && NetworkUtils.isCellularNetwork(this))
        {
            voipCallingItem.setVisibility(View.GONE);
            TextView title = (TextView) callSettingsItem.findViewById(R.id.item_text);
            title.setText(R.string.ringout_settings);
            subtextView.findViewById(R.id.tv_subtext_one).setVisibility(View.GONE);
        }
        else
        {
            voipCallingLayout.setVisibility(View.GONE);
            subtextView.findViewById(R.id.tv_subtext_one).setVisibility(View.GONE);
        }
    }

    /**
     * Off cellular networks, the call settings row follows the data calling toggle, and the toggle
     * row takes the divider background only while that row shows. On cellular networks both are
     * left as they are.
     */
    private void updateCallSettingsVisibility()
    {
        if (!NetworkUtils.isCellularNetwork(this))
        {
            if (voipToggle.isChecked())
            {
                callSettingsItem.setVisibility(View.VISIBLE);
                voipCallingItem.findViewById(R.id.content_layout).setBackgroundResource(R.drawable.bg_list_item_divider);
            }
            else
            {
                callSettingsItem.setVisibility(View.GONE);
                voipCallingItem.findViewById(R.id.content_layout).setBackgroundResource(0);
            }
        }
    }

    /**
     * Runs after ToggleButton has flipped, so isChecked() is the requested state. Turning it on
     * with the brand's terms accepted stores true at once. Without them, the emergency terms
     * dialog opens; when it is dismissed, true is stored and the toggle stays on only if the terms
     * have been accepted meanwhile, otherwise the toggle is unchecked. Turning it off stores
     * false.
     */
    private void toggleVoip()
    {
        disableVoipToggleBriefly();

        if (voipToggle.isChecked())
        {
            String brandId = UserInfoUtils.getBrandId2(this);
            boolean acceptedTos = GeneralSettings.getInstance().isTos911Accepted(brandId);
            if (!acceptedTos)
            {
                Dialog dialog = TermsWebViewDialog.createEmergencyDialog(this, true);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        if (GeneralSettings.getInstance().isTos911Accepted(UserInfoUtils.getBrandId2(MeScreenActivity.this)))
                        {
                            RcmProviderHelper.setVoipCallingToggle(MeScreenActivity.this, true);
                            voipToggle.setChecked(true);
                        }
                        else
                        {
                            MeScreenActivity.this.voipToggle.setChecked(false);
                        }
                    }
                });
                dialog.show();
            }
            else if (acceptedTos)
            {
                Logger3.info(TAG, "onCheckedChanged()... set true");
                RcmProviderHelper.setVoipCallingToggle(this, true);
            }
        }
        else
        {
            Logger3.info(TAG, "onCheckedChanged()... set false");
            RcmProviderHelper.setVoipCallingToggle(this, false);
        }
    }

    /**
     * Disables the toggle and re-enables it 100 ms later through a Handler created on the click
     * thread, so a second tap within that time is ignored.
     */
    private void disableVoipToggleBriefly()
    {
        voipToggle.setEnabled(false);
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                voipToggle.setEnabled(true);
            }
        }, 100);
    }

    /**
     * Listener attached to the ClientInfoService in getClientInfo. onFinished dismisses any
     * progress dialog and, unless cancelled, calls fetch again with pendingRequestId. onProgress
     * is handled as a failure: it dismisses the dialog and, unless cancelled, posts showFetchError
     * to the main looper, which keeps the dialog on the UI thread whatever thread calls back.
     */
    private void initRequestCallback()
    {
        requestCallback = new ServiceListener()
        {

            @Override
            public void onFinished()
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }
                Logger3.verbose(TAG, "setRequest onSuccess isCanceled=" + isCanceled);
                if (!isCanceled)
                {
                    clientInfoService.fetch(pendingRequestId, MeScreenActivity.this);
                }
            }

            @Override
            public void onProgress(int progress)
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }
                if (!isCanceled)
                {
                    Logger3.verbose(TAG, "rest request onFailure");
                    new Handler(getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showFetchError();
                        }
                    });
                }
            }
        };
    }

    /**
     * Records the code for the repeat fetch, clears isCanceled, and starts the fetch with this
     * activity as context.
     */
    private void openSettingsRequest(int requestCode)
    {
        pendingRequestId = requestCode;
        isCanceled = false;
        clientInfoService = getClientInfo();
        clientInfoService.fetch(requestCode, this);
    }

    /**
     * Created once per activity from ServiceFactory, with requestCallback attached at creation.
     * onDestroy cancels it.
     */
    public ClientInfoService getClientInfo()
    {
        if (clientInfoService == null)
        {
            ServiceFactory factory = ServiceFactory.getInstance();
            clientInfoService = (ClientInfoService) factory.getService(ClientInfoService.class.getName());
            clientInfoService.setListener(requestCallback);
        }
        return clientInfoService;
    }

    /**
     * Reports a failed settings fetch; its OK button only dismisses the dialog and logs.
     */
    private void showFetchError()
    {
        AppAlertDialog.createKeyBlockingBuilder(this).setTitle(R.string.unable_to_Load_Page).setMessage(R.string.fetch_settings_url_error_message).
                setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (dialog != null)
                        {
                            dialog.dismiss();
                        }
                        Logger3.verbose(TAG, "fetch settings url error");
                    }
                }).create().show();
    }

    /**
     * The positive button hangs up every call in PhoneManager before logging out. Cancel dismisses
     * the dialog and leaves the calls running.
     */
    private void showLogoutVoipDialog()
    {
        AlertDialog.Builder maybeAlertDialog = new AlertDialog.Builder(this, R.style.RCAccessibilitySupportDialog);
        maybeAlertDialog.setIcon(R.drawable.symbol_exclamation);
        maybeAlertDialog.setTitle(R.string.logout_has_voipcall_dialog_title);
        maybeAlertDialog.setMessage(R.string.logout_has_voipcall_dialog_message);
        maybeAlertDialog.setPositiveButton(R.string.logout_has_voipcall_dialog_title, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                for (TelephonyCall call : PhoneManager.calls())
                {
                    call.hangUp();
                }
                logout();
            }
        });
        maybeAlertDialog.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        dialog.dismiss();
                    }
                });
        AlertDialog window = maybeAlertDialog.create();
        window.show();
    }

    /**
     * The OK listener is empty because AlertDialog buttons dismiss the dialog on their own.
     */
    public void showNoNetworkDialog(Context context)
    {
        AppAlertDialog.createKeyBlockingBuilder(context).setTitle(R.string.sso_no_network_title).setMessage(R.string.sso_no_network_content)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .create().show();
    }

    /**
     * Shared failure dialog for presence and DND updates; the message resource tells which update
     * failed.
     */
    private void showErrorDialog(int resId)
    {
        AppAlertDialog.createKeyBlockingBuilder(this).setTitle(R.string.lang_unable_to_update_title).
                setMessage(resId).setIcon(R.drawable.symbol_exclamation).setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (dialog != null)
                {
                    dialog.dismiss();
                }

            }
        }).create().show();
    }

    /**
     * Shown when presence editing is not permitted.
     */
    private void showPermissionDialog(int resId)
    {
        AppAlertDialog.createKeyBlockingBuilder(this).setTitle(R.string.check_permission_title).
                setMessage(resId).setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (dialog != null)
                {
                    dialog.dismiss();
                }
                Logger3.verbose(TAG, "no edit presence status permission");

            }
        }).create().show();
    }

    /**
     * Back and outside touches cannot dismiss this dialog, so one of its buttons must be chosen.
     * OK requests again under 36 while the system still allows a rationale for CALL_PHONE.
     * Otherwise it opens the app details settings under 38, which onActivityResult handles.
     */
    private void showPhonePermissionDialog()
    {
        AlertDialog dialog = AppAlertDialog.createKeyBlockingBuilder(this).
                setTitle(R.string.permission_denied_alert_title_phone)
                .setMessage(String.format(getString(R.string.permission_denied_alert_content_phone_ringout),
                        getString(R.string.app_name)))
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener()
        {
            @TargetApi(Build.VERSION_CODES.M)
            public void onClick(DialogInterface dialog, int whichButton)
            {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE))
                {
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE}, 36);
                }
                else
                {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 38);
                }
                FlurryEvents.logCustomPermissionDialog("Phone", "RingOut Mode Settings", "OK");
            }
        }).setNegativeButton(getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                FlurryEvents.logCustomPermissionDialog("Phone", "RingOut Mode Settings", "Cancel");
            }
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Places dividers by final row visibility. With the queue row shown, accept calls takes the
     * divider background and queue none; with only accept calls shown, it takes none; with neither
     * row and no presence row, personal_divider hides. divider_view shows under a visible presence
     * row only if a call row shows, and is left unchanged when the presence row is hidden.
     */
    private void updateDividers()
    {
        findViewById(R.id.personal_divider).setVisibility(View.VISIBLE);
        if (acceptQueueCallsLayout.getVisibility() == View.VISIBLE)
        {
            acceptQueueCallsLayout.findViewById(R.id.content_layout).setBackgroundResource(0);
            acceptCallsLayout.findViewById(R.id.content_layout).setBackgroundResource(R.drawable.bg_list_item_divider);
        }
        else if (acceptCallsLayout.getVisibility() == View.VISIBLE)
        {
            acceptCallsLayout.findViewById(R.id.content_layout).setBackgroundResource(0);
            acceptQueueCallsLayout.findViewById(R.id.content_layout).setBackgroundResource(R.drawable.bg_list_item_divider);
        }
        else if (presenceStatusLayout.getVisibility() == View.GONE)
        {
            findViewById(R.id.personal_divider).setVisibility(View.GONE);
        }
        if (presenceStatusLayout.getVisibility() == View.VISIBLE)
        {
            if (acceptQueueCallsLayout.getVisibility() == View.GONE && acceptCallsLayout.getVisibility() == View.GONE)
            {
                findViewById(R.id.divider_view).setVisibility(View.GONE);
            }
            else
            {
                findViewById(R.id.divider_view).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * On success, it caches the DND status and reconciles presence with the stored one. A
     * server-pushed update redraws the rows and takes the stored status as current. The failure
     * action rolls back according to updateState: 100 restores DND with the DND message, 102
     * restores DND and presence with the presence message, and any other value restores presence
     * only.
     */
    private class DndStatusReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlevan.android.intent.action.DND_STATUS_SUCCESS".equals(action))
            {
                cacheDndStatus(false);
                onDndStatusSuccess();
            }
            else if ("com.ixlevan.android.intent.action.ACTION_UPDATE_DND_STATUS_BY_SERVER".equals(action))
            {
                refreshDndViews();
                cacheDndStatus(true);
            }
            else if (updateState == 100)
            {
                // restoreDndStatus(false) writes the saved DND status back and redraws the views.
                restoreDndStatus(false);
                revertPresence();
                showErrorDialog(R.string.my_profile_set_dnd_failed_message);
            }
            else if (updateState == 102)
            {
                restoreDndStatus(false);
                revertPresence();
                showErrorDialog(R.string.my_profile_set_presence_failed_message);
            }
            else
            {
                revertPresence();
                showErrorDialog(R.string.my_profile_set_presence_failed_message);
            }
        }
    }

    /**
     * Acts only with DND enabled. After a success, the stored status becomes the rollback point;
     * for a server-pushed update it also becomes dndStatus.
     */
    private void cacheDndStatus(boolean fromServer)
    {
        if (RcmProviderHelper.isDndEnabled(this, UserSettings.getInstanceFor(this).getCurrentMailboxId()))
        {
            savedDndStatus = DndManager.getInstance().getExtendedDndStatus(MeScreenActivity.this);
            if (fromServer)
            {
                dndStatus = savedDndStatus;
            }
        }
    }

    /**
     * Redraws when the stored presence differs from presenceType, then makes the stored presence
     * the new prePresenceType. A null stored presence does nothing.
     */
    private void onDndStatusSuccess()
    {
        PresenceInfo presence = PresenceHelper.loadOwnPresence(this);
        if (presence != null)
        {
            PresenceHelper.PresenceState currentStatus = PresenceHelper.getUserStatus(this, presence);
            if (presenceType != currentStatus)
            {
                Logger3.verbose(TAG, "updatePrePresenceStatus() due to current presence status != status from server, update the UI");
                refreshPresenceView(false);
            }
            updatePresenceState(currentStatus, true, false);
        }
    }

    /**
     * With success false, the saved status is written back first; the rows are redrawn either way.
     */
    private void restoreDndStatus(boolean success)
    {
        if (!success)
        {
            DndManager.getInstance().saveExtendedDndStatusInt(this, savedDndStatus);
        }
        refreshDndViews();
    }

    /**
     * Writes prePresenceType back as the local presence and redraws, which undoes a presence whose
     * send failed.
     */
    private void revertPresence()
    {
        PresenceHelper.setPresenceStatus(this, prePresenceType.toString());
        refreshPresenceView(false);
    }

    /**
     * Reloads the avatar 50 ms after the broadcast, posted on the photo view. Nothing happens if
     * the view is not found.
     */
    private class ProfileImageReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (TextUtils.equals("com.ixlevan.android.intent.action.ACTION_PROFILE_IMAGE_UPDATED", intent.getAction()))
            {
                final SimpleDraweeView photoView = (SimpleDraweeView) findViewById(R.id.top_photo_view);
                if (photoView != null)
                {
                    photoView.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ProfileImageOperator.loadCurrentProfileImage(photoView, avatarSize, avatarSize);
                        }
                    }, 50L);
                }
            }
        }
    }
}
