/*
 * Runs the sign-in screen, which is also the app's launch entry point. onCreate reads the
 * encryption state, builds the phone and email forms and the alternative sign-in buttons, and
 * registers broadcast receivers. It then defers initLoginScreen until a worker thread has
 * connected the database; other early work waits in pendingRunnables under pendingLock.
 * initLoginScreen either jumps to an active VoIP call or fills a LoginInfo and calls
 * preLoginChecks, which auto-logs in or hands the launch intent to the static Launcher for
 * routing. Credential and Google-code logins first authorize a REST session when only a temporary
 * or legacy database is open, then switch to the user's database and drive a LoginLifeCycle.
 * Results come back as broadcasts that RestNotificationReceiver maps to onLoginFailure codes or to
 * the post-login steps of checkAccountNotification.
 */
package com.ixlevan.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.customtabs.CustomTabsIntent;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.ActivityCallback;
import com.lorsatec.android.activity.RCMActivity;
import com.lorsatec.android.activity.UserCredentialDetectHelper;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.locale.LocaleManager;
import com.lorsatec.android.logging.ActionLogger;
import com.lorsatec.android.logging.LogManager;
import com.lorsatec.android.logging.Logger2;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.CommonHttpRequest;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.RestSessionState;
import com.lorsatec.android.restapi.RestSessionStateChange;
import com.lorsatec.android.utils.UpgradeHelper;
import com.ixlevan.android.account.AccountResetter;
import com.ixlevan.android.calendar.CalendarDetailActivity;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.contacts.CloudContactSyncService;
import com.ixlevan.android.encryption.EncryptedValueStore;
import com.ixlevan.android.encryption.EncryptionUtils;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.faxout.FaxOutDialogs;
import com.ixlevan.android.gcm.GcmService;
import com.ixlevan.android.ibo.CountryUtils;
import com.ixlevan.android.ibo.MigrationTracker;
import com.ixlevan.android.ibo.BrandResources;
import com.ixlevan.android.messages.MessageCache;
import com.ixlevan.android.messages.MessageDetailActivity;
import com.ixlevan.android.messages.TextMessages;
import com.ixlevan.android.model.dictionary.CountryRecord;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.rcfragments.MessagesFragment;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.clientInfo.AssetsConfigHelper;
import com.ixlevan.android.service.clientInfo.ClientInfoService;
import com.ixlevan.android.service.clientInfo.FeatureSwitchHelper;
import com.ixlevan.android.service.updateextension.UpdateExtensionInfoService;
import com.ixlevan.android.settings.ClearLaunchAsDefaultActivity;
import com.ixlevan.android.settings.ConfigSettingsActivity;
import com.ixlevan.android.settings.EmbeddedBrowserForLoadStaticPageActivity;
import com.ixlevan.android.settings.ForgetPasswordActivity;
import com.ixlevan.android.settings.SSOLoginActivity;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.BucketUtils;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.InstallUtils;
import com.ixlevan.android.utils.LoginInfo;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.RCMService;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.customtabs.CustomTabsManager;
import com.ixlevan.android.utils.reporting.AppdynamicsReporter;
import com.ixlevan.android.utils.reporting.WrappedRuntimeException;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.LoginCredentialsEditor;
import com.ixlevan.android.utils.ui.LoginCredentialsEditor2;
import com.ixlevan.android.utils.ui.widget.ForcedRestartAlertDialog;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.utils.ui.widget.LoginErrorDialog;
import com.ixlevan.android.utils.ui.widget.LoginWaitingDialog;
import com.ixlevan.android.utils.ui.widget.RCRoundButtonWithText;
import com.ixlevan.android.utils.ui.widget.UiTransformer;
import com.ixlevan.android.voip.NativePhoneCall;
import com.ixlevan.android.voip.VoipCallStatusActivity;
import com.ixlevan.android.voip.VoipInCall;
import com.ixlevan.android.whatsnew.PermissionIntroActivity;
import com.ixlevan.android.whatsnew.ProductTourActivity;
import com.ixlevan.android.whatsnew.WhatsNewActivity;
import com.ixlevan.android.wtl.support.WtlInitializer;
import com.ixlevan.phoneparser.PhoneParser;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

import org.apache.commons.lang.StringUtils;

public class LoginScreen extends RCMActivity implements TextWatcher, View.OnFocusChangeListener, ActivityCallback,
        FeatureSwitchHelper.FeatureSwitchListener, HeaderViewBase.HeaderButtons {

    /**
     * Static import state, set when a file or content ACTION_VIEW intent arrives.
     * Launcher.launchTabs consumes and resets it. autoLogin also resets it when importing is not
     * allowed. It is static so the nested static Launcher can read it after this instance has
     * finished.
     */
    private static boolean importingFile = false;
    private static boolean conflictDialogShowing = false;
    private static Uri importUri = null;
    /**
     * Set when UriSchemeLauncher says the intent must be opened by scheme.
     * Launcher.launchSchemeTabs hands it to the main activity and sets it back to null. An empty
     * string value is treated like null.
     */
    private static Uri schemeUri = null;
    private static String importExtension = "";
    /**
     * Created lazily by getOauthState and reused for the whole process. It goes out as the state
     * parameter of the Google authorize URL and must come back unchanged in the redirect before
     * the returned code is used.
     */
    private static String oauthState = null;
    private static final Pattern emailPattern = Pattern.compile("^[a-z0-9!#$%&'*+=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$");
    /**
     * Held only by setConflictDialogShowing while it writes conflictDialogShowing.
     */
    private static final Object conflictLock = new Object();
    /**
     * Reused by isViewTouched so that no new Rect is allocated for every touch event.
     */
    private Rect visibleRect;
    /**
     * Null until initLoginFormAndButtons builds it from the content view, which is why
     * layoutCorrection checks it before use.
     */
    private UiTransformer uiTransformer;
    /**
     * initLoginCycle destroys the old cycle before it creates a new one, and onLoginFailure
     * destroys the cycle and sets it to null. The broadcast handlers and onActivityResult check it
     * for null before calling into it.
     */
    private LoginLifeCycle loginLifeCycle;
    /**
     * Created on the main thread in onCreate. Worker threads and callbacks use it to move UI and
     * login work back onto the main thread.
     */
    private Handler handler;
    private BroadcastReceiver encryptionReceiver;
    private BroadcastReceiver networkChangedReceiver;
    /**
     * Kept so that onResumeReconnect starts a new reconnect attempt only when the previous thread
     * is absent or has ended.
     */
    private Thread reconnectThread;
    /**
     * Each error dialog is kept in its own field. This lets dismissOtherDialogs close every dialog
     * except the one about to show, and lets the show methods skip building a dialog of the same
     * kind that is already on screen.
     */
    private LoginErrorDialog invalidTokenDialog;
    private LoginErrorDialog credentialsErrorDialog;
    private LoginErrorDialog networkErrorDialog;
    private LoginErrorDialog otherErrorDialog;
    private LoginErrorDialog emailInvalidDialog;
    private LoginErrorDialog ivnErrorDialog;
    private LoginErrorDialog noLegalDocsDialog;
    private LoginErrorDialog noAppPermissionDialog;
    private LoginErrorDialog ssoOnlyDialog;
    /**
     * Country ISO at creation time. recordSignInPressed compares it case-insensitively with the
     * current setting to report whether the user changed country.
     */
    private String initialCountryIso;

    private RCRoundButtonWithText loginWithEmailButton;
    private RCRoundButtonWithText loginWithGoogleButton;
    private RCRoundButtonWithText loginWithSsoButton;
    private TextView signUpText;
    private TextView legalTermsText;
    private Button singleSignOnButton;
    private View loginBottomLayout;

    private CustomTabsManager customTabsHelper;
    private Uri googleAuthUri;
    /**
     * Recursion depth of recycleViewTree. recycleViews resets it to 0, and the loop stops
     * descending once it reaches 256.
     */
    private int viewDepth;
    private LoginErrorDialog googleOauthErrorDialog;
    private LoginErrorDialog ssoTokenExpiredDialog;

    /**
     * The flow the user picked. It selects which error dialog onLoginFailure shows and which names
     * go to analytics. It stays NONE until a sign-in action sets it.
     */
    public enum LoginType {
        PHONE,
        EMAIL,
        GOOGLE,
        SSO,
        NONE;
    }

    private RestNotificationReceiver restReceiver = null;
    /**
     * Work that must wait for initLoginScreen. initDatabaseAsync adds initLoginScreen first. While
     * the list is non-empty, onStart and onNewIntent append to it instead of posting, so their
     * work runs after initialization. The database thread posts every entry in order and then
     * clears the list.
     */
    private List<Runnable> pendingRunnables = new ArrayList<Runnable>();
    /**
     * Set by openTempDbAndLogin for a login with typed or stored credentials. It is passed to
     * LoginLifeCycle.login and decides whether dbNotConnectedFlowWithCreds tracks a migration.
     */
    private boolean loginInProgress;
    /**
     * True while a Google or SSO flow started on this screen is under way. Both receivers ignore
     * session broadcasts during an SSO login that this screen did not start. A login-result
     * broadcast resets the flag.
     */
    private boolean loginFlowStarted = false;
    /**
     * True while the phone form is shown. It picks which fields enable sign-in, which fields count
     * for touches, which sign-in path runs and which forgot-password screen opens.
     */
    private boolean phoneMode = true;
    private Object pendingLock = new Object();
    /**
     * Set when reading settings or initializing encryption fails in onCreate. onDestroy then skips
     * its cleanup, because nothing after that point was set up.
     */
    private boolean initFailed = false;
    private LoginType loginType = LoginType.NONE;
    private ViewGroup rootContainer = null;

    private View welcomeView;
    private View loadingView;
    private View noInternetView;
    private View phoneFormLayout;
    private View emailFormLayout;
    private LoginInfo loginInfo;
    private View loginMainLayout;
    private EditText phoneField;
    private ImageView phoneDeleteButton;
    private EditText extensionField;
    private EditText passwordField;
    private EditText emailField;
    private ImageView emailDeleteButton;
    private EditText emailPasswordField;
    private Button signInButton;
    private RelativeLayout mainLayout;
    private ImageView backgroundView;
    private ImageView countrySelector;
    private TextWatcher phoneDeleteWatcher;
    private TextWatcher emailDeleteWatcher;

    /**
     * With the main screen alive and no restart requested, control passes to Launcher.launch,
     * which always finishes this activity in its finally block.
     */
    private void preLoginChecks() {
        Logger2.debug("[rc]Performance", "LoginScreen.preLoginChecks begin, time="
                + System.currentTimeMillis());
        // Otherwise autoLogin decides, from loginInfo, between an SSO resume, a silent re-login
        // with stored credentials, and showing the form.
        if (isLoginScreenNeeded())
            autoLogin(loginInfo);
        else
            Launcher.launch(LoginScreen.this, getIntent());
    }

    /**
     * loginInfo must already be filled by initLoginScreen, since its restart flag is read without
     * a null check.
     */
    private boolean isLoginScreenNeeded() {
        return !IxleVanMain.isAlive() || loginInfo.restart;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Logger2.debug("[rc]Performance", "LoginScreen.onCreate begin, time="
                + System.currentTimeMillis());
        Logger3.verbose("[RC]LoginScreen",
                "onCreate() featch feature switch mLoginType=" + loginType);
        long id;
        // The mailbox id is read and encryption is initialized before anything else. Any exception
        // sends the user to the general error screen, reports the exception and finishes. It also
        // sets initFailed so onDestroy does not try to unregister receivers that were never
        // registered.
        try {
            id = UserSettings.getInstance().getCurrentMailboxId();
            EncryptionUtils.init(this);
        } catch (Exception e) {
            initFailed = true;
            GeneralErrorActivity.launch(this);
            AppdynamicsReporter.reportException(e);
            finish();
            return;
        }
        // A stored mailbox id of 0 starts a feature-toggle config update before sign-in.
        if (id == 0) {
            Logger3.verbose("[RC]LoginScreen", "LoginScreen AssetsConfigHelper.startUpdate");
            AssetsConfigHelper.startConfigUpdate(this, "ACTION_UPDATE_FEATURE_TOGGLE");
        }

        handler = new Handler();

        FeatureSwitchHelper.getInstance().initFeatureSwitchFlag();
        FeatureSwitchHelper.getInstance().setListener(this);
        Log.d("[RC]LoginScreen", "onCreate(): 0");
        // With an encryption migration pending, only checkEncryptionState runs. No layout is set,
        // no receivers are registered and initDatabaseAsync is not started. onStart and
        // onNewIntent skip their work in the same state.
        if (GeneralSettings.getInstance().isEncryptionPending()) {
            checkEncryptionState();
            Log.d("[RC]LoginScreen", "onCreate(): 1");
            return;
        }
        Intent intent = getIntent();
        // A reset-password request in the launch intent starts the reset flow, while the screen
        // keeps building.
        if (intent != null && intent.getBooleanExtra("isGoToResetPassword", false)) {
            UserCredentialDetectHelper.getInstance().startResetPassword(this);
        }
        // Goes through the setContentView override below, which recycles any previous view tree
        // and records the new root.
        setContentView(R.layout.activity_international_login);
        setupGoogleOauth();

        loginMainLayout = findViewById(R.id.login_main_layout);
        welcomeView = findViewById(R.id.welcome_screen);
        // The welcome text is hidden. The logo only gets an accessibility description when the
        // resource string is not empty.
        if (welcomeView != null) {
            View welcome_text_view = welcomeView.findViewById(R.id.welcome_text);
            if (welcome_text_view != null)
                welcome_text_view.setVisibility(View.GONE);
        }
        if (welcomeView != null) {
            View login_logo_field = welcomeView.findViewById(R.id.rcLogo);
            String contentDescription = getString(R.string.accessibility_app_logo);
            if (login_logo_field != null && !TextUtils.isEmpty(contentDescription))
                login_logo_field.setContentDescription(contentDescription);
        }
        setupSignUpLink();
        loadingView = findViewById(R.id.start_activity);
        noInternetView = findViewById(R.id.no_internet);
        backgroundView = (ImageView) findViewById(R.id.backgroundView);
        initPlaceholder();
        phoneFormLayout = findViewById(R.id.phone_form_layout);
        emailFormLayout = findViewById(R.id.email_form_layout);

        // Both no-connection texts are format strings that take the brand app name.
        TextView title = (TextView) noInternetView.findViewById(R.id.tv_no_internet);
        TextView noConnection = (TextView) noInternetView.findViewById(R.id.tv_no_connection_login_description);
        title.setText(String.format(getString(R.string.no_connection_login), getString(R.string.brand_AppName)));
        noConnection.setText(String.format(getString(R.string.no_connection_login_description),
                getString(R.string.brand_AppName)));

        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        signInButton = (Button) findViewById(R.id.btnSignIn);
        phoneField = (EditText) findViewById(R.id.phone);
        phoneDeleteButton = (ImageView) findViewById(R.id.phone_delete);
        extensionField = (EditText) findViewById(R.id.extension);
        passwordField = (EditText) findViewById(R.id.password);
        emailField = (EditText) findViewById(R.id.edt_email);
        emailDeleteButton = (ImageView) findViewById(R.id.email_delete);
        emailPasswordField = (EditText) findViewById(R.id.edt_email_password);

        // Only the loading view shows at first. initLoginScreen and displayEnterCredentialsUI
        // switch to the welcome view or the form later.
        loadingView.setVisibility(View.VISIBLE);
        loginMainLayout.setVisibility(View.GONE);
        noInternetView.setVisibility(View.GONE);

        singleSignOnButton = (Button) findViewById(R.id.btnSingleSignOn);
        loginBottomLayout = findViewById(R.id.login_bottom_layout);
        loginWithEmailButton = (RCRoundButtonWithText) findViewById(R.id.loginWithEmail);
        loginWithGoogleButton = (RCRoundButtonWithText) findViewById(R.id.loginWithGoogle);
        loginWithSsoButton = (RCRoundButtonWithText) findViewById(R.id.loginWithSSO);

        setupTermsLink();
        setupBottomButtons();
        // The welcome screen's start button hides the welcome view on phones and shows a mask view
        // on tablets. In both cases it records the press with the Welcome screen name and shows
        // the form.
        Button startButton = (Button) findViewById(R.id.sign_in);
        g.a(
                startButton,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!ActivityUtils.isTablet()) {
                            welcomeView.setVisibility(View.GONE);
                        } else {
                            View maskView = findViewById(R.id.maskView);
                            if (maskView != null) {
                                maskView.setVisibility(View.VISIBLE);
                            }
                        }
                        recordSignInPressed(true);
                        loginMainLayout.setVisibility(View.VISIBLE);
                    }
                });
        HeaderViewBase headerView = (HeaderViewBase) findViewById(R.id.header);
        headerView.setButtonsClickCallback(this);
        headerView.setTitleLayoutOnClickListener(null);
        Logger2.debug("[rc]Performance", "LoginScreen.onCreate view setting, time="
                + System.currentTimeMillis());
        // Opens the country picker with the current ISO code preselected.
        View.OnClickListener countryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentIso = GeneralSettings.getInstance().getCountryIso();
                CountryUtils.createCountryDialog(
                        LoginScreen.this,
                        currentIso,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger3.info("[RC]LoginScreen", "User manually change country position. New value: " + which);
                                ((AlertDialog) dialog).setCancelable(false);
                                // The record is read from the dialog's list adapter at the clicked
                                // position. The adapter order must therefore match the "which"
                                // index the listener receives.
                                CountryRecord country = (CountryRecord) ((AlertDialog) dialog).getListView()
                                        .getAdapter().getItem(which);
                                GeneralSettings settings = GeneralSettings.getInstance();
                                // The calling code and ISO code are stored together, then the flag
                                // icon is refreshed and the phone parser settings key is reset
                                // with false.
                                settings.setCountryCode(country.getCallingCode());
                                settings.setCountryIso(country.getIsoCode());
                                updateCountryFlag(country.getIsoCode());
                                Logger3.verbose("[RC]LoginScreen", "PhoneParseLib country select");
                                PhoneParserProvider.setSettingsKey(false);
                                dialog.dismiss();
                            }
                        }).show();
            }
        };

        // Captured before the user can change the country, so recordSignInPressed can report a
        // change.
        initialCountryIso = GeneralSettings.getInstance().getCountryIso();
        Logger3.info("[RC]LoginScreen", "Initial country iso: " + initialCountryIso);

        countrySelector = (ImageView) findViewById(R.id.login_country_selector);
        final View countryLayout = findViewById(R.id.login_left_view);
        g.a(countryLayout, countryClickListener);
        updateCountryFlag(initialCountryIso);

        Logger3.verbose("[RC]LoginScreen", "LoginScreen register broadcast ");
        restReceiver = new RestNotificationReceiver();

        // A phone extra only picks the form, using the stored login-with-phone preference. The
        // number itself reaches the fields later through LoginInfo.
        if (intent != null) {
            String actionPhoneNumber = intent.getStringExtra("phone");
            if (!TextUtils.isEmpty(actionPhoneNumber)) {
                Logger3.verbose("[RC]LoginScreen", "phone=" + actionPhoneNumber);
                if (GeneralSettings.getInstance().isLoginWithPhone()) {
                    switchLoginLayout(LoginType.PHONE);
                } else {
                    switchLoginLayout(LoginType.EMAIL);
                }
            }
        }

        // The three actions are handled by RestNotificationReceiver. The priority makes it an
        // early receiver of ordered broadcasts, which the abortBroadcast call for "CMN-408"
        // depends on. Only senders holding the internal permission can reach it.
        IntentFilter restFilter = new IntentFilter();
        restFilter.addAction("com.ixlevan.android.intent.action.ACTION_FINISH_LOGIN_SCREEN");
        restFilter.addAction("com.ixlevan.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION");
        restFilter.addAction("com.ixlevan.android.intent.action.ACTION_FOR_LOGIN_REQUEST_RESULT");
        restFilter.setPriority(900);
        registerReceiver(restReceiver, restFilter, "com.ixlevan.android.INTERNAL_PERMISSION", null);

        // Connectivity changes lead to onResumeReconnect. That method retries only while the
        // no-internet view is showing.
        networkChangedReceiver = new ConnectivityReceiver();
        registerReceiver(networkChangedReceiver, new IntentFilter(
                "com.ixlevan.android.intent.action.NETWORK_STATE_CHANGED"));

        WtlInitializer.initialize(this);

        // initDatabaseAsync queues initLoginScreen and connects the database on a worker thread. A
        // login count of 0 marks this launch as the first.
        initDatabaseAsync();
        if (GeneralSettings.getInstance().getLoginCount() == 0) {
            GeneralSettings.getInstance().setFirstLaunch(true);
        }
        scheduleFeatureFetch();
        Logger2.debug("[rc]Performance",
                "LoginScreen.onCreate end, time=" + System.currentTimeMillis());
    }

    private void initLoginScreen() {
        Logger2.debug("[rc]Performance",
                "LoginScreen.initLoginScreen begin, time=" + System.currentTimeMillis());
        Logger3.info("[RC]LoginScreen", "Init login screen");
        // This runs as a posted runnable from the database thread, so finish may already have been
        // requested by then.
        if (isFinishing()) {
            Logger3.info("[RC]LoginScreen", "Init login screen. Finishing");
        } else {
            checkEncryptionState();
            IxleVanApp app = (IxleVanApp) getApplication();
            // An active VoIP call takes priority over sign-in, unless the intent must be opened by
            // scheme. Calls in FINISHED or TERMINATED state do not count.
            if (!UriSchemeLauncher.isNeedOpenByScheme(getIntent()) && app != null && getActiveCalls().size() > 0) {
                long currentCallId = RcmStatusNotification.getInstance().getCurrentCallId();
                TelephonyCall currentCall = null;
                // The call whose id matches the status notification's current call is chosen; if
                // several match, the last one wins. Without a match the first active call is used.
                for (TelephonyCall call : getActiveCalls()) {
                    if (currentCallId == call.getId()) {
                        currentCall = call;
                    }
                }
                if (currentCall == null) {
                    currentCall = getActiveCalls().get(0);
                }

                // Phone call activity
                Intent phoneCallIntent;
                // An incoming call still in INITIAL state opens the incoming-call screen with its
                // id and the active call count. Any other call opens the status screen, with type
                // 2 and the incoming id for incoming calls, or type 1 and the outgoing id
                // otherwise.
                if (currentCall.callInfo().isIncoming()
                        && currentCall.state() == CallState.INITIAL) {
                    phoneCallIntent = new Intent(this, VoipInCall.class);
                    phoneCallIntent.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO,
                            currentCall.getId());
                    phoneCallIntent.putExtra(
                            "com.ixlevan.android.intent.extra.VOIP_INCOMING_CALL_INFO_CALL_COUNT",
                            getActiveCalls().size());
                } else {
                    phoneCallIntent = new Intent(this, VoipCallStatusActivity.class);
                    if (currentCall.callInfo().isIncoming()) {
                        phoneCallIntent.putExtra("com.ixlevan.android.intent.extra.VOIP_CALL_TYPE", 2);
                        phoneCallIntent.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO,
                                currentCall.getId());
                    } else {
                        phoneCallIntent.putExtra("com.ixlevan.android.intent.extra.VOIP_CALL_TYPE", 1);
                        phoneCallIntent.putExtra("com.ixlevan.android.intent.extra.VOIP_OUTGOING_CALL_ID",
                                currentCall.getId());
                    }
                }

                Intent startIntent = getIntent();
                boolean rcBeingRestarted = false;
                // When the launch was a file or content VIEW not replayed from history, the
                // application is marked restart-pending before this screen finishes for the call.
                if ((startIntent != null) && ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)) {
                    if (startIntent.getAction() != null
                            && Intent.ACTION_VIEW.equals(startIntent.getAction())) {
                        if ("file".equals(startIntent.getScheme()) || "content".equals(startIntent.getScheme())) {
                            rcBeingRestarted = true;
                        }
                    }
                }
                if (rcBeingRestarted) {
                    app.setRestartPending(true);
                }

                phoneCallIntent.setFlags(276824064);
                startActivity(phoneCallIntent);
                finish();
            } else {
                if (SharedState.debugEnabled) {
                    Logger2.debug("[RC]LoginScreen", "onCreate() called with intent : " + getIntent());
                }
                Intent startIntent = getIntent();
                // A file or content VIEW not replayed from history starts an import. The extension
                // comes from the platform MIME map, with FileUtils as a fallback for types the map
                // does not know. Read permission is granted on the intent, and the static import
                // fields are set for Launcher.
                if (((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)) {
                    if (startIntent.getAction() != null
                            && Intent.ACTION_VIEW.equals(startIntent.getAction())) {
                        if ("file".equals(startIntent.getScheme()) || "content".equals(startIntent.getScheme())) {
                            String mimeType = getIntent().getType();
                            importExtension = MimeTypeMap.getSingleton()
                                    .getExtensionFromMimeType(mimeType);
                            if (TextUtils.isEmpty(importExtension)) {
                                importExtension = FileUtils
                                        .getExtensionFromContentType(mimeType);
                            }
                            startIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            importingFile = true;
                            importUri = startIntent.getData();
                        }
                    }
                }
                if (UriSchemeLauncher.isNeedOpenByScheme(startIntent)) {
                    schemeUri = startIntent.getData();
                }

                // fillLoginInfo throws WrappedRuntimeException when the stored password cannot be
                // decrypted. The password is then cleared, the encryption state is checked, and
                // initialization stops without wiring the form.
                try {
                    loginInfo = LoginInfo.fillLoginInfo(this, getIntent());
                } catch (WrappedRuntimeException e) {
                    AppdynamicsReporter.reportException(e);
                    Logger3.error("[RC]LoginScreen", "Unable to decrypt the password");
                    RcmProviderHelper.clearPassword(LoginScreen.this);
                    checkEncryptionState();
                    return;
                }

                // The welcome view is hidden only when the login screen is needed and auto-login
                // is on, so a re-login goes straight to the loading view. In every other case it
                // stays visible.
                if (isLoginScreenNeeded()) {
                    if (loginInfo.autoLogin) {
                        welcomeView.setVisibility(View.GONE);
                    } else {
                        welcomeView.setVisibility(View.VISIBLE);
                    }
                } else {
                    welcomeView.setVisibility(View.VISIBLE);
                }
                String phoneNumber = loginInfo.phone;
                String extension = loginInfo.ext;
                String password = loginInfo.password;
                // The form is wired before preLoginChecks, because autoLogin may show it or log in
                // with its values.
                initLoginFormAndButtons(phoneNumber, extension, password);
                preLoginChecks();

                // Screen size and density are stored globally in DisplayConfig once sign-in has
                // been started.
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                DisplayConfig.screenWidth = dm.widthPixels;
                DisplayConfig.screenHeight = dm.heightPixels;
                DisplayConfig.screenDensity = dm.density;
                Logger2.debug("[rc]Performance",
                        "LoginScreen.initLoginScreen end, time=" + System.currentTimeMillis());
            }
        }
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        Logger3.verbose("[RC]LoginScreen", "onNewIntent()");
        // Any waiting dialog left from an earlier attempt is closed before the new intent is
        // handled.
        dismissDialogSafely(1);
        if (!GeneralSettings.getInstance().isEncryptionPending()) {
            FeatureSwitchHelper.getInstance().setListener(this);
            // The same queue rule as onStart applies. While database initialization is pending,
            // the work is appended so it runs after initLoginScreen; otherwise it is posted at
            // once. With an encryption migration pending, the intent is dropped.
            synchronized (pendingLock) {
                if (pendingRunnables.size() != 0) {
                    pendingRunnables.add(buildNewIntentRunnable(intent));
                } else {
                    handler.post(buildNewIntentRunnable(intent));
                }
            }
        }
    }

    private Runnable buildNewIntentRunnable(final Intent intent) {
        return new Runnable() {
            @Override
            public void run() {
                Logger2.debug("[rc]Performance", "LoginScreen.getTaskNewIntentRunnable begin, time="
                        + System.currentTimeMillis());
                if (SharedState.debugEnabled) {
                    Logger2.debug("[RC]LoginScreen", "onNewIntent() called with intent : " + String.valueOf(intent));
                }
                String urlStr = intent.getDataString();
                Logger3.verbose("[RC]LoginScreen", "LoginScreen getTaskNewIntentRunnable intent data str=" + urlStr);
                // A Google OAuth redirect must carry the redirect prefix and a "code=" parameter.
                // Its state must equal getOauthState(), or it is ignored before any setting
                // changes. For example, a redirect whose state differs from the generated hex
                // string only produces a log line.
                if (!TextUtils.isEmpty(urlStr)
                        && urlStr.contains("rcmobile://oauthredirect")
                        && urlStr.contains("code=")) {
                    Uri redirectUri = Uri.parse(urlStr);
                    String returnedState = redirectUri.getQueryParameter("state");
                    if (!getOauthState().equals(returnedState)) {
                        Logger3.info("[RC]LoginScreen", "oauth redirect ignored, state mismatch");
                        return;
                    }
                    // The Google flag and loginFlowStarted are set before manualLogin, so the
                    // receivers treat the session broadcasts that follow as belonging to this
                    // flow.
                    GeneralSettings.getInstance().setGoogleLogin(true);
                    loginFlowStarted = true;
                    String googleLoginCode = redirectUri.getQueryParameter("code");
                    Logger3.verbose("[RC]LoginScreen", "googleLoginCode received, empty="
                            + TextUtils.isEmpty(googleLoginCode));
                    showDialogSafely(1);
                    manualLogin(googleLoginCode);
                } else if ((urlStr != null && urlStr.contains("proceed-with-setup"))) {
                    Logger3.verbose("[RC]LoginScreen", "express setup complete");
                    UserSettings.getInstanceFor(LoginScreen.this).setExpressSetupCompleted(true);
                    UserSettings.getInstance().setExpressSetupPending(false);
                    if (GeneralSettings.getInstance().isSsoLogin()) {
                        Intent ssoIntent = new Intent();
                        ssoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ssoIntent.putExtra("SSO_DATA_CALLBACK", 2);
                        ssoIntent.setClass(LoginScreen.this, SSOLoginActivity.class);
                        startActivity(ssoIntent);
                    } else {
                        LoginInfo loginInfo = LoginInfo
                                .fillLoginInfo(LoginScreen.this, intent);
                        Logger3.info("[RC]LoginScreen", "onNewIntent.settings-completed loginInfo: " + loginInfo);
                        autoLogin(loginInfo);
                    }
                } else if ((urlStr != null && urlStr.contains("settings-completed"))) {
                    UserSettings.getInstance().setSetupPending(false);
                    if (GeneralSettings.getInstance().isSsoLogin()) {
                        Intent ssoIntent = new Intent();
                        ssoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ssoIntent.putExtra("SSO_DATA_CALLBACK", 3);
                        ssoIntent.setClass(LoginScreen.this, SSOLoginActivity.class);
                        startActivity(ssoIntent);
                    } else {
                        LoginInfo loginInfo = LoginInfo
                                .fillLoginInfo(LoginScreen.this, intent);
                        Logger3.info("[RC]LoginScreen", "onNewIntent.settings-completed loginInfo: " + loginInfo);
                        autoLogin(loginInfo);
                    }
                } else {
                    // Any other intent is checked for a file import and a scheme URI, the same way
                    // as in initLoginScreen.
                    if (intent.getAction() != null
                            && Intent.ACTION_VIEW.equals(intent.getAction())) {
                        if ("file".equals(intent.getScheme())
                                || "content".equals(intent.getScheme())) {
                            String mimeType = intent.getType();
                            importExtension = MimeTypeMap.getSingleton()
                                    .getExtensionFromMimeType(mimeType);
                            if (TextUtils.isEmpty(importExtension)) {
                                importExtension = FileUtils
                                        .getExtensionFromContentType(mimeType);
                            }
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            importingFile = true;
                            importUri = intent.getData();
                        }
                    }
                    if (UriSchemeLauncher.isNeedOpenByScheme(intent)) {
                        schemeUri = intent.getData();
                    }
                    LoginInfo loginInfo = LoginInfo.fillLoginInfo(LoginScreen.this, intent);
                    Logger3.info("[RC]LoginScreen", "onNewIntent : " + loginInfo);
                    // When the new intent carries no phone and no password, what is already typed
                    // is kept. A phone field holding one of the configuration codes is not copied
                    // into the credentials.
                    if (TextUtils.isEmpty(loginInfo.phone)
                            && TextUtils.isEmpty(loginInfo.password)
                            && phoneField != null
                            && passwordField != null
                            && extensionField != null) {

                        String phone = phoneField.getText().toString();
                        if (!ConfigSettingsActivity.isDevModeCode(phone)
                                && !ConfigSettingsActivity.isDebugLogCode(phone)
                                && !ConfigSettingsActivity.isSecretCode(phone)) {
                            String ext = extensionField.getText().toString();
                            String pass = passwordField.getText().toString();
                            loginInfo.phone = phone;
                            loginInfo.ext = ext;
                            loginInfo.password = pass;
                        }
                    }
                    String phoneNumber = loginInfo.phone;
                    String ext = loginInfo.ext;
                    String pwd = loginInfo.password;
                    initLoginFormAndButtons(phoneNumber, ext, pwd);
                    // Drops the cached managed dialog 10, so its onCreateDialog side effects run
                    // again the next time it is shown.
                    removeDialog(10);
                    // Only the form receives the values built here. autoLogin gets the loginInfo
                    // field filled in initLoginScreen.
                    if (!IxleVanMain.isAlive()
                            || (LoginScreen.this.loginInfo != null && LoginScreen.this.loginInfo.restart)) {
                        autoLogin(LoginScreen.this.loginInfo);
                    }
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger3.info("[RC]LoginScreen", "Activity for result " + requestCode);

        // Request 2 is the product tour or what's new screen opened by showWhatsNew. Result 1
        // stores the current version code and account, then resumes the post-login steps at step 6
        // (permissions).
        if (requestCode == 2 && resultCode == 1) {
            GeneralSettings.getInstance().setStoredVersionCode(
                    UpgradeHelper.getVersionCode());
            UpgradeHelper.storeAccount(
                    UserInfoUtils.getAccountUserId(this));
            Logger3.verbose("[RC]LoginScreen", "onActivity result requestCode == ID_WHATSNEW_REQUEST");
            checkAccountNotification(LoginScreen.this, 6);
        } else if (requestCode == 3) {
            Logger3.verbose("[RC]LoginScreen", "onActivity result requestCode == ID_ENCRYPTION_MIGRATION_REQUEST");
            checkAccountNotification(LoginScreen.this, 3);
        } else if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                if (loginLifeCycle != null) {
                    loginLifeCycle.onDialingPlanSelected();
                }
            } else if (resultCode == 11) {
                if (passwordField != null) {
                    passwordField.setText("");
                }
                onLoginFailure(6);
            }
        } else if (requestCode == 99
                && resultCode == Activity.RESULT_OK) {
            checkAccountNotification(LoginScreen.this, 5);
        } else {
            Logger3.verbose("[RC]LoginScreen", "onActivity result requestCode == " + requestCode);
            Logger3.verbose("[RC]LoginScreen", "onActivity result resultCode == " + resultCode);
            preLoginChecks();
        }
    }

    private void autoLogin(LoginInfo loginInfo) {
        Logger2.debug("[rc]Performance",
                "LoginScreen.autoLogin begin, time=" + System.currentTimeMillis());

        Logger3.info("[RC]LoginScreen", "autoLogin()");
        // Nothing happens while the life cycle still has pending dialogs for an existing mailbox,
        // so those dialogs stay in control.
        if (loginLifeCycle != null && loginLifeCycle.hasPendingDialogs()
                && UserSettings.getInstance().getCurrentMailboxId() != 0) {
            Logger3.info("[RC]LoginScreen", "autoLogin. EUAL/911 displayed.");
        } else {
            if (!checkServiceReady()) {
                Logger3.info("[RC]LoginScreen", "autoLogin. checkLoginWithOfflineLaunch return.");
                return;
            }
            // SSO users need usable tokens first. checkInvalidTokens has already shown the form or
            // an error when it returns true.
            if (GeneralSettings.getInstance().isSsoLogin()) {
                if (checkInvalidTokens()) {
                    Logger3.info("[RC]LoginScreen", "autoLogin(). Invalidated tokens. No password available.");
                    return;
                }

                startSsoLoginFlow();
            } else if (loginInfo != null && loginInfo.autoLogin) {
                Logger3.info("[RC]LoginScreen", "autoLogin(): Show waiting dialog");
                loadingView.setVisibility(View.VISIBLE);
                loginMainLayout.setVisibility(View.GONE);
                noInternetView.setVisibility(View.GONE);
                Logger3.verbose("[RC]LoginScreen", "autoLogin hide welcomescreem screen");
                welcomeView.setVisibility(View.GONE);
                FlurryEvents.logEvent("Re-Login");
                loginWithDb(loginInfo.phone, loginInfo.ext, loginInfo.password);
            } else {
                if (loginInfo == null) {
                    Logger3.info("[RC]LoginScreen", "autologin: loginInfo is null");
                } else {
                    Logger3.info("[RC]LoginScreen", "autologin: " + loginInfo.autoLogin);
                }
                if (importingFile && !GeneralSettings.getInstance().isImportAllowed()) {
                    importingFile = false;
                    importUri = null;
                    importExtension = "";
                    FaxOutDialogs.showImportNotAllowed(this);
                }
                if (noInternetView.getVisibility() != View.VISIBLE) {
                    displayEnterCredentialsUI();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Statistics and the sign-in button state are refreshed after database initialization,
        // using the same queue rule as onNewIntent. Both are skipped once finishing.
        if (!GeneralSettings.getInstance().isEncryptionPending()) {
            Logger2.debug("[RC]LoginScreen", "onStart()...");
            synchronized (pendingLock) {
                if (pendingRunnables.size() != 0) {
                    pendingRunnables.add(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                Logger3.info("[RC]LoginScreen", "onStart(). Finishing");
                                return;
                            }
                            startStatistics();
                            updateSignInEnabled();

                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                Logger3.info("[RC]LoginScreen", "onStart(). Finishing");
                                return;
                            }
                            startStatistics();
                            updateSignInEnabled();

                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger2.debug("[rc]Performance",
                "LoginScreen.onResume begin, time=" + System.currentTimeMillis());
        Logger2.debug("[RC]LoginScreen", "onResume()...");
        // Retries sign-in only if the no-internet view is showing. The feature-toggle poll gets
        // the current time.
        onResumeReconnect();
        RCMService.pollFeatureToggle(System.currentTimeMillis());
        Logger2.debug("[rc]Performance",
                "LoginScreen.onResume end, time=" + System.currentTimeMillis());
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger2.debug("[RC]LoginScreen", "onPause()...");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger2.debug("[RC]LoginScreen", "onStop()...");
    }

    private void displayEnterCredentialsUI() {
        Logger3.info("[RC]LoginScreen", "displayEnterCredentialsUI");
        noInternetView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        // The form appears only when the welcome view is already gone; otherwise the start button
        // reveals it. A pending language conflict dialog is shown again here until the user
        // dismisses it.
        if (welcomeView.getVisibility() == View.GONE) {
            Logger3.info("[RC]LoginScreen", "Show the Login layout");
            loginMainLayout.setVisibility(View.VISIBLE);
        }
        if (conflictDialogShowing) {
            showConflictDialog(this, LocaleManager.getInstance().getAppLocale().getDisplayName(getApplicationContext()),
                    R.string.lang_conflict_device_and_app);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // With a single child in the main layout, events pass through untouched. Otherwise a touch
        // outside the current mode's input fields hides the keyboard first, and every event is
        // still dispatched normally, so taps reach their targets.
        if (mainLayout.getChildCount() == 1) {
            return super.dispatchTouchEvent(event);
        }

        if (!isTouchInsideInputs(event)) {
            hideKeyboard();
        }

        return super.dispatchTouchEvent(event);

    }

    private boolean isTouchInsideInputs(MotionEvent event) {
        // The current mode's fields are hit-tested with raw screen coordinates against their
        // global visible rectangles.
        if (phoneMode) {
            return isViewTouched(R.id.phone, event) || isViewTouched(R.id.extension, event)
                    || isViewTouched(R.id.password, event);
        } else {
            return isViewTouched(R.id.edt_email, event)
                    || isViewTouched(R.id.edt_email_password, event);
        }
    }

    private void layoutCorrection() {
        // The welcome background is applied only on tablets, and only after
        // initLoginFormAndButtons has built uiTransformer. It is applied again on each orientation
        // change.
        if (ActivityUtils.isTablet() && uiTransformer != null) {
            Logger3.verbose("[RC]LoginScreen", "layoutCorrection");
            uiTransformer.setImageDrawable(backgroundView, R.drawable.bg_welcome_photo);
        }

    }

    private void manualLogin(final String code) {
        // Google-code login. With the temporary or legacy database already in use, loginAccount
        // runs at once. Otherwise providers are started on a temporary database first and login
        // continues in the callback. force is true on every path.
        if (RCMProviderBase.isCurrentDatabase(this)) {
            Logger3.info("[RC]LoginScreen", "manualLogin, temp DB used");
            loginAccount(code, true);
        } else if (RCMProviderBase.hasLegacyDatabase(this)) {
            Logger3.info("[RC]LoginScreen", "manualLogin, old DB used");
            loginAccount(code, true);
        } else {
            RCMProviderBase
                    .startProvidersWithTempDb(
                            getApplicationContext(),
                            new RCMProviderBase.ProvidersStartedCallback() {
                                @Override
                                public void onStarted() {
                                    loginAccount(code, true);
                                }
                            });
        }
    }

    private void loginAccount(final String code, final boolean force) {
        Logger3.info("[RC]LoginScreen", "login");
        // With only a temporary or legacy database, the session is authorized first and the real
        // database is chosen afterwards. Otherwise the user's database is open and the code goes
        // straight to a new life cycle.
        if (RCMProviderBase.isCurrentDatabase(this) || RCMProviderBase.hasLegacyDatabase(this)) {
            dbNotConnectedFlowWithCode(code, force);
        } else {
            startLogin(code);
        }
    }

    /**
     * A new life cycle is created, destroying the previous one, before the code is handed to it.
     */
    private void startLogin(final String code) {
        Logger3.info("[RC]LoginScreen", "Login initiating...");
        initLoginCycle();
        loginLifeCycle.loginWithToken(code);
    }

    private void openTempDbAndLogin(final String phone, final String ext, final String password) {
        Logger3.info("[RC]LoginScreen", "openTempDB");
        // loginInProgress marks this as a login started with credentials, and the database-opened
        // flag is cleared before a database is chosen. loginWithDb runs directly when the
        // temporary, legacy or this user's own database exists. On a fresh install with no
        // database files, providers start on a temporary database first.
        loginInProgress = true;
        GeneralSettings.getInstance().setDatabaseOpened(false);
        if (RCMProviderBase.isCurrentDatabase(this)) {
            Logger3.info("[RC]LoginScreen", "manualLogin, temp DB used");
            loginWithDb(phone, ext, password);
        } else if (RCMProviderBase.hasLegacyDatabase(this)) {
            Logger3.info("[RC]LoginScreen", "manualLogin, old DB used");
            loginWithDb(phone, ext, password);
        } else if (RcmProviderHelper
                .hasUserDatabase(this, phone, ext)) {
            Logger3.info("[RC]LoginScreen", "manualLogin, login with users DB");
            loginWithDb(phone, ext, password);
        } else {
            Logger3.info("[RC]LoginScreen", "manualLogin, switching to temp DB");
            RCMProviderBase
                    .startProvidersWithTempDb(
                            getApplicationContext(),
                            new RCMProviderBase.ProvidersStartedCallback() {
                                @Override
                                public void onStarted() {
                                    Logger3.info("[RC]LoginScreen", "temp file exists 16033: "
                                            + new File(FileUtils.getTempDbPath(LoginScreen.this))
                                                    .exists()
                                            + " ||| "
                                            + new File(FileUtils.getTempDbPath(LoginScreen.this))
                                                    .getAbsolutePath());
                                    loginWithDb(phone, ext, password);
                                }
                            });
        }
    }

    private void loginWithDb(String phone, String ext, String password) {
        Logger3.info("[RC]LoginScreen", "login");
        // An empty phone or password fails with code 4. Offline, that becomes code 9 and the
        // no-internet dialog. Online, code 4 shows the Google OAuth error for a Google login, the
        // generic error for phone or email, and no dialog for SSO.
        if (StringUtils.isEmpty(phone) || StringUtils.isEmpty(password)) {
            Logger3.info("[RC]LoginScreen", "login with empty number or password");
            onLoginFailure(4);
            return;
        }
        // A temporary or legacy database means the session must be authorized before the user's
        // database can be picked.
        if (RCMProviderBase.isCurrentDatabase(this) || RCMProviderBase.hasLegacyDatabase(this)) {
            dbNotConnectedFlowWithCreds(phone, ext, password);
        } else {
            if (IxleVanApp.isAppRestarting()) {
                Logger3.info("[RC]LoginScreen", "RestartKilledApp");
                doLogin(phone, ext, password);
            } else {
                doLogin(phone, ext, password);
            }
        }
    }

    private void doLogin(String phone, String ext, String password) {
        Logger2.debug("[rc]Performance",
                "LoginScreen.doLogin begin, time=" + System.currentTimeMillis());
        Logger3.info("[RC]LoginScreen", "Login initiating...");
        // The login status stored through the provider helper is updated before the life cycle
        // starts.
        RcmProviderHelper.setLoginStatus(this,
                1);
        initLoginCycle();
        loginLifeCycle.login(phone, ext, password, loginInProgress);
    }

    private void startSsoLoginFlow() {
        // Marks the flow as started on this screen, so the receivers act on the SSO session's
        // broadcasts, then resumes the stored SSO login on a new life cycle.
        loginFlowStarted = true;
        loginLifeCycle = new LoginLifeCycle(this);
        loginLifeCycle.resumeLogin();
    }

    private void initLoginFormAndButtons(String _phone, String _ext, String _password) {
        Logger3.verbose("[RC]LoginScreen", "initLoginFormAndSignInButtonUI");
        CountryUtils.getSortedCountries();
        View rootView = this.getWindow().getDecorView().findViewById(android.R.id.content);
        uiTransformer = new UiTransformer(rootView, this);
        layoutCorrection();
        // The forced-restart status is read and reset to 0 at once, so its alert appears a single
        // time. Value 3 shows dialog 12; any other non-zero value shows dialog 11.
        int value = RcmProviderHelper
                .getForcedRestartStatus(this);
        if (value != 0) {
            Logger3.verbose("[RC]LoginScreen", "showLoginScreen(): FORCED RESTART; display alert");
            RcmProviderHelper.setForcedRestartStatus(this,
                    0);
            if (value == 3) {
                showDialogSafely(12);
            } else {
                showDialogSafely(11);
            }
        }

        View.OnClickListener phoneDeleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (phoneField != null && phoneField.getEditableText() != null) {
                    phoneField.getEditableText().clear();
                }
            }
        };
        g.a(phoneDeleteButton, phoneDeleteClickListener);
        // This method runs again for each new intent. Each watcher is removed before it is
        // replaced, so repeated calls do not stack listeners. The same holds for this activity's
        // own text listener below.
        phoneField.removeTextChangedListener(phoneDeleteWatcher);
        phoneDeleteWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon shows only while the field has text.
                if (s.length() > 0) {
                    phoneDeleteButton.setVisibility(View.VISIBLE);
                } else {
                    phoneDeleteButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        phoneField.addTextChangedListener(phoneDeleteWatcher);

        // The keyboard's Done or Go action presses sign-in only when both phone and password have
        // text. Returning false leaves the editor's default handling in place.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    if (phoneField.length() > 0 && passwordField.length() > 0) {
                        signInButton.performClick();
                    }
                }
                return false;
            }
        });

        emailField.removeTextChangedListener(emailDeleteWatcher);
        emailDeleteWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    emailDeleteButton.setVisibility(View.VISIBLE);
                } else {
                    emailDeleteButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        emailField.addTextChangedListener(emailDeleteWatcher);
        View.OnClickListener emailDeleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emailField != null && emailField.getEditableText() != null) {
                    emailField.getEditableText().clear();
                }
            }
        };
        g.a(emailDeleteButton, emailDeleteClickListener);

        passwordField.setTypeface(Typeface.DEFAULT);

        // This activity's afterTextChanged re-evaluates the sign-in button for every credential
        // field in both modes.
        phoneField.removeTextChangedListener(this);
        phoneField.addTextChangedListener(this);
        extensionField.removeTextChangedListener(this);
        extensionField.addTextChangedListener(this);
        passwordField.removeTextChangedListener(this);
        passwordField.addTextChangedListener(this);
        emailField.removeTextChangedListener(this);
        emailField.addTextChangedListener(this);
        emailPasswordField.removeTextChangedListener(this);
        emailPasswordField.addTextChangedListener(this);

        emailPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    if (emailField.length() > 0 && emailPasswordField.length() > 0) {
                        signInButton.performClick();
                    }
                }
                return false;
            }
        });

        emailPasswordField.setTypeface(Typeface.DEFAULT);
        g.a(phoneField, this);
        g.a(extensionField, this);
        g.a(passwordField, this);

        final LoginCredentialsEditor loginCredentialsEditor = new LoginCredentialsEditor(
                phoneField, extensionField, passwordField);
        final LoginCredentialsEditor2 loginCredentialsEditor2 = new LoginCredentialsEditor2(
                emailField, emailPasswordField);

        // With autoFill, the phone form gets the LoginInfo values and the email form gets the
        // stored address with an empty password. Otherwise every field is cleared.
        if (loginInfo != null && loginInfo.autoFill) {
            loginCredentialsEditor.setUpFields(_phone, _ext, _password);
            loginCredentialsEditor2.setCredentials(GeneralSettings.getInstance().getLoginWithEmailAddress(), "");
        } else {
            loginCredentialsEditor.setUpFields("", "", "");
            loginCredentialsEditor2.setCredentials("", "");
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionLogger.info("[RC]LoginScreen", "User: Login button");
                // In email mode the click goes to loginWithEmail. In phone mode the keyboard is
                // hidden, the restarting flag is cleared, and the phone parser is initialized if
                // its settings key is still empty.
                if (!phoneMode) {
                    loginWithEmail();
                    return;
                }
                hideKeyboard();
                IxleVanApp.setAppRestarting(false);
                if (PhoneParser.isSettingsKeyEmpty()) {
                    Logger3.verbose("[RC]LoginScreen",
                            "PhoneParseLib click login button, force init ");
                    PhoneParserProvider.setSettingsKey(true);
                }

                String phone = phoneField.getText().toString();
                // The phone field is checked against the logging unlock code and the three
                // configuration codes first. A match opens the matching screen instead of signing
                // in.
                if (LogManager.isUnlockCode(phone)) {
                    ActionLogger.info("[RC]LoginScreen", "User: Logging feature");
                    Intent settingsIntent = new Intent(getApplicationContext(), LoggingScreen.class);
                    startActivity(settingsIntent);
                } else {
                    if (ConfigSettingsActivity.isDevModeCode(phone)) {
                        ActionLogger.info("[RC]LoginScreen", "Configuration feature");
                        startActivity(new Intent("start_dev_mode", null, LoginScreen.this,
                                ConfigSettingsActivity.class));
                    } else if (ConfigSettingsActivity.isDebugLogCode(phone)) {
                        ActionLogger.info("[RC]LoginScreen", "Configuration debug mode feature");
                        startActivity(new Intent("start_debuglog_mode", null, LoginScreen.this,
                                ConfigSettingsActivity.class));
                    } else if (ConfigSettingsActivity.isSecretCode(phone)) {
                        ActionLogger.info("[RC]LoginScreen", "Configuration send log feature");
                        startActivity(new Intent("start_sendlog_mode", null, LoginScreen.this,
                                ConfigSettingsActivity.class));
                    } else {
                        String password = passwordField.getText().toString();
                        String ext = extensionField.getText().toString();
                        // An empty phone or password shows a toast and starts nothing.
                        if (phone.length() == 0 || password.length() == 0) {
                            Logger3.info("[RC]LoginScreen", "Phone number or password empty - warning dialog.");
                            Toast.makeText(LoginScreen.this,
                                    getString(R.string.relogin_msg_nodata),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            try {
                                if (SharedState.debugEnabled) {
                                    Logger3.verbose("[RC]LoginScreen",
                                            "User entered: number " + phone + ", ext " + ext);
                                }
                            } catch (Throwable ignore) {
                            }

                            ActionLogger.verbose("[RC]LoginScreen", "Show waiting dialog...");
                            // The saved main-menu state and the login state are cleared before a
                            // new attempt.
                            LoginScreen.this.getSharedPreferences("com.ixlevan.android.main_menu_state", Context.MODE_PRIVATE)
                                    .edit().putString("state", null).apply();
                            GeneralSettings.getInstance().resetLoginState();
                            String e164Phone;
                            // The number is sent in E.164 form without its extension when a parser
                            // can be built for it. When createParser returns null, the typed text,
                            // for example "5551234", is sent unchanged.
                            PhoneParser phoneParser = PhoneParserProvider
                                    .createParser(phone);
                            if (phoneParser != null) {
                                e164Phone = phoneParser.getE164WithoutExtended();
                            } else {
                                e164Phone = phone;
                            }

                            // loginType is set to PHONE before recordSignInPressed, so analytics
                            // report the Phone screen. The stored flags then mark a phone login
                            // that is not a Google login.
                            GcmService.enqueueCommand(LoginScreen.this, "login start");
                            showDialogSafely(1);
                            loginType = LoginType.PHONE;
                            recordSignInPressed(false);
                            GeneralSettings.getInstance().setGoogleLogin(false);
                            GeneralSettings.getInstance().setLoginWithPhone(true);
                            openTempDbAndLogin(e164Phone, ext, password);
                        }
                    }
                }
            }
        };

        g.a(signInButton, clickListener);
        // The forgot-password link opens the phone or the email variant of the screen, depending
        // on phoneMode.
        View passwordRecoveryLink = findViewById(R.id.passwordRecoveryLink);
        passwordRecoveryLink.setVisibility(View.VISIBLE);
        View.OnClickListener linkListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger3.info("[RC]LoginScreen", "User: Forgot password");
                FlurryEvents.logEvent("Forget Password Link Click");
                openForgotPassword();
            }
        };
        g.a(passwordRecoveryLink, linkListener);
    }

    private void loginWithEmail() {
        String email = emailField.getText().toString();
        String pwd = emailPasswordField.getText().toString();
        // An address that fails the pattern shows the invalid-email dialog and no waiting dialog.
        boolean valid = emailPattern.matcher(email.toLowerCase()).matches();

        if (!valid) {
            showInvalidEmailError();
            return;
        }

        // The address is stored for autofill and passed in the phone slot with an empty extension.
        // This uses the same credential login path as phone numbers.
        showDialogSafely(1);
        GeneralSettings.getInstance().setGoogleLogin(false);
        GeneralSettings.getInstance().setLoginWithPhone(false);
        GeneralSettings.getInstance().setLoginWithEmailAddress(email);
        loginType = LoginType.EMAIL;
        recordSignInPressed(false);
        openTempDbAndLogin(email, "", pwd);
    }

    private void recordLoginResult(boolean isLoginSuccessfully) {
        Map<String, String> params = new HashMap<String, String>();
        // Reports success or failure together with the name getLoginTypeName picks.
        params.put("Status",
                isLoginSuccessfully ? "LoginSuccess"
                        : "Login LoginFail");
        params.put("Login Type", getLoginTypeName());
        Logger3.verbose("[RC]LoginScreen", "record isLoginSuccessfully="
                + isLoginSuccessfully + "getLoginType()=" + getLoginTypeName());
        FlurryEvents.logEventWithParams("Login Status", params);
    }

    private String getLoginTypeName() {
        // The Google flag wins over loginType. "SSO" is the default, so loginType NONE without the
        // Google flag is also reported as "SSO".
        String type = "SSO";
        if (GeneralSettings.getInstance().isGoogleLogin()) {
            type = "Google";
        } else if (loginType == LoginType.PHONE) {
            type = "Phone";
        } else if (loginType == LoginType.EMAIL) {
            type = "Email";
        }
        return type;
    }

    private void recordLoginClickType(String option, String screen) {
        Logger3.verbose("[RC]LoginScreen", "recordLoginClickTypeButton option="
                + option + "screen=" + screen);
        Map<String, String> params = new HashMap<String, String>();
        params.put("Option", option);
        params.put("Screen", screen);
        FlurryEvents.logEventWithParams("Click Login Type Button", params);
    }

    private void recordSignInPressed(boolean isWelcomeScreen) {
        String screen;
        // The welcome start button reports "Welcome". Form sign-ins report "Phone" only for PHONE,
        // so EMAIL, GOOGLE, SSO and NONE all report "Email".
        if (isWelcomeScreen) {
            screen = "Welcome";
        } else {
            if (loginType == LoginType.PHONE) {
                screen = "Phone";
            } else {
                screen = "Email";
            }
        }

        Map<String, String> params = new HashMap<String, String>();
        Logger3.verbose("[RC]LoginScreen", "recordPressSignInButtonFlurry=" + screen);
        // initialCountryIso is set in onCreate before any sign-in control is wired, so it is not
        // null here.
        params.put("Country Changed",
                !initialCountryIso.equalsIgnoreCase(GeneralSettings.getInstance().getCountryIso()) ? "Yes" : "No");
        params.put("Screen", screen);
        FlurryEvents.logEventWithParams("Login", params);
    }

    private void setupTermsLink() {
        legalTermsText = (TextView) findViewById(R.id.sign_legal_terms_and_privacy_policy_view);
        // The terms URL takes the app locale code through a format string. The same string is
        // built again in onLegalLinkClick, which is what a click on the link opens.
        String tosLink = String.format("https://netstorage.example/legal/1210/%s/eula.html",
                LocaleManager.getInstance().getAppLocale().getCode());
        Logger3.verbose("[RC]LoginScreen", "tosLink=" + tosLink);
        // The terms resource is HTML with the link inserted. setLinkedText turns its anchors into
        // in-app click handlers, and the content description repeats the text for accessibility.
        String termsText = String.format(getString(R.string.sign_in_eula_text), tosLink);
        setLinkedText(legalTermsText, termsText);
        legalTermsText.setContentDescription(legalTermsText.getText());
    }

    private void setupSignUpLink() {
        signUpText = (TextView) findViewById(R.id.sign_up);
        signUpText.setVisibility(View.VISIBLE);
        // The sign-up text gets the link string inserted. A click on it is routed to openSignUp by
        // the view id.
        String termsText = String.format(getString(R.string.sign_up_text),
                getString(R.string.sign_in_eula_link));
        setLinkedText(signUpText, termsText);
    }

    private void makeSpanClickable(final CharSequence strBuilder,
            SpannableStringBuilder spannableStringBuilder,
            URLSpan span, TextView view) {
        // The URLSpan's range, flags and text are read before it is replaced. The ClickableSpan
        // keeps the same range and flags, so the anchor's own URL is never opened. Clicks go to
        // onLegalLinkClick with the visible link text as the title.
        int start = spannableStringBuilder.getSpanStart(span);
        int end = spannableStringBuilder.getSpanEnd(span);
        final String linkTitle = strBuilder.subSequence(start, end).toString();
        int flags = spannableStringBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                onLegalLinkClick(linkTitle, view);
            }
        };

        // With TalkBack enabled, g.a is also applied to the whole view, with a listener that calls
        // the same handler.
        if (DeviceUtils.isTalkBackEnabled()) {
            g.a(view, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLegalLinkClick(linkTitle, v);
                }
            });
        }
        spannableStringBuilder.setSpan(clickable, start, end, flags);
        spannableStringBuilder.removeSpan(span);
    }

    private void onLegalLinkClick(final String linkTitle, View view) {
        // The handler is chosen by the view id: the sign-up view opens sign-up, and the terms view
        // opens the EULA page in the embedded browser. Views with any other id are ignored.
        if (signUpText.getId() == view.getId()) {
            openSignUp(this);
        } else if (legalTermsText.getId() == view.getId()) {
            String tosLink = String.format("https://netstorage.example/legal/1210/%s/eula.html",
                    LocaleManager.getInstance().getAppLocale().getCode());
            Logger3.verbose("[RC]LoginScreen", "elua url =" + tosLink);
            Intent intent = new Intent();
            intent.setClass(this, EmbeddedBrowserForLoadStaticPageActivity.class);
            intent.putExtra("embededBrowserLink", tosLink);
            intent.putExtra("embededBrowserTitle", linkTitle);
            startActivity(intent);
        }
    }

    private void setLinkedText(final TextView view, final String text) {
        // HTML anchors become URLSpans, and each one is replaced. LinkMovementMethod is needed for
        // ClickableSpan clicks to fire, and long clicks are turned off.
        CharSequence src = Html.fromHtml(text);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(src);

        URLSpan[] urls = spannableStringBuilder.getSpans(0, src.length(), URLSpan.class);
        for (final URLSpan span : urls) {
            makeSpanClickable(src, spannableStringBuilder, span, view);
        }
        view.setText(spannableStringBuilder);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setLongClickable(false);
    }

    private void setupBottomButtons() {
        LinearLayout.LayoutParams soloLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        soloLP.setMargins(
                getResources().getDimensionPixelSize(
                        R.dimen.voicemail_btn_margin_left), 0, 0, 0);

        LinearLayout.LayoutParams lpStart = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpStart.setMargins(0, 0, 0, 0);

        LinearLayout.LayoutParams lpEnd = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpEnd.setMargins(
                getResources().getDimensionPixelSize(
                        R.dimen.voicemail_has_two_buttons_btn_margin_left), 0, 0, 0);

        // Options are collected in the fixed order EMAIL, GOOGLE, SSO, and the count picks the
        // layout. 0 hides the bottom area and forces the phone form. 1 uses the single button. 2
        // or 3 uses the row of round buttons.
        boolean isGoogleAvailable = FeatureSwitchHelper.getInstance().isLoginWithGoogleEnabled();
        boolean isEmailLoginAvailable = FeatureSwitchHelper.getInstance().isLoginWithEmailEnabled();
        final boolean isSsoLoginAvailable = GeneralSettings.getInstance().isSsoEnabled();

        ArrayList<LoginOption> visibleLoginOptions = new ArrayList<LoginOption>();
        if (isEmailLoginAvailable) {
            visibleLoginOptions.add(LoginOption.EMAIL);
        }
        if (isGoogleAvailable) {
            visibleLoginOptions.add(LoginOption.GOOGLE);
        }
        if (isSsoLoginAvailable) {
            visibleLoginOptions.add(LoginOption.SSO);
        }

        if (visibleLoginOptions.size() == 0) {
            hideBottomButtons();
        } else if (visibleLoginOptions.size() == 1) {
            showBottomLayout();
            setBottomButtonVisible(true);
            LoginOption type = visibleLoginOptions.get(0);
            Logger3.verbose("[RC]LoginScreen",
                    "setBottomButtonLayoutAndListener size=1 type=" + type);
            if (type == LoginOption.EMAIL) {
                // With only email available, the single button offers the mode opposite to the
                // stored preference.
                if (GeneralSettings.getInstance().isLoginWithPhone()) {
                    singleSignOnButton.setText(R.string.sign_in_with_email);
                } else {
                    singleSignOnButton.setText(R.string.sign_in_with_phone);
                }
                g.a(
                        singleSignOnButton,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The analytics option is the mode being switched to, and the
                                // screen is the mode currently shown.
                                recordLoginClickType(phoneMode ? "Email" : "Phone", phoneMode ? "Phone" : "Email");
                                toggleLoginMode();
                            }
                        });
                // On the very first login (count 0), the phone form is forced.
                if (GeneralSettings.getInstance().getLoginCount() == 0) {
                    switchLoginLayout(LoginType.PHONE);
                }
            } else if (type == LoginOption.GOOGLE) {
                g.a(
                        singleSignOnButton,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loginWithGoogle();
                                recordLoginClickType("Google", phoneMode ? "Phone" : "Email");
                            }
                        });
                singleSignOnButton.setText(R.string.sign_in_with_google);
                showPhoneForm();
            } else if (type == LoginOption.SSO) {
                showPhoneForm();
                singleSignOnButton.setText(R.string.single_sign_on_text);
                g.a(
                        singleSignOnButton,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Logger3.verbose("[RC]LoginScreen", "type is SSO, login with sso");
                                launchSsoLogin();
                                recordLoginClickType("SSO", phoneMode ? "Phone" : "Email");
                            }
                        });
            }
        } else if (visibleLoginOptions.size() == 3) {
            // All three options: email starts without a margin, and Google and SSO use the solo
            // left margin.
            showBottomLayout();
            setBottomButtonVisible(false);
            setLoginButtonsVisible(true, true, true);
            loginWithEmailButton.setLayoutParams(lpStart);
            loginWithGoogleButton.setLayoutParams(soloLP);
            loginWithSsoButton.setLayoutParams(soloLP);
            if (GeneralSettings.getInstance().getLoginCount() == 0) {
                switchLoginLayout(LoginType.PHONE);
            }
        } else if (visibleLoginOptions.size() == 2) {
            showBottomLayout();
            setBottomButtonVisible(false);
            // Two options: the first in the list gets the start parameters. For example, Google
            // plus SSO with email off gives Google the start position, SSO the end position, and
            // forces the phone form, since no email toggle exists.
            setLoginButtonsVisible(isEmailLoginAvailable, isGoogleAvailable, isSsoLoginAvailable);
            LoginOption type = visibleLoginOptions.get(0);
            if (type == LoginOption.EMAIL) {
                loginWithEmailButton.setLayoutParams(lpStart);
                loginWithSsoButton.setLayoutParams(lpEnd);
                loginWithGoogleButton.setLayoutParams(lpEnd);
            } else {
                loginWithGoogleButton.setLayoutParams(lpStart);
                loginWithSsoButton.setLayoutParams(lpEnd);
                showPhoneForm();
            }
            if (type == LoginOption.EMAIL && GeneralSettings.getInstance().getLoginCount() == 0) {
                switchLoginLayout(LoginType.PHONE);
            }
        }
        // The row buttons' listeners are applied whatever the count, including when the row itself
        // is hidden.
        g.a(
                loginWithEmailButton,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        recordLoginClickType(phoneMode ? "Email" : "Phone", phoneMode ? "Phone" : "Email");
                        toggleLoginMode();
                    }
                });
        g.a(
                loginWithGoogleButton,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loginWithGoogle();
                        recordLoginClickType("Google", phoneMode ? "Phone" : "Email");
                    }
                });

        g.a(
                loginWithSsoButton,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchSsoLogin();
                        recordLoginClickType("SSO", phoneMode ? "Phone" : "Email");
                    }
                });
    }

    private void showPhoneForm() {
        phoneFormLayout.setVisibility(View.VISIBLE);
        emailFormLayout.setVisibility(View.GONE);
        phoneMode = true;
    }

    private void updateSignInButtonText() {
        boolean isEmailLoginAvailable = FeatureSwitchHelper.getInstance().isLoginWithEmailEnabled();
        // SSO text takes precedence, then email if enabled, and Google text is the fallback.
        if (GeneralSettings.getInstance().isSsoEnabled()) {
            singleSignOnButton.setText(R.string.single_sign_on_text);
        } else {
            if (isEmailLoginAvailable) {
                singleSignOnButton.setText(R.string.sign_in_with_email);
            } else {
                singleSignOnButton.setText(R.string.sign_in_with_google);
            }
        }
    }

    private void switchLoginLayout(LoginType type) {
        // The control that is visible (the single button when the row is gone, otherwise the row's
        // email button) is relabelled to offer the other mode. For example, switching to EMAIL
        // with the row visible gives that button the phone icon and the phone label.
        if (type == LoginType.PHONE) {
            if (loginBottomLayout.getVisibility() == View.GONE) {
                Logger3.verbose("[RC]LoginScreen",
                        "switchPhoneNumberOrEmailLayout sign in with email");
                updateSignInButtonText();
            } else {
                loginWithEmailButton.setImageResource(R.drawable.ico_mail_normal);
                loginWithEmailButton.setText(R.string.login_email_hint);
            }
            phoneFormLayout.setVisibility(View.VISIBLE);
            emailFormLayout.setVisibility(View.GONE);
            phoneMode = true;
        } else {
            if (loginBottomLayout.getVisibility() == View.GONE) {
                singleSignOnButton.setText(R.string.sign_in_with_phone);
            } else {
                loginWithEmailButton.setImageResource(R.drawable.ico_phone);
                loginWithEmailButton.setText(R.string.login_phone_button);
            }
            phoneFormLayout.setVisibility(View.GONE);
            emailFormLayout.setVisibility(View.VISIBLE);
            phoneMode = false;
        }
    }

    private void initPlaceholder() {
    }

    private void launchSsoLogin() {
        // Offline, the SSO no-network dialog is shown. Otherwise a timed analytics event starts, a
        // command is queued on GcmService, loginType becomes SSO, and SSOLoginActivity opens.
        if (!NetworkUtils.isConnected()) {
            showSsoNoNetworkError();
            return;
        }
        FlurryEvents.logTimedEvent("Start SSO");
        GcmService.enqueueCommand(this, "sso_login start");
        loginType = LoginType.SSO;
        startActivity(new Intent(this, SSOLoginActivity.class));
    }

    private void hideBottomButtons() {
        findViewById(R.id.bottom_layout).setVisibility(View.GONE);
        singleSignOnButton.setVisibility(View.GONE);
        showPhoneForm();
    }

    private void showBottomLayout() {
        findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
    }

    private void setBottomButtonVisible(boolean isSingleSignOnButtonVisible) {
        // The single button and the bottom row are shown one at a time.
        if (isSingleSignOnButtonVisible) {
            loginBottomLayout.setVisibility(View.GONE);
            singleSignOnButton.setVisibility(View.VISIBLE);
        } else {
            singleSignOnButton.setVisibility(View.GONE);
            loginBottomLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setLoginButtonsVisible(boolean isEmailVisible, boolean isGoogleVisible, boolean isSsoVisible) {
        loginWithEmailButton.setVisibility(isEmailVisible ? View.VISIBLE : View.GONE);
        loginWithGoogleButton.setVisibility(isGoogleVisible ? View.VISIBLE : View.GONE);
        loginWithSsoButton.setVisibility(isSsoVisible ? View.VISIBLE : View.GONE);
    }

    private void loginWithGoogle() {
        Logger3.verbose("[RC]LoginScreen", "login with google");
        // Offline, the SSO no-network dialog is shown. Otherwise the flow is marked as started and
        // loginType becomes GOOGLE before the browser opens, so the redirect and broadcasts are
        // attributed to Google.
        if (!NetworkUtils.isConnected()) {
            showSsoNoNetworkError();
            return;
        }
        loginFlowStarted = true;
        loginType = LoginType.GOOGLE;
        launchGoogleLogin();
    }

    private void toggleLoginMode() {
        if (phoneMode) {
            switchLoginLayout(LoginType.EMAIL);
        } else {
            switchLoginLayout(LoginType.PHONE);
        }
        // The sign-in button is recomputed because it depends on the fields of the newly shown
        // mode.
        updateSignInEnabled();
    }

    private void openSignUp(Context context) {
        // The signup URL is logged only in debug builds. startActivitySafely opens it with a VIEW
        // intent.
        Uri signUpUri = EnvConfig.getSignupUrl(context, true);
        if (SharedState.debugEnabled) {
            Logger3.info("[RC]LoginScreen", "Launching signup: " + signUpUri.toString());
        }
        InstallUtils.startActivitySafely(this, new Intent(Intent.ACTION_VIEW, signUpUri));
    }

    private boolean checkInvalidTokens() {
        EncryptedValueStore valueStore = new EncryptedValueStore(this);
        // Tokens are only checked when the encrypted stored value is empty. A set invalidation
        // flag is cleared, then the invalid-token dialog and the form are shown. An empty refresh
        // token only shows the form. Both cases return true. Otherwise the flag is cleared and
        // false returned; for example, an empty stored value with refresh token "x" and the flag
        // unset gives false.
        if (StringUtils.isEmpty(valueStore.getValue())) {
            if (GeneralSettings.getInstance().isSsoTokenInvalidated()) {
                GeneralSettings.getInstance().setSsoTokenInvalidated(false);
                Logger3.info("[RC]LoginScreen",
                        "autoLogin() refresh token lost, displayEnterCredentialsUI");
                showInvalidTokenError();
                displayEnterCredentialsUI();
                FlurryEvents.logEventWithParam(
                        "Refresh Token Invalid and Logout",
                        "Cause",
                        "SSO Login");
                return true;
            } else if (TextUtils.isEmpty(UserSettings.getInstance().getRefreshToken())) {
                Logger3.info("[RC]LoginScreen",
                        "autoLogin() refresh token empty, displaying enter credentials UI");
                displayEnterCredentialsUI();
                return true;
            }
        }
        GeneralSettings.getInstance().setSsoTokenInvalidated(false);
        return false;
    }

    private void scheduleFeatureFetch() {
        // A stored time of 0 means no successful fetch yet, since saveClientInfoUrl writes 0 after
        // an empty result. For example, a fetch 8 days ago gives 691200000 ms, which is over the
        // weekly limit, so another runs.
        long lastTime = GeneralSettings.getInstance().getResetPasswordUrlTime();
        long currentTime = System.currentTimeMillis();
        // refresh the client info at most once a week
        if (lastTime == 0 || ((currentTime - lastTime) > 604800000L)) {
            AsyncTask task = new ClientInfoTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup runs only when onCreate initialized successfully. The custom-tabs callback is
        // cleared before unbinding. Each unregister is wrapped, because unregistering a receiver
        // that is not registered throws. Views are recycled and the life cycle destroyed last.
        if (!initFailed) {
            if (customTabsHelper != null) {
                customTabsHelper.setCallback(null);
                customTabsHelper.unbind(this);
            }

            try {
                Logger3.verbose("[RC]LoginScreen", "destroy unregister receive");
                if (restReceiver != null) {
                    unregisterReceiver(restReceiver);
                }
            } catch (Throwable ignored) {
                Logger3.debugWithException("[RC]LoginScreen", "error unregister receiver", ignored);
            }
            restReceiver = null;

            FeatureSwitchHelper.getInstance().clearListener();

            try {
                Logger3.verbose("[RC]LoginScreen", "destroy unregister mEncryptionNotificationReceiver");
                if (encryptionReceiver != null) {
                    unregisterReceiver(encryptionReceiver);
                }
            } catch (Throwable ignored) {
                Logger3.debugWithException("[RC]LoginScreen", "error unregister receiver", ignored);
            }
            encryptionReceiver = null;

            try {
                Logger3.verbose("[RC]LoginScreen", "destroy unregister mNetworkChangedReceiver");
                if (networkChangedReceiver != null) {
                    unregisterReceiver(networkChangedReceiver);
                }
            } catch (Throwable ignored) {
                Logger3.debugWithException("[RC]LoginScreen", "error unregister receiver", ignored);
            }
            networkChangedReceiver = null;

            recycleViews();
            if (loginLifeCycle != null) {
                loginLifeCycle.destroy();
            }
        }
    }

    private boolean checkServiceReady() {
        LoginLifeCycle.hasValidOfflineSession();
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    private void onResumeReconnect() {
        Logger3.verbose("[RC]LoginScreen", "checkReconnectConditions");
        // A new attempt starts only while the no-internet view is up and no earlier reconnect
        // thread is alive, so resumes and connectivity broadcasts do not start attempts in
        // parallel.
        if (noInternetView != null && noInternetView.getVisibility() == View.VISIBLE
                && (reconnectThread == null || !reconnectThread.isAlive())) {
            tryReconnect();
        }
    }

    private void tryReconnect() {
        // With invalid tokens, checkInvalidTokens has already shown the form or an error, so no
        // retry is made.
        if (checkInvalidTokens()) {
            Logger3.info("[RC]LoginScreen", "tryReConnect. Tokens invalidated");
        } else {
            showDialogSafely(1);
            // The stored phone, extension and encrypted password are read on this worker thread,
            // and login is posted to the main thread. The waiting dialog shown above is closed
            // here only on the not-ready branch; otherwise the login outcome closes it.
            reconnectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!checkServiceReady()) {
                        dismissDialogSafely(1);
                    } else if (GeneralSettings.getInstance().isSsoLogin()) {
                        Logger3.verbose("[RC]LoginScreen", "tryReConnect as sso");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                startSsoLoginFlow();
                            }
                        });
                    } else {
                        Logger3.verbose("[RC]LoginScreen", "tryReConnect as normal user");
                        final String phone = RcmProviderHelper.getLoginNumber(LoginScreen.this);
                        final String ext = RcmProviderHelper.getLoginExt(LoginScreen.this);
                        final String password = new EncryptedValueStore(LoginScreen.this).getValue();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                doLogin(phone, ext, password);
                            }
                        });
                    }
                }
            }, "tryReConnect");
            reconnectThread.start();
        }
    }

    /**
     * Walks through the post-login notification steps (trial, setup wizard,
     * product tour / what's new, permissions) starting at the given step.
     * Returns true when a step took over the flow.
     */
    private boolean checkAccountNotification(Context context, int step) {
        Logger3.verbose("[RC]LoginScreen", "checkAccountNotification, step :" + step);
        // Steps run in the order 1 trial, 2 setup wizard, 3 upgrade or what's new, 6 permissions,
        // 5 finish. Callers resume in the middle: activity results pass 6, 3 or 5, and the setup
        // and trial dialogs pass 3 or 2. Trial type 7 means no dialog, so step 1 falls through to
        // step 2.
        if (step == 1) {
            int dialogType = getTrialDialogType(context);
            if (dialogType != 7) {
                Logger3.info("[RC]LoginScreen",
                        "checkAccountNotification(): trial dialog type = " + dialogType);
                dismissDialogSafely(1);
                showDialogSafely(dialogType);
                return true;
            }
            step = 2;
        }
        if (step == 2) {
            // NotStarted clears the database and starts the wizard. Incomplete shows dialog 3,
            // whose buttons resume at step 3.
            boolean setupWizardEnabled = isSetupWizardEnabled(context);
            Logger3.verbose("[RC]LoginScreen",
                    "checkAccountNotification(): Setup Wizard status : " + setupWizardEnabled);
            if (setupWizardEnabled) {
                String state = RcmProviderHelper.getSetupWizardState(context);
                Logger3.verbose("[RC]LoginScreen",
                        "checkAccountNotification(): setup_wizard_state = " + state);
                if ("NotStarted".equals(state)) {
                    dismissDialogSafely(1);
                    startSetupWizard(context);
                    return true;
                }
                if ("Incomplete".equals(state)) {
                    dismissDialogSafely(1);
                    showDialogSafely(3);
                    return true;
                }
                return false;
            }
            step = 3;
        }
        if (step == 3) {
            // A first upgrade shows the product tour, and a pending migration with what's-new
            // content shows the what's new screens. Both use request 2, so onActivityResult
            // continues the steps.
            if (UpgradeHelper.shouldRunFirstUpgrade(this)) {
                IxleVanApp.whatsNewLaunched = true;
                UpgradeHelper.runUpgradeStep(this);
                showWhatsNew(new BrandResources(UserInfoUtils.getBrandId2(this)).getIntroScreens(), false, false);
                return true;
            }
            if (UpgradeHelper.shouldPromptMigration(this) && AccountResetter.hasWhatsNew(this)) {
                IxleVanApp.whatsNewLaunched = true;
                UpgradeHelper.runPostUpgradeStep(this);
                showWhatsNew(new BrandResources(UserInfoUtils.getBrandId2(this)).getWhatsNewScreens(), true,
                        conflictDialogShowing);
                return true;
            }
            // When an upgrade is only recorded, the steps jump straight to 5, skipping the
            // permission step, and false is returned.
            if (UpgradeHelper.isUpgradeNeeded()) {
                IxleVanApp.whatsNewLaunched = true;
                dismissDialogSafely(1);
                UpgradeHelper.recordUpgradeVersion();
                Logger3.verbose("[RC]LoginScreen",
                        "checkAccountNotification(LoginScreen.this, NOTIFICATION_AUDIO_WIZARD)");
                checkAccountNotification(this, 5);
                return false;
            }
            step = 6;
        }
        if (step == 6) {
            // From API 23 runtime permissions exist. The intro screen's result (request 99)
            // resumes at step 5.
            if (Build.VERSION.SDK_INT >= 23 && GeneralSettings.getInstance().shouldShowPermissionRequest()) {
                startActivityForResult(new Intent(this, PermissionIntroActivity.class), 99);
                return true;
            }
            step = 5;
        }
        if (step == 5) {
            Logger3.info("[RC]LoginScreen",
                    "checkAccountNotification(): proceed with login step == NOTIFICATION_LOGIN");
            // The final step tells the life cycle that the permission checks are done.
            if (loginLifeCycle != null) {
                loginLifeCycle.permissionIntroChecksFinished();
            }
        }
        return false;
    }

    private void showWhatsNew(int screens, boolean isWhatsNew, boolean showConflictDialog) {
        Logger3.info("[RC]LoginScreen", "show whats new dialog");
        Intent intent = new Intent();
        // The what's new screen or the product tour is opened with request 2. The extras ask the
        // screen to go to background on back, check VoIP calls and save state. A toast tells the
        // user a pending file import waits until this screen closes.
        if (isWhatsNew) {
            intent.setClass(this, WhatsNewActivity.class);
        } else {
            intent.setClass(this, ProductTourActivity.class);
        }
        intent.putExtra("screens", screens);
        intent.putExtra("go_to_background_on_back", true);
        intent.putExtra("should_check_voip_calls", true);
        intent.putExtra("should_save_state", true);
        intent.putExtra("show_conflict_dialog", showConflictDialog);
        startActivityForResult(intent, 2);
        if (importingFile) {
            Toast.makeText(this, R.string.whats_new_activity_import_toast, Toast.LENGTH_LONG).show();
        }
    }

    private int getTrialDialogType(Context context) {
        int userType = UserInfoUtils.getUserType(context);
        int trialDaysLeft = RcmProviderHelper.getTrialDaysLeft(context);
        String trialState = RcmProviderHelper.getTrialState(context);
        Logger3.verbose("[RC]LoginScreen", "login get trial state=" + trialState + "trialDaysLeft=" + trialDaysLeft);
        // 7 means no dialog. "Expired" gives 4 for user type 1 and 6 otherwise. "ExpiredInXDays"
        // gives 5 only for user type 1 with at most 7 days left and the last reminder more than 24
        // hours ago. For example, 3 days left with a reminder 30 hours ago gives 5; with one 2
        // hours ago it gives 7.
        int dialogType = 7;
        if ("Expired".equals(trialState)) {
            dialogType = userType == 1 ? 4 : 6;
        } else if ("ExpiredInXDays".equals(trialState) && userType == 1 && trialDaysLeft <= 7L
                && System.currentTimeMillis() - RcmProviderHelper.getTrialReminderTime(context) > 86400000L) {
            dialogType = 5;
        }
        return dialogType;
    }

    private void startUpdateWizard() {
        ((ClientInfoService) ServiceFactory.getInstance()
                .getService(ClientInfoService.class.getName())).fetch(40, this);
    }

    private String getTrialMessage(Context context) {
        // 1 and 0 days have their own messages, more than 1 uses the formatted count, and a
        // negative count gives an empty message.
        int trialDaysLeft = RcmProviderHelper.getTrialDaysLeft(this);
        if (trialDaysLeft == 1) {
            return context.getString(R.string.loginscreen_trial_dlg_msg_admin_expirein1day);
        } else if (trialDaysLeft == 0) {
            return context.getString(R.string.loginscreen_trial_dlg_msg_admin_expiretoday);
        } else if (trialDaysLeft > 1) {
            return context.getString(R.string.loginscreen_trial_dlg_msg_admin_expireinxdays,
                    Integer.valueOf(trialDaysLeft));
        }
        return "";
    }

    private boolean isSetupWizardEnabled(Context context) {
        boolean systemExtension = RcmProviderHelper.isSystemExtension(context);
        String state = RcmProviderHelper.getSetupWizardState(context);
        long timeDelta = System.currentTimeMillis() - RcmProviderHelper.getSetupReminderTime(context);
        boolean enabled;
        // Since && binds tighter than ||, the one-day reminder delay applies only to "Incomplete".
        // For example, a system extension with state "Incomplete" and a reminder 12 hours ago is
        // not enabled, while "NotStarted" is enabled at once unless the wizard was skipped.
        if (!UserSettings.getInstanceFor(context).isSetupWizardSkipped() && systemExtension
                && ("NotStarted".equals(state) || "Incomplete".equals(state) && timeDelta > 86400000L)) {
            enabled = true;
        } else {
            enabled = false;
        }
        if (SharedState.debugEnabled) {
            Logger3.verbose("[RC]LoginScreen",
                    "SetupWizard : serviceVersion : " + RcmProviderHelper.getServiceVersion(context)
                    + " SystemExtension : " + systemExtension + " SetupWizardState : " + state
                    + " isEnabled : " + enabled + " timeDelta : " + timeDelta);
        }
        return enabled;
    }

    private void startSetupWizard(Context context) {
        // The message cache and the local database are cleared after the setup request is queued.
        Logger3.info("[RC]LoginScreen", "Starting SetupWizard, clearing DB");
        MessageCache.clear();
        startSetupWizardService();
        RcmProviderHelper.clearDatabase(context);
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any connection type other than NONE re-checks the reconnect conditions.
            if (NetworkUtils.getNetworkType() != NetworkUtils.NetworkType.NONE) {
                onResumeReconnect();
            }
        }
    }

    private class RestNotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }
            Logger3.verbose("[RC]LoginScreen", "RestNotificationReceiver intentaction=" + intent.getAction());
            if (TextUtils.equals(intent.getAction(),
                    "com.ixlevan.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION")) {
                long mailboxId = UserSettings
                        .getInstanceFor(context).getCurrentMailboxId();
                RestSessionStateChange restSessionStateChange = (RestSessionStateChange) intent
                        .getParcelableExtra("com.ixlevan.android.restapi.REST_SESSION_STATE_TAG");
                RestSessionState state = restSessionStateChange.getState();
                boolean startSSOLogin = GeneralSettings.getInstance().isStartSsoLogin();
                Logger3.verbose("[RC]LoginScreen",
                        "RestNotificationReceiver mailboxId=" + mailboxId
                                + "mState=" + state + " isStartSSOLogin="
                                + startSSOLogin);
                // A finishing screen destroys its life cycle and ignores the state change.
                if (isFinishing()) {
                    Logger3.verbose("[RC]LoginScreen", "LoginScreen be finishing");
                    if (loginLifeCycle != null) {
                        loginLifeCycle.destroy();
                    }
                } else {
                    // During an SSO login this screen did not start, the state change is ignored.
                    if (startSSOLogin && !loginFlowStarted) {
                        return;
                    }
                    // On authorization, success is recorded and the life cycle runs its post-login
                    // requests.
                    if (state == RestSessionState.AUTHORIZED) {
                        if (loginLifeCycle != null) {
                            Logger3.info("[RC]LoginScreen", "mLoginLifeCircle execute post login");
                            recordLoginResult(true);
                            loginLifeCycle.executeLoginRelatedRequest();
                        } else {
                            Logger3.info("[RC]LoginScreen", "mLoginLifeCircle is null");
                        }
                    } else if (state == RestSessionState.AUTHORIZATION_FAILED) {
                        String error_type = restSessionStateChange.getError_type();
                        // A failure without an error type is ignored during a non-Google flow
                        // started here. Google failures and other cases continue to the mapping
                        // below.
                        if (error_type == null
                                && loginFlowStarted && loginType != LoginType.GOOGLE) {
                            Logger3.verbose("[RC]LoginScreen", "login errorCode  = null");
                            return;
                        }
                        Logger3.verbose("[RC]LoginScreen",
                                "login errorCode " + error_type);
                        // invalid_grant or invalid_client gives code 2. When a refresh token time
                        // was recorded, its session duration and cause are logged once, and the
                        // time is reset to 0 so a second failure logs nothing.
                        if ("invalid_grant".equals(error_type)
                                || "invalid_client".equals(error_type)) {
                            Logger3.verbose("[RC]LoginScreen", "login errortype=invalid grant");
                            long authTime = UserSettings.getInstance()
                                    .getRefreshTokenCreateTime();
                            if (authTime > 0) {
                                FlurryEvents
                                        .logEventWithParam("Refresh Token Invalid",
                                                "Duration",
                                                String.valueOf(BucketUtils
                                                        .getSessionDuration()));
                                if (GeneralSettings.getInstance().isSsoLogin()) {
                                    FlurryEvents
                                            .logEventWithParam("Refresh Token Invalid and Logout",
                                                    "Cause",
                                                    "SSO Login");
                                } else {
                                    FlurryEvents
                                            .logEventWithParam("Refresh Token Invalid and Logout",
                                                    "Cause",
                                                    "Others");
                                }
                                UserSettings.getInstance().setRefreshTokenCreateTime(0L);
                            }
                            onLoginFailure(2);
                        } else if ("TokenInvalid".equals(error_type)
                                || "TokenExpired".equals(error_type)) {
                            Logger3.verbose("[RC]LoginScreen", "login errortype=invalid token");
                            onLoginFailure(3);
                        } else if ("IvnLogin".equals(error_type)) {
                            onLoginFailure(5);
                        } else if ("CMN-408".equals(error_type)) {
                            onLoginFailure(8);
                            abortBroadcast();
                        } else if ("OAU-161".equals(error_type)) {
                            onLoginFailure(10);
                        } else {
                            int statusCode = restSessionStateChange.getStatusCode();
                            if (statusCode == -204) {
                                onLoginFailure(4);
                            } else {
                                onLoginFailure(1);
                            }
                        }
                    }
                }

            } else if ("com.ixlevan.android.intent.action.ACTION_FOR_LOGIN_REQUEST_RESULT"
                    .equals(intent.getAction())) {
                // The result flag is read with 0 as its default. During an SSO login this screen
                // did not start, the result is ignored; otherwise loginFlowStarted is reset.
                int flagResult = intent.getIntExtra("result_flag", 0);
                Logger3.verbose("[RC]LoginScreen", "RestNotificationReceiver ACTION_FOR_LOGIN_REQUEST_RESULT flag=" + flagResult);
                if (GeneralSettings.getInstance().isSsoLogin()
                        && !loginFlowStarted) {
                    return;
                }
                loginFlowStarted = false;
                switch (flagResult) {
                    // 0 starts the post-login steps at step 1. If a step took over while the
                    // no-internet view is up, the form is shown behind it. 2 and 3 fail with 4, 4
                    // fails with 7, anything else with 1.
                    case 0:
                        boolean isShowWaitingDialog = checkAccountNotification(LoginScreen.this, 1);
                        if (isShowWaitingDialog && noInternetView.getVisibility() == View.VISIBLE) {
                            displayEnterCredentialsUI();
                        }
                        break;
                    case 2:
                    case 3:
                        onLoginFailure(4);
                        break;
                    case 4:
                        onLoginFailure(7);
                        break;
                    default:
                        onLoginFailure(1);
                        break;
                }
            } else if ("com.ixlevan.android.intent.action.ACTION_FINISH_LOGIN_SCREEN"
                    .equals(intent.getAction())) {
                Logger3.verbose("[RC]LoginScreen", "LoginScreen finish");
                finish();
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating with a null parent means the root's XML layout parameters are not applied. The
        // view then goes through the View overload, which recycles the previous tree.
        setContentView((ViewGroup) LayoutInflater.from(this).inflate(
                layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        // The old tree is recycled before the new root is stored, so its drawables are released.
        super.setContentView(view);
        recycleViews();
        rootContainer = (ViewGroup) view;
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        recycleViews();
        rootContainer = (ViewGroup) view;
    }

    private void recycleViews() {
        // The field is cleared before the walk and the depth reset to 0. A garbage collection is
        // requested afterwards.
        if (rootContainer != null) {
            ViewGroup view = rootContainer;
            rootContainer = null;
            viewDepth = 0;
            recycleViewTree(view);
            System.gc();
        }
    }

    private void recycleViewTree(View view) {
        if (view != null) {
            try {
                // Leaf views fail the ViewGroup cast, and the exception is swallowed. Children are
                // processed before the view's own drawables. The depth check sits in the loop
                // condition, so at depth 256 the children of a node are skipped but that node's
                // own drawables are still released.
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0, count = viewGroup.getChildCount(); i < count
                        && 256 > viewDepth; ++i) {
                    ++viewDepth;
                    recycleViewTree(viewGroup.getChildAt(i));
                    --viewDepth;
                }
            } catch (Throwable ignored) {
            }
            releaseViewDrawables(view);
        }
    }

    private void releaseViewDrawables(final View view) {
        if (view != null) {
            try {
                // The background is always cleared. The ImageView cast fails silently for other
                // views.
                view.setBackground(null);
            } catch (Throwable ignored) {
            }
            try {
                ImageView imageView = (ImageView) view;
                imageView.setImageDrawable(null);
            } catch (Throwable ignored) {
            }
        }
    }

    private void updateSignInEnabled() {
        boolean enabled = false;
        // Only the current mode's two fields count. For example, in email mode a filled address
        // with an empty password keeps sign-in disabled.
        if (phoneMode) {
            enabled = (phoneField.length() > 0) && (passwordField.length() > 0);
        } else {
            enabled = (emailField.length() > 0) && (emailPasswordField.length() > 0);
        }

        if (enabled) {
            signInButton.setEnabled(true);
        } else {
            signInButton.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateSignInEnabled();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientation values re-run layoutCorrection, which only acts on tablets.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutCorrection();

        }
    }

    private void openForgotPassword() {
        final Intent i = new Intent(this, ForgetPasswordActivity.class);
        i.putExtra("isChangePasswordScreen", false);
        // Email mode opens the email-password variant of the screen.
        i.putExtra("isChangeEmailPasswordScreen", !phoneMode);
        startActivity(i);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The welcome view's window token is used, and any view attached to this window would
        // serve.
        if (imm != null && welcomeView != null) {
            imm.hideSoftInputFromWindow(welcomeView.getWindowToken(), 0);
        }
    }

    private List<TelephonyCall> getActiveCalls() {
        // A new list is built on each call, without calls in FINISHED or TERMINATED state.
        // initLoginScreen calls it several times, so the calls are re-read each time.
        List<TelephonyCall> calls = new ArrayList<TelephonyCall>();
        for (TelephonyCall call : PhoneManager.calls()) {
            if (call.state() != CallState.FINISHED && call.state() != CallState.TERMINATED) {
                calls.add(call);
            }
        }
        return calls;
    }

    private void initLoginCycle() {
        Logger3.info("[RC]LoginScreen", "init LoginLifeCircle");
        // Only one life cycle stays active: the previous one is destroyed before the replacement
        // is created.
        if (loginLifeCycle != null) {
            loginLifeCycle.destroy();
        }
        loginLifeCycle = new LoginLifeCycle(this);
    }

    private void onLoginFailure(int errorCode) {
        Logger3.verbose("[RC]LoginScreen", "login failed");
        recordLoginResult(false);
        // The life cycle is destroyed and the waiting dialog closed before any error is shown.
        if (loginLifeCycle != null) {
            loginLifeCycle.destroy();
            loginLifeCycle = null;
        }
        Logger3.info("[RC]LoginScreen", "Dismiss waiting dialog");
        dismissDialogSafely(1);
        Logger3.verbose("[RC]LoginScreen", "Show error dialog");
        Long currentUserId = GeneralSettings.getInstance().getCurrentUser();
        boolean refreshTokenEmpty = StringUtils.isEmpty(UserSettings.getInstance().getRefreshToken());
        boolean tempDbUsed = RCMProviderBase.isCurrentDatabase(this);
        boolean dbConnected = RCMProviderBase.isDatabaseConnected();
        Logger3.info("[RC]LoginScreen",
                new StringBuilder().append("login failed ").append(errorCode != 2).append("  ").append(errorCode)
                .append(" currentUserID: ").append(currentUserId).append(" isEncrypted: false")
                .append(" isRefreshTokenEmpty ").append(refreshTokenEmpty).append(" isTempDBUsed ")
                .append(tempDbUsed).append(" isDBConnected ").append(dbConnected).toString());
        // Code 1 for a stored user (id above 0) whose refresh token exists shows the no-internet
        // screen instead of a dialog. onResumeReconnect and ConnectivityReceiver retry from there.
        if (errorCode == 1 && currentUserId > 0L && !refreshTokenEmpty) {
            loadingView.setVisibility(View.GONE);
            loginMainLayout.setVisibility(View.GONE);
            welcomeView.setVisibility(View.GONE);
            noInternetView.setVisibility(View.VISIBLE);
        } else {
            // Offline, any other code becomes 9. Then 2 shows the SSO token-expired dialog for
            // Google and the credentials dialog otherwise. 3 clears loginInProgress and the
            // invalidation flag before its dialog. 6 shows nothing, and a generic code shows
            // nothing for SSO. The form follows in every case.
            if (!NetworkUtils.isConnected()) {
                errorCode = 9;
            }
            if (errorCode == 2) {
                if (loginType == LoginType.GOOGLE) {
                    showSsoTokenExpiredError();
                } else {
                    showCredentialsError();
                }
            } else if (errorCode == 3) {
                if (loginInProgress) {
                    loginInProgress = false;
                }
                GeneralSettings.getInstance().setSsoTokenInvalidated(false);
                Logger3.verbose("[RC]LoginScreen", "loginFailure showInvalidTokenDialog");
                showInvalidTokenError();
            } else if (errorCode == 9) {
                showNoInternetError();
            } else if (errorCode == 5) {
                showIvnLoginError();
            } else if (errorCode != 6) {
                if (errorCode == 7) {
                    showNoLegalDocsError();
                } else if (errorCode == 8) {
                    showNoAppPermissionError();
                } else if (errorCode == 10) {
                    showSsoOnlyError();
                } else if (loginType == LoginType.GOOGLE) {
                    showGoogleOauthErrorDialog();
                } else if (loginType != LoginType.SSO) {
                    showOtherError();
                }
            }
            displayEnterCredentialsUI();
        }
    }

    private boolean isViewTouched(int viewId, MotionEvent event) {
        if (visibleRect == null) {
            visibleRect = new Rect();
        }
        // A view that is missing counts as not touched. Otherwise the raw coordinates are tested
        // against the view's global visible rectangle, edges included.
        View view = findViewById(viewId);
        boolean touched;
        if (view == null) {
            touched = false;
        } else {
            view.getGlobalVisibleRect(visibleRect);
            touched = isPointInside((int) event.getRawX(), (int) event.getRawY(), view, visibleRect);
        }
        return touched;
    }

    private boolean isPointInside(int x, int y, View view, Rect rect) {
        return view != null && x >= rect.left && x <= rect.right && y >= rect.top && y <= rect.bottom;
    }

    private void startSetupWizardService() {
        ((ClientInfoService) ServiceFactory.getInstance()
                .getService(ClientInfoService.class.getName())).fetch(36, this);
    }

    private void updateCountryFlag(String isoCode) {
        Drawable drawable = CountryUtils.getCountryFlag(isoCode);
        // The flag drawable comes from CountryUtils for the given ISO code.
        countrySelector.setImageDrawable(drawable);
    }

    public static void setConflictDialogShowing(boolean showing) {
        // The dialog's own listeners below clear the flag when the user taps OK or cancels, so
        // displayEnterCredentialsUI stops showing it again.
        synchronized (conflictLock) {
            LoginScreen.conflictDialogShowing = showing;
        }
    }

    public static void showConflictDialog(Context context, String language, int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The message resource is a format string that takes the language display name.
        builder.setIcon(R.drawable.symbol_exclamation)
                .setTitle(R.string.lang_conflict_resolving_title)
                .setMessage(String.format(context.getString(messageId), language))
                .setPositiveButton(R.string.dialog_btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                LoginScreen.conflictDialogShowing = false;
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        LoginScreen.conflictDialogShowing = false;
                    }
                });
        builder.create().show();
    }

    private void initDatabaseAsync() {
        Logger2.debug("[rc]Performance",
                "LoginScreen.initDatabase begin, time=" + System.currentTimeMillis());
        Logger3.verbose("[RC]LoginScreen", "initDatabase()");
        // initLoginScreen is queued first, so anything queued later by onStart or onNewIntent runs
        // after it.
        synchronized (pendingLock) {
            pendingRunnables.add(new Runnable() {
                @Override
                public void run() {
                    initLoginScreen();
                    RCMProviderBase.setLoginScreenReady(true);
                }
            });
        }
        final long startTime = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With the user's database already connected, the queue is posted at once. Posting
                // and clearing happen under pendingLock, so callers that find the list non-empty
                // append before the clear and are posted with it.
                if (RCMProviderBase.isDatabaseConnected() && !RCMProviderBase.isCurrentDatabase(LoginScreen.this)) {
                    synchronized (pendingLock) {
                        for (Runnable runnable : pendingRunnables) {
                            handler.post(runnable);
                        }
                        pendingRunnables.clear();
                    }
                } else {
                    Logger3.verbose("[RC]LoginScreen",
                            "initDatabase thread " + RCMProviderBase.isCurrentDatabase(LoginScreen.this));
                    // Otherwise the connection is opened when the temporary database is not in
                    // use. For example, a cold start that connected in 500 ms sleeps another 1500
                    // ms. The queue is posted only if the screen is not finishing.
                    boolean wasDisconnected = !RCMProviderBase.isDatabaseConnected();
                    if (!RCMProviderBase.isCurrentDatabase(LoginScreen.this)) {
                        Logger3.info("[RC]LoginScreen",
                                "init database. openDatabaseConnectionIfNeeded");
                        RCMProviderBase.openDatabaseConnectionIfNeeded();
                    }
                    Logger3.info("[RC]LoginScreen", "Provider started");
                    long elapsed = System.currentTimeMillis() - startTime;
                    // keep the splash visible for at least two seconds on a cold start
                    if (wasDisconnected && elapsed < 2000L) {
                        try {
                            Thread.sleep(2000L - elapsed);
                        } catch (Exception ignored) {
                        }
                    }
                    if (!isFinishing()) {
                        synchronized (pendingLock) {
                            for (Runnable runnable : pendingRunnables) {
                                handler.post(runnable);
                            }
                            pendingRunnables.clear();
                        }
                    }
                }
            }
        }).start();
    }

    private void switchToExistingDbForCode(String code) {
        // Callers here pass no key, and false selects the existing-database path.
        switchToLocalDbForCode(code, null, false);
    }

    private void switchToExistingDb(String phone, String ext, String password) {
        switchToLocalDb(phone, ext, password, null, false);
    }

    private void switchToLocalDbForCode(final String code, SecretKey key, boolean newUser) {
        Logger3.info("[RC]LoginScreen", "switch to local database and login");
        // The database file is "rcm.db" under the database path. mkdir creates only the last
        // directory level.
        File file = new File(FileUtils.getDbFilePath(this), "rcm.db");
        File dir = new File(FileUtils.getDbFilePath(this));
        if (!dir.exists()) {
            dir.mkdir();
        }
        if (newUser) {
            // A new database is stored first. On success the login state is reset and the code
            // login starts; on failure onDatabaseError checks for a pending encryption migration.
            RCMProviderBase.startProvidersWithNewDatabase(getApplicationContext(), file.getAbsolutePath(), key,
                    new RCMProviderBase.DatabaseStoreCallback() {
                        @Override
                        public void onStored() {
                            GeneralSettings.getInstance().resetLoginState();
                            startLogin(code);
                        }

                        @Override
                        public void onStoreFailed(Exception e) {
                            onDatabaseError();
                            Logger3.errorWithException("[RC]LoginScreen", "Storing database error ", e);
                        }
                    });
        } else {
            Logger3.info("[RC]LoginScreen", "switch to existing database and login");
            // An existing database only needs its providers started before the code login.
            RCMProviderBase.startProvidersWithDatabase(getApplicationContext(), file.getAbsolutePath(), key,
                    new RCMProviderBase.ProvidersStartedCallback() {
                        @Override
                        public void onStarted() {
                            Logger3.info("[RC]LoginScreen", "providers started");
                            startLogin(code);
                        }
                    });
        }
    }

    private void switchToNewDbForCode(String code) {
        Logger3.info("[RC]LoginScreen", "switchToLocalDBForNewUser");
        // The login state is reset and the database marked not ready before the new database is
        // created.
        GeneralSettings.getInstance().resetLoginState();
        UserSettings.getInstance().setDatabaseReady(false);
        switchToLocalDbForCode(code, null, true);
    }

    private void switchToNewDb(String phone, String ext, String password) {
        Logger3.info("[RC]LoginScreen", "switchToLocalDBForNewUser");
        Logger3.info("[RC]LoginScreen",
                "temp file exists 16033: " + new File(FileUtils.getTempDbPath(this)).exists() + " ||| "
                + new File(FileUtils.getTempDbPath(this)).getAbsolutePath());
        // Same preparation as the code variant, followed by the credential login on the new
        // database.
        GeneralSettings.getInstance().resetLoginState();
        UserSettings.getInstance().setDatabaseReady(false);
        switchToLocalDb(phone, ext, password, null, true);
    }

    private void switchToLocalDb(final String phone, final String ext, final String password, final SecretKey key,
            boolean newUser) {
        Logger3.info("[RC]LoginScreen", "switch to local database and login");
        File file = new File(FileUtils.getDbFilePath(this), "rcm.db");
        File dir = new File(FileUtils.getDbFilePath(this));
        if (!dir.exists()) {
            dir.mkdir();
        }
        if (newUser) {
            RCMProviderBase.startProvidersWithNewDatabase(getApplicationContext(), file.getAbsolutePath(), key,
                    new RCMProviderBase.DatabaseStoreCallback() {
                        @Override
                        public void onStored() {
                            // The access token is expired only when a key was supplied. The
                            // callers here pass null, so doLogin follows directly.
                            if (key != null) {
                                RestSession.get(GeneralSettings.getInstance().getCurrentUser()).expireAccessToken();
                            }
                            doLogin(phone, ext, password);
                        }

                        @Override
                        public void onStoreFailed(Exception e) {
                            onDatabaseError();
                            Logger3.errorWithException("[RC]LoginScreen", "Storing database error ", e);
                        }
                    });
        } else {
            Logger3.info("[RC]LoginScreen", "switch to existing database and login");
            RCMProviderBase.startProvidersWithDatabase(getApplicationContext(), file.getAbsolutePath(), key,
                    new RCMProviderBase.ProvidersStartedCallback() {
                        @Override
                        public void onStarted() {
                            Logger3.info("[RC]LoginScreen", "providers started");
                            doLogin(phone, ext, password);
                        }
                    });
        }
    }

    /**
     * A pending storage encryption migration logs the user out: the data is cleared and the user
     * signs in again.
     */
    private void checkEncryptionState() {
        EncryptionUtils.logoutIfEncrypted(this);
    }

    /**
     * Starts the analytics of this launch with the current user.
     */
    private void startStatistics() {
        FlurryEvents.updateUserId(this, false);
        FlurryEvents.logOrientation(this);
    }

    private void onDatabaseError() {
        // Acts only while an encryption migration is pending, running checkEncryptionState through
        // the main-thread handler.
        if (GeneralSettings.getInstance().isEncryptionPending()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    checkEncryptionState();
                }
            });
        }
    }

    private void dbNotConnectedFlowWithCreds(final String phone, final String ext, final String password) {
        Logger3.info("[RC]LoginScreen", "start dbNotConnectedDbFlow");
        // Migration tracking starts only for a login started with credentials. Any earlier
        // receiver is unregistered before it is replaced.
        if (this.loginInProgress) {
            MigrationTracker.start();
        }
        if (encryptionReceiver != null) {
            unregisterReceiver(encryptionReceiver);
        }
        encryptionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (context != null && intent != null && Objects.equals(intent.getAction(),
                        "com.ixlevan.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION")) {
                    RestSessionState newState = ((RestSessionStateChange) intent
                            .getParcelableExtra("com.ixlevan.android.restapi.REST_SESSION_STATE_TAG")).getState();
                    Logger3.info("[RC]LoginScreen", "encryption receiver " + newState);
                    if (!isFinishing()) {
                        // On authorization, tracking finishes and the receiver unregisters itself.
                        // A legacy database logs in directly. Otherwise a worker thread checks for
                        // the database file and opens the existing database or creates a new one.
                        if (newState == RestSessionState.AUTHORIZED) {
                            long mailboxId = GeneralSettings.getInstance().getCurrentUser();
                            if (loginInProgress) {
                                UserSettings.getInstance().setMigrationVersion("21.2.2.1.11");
                                MigrationTracker.finish();
                            }
                            Logger3.info("[RC]LoginScreen",
                                    "dbNotConnectedDbFlow AUTHORIZED. MailboxId: " + mailboxId);
                            unregisterReceiver(encryptionReceiver);
                            encryptionReceiver = null;
                            if (RCMProviderBase.hasLegacyDatabase(LoginScreen.this)) {
                                Logger3.info("[RC]LoginScreen", "dbNotConnectedDbFlow oldDatabaseUsed");
                                doLogin(phone, ext, password);
                            } else {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (FileUtils.dbFileExists(LoginScreen.this)) {
                                            Logger3.info("[RC]LoginScreen",
                                                    "dbNotConnectedDbFlow connecting to existing database");
                                            switchToExistingDb(phone, ext, password);
                                        } else {
                                            Logger3.info("[RC]LoginScreen", "dbNotConnectedDbFlow new user");
                                            switchToNewDb(phone, ext, password);
                                        }
                                    }
                                }, "run_db_after_auth").start();
                            }
                        } else if (newState == RestSessionState.AUTHORIZATION_FAILED) {
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixlevan.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION");
        // The receiver is registered before authorize is called, so a state broadcast sent during
        // the call still reaches it.
        registerReceiver(encryptionReceiver, filter, "com.ixlevan.android.INTERNAL_PERMISSION", null);
        RestSession session = RestSession.createSession(Long.MIN_VALUE);
        if (session != null) {
            RestSessionState state = session.getState();
            boolean authorize = session.authorize(phone, ext, password, false);
            RestSessionState afterState = session.getState();
            Logger3.info("[RC]LoginScreen",
                    "restAuthorization()- sesion state: " + state + ", afterState:" + afterState);
            // authorize returned false. If the session moved into AUTHORIZATION_FAILED during this
            // call, the failure is left to the state broadcast that RestNotificationReceiver maps.
            // If it was already failed before, or is not failed afterwards, it is treated as no
            // connection and fails with code 1.
            if (!authorize && (state == RestSessionState.AUTHORIZATION_FAILED
                    || afterState != RestSessionState.AUTHORIZATION_FAILED)) {
                Logger3.info("[RC]LoginScreen", "AUTHORIZATION_FAILED NO CONNECTION");
                onLoginFailure(1);
            }
        }
    }

    private void dbNotConnectedFlowWithCode(final String code, final boolean force) {
        Logger3.info("[RC]LoginScreen", "start dbNotConnectedDbFlow");
        // For the code flow, force controls migration tracking and, after authorization, the
        // clearing of the setup-pending flags.
        if (force) {
            MigrationTracker.start();
        }
        RestSession session = RestSession.createSession(Long.MIN_VALUE);
        if (encryptionReceiver != null) {
            unregisterReceiver(encryptionReceiver);
        }
        encryptionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (context != null && intent != null && Objects.equals(intent.getAction(),
                        "com.ixlevan.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION")) {
                    RestSessionState newState = ((RestSessionStateChange) intent
                            .getParcelableExtra("com.ixlevan.android.restapi.REST_SESSION_STATE_TAG")).getState();
                    Logger3.info("[RC]LoginScreen", "encryption receiver " + newState);
                    // Authorization leads to the legacy database or to the existing or new
                    // database on a worker thread, as in the credential flow, ending in startLogin
                    // with the code.
                    if (newState == RestSessionState.AUTHORIZED) {
                        if (force) {
                            UserSettings.getInstance().setSetupPending(false);
                            UserSettings.getInstance().setExpressSetupPending(false);
                        }
                        long mailboxId = GeneralSettings.getInstance().getCurrentUser();
                        if (force) {
                            UserSettings.getInstance().setMigrationVersion("21.2.2.1.11");
                            MigrationTracker.finish();
                        }
                        Logger3.info("[RC]LoginScreen",
                                "dbNotConnectedDbFlow AUTHORIZED. MailboxId: " + mailboxId);
                        unregisterReceiver(encryptionReceiver);
                        encryptionReceiver = null;
                        if (RCMProviderBase.hasLegacyDatabase(LoginScreen.this)) {
                            Logger3.info("[RC]LoginScreen", "dbNotConnectedDbFlow oldDatabaseUsed");
                            startLogin(code);
                        } else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (FileUtils.dbFileExists(LoginScreen.this)) {
                                        Logger3.info("[RC]LoginScreen",
                                                "dbNotConnectedDbFlow connecting to existing database");
                                        switchToExistingDbForCode(code);
                                    } else {
                                        Logger3.info("[RC]LoginScreen", "dbNotConnectedDbFlow new user");
                                        switchToNewDbForCode(code);
                                    }
                                }
                            }, "run_db_after_auth").start();
                        }
                    } else if (newState == RestSessionState.AUTHORIZATION_FAILED) {
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixlevan.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION");
        registerReceiver(encryptionReceiver, filter, "com.ixlevan.android.INTERNAL_PERMISSION", null);
        RestSessionState state = session.getState();
        boolean authorize = session.authorize(code);
        RestSessionState afterState = session.getState();
        Logger3.info("[RC]LoginScreen",
                "restAuthorization()- sesion state: " + state + ", afterState:" + afterState);
        // The same failure test as the credential flow. Here the Google OAuth error dialog is
        // shown directly, without onLoginFailure.
        if (!authorize
                && (state == RestSessionState.AUTHORIZATION_FAILED || afterState != RestSessionState.AUTHORIZATION_FAILED)) {
            Logger3.info("[RC]LoginScreen", "AUTHORIZATION_FAILED NO CONNECTION");
            Logger3.verbose("[RC]LoginScreen",
                    "dbNotConnectedDbFlow AUTHORIZATION_FAILED NO CONNECTION showGoogleOauthErrorDialog");
            showGoogleOauthErrorDialog();
        }
    }

    public static class Launcher {

        public static void launch(Activity activity, Intent intent) {
            try {
                boolean currentCallCountIsEnough = true;
                boolean isActive = IxleVanMain.isAlive();
                Logger3.verbose("[RC]LoginScreen", "Launcher:launch() isAlive: " + isActive);

                // A PhoneNumber extra places a call. For a notification action, at least one
                // active call makes the call count enough. With the main screen alive and enough
                // calls, messages open. With no main screen, an existing call shows the conflict
                // toast and returns; the finally block still finishes the activity.
                if (hasExtra(intent, "PhoneNumber")) {
                    String phoneNumber = intent
                            .getStringExtra("PhoneNumber");

                    if (intent.getBooleanExtra("NOTIFICATION_ACTION", false)) {
                        if (PhoneManager.activeCalls().size() < 1) {
                            currentCallCountIsEnough = false;
                        }
                        Logger3.verbose("[RC]LoginScreen",
                                "Launch:launch() call form notification, current call count >= 1 ");
                        if (isActive && currentCallCountIsEnough) {
                            launchMessages(activity, intent);
                        }
                        if (!isActive || IxleVanMain.getActivity() == null) {
                            if (currentCallCountIsEnough) {
                                Toast.makeText(activity, R.string.notification_call_conflict,
                                        Toast.LENGTH_LONG).show();
                                return;
                            } else if (DeviceUtils.canCallFromNotification()) {
                                launchMessages(activity, intent);
                            }

                        }
                        // When the main screen is not alive and the mailbox id is valid, a contact
                        // sync starts before the call.
                        if (!isActive) {
                            long currentUserId = UserSettings.getInstance()
                                    .getCurrentMailboxId();
                            if (UserSettings.getInstance().isValidMailboxId(currentUserId)) {
                                CloudContactSyncService.startSync(IxleVanApp.getAppContext(), 102);
                            }
                        }
                    }

                    // The optional caller id and the recipient name are passed to RingOutAgent,
                    // then the launch returns.
                    RingOutAgent deviceCall = new RingOutAgent(activity);
                    if (hasExtra(intent, "com.ixlevan.android.intent.extra.CALL_FROM")) {
                        deviceCall.setCallFrom(intent.getStringExtra("com.ixlevan.android.intent.extra.CALL_FROM"));
                    }
                    String toName = intent.getStringExtra("ToName");
                    deviceCall.call(phoneNumber, toName, null, true);
                    return;
                } else if (hasExtra(intent, "TAB") && isActive) {
                    int tab = intent.getIntExtra("TAB", IxleVanMain.MenuTab.Messages.ordinal());
                    String phoneNumber = DeviceUtils.getDeviceNumber(activity);
                    if (TextUtils.isEmpty(phoneNumber) && NetworkUtils.isTelephonyRequired(activity)) {
                        Logger3.info("[RC]LoginScreen", "device number is empty. canceling switch to Messages");
                        return;
                    }
                    if (tab == IxleVanMain.MenuTab.Messages.ordinal()) {
                        launchMessages(activity, intent);
                    } else if (tab == IxleVanMain.MenuTab.Calllog.ordinal()) {
                        launchCallLog(activity, intent);
                    }
                    return;
                } else if (hasExtra(intent, "com.ixlevan.android.intent.extra.MESSAGE_ID")) {
                    Logger3.verbose("[RC]LoginScreen", "Launching vm or fax, found messages update");
                    routeMessageNotification(11, isActive, activity, intent);
                } else if (hasExtra(intent, "com.ixlevan.android.messages.SMS_CONVERSATION_ID")) {
                    routeMessageNotification(10, isActive, activity, intent);
                } else if (hasExtra(intent, "FaxOut")) {
                    launchDocuments(activity, intent);
                    return;
                } else if (hasExtra(intent, "com.ixlevan.android.intent.extra.EXTRA_VOIP_UNAVAILABLE")) {
                    launchMessages(activity, intent);
                } else if (hasExtra(intent, "calendar_notification_action_view_extra")) {
                    routeCalendarView(isActive, activity, intent);
                } else if (hasExtra(intent, "calendar_notification_action_notification_extra")) {
                    routeCalendarNotification(isActive, activity, intent);
                } else if (!isActive || importingFile) {
                    if (schemeUri != null && !"".equals(schemeUri.toString())) {
                        launchSchemeTabs(activity, intent);
                        return;
                    }

                    if (intent.getBooleanExtra("NOTIFICATION_ACTION", false)) {
                        if (isActive) {
                            launchTabs(activity, intent);
                        } else {
                            if (intent.getBooleanExtra("LAUNCH_FIRST_TIME", true)) {
                                intent.putExtra("LAUNCH_FIRST_TIME", false);
                                launchLogin(activity, intent);
                            } else {
                                launchTabs(activity, intent);
                            }
                        }
                    } else {
                        launchTabs(activity, intent);
                    }
                } else {
                    // With the main screen alive, a scheme URI still goes first. Otherwise a
                    // foreground app opens the tabs directly and a background one restores them
                    // through a MAIN launcher intent.
                    if (schemeUri != null && !"".equals(schemeUri.toString())) {
                        launchSchemeTabs(activity, intent);
                        return;
                    }
                    if (activity instanceof LoginScreen) {
                        LoginScreen loginScreen = (LoginScreen) activity;
                        IxleVanApp ixleVanApp = (IxleVanApp) loginScreen.getApplication();
                        if (ApplicationStateMonitor.getInstance().isForeground()) {
                            launchTabs(activity, intent);
                        } else {
                            restoreTabs(activity);
                        }
                    } else {
                        restoreTabs(activity);
                    }
                }
            } catch (Throwable t) {
                Logger3.error("[RC]LoginScreen", "Launcher error=" + t.toString());
            } finally {
                Logger3.info("[RC]LoginScreen", "Launcher finish");
                activity.finish();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && IxleVanMain.isAlive()) {
                    activity.overridePendingTransition(0, 0);
                }
            }
        }

        private static void routeMessageNotification(int type, boolean isActive, Activity activity,
                Intent intent) {
            // A conflict means no active main screen and no active call. For example, with the
            // main screen not alive, no calls and no LAUNCH_FIRST_TIME extra, the first pass
            // relaunches this screen. The second pass opens the tabs and then the message target.
            // Without a conflict the target opens directly.
            if (shouldShowConflict(isActive,
                    PhoneManager.activeCalls().size() >= 1)) {
                if (intent.getBooleanExtra("LAUNCH_FIRST_TIME", true)) {
                    intent.putExtra("LAUNCH_FIRST_TIME", false);
                    launchLogin(activity, intent);
                } else {
                    launchTabs(activity, intent);
                    openMessageTarget(type, activity, intent);
                }
            } else {
                openMessageTarget(type, activity, intent);
            }
        }

        private static void routeCalendarView(boolean isActive, Activity activity, Intent intent) {
            // Same two-pass scheme as message routing, with the Calendar tab selected before the
            // tabs open on the second pass.
            if (shouldShowConflict(isActive,
                    PhoneManager.activeCalls().size() >= 1)) {
                if (intent.getBooleanExtra("LAUNCH_FIRST_TIME", true)) {
                    intent.putExtra("LAUNCH_FIRST_TIME", false);
                    launchLogin(activity, intent);
                } else {
                    intent.putExtra("TAB", IxleVanMain.MenuTab.Calendar.ordinal());
                    launchTabs(activity, intent);
                    openCalendarDetail(activity, intent);
                }
            } else {
                openCalendarDetail(activity, intent);
            }
        }

        private static void routeCalendarNotification(boolean isActive, Activity activity, Intent intent) {
            // With no active main screen, the first pass stores Calendar as the saved main-menu
            // state and relaunches this screen. The second pass opens the tabs on Calendar. With
            // an active main screen the tabs open and switch to Calendar.
            if (!isMainTabActive(isActive)) {
                if (intent.getBooleanExtra("LAUNCH_FIRST_TIME", true)) {
                    SharedPreferences.Editor statePrefrences = activity.getSharedPreferences(
                            "com.ixlevan.android.main_menu_state", Context.MODE_PRIVATE)
                            .edit();
                    statePrefrences.putString("state", IxleVanMain.MenuTab.Calendar.toString());
                    statePrefrences.apply();
                    intent.putExtra("LAUNCH_FIRST_TIME", false);
                    launchLogin(activity, intent);
                } else {
                    intent.putExtra("TAB", IxleVanMain.MenuTab.Calendar.ordinal());
                    launchTabs(activity, intent);
                }
            } else {
                launchTabs(activity, intent);
                IxleVanMain.sendTabChange(activity, IxleVanMain.MenuTab.Calendar.ordinal());
            }
        }

        private static void openCalendarDetail(Activity activity, Intent intent) {
            Intent calendarDetailIntent = new Intent(activity, CalendarDetailActivity.class);
            // The event parcel is copied unchanged to the detail screen.
            calendarDetailIntent.putExtra("calendar_event", (Parcelable) intent.getParcelableExtra("calendar_event"));
            activity.startActivity(calendarDetailIntent);
        }

        private static void openMessageTarget(int type, Activity activity, Intent intent) {
            // Only types 10 and 11 open a screen; other values do nothing.
            switch (type) {
                case 10:
                    openTextMessages(activity, intent);
                    break;
                case 11:
                    openMessageDetail(activity, intent);
                    break;
                default:
                    break;
            }
        }

        private static void openMessageDetail(Activity activity, Intent intent) {
            Logger3.verbose("[RC]LoginScreen", "Launch message detail screen");
            Intent requestIntent = new Intent(activity, MessageDetailActivity.class);
            // A missing message id is passed on as -1, and the voicemail play flag defaults to
            // false.
            requestIntent.putExtra("com.ixlevan.android.intent.extra.MESSAGE_ID",
                    intent.getLongExtra("com.ixlevan.android.intent.extra.MESSAGE_ID", -1L));
            requestIntent.addFlags(276824068);
            requestIntent.putExtra("NOTIFICATION_VM_PLAY_FLAG",
                    intent.getBooleanExtra("NOTIFICATION_VM_PLAY_FLAG", false));
            activity.startActivity(requestIntent);
        }

        private static void openTextMessages(Activity activity, Intent intent) {
            Intent requestIntent = new Intent(activity, TextMessages.class);
            // The create-new-message extra is copied only when present. A missing conversation id
            // becomes -1.
            if (hasExtra(intent, "com.ixlevan.android.intent.extra.create_new_message_from")) {
                requestIntent.putExtra("com.ixlevan.android.intent.extra.create_new_message_from",
                        intent.getStringExtra("com.ixlevan.android.intent.extra.create_new_message_from"));
            }
            requestIntent.putExtra("com.ixlevan.android.messages.SMS_CONVERSATION_ID",
                    intent.getLongExtra("com.ixlevan.android.messages.SMS_CONVERSATION_ID", -1L));
            activity.startActivity(requestIntent);
        }

        private static boolean shouldShowConflict(boolean isActive, boolean callCountIsEnough) {
            // True only when there is no active main screen and no active call.
            return !isMainTabActive(isActive) && !callCountIsEnough;
        }

        private static boolean isMainTabActive(boolean isActive) {
            // Alive alone is not enough; the main activity instance must also exist.
            return isActive && IxleVanMain.getActivity() != null;
        }

        public static void launchLogin(Context context, Intent intent) {
            Logger3.info("[RC]LoginScreen", "launchLogin(): " + intent);

            Intent requestIntent = new Intent(context, LoginScreen.class);
            // CLEAR_TOP brings an existing sign-in screen forward. Extras are copied unless the
            // intent was replayed from history.
            requestIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                requestIntent.putExtras(intent);
            }

            context.startActivity(requestIntent);
        }

        public static void restoreTabs(Context context) {
            Logger3.info("[RC]LoginScreen", "restoreTabs(): ");
            Intent intent = new Intent(context, LoginScreen.class);
            // A MAIN launcher intent to this screen is used to restore the app.
            intent.setFlags(269484032);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setAction(Intent.ACTION_MAIN);
            context.startActivity(intent);
        }

        public static void launchTabs(Context context, Intent intent) {
            Intent tabsIntent = new Intent(context, IxleVanMain.class);
            Logger3.verbose("[RC]LoginScreen", "LoginScreen launchTabs");
            tabsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Pending import state goes to the main screen as an import action with the URI, read
            // permission and extension, then is reset so it is delivered only once.
            if (importingFile) {
                tabsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                tabsIntent.setAction("com.ixlevan.android.intent.action.ACTION_IMPORTING_FILE_TO_APP");
                tabsIntent.setData(importUri);
                tabsIntent.putExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_OUT_IMPORT_EXT",
                        importExtension);
                importUri = null;
                importingFile = false;
                importExtension = "";
            }
            // Extras are copied unless the intent was replayed from history, and the
            // process-killed flag is cleared before start.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                tabsIntent.putExtras(intent);
            }
            IxleVanMain.setProcessKilled(false);
            context.startActivity(tabsIntent);
        }

        public static void launchSchemeTabs(Context context, Intent intent) {
            // The incoming intent itself is retargeted to the main screen, its flags replaced and
            // its data set to the scheme URI. schemeUri is cleared only after the start.
            intent.setClass(context, IxleVanMain.class);
            Logger3.verbose("[RC]LoginScreen", "launchSchemeTabs()");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setData(schemeUri);
            IxleVanMain.setProcessKilled(false);
            context.startActivity(intent);
            schemeUri = null;
        }

        private static boolean hasExtra(Intent intent, String name) {
            // An intent replayed from history counts as having no extras, so every routing check
            // falls through to the generic branches.
            return intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0
                    && intent.hasExtra(name);
        }

        public static void launchMessages(Context context, Intent intent) {
            launchTabs(context, intent);
            // After the tabs open, the tab switches to Messages and messages state 11 is written
            // both through the fragment and to preferences.
            IxleVanMain.sendTabChange(context, IxleVanMain.MenuTab.Messages.ordinal());

            MessagesFragment.setMessagesState(context, 11);
            context.getSharedPreferences("com.ixlevan.android.messages", Context.MODE_PRIVATE).edit()
                    .putInt("state", 11).apply();
        }

        public static void launchCallLog(Context context, Intent intent) {
            launchTabs(context, intent);
            IxleVanMain.sendTabChange(context, IxleVanMain.MenuTab.Calllog.ordinal());
        }

        private static void launchDocuments(Context context, Intent intent) {
            // Documents are reached by forcing the tab change, then documents mode 2 is saved for
            // the contacts screen.
            launchTabs(context, intent);
            IxleVanMain.forceTabChange(context,
                    IxleVanMain.MenuTab.RCDocuments.ordinal());
            saveContactsMode(context);
        }
    }

    private static void saveContactsMode(Context context) {
        // Writes mode 2 to the contacts documents preferences asynchronously with apply.
        context.getSharedPreferences("com.ixlevan.android.contacts.documents", Context.MODE_PRIVATE).edit()
                .putInt("mode", 2)
                .apply();
    }

    public static class ClientInfoTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            // Runs on the thread pool from scheduleFeatureFetch, and the URL is stored in
            // onPostExecute.
            return fetchClientInfoUrl(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            saveClientInfoUrl((String) result);
        }

        protected String fetchClientInfoUrl(Object... params) {
            Logger3.info("[RC]LoginScreen", "getAccessTokenTask()");
            return CommonHttpRequest
                    .getClientInfoUrl();
        }

        protected void saveClientInfoUrl(String url) {
            // A non-empty URL is stored with the current time. An empty one resets the time to 0,
            // so the next onCreate fetches again.
            if (!TextUtils.isEmpty(url)) {
                GeneralSettings.getInstance().setResetPasswordUrlTime(System.currentTimeMillis());
                GeneralSettings.getInstance().setResetPasswordUrl(url);
            } else {
                GeneralSettings.getInstance().setResetPasswordUrlTime(0L);
            }
        }
    }

    private void showIvnLoginError() {
        // Every error dialog below follows this pattern: skipped when finishing, all other tracked
        // dialogs closed, and a new dialog built only when none of its kind is showing, so
        // repeated failures do not stack.
        if (!isFinishing()) {
            dismissOtherDialogs(ivnErrorDialog);
            if (ivnErrorDialog == null || !ivnErrorDialog.isShowing()) {
                ivnErrorDialog = new LoginErrorDialog(this,
                        getString(R.string.error_code_ivn_login_text));
                ivnErrorDialog.setTitle(getString(R.string.error_code_ivn_login_title));
                ivnErrorDialog.show();
            }
        }
    }

    private void showNoInternetError() {
        if (!isFinishing()) {
            dismissOtherDialogs(networkErrorDialog);
            // The no-internet and SSO no-network dialogs share one field. For example, if the
            // no-internet dialog is up when an SSO attempt finds no network, the existing dialog
            // stays with its original text.
            if (networkErrorDialog == null || !networkErrorDialog.isShowing()) {
                networkErrorDialog = new LoginErrorDialog(this, getString(R.string.network_not_available));
                networkErrorDialog.setTitle(getString(R.string.login_no_internet_connection_title));
                networkErrorDialog.setMessage(getString(R.string.login_no_internet_connection_content));
                networkErrorDialog.show();
            }
        }
    }

    private void showSsoNoNetworkError() {
        if (!isFinishing()) {
            dismissOtherDialogs(networkErrorDialog);
            if (networkErrorDialog == null || !networkErrorDialog.isShowing()) {
                networkErrorDialog = new LoginErrorDialog(this, getString(R.string.network_not_available));
                networkErrorDialog.setTitle(getString(R.string.sso_no_network_title));
                networkErrorDialog.setMessage(getString(R.string.sso_no_network_content));
                networkErrorDialog.show();
            }
        }
    }

    private void showCredentialsError() {
        if (!isFinishing()) {
            dismissOtherDialogs(credentialsErrorDialog);
            if (credentialsErrorDialog == null || !credentialsErrorDialog.isShowing()) {
                credentialsErrorDialog = new LoginErrorDialog(this, getString(R.string.network_not_available));
                // The title and message depend on the stored login-with-phone flag, so email
                // logins get their own wording.
                if (GeneralSettings.getInstance().isLoginWithPhone()) {
                    credentialsErrorDialog.setTitle(getString(R.string.invalid_credentials_title));
                    credentialsErrorDialog.setMessage(getString(R.string.invalid_credentials));
                } else {
                    credentialsErrorDialog.setTitle(getString(R.string.login_with_email_auth_error_title));
                    credentialsErrorDialog.setMessage(getString(R.string.login_with_email_auth_error_content));
                }
                credentialsErrorDialog.show();
            }
        }
    }

    private void showOtherError() {
        if (!isFinishing()) {
            dismissOtherDialogs(otherErrorDialog);
            if (otherErrorDialog == null || !otherErrorDialog.isShowing()) {
                otherErrorDialog = new LoginErrorDialog(this,
                        getString(R.string.other_error_text));
                otherErrorDialog.setTitle(getString(R.string.other_error_header));
                otherErrorDialog.show();
            }
        }
    }

    private void showNoLegalDocsError() {
        if (!isFinishing()) {
            dismissOtherDialogs(noLegalDocsDialog);
            if (noLegalDocsDialog == null || !noLegalDocsDialog.isShowing()) {
                noLegalDocsDialog = new LoginErrorDialog(this, getString(R.string.no_legal_docs_text));
                noLegalDocsDialog.setTitle(getString(R.string.no_legal_docs_error_header));
                noLegalDocsDialog.show();
            }
        }
    }

    private void showInvalidEmailError() {
        if (!isFinishing()) {
            dismissOtherDialogs(emailInvalidDialog);
            if (emailInvalidDialog == null || !emailInvalidDialog.isShowing()) {
                emailInvalidDialog = new LoginErrorDialog(this, getString(R.string.email_is_unvalid_dialog_content));
                emailInvalidDialog.setTitle(getString(R.string.email_is_unvalid_dialog_title));
                emailInvalidDialog.show();
            }
        }
    }

    private void showInvalidTokenError() {
        if (!isFinishing()) {
            dismissOtherDialogs(invalidTokenDialog);
            if (invalidTokenDialog == null || !invalidTokenDialog.isShowing()) {
                invalidTokenDialog = new LoginErrorDialog(this,
                        getString(R.string.invalid_token));
                invalidTokenDialog.setTitle(getString(R.string.error_code_alert_invalid_token));
                invalidTokenDialog.show();
            }
        }
    }

    private void showSsoOnlyError() {
        if (!isFinishing()) {
            dismissOtherDialogs(ssoOnlyDialog);
            if (ssoOnlyDialog == null || !ssoOnlyDialog.isShowing()) {
                ssoOnlyDialog = new LoginErrorDialog(this,
                        getString(R.string.loginscreen_sso_login_only_dialog_msg));
                ssoOnlyDialog.setTitle(getString(R.string.invalid_credentials_title));
                ssoOnlyDialog.show();
            }
        }
    }

    private void showNoAppPermissionError() {
        if (!isFinishing()) {
            dismissOtherDialogs(noAppPermissionDialog);
            if (noAppPermissionDialog == null || !noAppPermissionDialog.isShowing()) {
                noAppPermissionDialog = new LoginErrorDialog(this,
                        getString(R.string.loginscreen_no_app_permission_dialog_msg));
                noAppPermissionDialog.setTitle(getString(R.string.loginscreen_no_app_permission_dialog_title));
                noAppPermissionDialog.show();
            }
        }
    }

    private void dismissOtherDialogs(LoginErrorDialog nowToShow) {
        // Dialogs are compared by reference, so a null argument closes every tracked dialog. The
        // browser-disabled dialog is not tracked here.
        dismissIfDifferent(credentialsErrorDialog, nowToShow);
        dismissIfDifferent(invalidTokenDialog, nowToShow);
        dismissIfDifferent(networkErrorDialog, nowToShow);
        dismissIfDifferent(otherErrorDialog, nowToShow);
        dismissIfDifferent(ivnErrorDialog, nowToShow);
        dismissIfDifferent(emailInvalidDialog, nowToShow);
        dismissIfDifferent(noLegalDocsDialog, nowToShow);
        dismissIfDifferent(googleOauthErrorDialog, nowToShow);
        dismissIfDifferent(ssoTokenExpiredDialog, nowToShow);
        dismissIfDifferent(noAppPermissionDialog, nowToShow);
        dismissIfDifferent(ssoOnlyDialog, nowToShow);
    }

    private void dismissIfDifferent(LoginErrorDialog dialog, LoginErrorDialog nowToShow) {
        if (dialog != null && dialog != nowToShow) {
            dialog.dismiss();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Managed dialogs are created once per id and reused. onPrepareDialog refreshes them, and
        // removeDialog discards one. Id 1 is the non-cancelable waiting dialog.
        switch (id) {
            case 1:
                LoginWaitingDialog wd = new LoginWaitingDialog(this);
                dialog = wd;
                wd.setCancelable(false);
                break;
            case 2:
                dialog = new LoginErrorDialog(this);
                break;
            // 11 is the forced-restart alert; 12 is a key-blocking alert that only dismisses.
            case 11: {
                dialog = ForcedRestartAlertDialog.createDialog(this, false);
            }
                break;
            case 12: {
                AlertDialog.Builder builder = AppAlertDialog.createKeyBlockingBuilder(this);
                builder.setTitle(R.string.loginscreen_no_app_permission_dialog_title)
                        .setMessage(R.string.loginscreen_no_app_permission_dialog_msg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.loginscreen_trial_dlg_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                dialog = builder.create();
            }
                break;
            // Setup incomplete. Yes starts the wizard. Later stores the reminder time, so
            // isSetupWizardEnabled waits a day, then resumes at step 3. No marks the extension
            // info "Completed" and also resumes at step 3.
            case 3: {
                AlertDialog.Builder builder = AppAlertDialog.createKeyBlockingBuilder(this);
                builder.setTitle(R.string.loginscreen_setup_dialog_title)
                        .setMessage(R.string.loginscreen_setup_dialog_msg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.loginscreen_setup_dialog_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Logger3.info("[RC]LoginScreen",
                                                "SETUP_INCOMPLETE_DIALOG, User : Yes");
                                        startSetupWizard(LoginScreen.this);
                                    }
                                })
                        .setNeutralButton(R.string.loginscreen_setup_dialog_later,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Logger3.info("[RC]LoginScreen",
                                                "SETUP_INCOMPLETE_DIALOG, User : Later : "
                                                        + System.currentTimeMillis());
                                        RcmProviderHelper
                                                .setSetupReminderTime(LoginScreen.this,
                                                        System.currentTimeMillis());
                                        LoginScreen.this.showDialogSafely(1);
                                        LoginScreen.this.checkAccountNotification(LoginScreen.this,
                                                3);
                                    }
                                })
                        .setNegativeButton(R.string.loginscreen_setup_dialog_no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Logger3.info("[RC]LoginScreen",
                                                "SETUP_INCOMPLETE_DIALOG, User : No");
                                        UpdateExtensionInfoService uES = (UpdateExtensionInfoService) ServiceFactory
                                                .getInstance()
                                                .getService(UpdateExtensionInfoService.class
                                                        .getName());
                                        uES.updateExtensionInfo(LoginScreen.this,
                                                "Completed");
                                        LoginScreen.this.showDialogSafely(1);
                                        LoginScreen.this.checkAccountNotification(LoginScreen.this,
                                                3);
                                    }
                                });
                dialog = builder.create();
            }
                break;
            // Trial ending. Both buttons store the reminder time, which suppresses this dialog for
            // 24 hours through getTrialDialogType. Cancel continues at step 2 and Upgrade starts
            // the update wizard.
            case 5: {
                AlertDialog.Builder builder = AppAlertDialog.createKeyBlockingBuilder(this);
                builder.setTitle(R.string.loginscreen_trial_dlg_title)
                        .setMessage(getTrialMessage(this))
                        .setCancelable(false)
                        .setNegativeButton(R.string.loginscreen_trial_dlg_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Logger3.info("[RC]LoginScreen",
                                                "TRIAL_ADMIN_EXPIRING_DIALOG, User : Cancel");
                                        RcmProviderHelper
                                                .setTrialReminderTime(LoginScreen.this,
                                                        System.currentTimeMillis());
                                        LoginScreen.this.checkAccountNotification(LoginScreen.this,
                                                2);
                                    }
                                })
                        .setPositiveButton(R.string.loginscreen_trial_dlg_upgrade,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Logger3.info("[RC]LoginScreen",
                                                "TRIAL_ADMIN_EXPIRING_DIALOG, User : startUpdateWizard");
                                        RcmProviderHelper
                                                .setTrialReminderTime(LoginScreen.this,
                                                        System.currentTimeMillis());
                                        startUpdateWizard();
                                    }
                                });
                dialog = builder.create();
            }

                break;
            // Trial expired for type-1 users: Cancel returns to the form, Upgrade starts the
            // update wizard.
            case 4: {
                AlertDialog.Builder builder = AppAlertDialog.createKeyBlockingBuilder(this);
                builder.setTitle(R.string.loginscreen_trial_dlg_title)
                        .setMessage(R.string.loginscreen_trial_dlg_msg_admin_expired)
                        .setCancelable(false)
                        .setNegativeButton(R.string.loginscreen_trial_dlg_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Logger3.info("[RC]LoginScreen",
                                                "TRIAL_ADMIN_EXPIRED_DIALOG, User : Cancel");
                                        dialog.dismiss();
                                        displayEnterCredentialsUI();
                                    }
                                })
                        .setPositiveButton(R.string.loginscreen_trial_dlg_upgrade,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Logger3.info("[RC]LoginScreen",
                                                "TRIAL_ADMIN_EXPIRED_DIALOG, User : startUpdateWizard");
                                        startUpdateWizard();
                                    }
                                });
                dialog = builder.create();
            }
                break;
            // Trial expired for other users: OK only dismisses.
            case 6: {
                AlertDialog.Builder builder = AppAlertDialog.createKeyBlockingBuilder(this);
                builder.setTitle(R.string.loginscreen_trial_dlg_title)
                        .setMessage(R.string.loginscreen_trial_dlg_msg_user_expired)
                        .setCancelable(false)
                        .setPositiveButton(R.string.loginscreen_trial_dlg_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Logger3.info("[RC]LoginScreen",
                                                "TRIAL_USER_EXPIRED_DIALOG, User : ok");
                                        dialog.dismiss();
                                    }
                                });
                dialog = builder.create();
            }
                break;
            // No dialog is built for 10. Its case only records a visit when what's-new content
            // exists, or otherwise stores the version and account and finishes at step 5.
            case 10:
                if (AccountResetter.hasWhatsNew(this)) {
                    FlurryEvents.logEvent("What's New visited");
                } else {
                    GeneralSettings.getInstance().setStoredVersionCode(
                            UpgradeHelper.getVersionCode());
                    UpgradeHelper.storeAccount(
                            UserInfoUtils.getAccountUserId(this));
                    checkAccountNotification(LoginScreen.this, 5);
                }
                break;
            default:
                break;
        }
        return dialog;
    }

    private void showDialogSafely(int dialogId) {
        // Showing a dialog on a finishing activity is avoided.
        if (!isFinishing()) {
            showDialog(dialogId);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // The waiting dialog's back-press state is cleared before each show.
            case 1:
                ((LoginWaitingDialog) dialog).clearBackPressed();
                break;
            // The reused error dialog's message is reset with null.
            case 2:
                ((LoginErrorDialog) dialog).setErrorMessage(this, null);
                break;
            // The days left can change between shows, so the trial message is recomputed.
            case 5:
                ((AlertDialog) dialog).setMessage(getTrialMessage(this));
                break;
            default:
                break;
        }
    }

    private void dismissDialogSafely(int dialogId) {
        // dismissDialog throws for an id that was never shown, and that is logged instead of
        // propagated.
        try {
            dismissDialog(dialogId);
        } catch (Throwable ex) {
            Logger3.info("[RC]LoginScreen", "onDismissDialog " + dialogId
                    + " error occured " + ex.toString());
        }
    }

    private void showGoogleOauthErrorDialog() {
        Logger3.verbose("[RC]LoginScreen",
                "showGoogleOauthErrorDialog system Service is temporarily unavailable");
        // Same pattern as the other error dialogs, with the Google OAuth texts.
        if (!isFinishing()) {
            dismissOtherDialogs(googleOauthErrorDialog);
            if (googleOauthErrorDialog == null || !googleOauthErrorDialog.isShowing()) {
                googleOauthErrorDialog = new LoginErrorDialog(this);
                googleOauthErrorDialog.setTitle(getString(R.string.google_login_oauth_error_title));
                googleOauthErrorDialog.setMessage(getString(R.string.google_login_oauth_error_content));
                googleOauthErrorDialog.show();
            }
        }
    }

    private void showSsoTokenExpiredError() {
        // Same pattern, used for code 2 during a Google login.
        if (!isFinishing()) {
            dismissOtherDialogs(ssoTokenExpiredDialog);
            if (ssoTokenExpiredDialog == null || !ssoTokenExpiredDialog.isShowing()) {
                ssoTokenExpiredDialog = new LoginErrorDialog(this);
                ssoTokenExpiredDialog.setTitle(getString(R.string.sso_token_expired_title));
                ssoTokenExpiredDialog.setMessage(getString(R.string.sso_token_expired_content));
                ssoTokenExpiredDialog.show();
            }
        }
    }

    @Override
    public void onRightButtonClick() {

    }

    @Override
    public void onLeftButtonClick() {
        showWelcomeScreen();
    }

    private void showWelcomeScreen() {
        // Tablets also hide the mask view. The keyboard is hidden 200 ms later through a runnable
        // posted on the form layout.
        welcomeView.setVisibility(View.VISIBLE);
        loginMainLayout.setVisibility(View.GONE);
        if (ActivityUtils.isTablet()) {
            View maskView = findViewById(R.id.maskView);
            if (maskView != null) {
                maskView.setVisibility(View.GONE);
            }
        }
        loginMainLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();
            }
        }, 200L);
    }

    @Override
    public void onRightSecondButtonClick() {

    }

    @Override
    public void onTitleClick() {

    }

    @Override
    public void onExtraButtonClick() {

    }

    @Override
    public void onBackPressed() {
        // Back from the form returns to the welcome view instead of leaving the screen.
        if (loginMainLayout.getVisibility() == View.VISIBLE) {
            showWelcomeScreen();
        } else {
            super.onBackPressed();
        }
    }

    private void setupGoogleOauth() {
        int brandId = CommonHttpRequest.getCurrentBrandId(this);
        StringBuilder builder = new StringBuilder();
        builder.append(EnvConfig.getRestUrl(this));
        builder.append("/restapi/oauth/authorize?client_id=");
        builder.append("YOUR_CLIENT_ID");
        builder.append("&state=");
        builder.append(getOauthState());
        builder.append("&brand_id=");
        builder.append(brandId);
        builder.append("&response_type=code&redirect_uri=");
        builder.append("rcmobile%3A%2F%2Foauthredirect");
        builder.append("&display=touch&selected_entrance=google");
        String locale = LocaleManager.getInstance().getAppLocale().getCode();
        builder.append("&ui_locales=").append(locale);
        googleAuthUri = Uri.parse(builder.toString());

        // Binding the custom-tabs service lets onConnected call mayLaunchUrl with the authorize
        // URL before the user taps Google.
        customTabsHelper = new CustomTabsManager();
        customTabsHelper.setCallback(new CustomTabsManager.ConnectionListener() {
            @Override
            public void onConnected() {
                customTabsHelper.mayLaunchUrl(googleAuthUri, null, null);
            }

            @Override
            public void onDisconnected() {
            }
        });
        customTabsHelper.bind(this);
    }

    private static synchronized String getOauthState() {
        // Synchronized so that concurrent callers get one value. 16 SecureRandom bytes become 32
        // lower-case hex characters. The 0xff mask makes a byte of -1 format as "ff" rather than
        // as a sign-extended value.
        if (oauthState == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            oauthState = sb.toString();
        }
        return oauthState;
    }

    private void launchGoogleLogin() {
        // The custom tab uses the title-bar colour, shows the page title and uses a back arrow as
        // its close icon.
        CustomTabsIntent intent = new CustomTabsIntent.Builder(
                customTabsHelper.getSession())
                .setToolbarColor(getResources().getColor(R.color.bgTitleBar))
                .setShowTitle(true)
                .setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back))
                .build();

        CustomTabsManager.launchUrl(this, intent, googleAuthUri, new CustomTabsManager.OpenFallbackListener() {
            @Override
            public void onFallback(Activity activity, Uri uri) {
                // The fallback opens a plain browser only if some app resolving the VIEW intent is
                // enabled. Failures while reading application info count as not enabled, and with
                // none enabled the browser-disabled dialog is shown.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                PackageManager pm = getPackageManager();
                List<ResolveInfo> activities = pm.queryIntentActivities(browserIntent, 0);
                boolean valid = false;
                for (ResolveInfo info : activities) {
                    boolean enabled = false;
                    try {
                        enabled = pm.getApplicationInfo(info.activityInfo.packageName, 0).enabled;
                    } catch (Exception e) {
                    }
                    if (enabled) {
                        valid = true;
                        break;
                    }
                }
                if (valid) {
                    startActivity(browserIntent);
                } else {
                    showDefaultBrowserDisabledError();
                }
            }
        });
    }

    /**
     * The rebuild is posted to the main-thread handler and skipped when the activity is finishing
     * or its views were never set up.
     */
    @Override
    public void onFeatureSwitchUpdated() {
        Logger3.verbose("[RC]LoginScreen", "onFetchFeatureSwitchFlagSuccess");
        // Unlike onStart, this posts directly and does not queue behind pendingRunnables; the null
        // check on loginBottomLayout covers an early call.
        synchronized (pendingLock) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && loginBottomLayout != null) {
                        setupBottomButtons();
                    }
                }
            });
        }
    }

    private void showDefaultBrowserDisabledError() {
        // This dialog is not stored in a field, so dismissOtherDialogs does not close it.
        LoginErrorDialog dialog = new LoginErrorDialog(this);
        dialog.setTitle(getString(R.string.default_browser_disabled_dialog_title));
        dialog.setMessage(getString(R.string.default_browser_disabled_dialog_content));
        dialog.show();
    }

    /**
     * setupBottomButtons fills its list in this order, which decides which option takes the start
     * position.
     */
    public enum LoginOption {
        EMAIL,
        GOOGLE,
        SSO;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array is ignored. For request 1, a grant clears this package's preferred
        // activities when VoIP is set as default, then starts a native call with an empty tel URI.
        if (grantResults.length != 0) {
            if (requestCode == 1) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ClearLaunchAsDefaultActivity.isVoipSetAsDefault(this)) {
                        getPackageManager().clearPackagePreferredActivities(getPackageName());
                    }
                    NativePhoneCall.startNativeCall(this, new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", "", null)));
                }
            }
        }
    }

    @Override
    protected boolean shouldApplyUiTheme() {
        // Tablets skip the UI theme; other devices use the parent's choice.
        return ActivityUtils.isTablet() ? false : super.shouldApplyUiTheme();
    }
}
