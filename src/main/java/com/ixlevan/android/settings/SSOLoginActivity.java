/*
 * Runs the single sign-on login screen. It loads an OAuth authorize page in a WebView, catches the
 * redirect that carries the authorization code, and turns that code into a signed-in session. The
 * code goes from shouldOverrideUrlLoading through manualLogin and login. From there it either
 * authorizes a RestSession and then switches databases in loginWithDbNotConnected, or goes
 * straight to startLogin, where a fresh LoginLifeCycle exchanges it. Broadcast receivers report
 * session state and login results back. A successful result starts checkAccountNotification2, a
 * chain of trial, setup-wizard, upgrade and permission steps that resumes from dialog buttons and
 * onActivityResult. viewState, the error flags and the seven SSO error dialog fields are shared by
 * the page callbacks, the receivers and the dialog helpers.
 */
package com.ixlevan.android.settings;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.RCMActivity;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.locale.LocaleManager;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.CommonHttpRequest;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.RestSessionState;
import com.lorsatec.android.restapi.RestSessionStateChange;
import com.lorsatec.android.utils.UpgradeHelper;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.EnvConfig;
import com.ixlevan.android.LoginLifeCycle;
import com.ixlevan.android.account.AccountResetter;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.ibo.BrandResources;
import com.ixlevan.android.ibo.IboUtils;
import com.ixlevan.android.messages.MessageHandler;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.clientInfo.ClientInfoService;
import com.ixlevan.android.service.updateextension.UpdateExtensionInfoService;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.BucketUtils;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.ui.widget.ForcedRestartAlertDialog;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.utils.ui.widget.HttpAuthenticationDialog;
import com.ixlevan.android.utils.ui.widget.LoginErrorDialog;
import com.ixlevan.android.utils.ui.widget.LoginWaitingDialog;
import com.ixlevan.android.utils.ui.widget.SSOErrorDialog;
import com.ixlevan.android.whatsnew.PermissionIntroActivity;
import com.ixlevan.android.whatsnew.ProductTourActivity;
import com.ixlevan.android.whatsnew.WhatsNewActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.crypto.SecretKey;

/**
 * The header's left and right buttons both close the screen; the title and second-button callbacks
 * do nothing.
 */
public class SSOLoginActivity extends RCMActivity implements HeaderViewBase.HeaderButtons {
  private static final String TAG = "[RC]SSOLoginActivity";

  /**
   * Matched by substring against each URL the WebView is about to open; the authorize request
   * sends the same value in percent-encoded form as its redirect_uri.
   */
  private static final String SSO_REDIRECT_URI = "rcmobile://oauthredirect";
  /**
   * Request codes passed to startActivityForResult and checked again in onActivityResult; the
   * product tour or what's new screen returns on the first, the permission intro on the second.
   */
  private static final int ID_WHATSNEW_REQUEST = 2;
  private static final int ID_PERMISSION_INTRO_REQUEST = 99;
  private static final int ID_PERMISSION_REQUEST = 1000;

  /**
   * Ids for the managed-dialog API: showDialogSafely passes them to showDialog, and onCreateDialog
   * builds the matching dialog the first time each id is shown.
   */
  private static final int DIALOG_ID_LOGGING_IN = 1;
  private static final int DIALOG_ID_CANNOT_LOG_IN = 2;
  private static final int SETUP_WIZARD_DIALOG = 3;
  private static final int TRIAL_ADMIN_EXPIRED_DIALOG = 4;
  private static final int TRIAL_ADMIN_EXPIRING_DIALOG = 5;
  private static final int TRIAL_USER_EXPIRED_DIALOG = 6;
  /**
   * Returned by getTrialState when no trial dialog applies, and checkAccountNotification2 then
   * moves on without showing anything; onCreateDialog has no case for it.
   */
  private static final int NO_TRIAL_DIALOG = 7;
  private static final int WHATSNEW_DIALOG = 10;
  private static final int FORCED_RESTART_DIALOG = 11;

  private WebView webView;
  private ProgressBar progressBar;
  private RelativeLayout loadingLayout;
  private TextView promptView;
  private ImageView noInternetImage;
  private HeaderViewBase headerView;
  /**
   * Built by loadAuthorizeUrl; updateLoadState picks GetDataError only when this is empty and
   * urlFetched is false.
   */
  private String loginUrl;
  /**
   * Exchanges the code and runs the post-login requests; replaced through initLoginLifeCycle,
   * which destroys the previous instance first.
   */
  private LoginLifeCycle loginLifeCycle;

  /**
   * Registered in onCreate for session-state, API-completion and login-result broadcasts, and
   * unregistered in onDestroy.
   */
  private RestNotificationReceiver networkReceiver;
  private HttpAuthenticationDialog httpAuthDialog;

  /**
   * Created in onCreate, so anything posted to it runs on the main thread; notifyStoreDbError uses
   * it to show an error from the database store callback.
   */
  private Handler handler;
  /**
   * Chooses which layout updateViewState shows; set by updateLoadState, by the progress callback
   * and by startLogin.
   */
  private ViewState viewState;
  /**
   * Receiver for a single authorization attempt in loginWithDbNotConnected; it unregisters itself
   * and is set to null on AUTHORIZED, and onDestroy unregisters it if it is still set.
   */
  private BroadcastReceiver sessionReceiver;
  private boolean urlFetched = false;
  /**
   * Set by onReceivedError and read only once page progress reaches 80, where it turns the
   * finished page into an error state.
   */
  private boolean networkError = false;
  private boolean authError = false;
  /**
   * Set once the redirect with a code is caught, so later progress callbacks stop redrawing the
   * layout and the Loading state from startLogin stays on screen.
   */
  private boolean redirectHandled = false;

  /**
   * Loading shows only the spinner; NoInternet and GetDataError show the prompt and image and
   * raise a dialog; ShowWebView shows the page.
   */
  private static enum ViewState {
    Loading, NoInternet, GetDataError, ShowWebView
  }

  /**
   * Each show method below dismisses the other six before it shows its own dialog, so a newly
   * raised error replaces any error already on screen.
   */
  private SSOErrorDialog tokenExpiredDialog;
  private SSOErrorDialog noNetworkDialog;
  private SSOErrorDialog serviceErrorDialog;
  private SSOErrorDialog oauthErrorDialog;
  private SSOErrorDialog timeoutDialog;
  private SSOErrorDialog otherErrorDialog;
  private SSOErrorDialog permissionErrorDialog;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, which the framework enforces.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.sso_login_layout);
    initViews();
    handler = new Handler();
    networkError = false;
    urlFetched = false;
    redirectHandled = false;
    Logger3.info(TAG, "enter SSOLoginActivity");
    Intent ssoDataIntent = getIntent();
    int callbackType = ssoDataIntent.getIntExtra("SSO_DATA_CALLBACK", 0);
    Logger3.verbose(TAG, "sso data  call back type=" + callbackType);
    // Creates the lifecycle before the branch below, so both resumeLogin and the broadcasts that
    // arrive later find an instance.
    initLoginLifeCycle();
    IntentFilter callbackFilter = new IntentFilter();
    callbackFilter
        .addAction("com.ixlevan.android.restapi.account.RestClientAPICompletion_NOTIFICATION");
    callbackFilter
        .addAction("com.ixlevan.android.intent.action.ACTION_FOR_LOGIN_REQUEST_RESULT");
    callbackFilter
        .addAction("com.ixlevan.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION");
    // The high priority puts this receiver ahead of other receivers of the same ordered broadcast,
    // which is what lets abortBroadcast in the CMN-408 case stop them.
    callbackFilter.setPriority(999);
    networkReceiver = new RestNotificationReceiver();
    // Only senders that hold the internal permission can deliver to this receiver.
    registerReceiver(networkReceiver, callbackFilter,
        "com.ixlevan.android.INTERNAL_PERMISSION", null);

    // A callback type of 2 or 3 means a login is already under way, so the page is not loaded
    // again. Any other value, including 0 when the extra is absent, starts from the authorize
    // page.
    if (callbackType != 2
        && callbackType != 3) {
      loadAuthorizeUrl();
    } else {
      // resume the login that is already in progress
      loginLifeCycle.resumeLogin();
      // Shows the spinner and hides the close button while the resumed login runs.
      viewState = ViewState.Loading;
      updateViewState();
      headerView.setRightVisibility(View.GONE);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // These flags are set by the trial-upgrade and express-setup buttons before other work starts.
    // When the screen comes back to the front, the flag is cleared and the screen closes.
    if (UserSettings.getInstance().isSsoTrialUpgradeNow()) {
      Logger3.verbose(TAG, "SSOLoginScreen onResume getSSOTrialUpgradeNow = true ,finish this activity");
      UserSettings.getInstance().setSsoTrialUpgradeNow(false);
      SSOLoginActivity.this.finish();
    }

    if (UserSettings.getInstance().isSsoExpressSetupNow()) {
      Logger3.verbose(TAG, "SSOLoginScreen onResume getSSOExpressSetupNow = true ,finish this activity");
      UserSettings.getInstance().setSsoExpressSetupNow(false);
      SSOLoginActivity.this.finish();
    }
  }

  /**
   * Destroys any previous lifecycle before making a new one, so each call starts the login flow
   * with a fresh instance.
   */
  private void initLoginLifeCycle() {
    Logger3.info(TAG, "init LoginLifeCircle");
    if (loginLifeCycle != null) {
      loginLifeCycle.destroy();
    }

    loginLifeCycle = new LoginLifeCycle(this);
  }

  private void loadAuthorizeUrl() {
    // The brand id and the current UI locale go into the request, so the page matches the
    // account's brand and language.
    int brandId = CommonHttpRequest.getCurrentBrandId(this);
    StringBuilder builder = new StringBuilder();
    builder.append(EnvConfig.getRestUrl(this));
    builder.append("/restapi/oauth/authorize?client_id=");
    builder.append("YOUR_CLIENT_ID");
    builder.append("&state=1421227549.751781&brand_id=");
    builder.append(brandId);
    builder.append("&response_type=code&redirect_uri=");
    // Percent-encoded SSO_REDIRECT_URI; the page sends the browser back to it with code or error
    // parameters, which shouldOverrideUrlLoading inspects.
    builder.append("rcmobile%3A%2F%2Foauthredirect");
    builder.append("&display=touch&prompt=sso");
    String locale = LocaleManager.getInstance().getCurrentLocale().getLocaleCode();
    builder.append("&ui_locales=").append(locale);
    loginUrl = builder.toString();
    // The full URL is logged only when debugEnabled is set.
    if (SharedState.debugEnabled) {
      Logger3.info(TAG, "enter reportActivity mLoadUrl=" + loginUrl);
    }

    // Passing false makes the state depend on the network: with no connection it becomes
    // NoInternet, and updateViewState shows the no-network dialog instead of loading.
    updateLoadState(false);
    updateViewState();
    // The page is requested only in the Loading state.
    if (viewState == ViewState.Loading && webView != null) {
      g.a(webView);
      webView.loadUrl(loginUrl);
    }
  }

  /**
   * Maps viewState onto the visibility of the web view, loading panel, prompt, image and spinner.
   * Both error states also raise their dialog each time this runs. ShowWebView leaves the prompt
   * and spinner untouched, since their panel is hidden.
   */
  private void updateViewState() {
    if (viewState == ViewState.NoInternet) {
      webView.setVisibility(View.GONE);
      loadingLayout.setVisibility(View.VISIBLE);
      promptView.setText(R.string.report_no_connection);
      promptView.setVisibility(View.VISIBLE);
      noInternetImage.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.GONE);
      showNoNetworkDialog();
    } else if (viewState == ViewState.GetDataError) {
      webView.setVisibility(View.GONE);
      loadingLayout.setVisibility(View.VISIBLE);
      promptView.setText(R.string.report_get_data_error);
      promptView.setVisibility(View.VISIBLE);
      noInternetImage.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.GONE);
      showTimeoutDialog();
    } else if (viewState == ViewState.Loading) {
      webView.setVisibility(View.GONE);
      loadingLayout.setVisibility(View.VISIBLE);
      promptView.setVisibility(View.GONE);
      noInternetImage.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);
    } else if (viewState == ViewState.ShowWebView) {
      webView.setVisibility(View.VISIBLE);
      loadingLayout.setVisibility(View.GONE);
    }
  }

  /**
   * loaded true always gives ShowWebView. Otherwise the network check comes first, so with no
   * connection the result is NoInternet even when loginUrl is also empty.
   */
  private void updateLoadState(boolean loaded) {
    if (loaded) {
      viewState = ViewState.ShowWebView;
    } else {
      if (!NetworkUtils.isNetworkAvailable()) {
        viewState = ViewState.NoInternet;
      } else if (TextUtils.isEmpty(loginUrl) && !urlFetched) {
        viewState = ViewState.GetDataError;
      } else {
        viewState = ViewState.Loading;
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDestroy() {
    // Each receiver is unregistered only if it is set; sessionReceiver is already null when its
    // authorization succeeded, so it is not unregistered twice.
    super.onDestroy();
    if (networkReceiver != null) {
      unregisterReceiver(networkReceiver);
    }

    if (sessionReceiver != null) {
      unregisterReceiver(sessionReceiver);
    }
  }

  private void initViews() {
    webView = (WebView) findViewById(R.id.load_webView);
    progressBar = (ProgressBar) findViewById(R.id.load_progressBar);
    loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
    promptView = (TextView) findViewById(R.id.prompt);
    headerView = (HeaderViewBase) findViewById(R.id.header);
    noInternetImage = (ImageView) findViewById(R.id.no_internet_img);
    // Header button clicks come back to this activity through the HeaderButtons methods further
    // down.
    headerView.setButtonsClickCallback(this);
    // set title onclick listener null
    headerView.setTitleLayoutOnClickListener(null);
    // The settings and clients are applied here, before loadAuthorizeUrl opens the first page.
    WebSettings webSettings = webView.getSettings();
    // Passing true also removes cached files on disk, so the authorize page is fetched fresh.
    webView.clearCache(true);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    webSettings.setPluginState(WebSettings.PluginState.ON);
    webSettings.setLoadsImagesAutomatically(true);
    webSettings.setUseWideViewPort(true);
    webSettings.setBuiltInZoomControls(true);
    webView.requestFocus();
    setupWebViewClients();
  }

  private void setupWebViewClients() {
    // Decides which navigations the screen handles itself and records load errors for the progress
    // callback.
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                     SslError error) {
        // Handing the call to super keeps the platform default, which cancels the load on a
        // certificate error; here the error is only logged.
        Logger3.verbose(TAG, " onReceivedSslError " + error.toString());
        super.onReceivedSslError(view, handler, error);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // true tells the WebView that this screen handled the URL and the WebView must not load
        // it; only ordinary pages fall through to false.
        boolean result = true;
        // Without a network, every navigation is blocked and the no-network dialog is shown
        // instead.
        if (!NetworkUtils.isNetworkAvailable()) {
          showNoNetworkDialog();
        } else {
          // the query may carry the authorization code, keep it out of the log
          int queryStart = url.indexOf('?');
          Logger3.verbose(TAG, "shouldOverrideUrlLoading url="
              + (queryStart >= 0 ? url.substring(0, queryStart) : url));
          if (url.contains(SSO_REDIRECT_URI) && url.contains("code=")) {
            // Hides the close button and marks the redirect as handled before the login starts, so
            // progress callbacks stop changing the view.
            headerView.setRightVisibility(View.GONE);
            redirectHandled = true;
            Uri uri = Uri.parse(url);
            String code = uri.getQueryParameter("code");
            // The SSO-start flag set here is cleared again by the OAuth, permission and
            // token-expired dialogs.
            GeneralSettings.getInstance().setStartSsoLogin(true);
            GeneralSettings.getInstance().resetMigrationState();
            GeneralSettings.getInstance().setGoogleLogin(false);
            manualLogin(code);
          } else if (url.contains(SSO_REDIRECT_URI) && url.contains("error=invalid_request")) {
            showOauthErrorDialog();
          } else {
            // A user_cancelled error anywhere in the URL closes the screen, even though false is
            // still returned to the WebView.
            if (url.contains("error=user_cancelled")) {
              SSOLoginActivity.this.finish();
            }
            result = false;
          }
        }
        return result;
      }

      @Override
      public void onReceivedError(WebView view, int errorCode,
                                  String description, String failingUrl) {
        // These flags are only recorded here; onProgressChanged reads them once loading reaches
        // 80.
        Logger3.verbose(TAG, "onReceiveError errorCode=" + errorCode);
        if (errorCode == WebViewClient.ERROR_TIMEOUT || errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
          networkError = true;
        }

        // Error code -5 sets authError, which onProgressChanged reads together with networkError.
        if (errorCode == -5) {
          authError = true;
        }

        super.onReceivedError(view, errorCode, description, failingUrl);
      }

      @Override
      public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler,
                                            String host, String realm) {
        Logger3.verbose(TAG, "onReceivedHttpAuthRequest: host: " + host + " realm: " + realm);
        // While the auth dialog is already showing, a further request does not open a second one.
        if (httpAuthDialog == null || !httpAuthDialog.isDialogShowing()) {
          httpAuthDialog = new HttpAuthenticationDialog(SSOLoginActivity.this);
          httpAuthDialog.setOnHttpAuthenticationListener(new HttpAuthenticationDialog.OnHttpAuthenticationListener() {
            @Override
            public void onSignIn(String name, String password) {
              httpAuthDialog.dismissDialog();
              // The typed name and password go to the handler of the request that opened this
              // dialog.
              handler.proceed(name, password);
            }

            @Override
            public void onCancel() {
              httpAuthDialog.dismissDialog();
              // Cancelling the credentials prompt closes the whole login screen.
              SSOLoginActivity.this.finish();
            }
          });
          httpAuthDialog.setInfoMessage(getString(R.string.http_authentication_information, host));
          httpAuthDialog.showDialog();
        }
      }
    });

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        // Progress of 80 or more is treated as loaded, so the page becomes visible before its last
        // resources finish.
        if (newProgress >= 80) {
          // Sets ShowWebView before the checks below, which may replace it with an error state.
          updateLoadState(true);
          // not handle the update view state
          if (redirectHandled) {
            return;
          }

          if (networkError || authError) {
            if (networkError) {
              viewState = ViewState.GetDataError;
            } else {
              viewState = ViewState.NoInternet;
            }
          }

          // Runs on each progress event at or above 80, so the error show methods may run again;
          // they keep a dialog that is already showing rather than stacking a new one.
          updateViewState();
        }
      }
    });
  }

  /**
   * Makes sure a provider database is running before login. With a temp or old database already in
   * use it logs in at once; otherwise it starts the default providers and logs in from their
   * callback. Every call here passes isNewUser as true.
   */
  private void manualLogin(final String code) {
    // first check whether the Database already connected, either old or temp
    boolean isDbAlreadyConnected = RCMProviderBase.isTempDatabaseUsed(this);

    if (isDbAlreadyConnected) {
      // temp database already connected, proceed to login
      Logger3.info(TAG, "manualLogin, temp DB used");
      login(code, true);
    } else if (RCMProviderBase.isOldDatabaseUsed(this)) {
      Logger3.info(TAG, "manualLogin, old DB used");
      // Login
      login(code, true);
    } else {
      RCMProviderBase.startDefaultProviders(getApplicationContext(), new RCMProviderBase.ProvidersStartedCallback() {
        @Override
        public void onStarted() {
          login(code, true);
        }
      });
    }
  }

  /**
   * Dismisses currentDialog unless it is null or is the dialog about to be shown.
   */
  private void dismissDialogIfOther(SSOErrorDialog currentDialog, SSOErrorDialog effectDialog) {
    if (currentDialog != null && currentDialog != effectDialog)
      currentDialog.dismiss();
  }

  private void dismissOtherErrorDialogs(SSOErrorDialog effectDialog) {
    dismissDialogIfOther(timeoutDialog, effectDialog);
    dismissDialogIfOther(oauthErrorDialog, effectDialog);
    dismissDialogIfOther(tokenExpiredDialog, effectDialog);
    dismissDialogIfOther(noNetworkDialog, effectDialog);
    dismissDialogIfOther(serviceErrorDialog, effectDialog);
    dismissDialogIfOther(otherErrorDialog, effectDialog);
    dismissDialogIfOther(permissionErrorDialog, effectDialog);
  }

  /**
   * Nothing is shown while the activity is finishing. A timeout dialog that is already showing is
   * kept; otherwise a new one is built and stored in the field.
   */
  private void showTimeoutDialog() {
    if (!isFinishing()) {
      dismissOtherErrorDialogs(timeoutDialog);
      if (timeoutDialog == null || !timeoutDialog.isShowing()) {
        timeoutDialog = new SSOErrorDialog(this,
            getString(R.string.network_not_available));
        timeoutDialog.setTitle(getString(R.string.sso_timeout_title));
        timeoutDialog.setMessage(getString(R.string.sso_timeout_content));
        timeoutDialog.show();
      }
    }
  }

  /**
   * Follows the same pattern as the timeout dialog: it is reused while showing and rebuilt
   * otherwise. It is reached from updateViewState and from blocked navigations.
   */
  private void showNoNetworkDialog() {
    if (!isFinishing()) {
      dismissOtherErrorDialogs(noNetworkDialog);
      if (noNetworkDialog == null || !noNetworkDialog.isShowing()) {
        noNetworkDialog = new SSOErrorDialog(this,
            getString(R.string.network_not_available));
        noNetworkDialog.setTitle(getString(R.string.sso_no_network_title));
        noNetworkDialog
            .setMessage(getString(R.string.sso_no_network_content));
        noNetworkDialog.show();
      }
    }
  }

  private void showOtherErrorDialog() {
    if (!isFinishing()) {
      dismissOtherErrorDialogs(otherErrorDialog);
      if (otherErrorDialog == null || !otherErrorDialog.isShowing()) {
        otherErrorDialog = new SSOErrorDialog(this,
            getString(R.string.other_error_text));
        otherErrorDialog
            .setTitle(getString(R.string.other_error_header));
        otherErrorDialog.show();
      }
    }
  }

  /**
   * Status 0 falls to the last branch of showErrorForStatus, which shows the OAuth error dialog
   * while a network is available.
   */
  private void showRestFailedDialog() {
    showErrorForStatus(0);
  }

  // status 1: blocked, 2: no app permission, anything else: oauth error
  private void showErrorForStatus(int status) {
    // Each path through here first logs a failed SSO login event; a missing network overrides the
    // status and shows the no-network dialog.
    reportLoginStatus(false);
    if (NetworkUtils.isNetworkAvailable()) {
      if (status == 1) {
        showOtherErrorDialog();
      } else if (status == 2) {
        showPermissionErrorDialog();
      } else {
        showOauthErrorDialog();
      }
    } else {
      showNoNetworkDialog();
    }
  }

  private void reportLoginStatus(boolean isSuccess) {
    Map<String, String> map = new HashMap<String, String>();
    String loginStatus = isSuccess ? "LoginSuccess" : "Login LoginFail";
    map.put("Status", loginStatus);
    map.put("Login Type", "SSO");
    // Sends the analytics event Login Status with the outcome and the login type SSO.
    FlurryEvents.logEventWithParams("Login Status",
        map);
  }

  private void showOauthErrorDialog() {
    // Clears the SSO-start flag that was set when the code arrived; this happens before the
    // finishing check, so it is cleared even when no dialog appears.
    GeneralSettings.getInstance().setStartSsoLogin(false);
    Logger3.verbose(TAG, "showOauthErrorDialog system Service is temporarily unavailable");
    if (!isFinishing()) {
      dismissOtherErrorDialogs(oauthErrorDialog);
      if (oauthErrorDialog == null || !oauthErrorDialog.isShowing()) {
        oauthErrorDialog = new SSOErrorDialog(this,
            getString(R.string.network_not_available));
        oauthErrorDialog.setTitle(getString(R.string.sso_oauth_error_title));
        oauthErrorDialog
            .setMessage(getString(R.string.brand_sso_oauth_error_content));
        oauthErrorDialog.show();
      }
    }
  }

  private void showPermissionErrorDialog() {
    // Follows the same sequence as the OAuth dialog but with the no-app-permission texts; it is
    // reached through status 2.
    GeneralSettings.getInstance().setStartSsoLogin(false);
    Logger3.verbose(TAG, "showOauthErrorDialog system Service is temporarily unavailable");
    if (!isFinishing()) {
      dismissOtherErrorDialogs(permissionErrorDialog);
      if (permissionErrorDialog == null || !permissionErrorDialog.isShowing()) {
        permissionErrorDialog = new SSOErrorDialog(this,
            getString(R.string.loginscreen_no_app_permission_dialog_msg));
        permissionErrorDialog
            .setTitle(getString(R.string.loginscreen_no_app_permission_dialog_title));
        permissionErrorDialog.show();
      }
    }
  }

  private void showTokenExpiredDialog() {
    // Clears the SSO-start flag. Both receivers reach this dialog when authorization fails with
    // invalid_grant.
    GeneralSettings.getInstance().setStartSsoLogin(false);
    if (!isFinishing()) {
      dismissOtherErrorDialogs(tokenExpiredDialog);
      if (tokenExpiredDialog == null || !tokenExpiredDialog.isShowing()) {
        tokenExpiredDialog = new SSOErrorDialog(this,
            getString(R.string.network_not_available));
        tokenExpiredDialog
            .setTitle(getString(R.string.sso_token_expired_title));
        tokenExpiredDialog
            .setMessage(getString(R.string.brand_sso_token_expired_content));
        tokenExpiredDialog.show();
      }
    }
  }

  /**
   * With a temp or old database in use, the code is first exchanged through a RestSession so the
   * database can be switched after authorization. With neither, the login lifecycle takes the code
   * directly.
   */
  private void login(final String code, final boolean isNewUser) {
    Logger3.info(TAG, "login");

    // connecting to old database or we have a temp database
    if (RCMProviderBase.isTempDatabaseUsed(this) || RCMProviderBase.isOldDatabaseUsed(this)) {
      loginWithDbNotConnected(code, isNewUser);
    } else {
      startLogin(code);
    }
  }

  /**
   * Authorizes a new RestSession with the code, then waits for the AUTHORIZED or
   * AUTHORIZATION_FAILED broadcast. On success it either logs in again on the old database or
   * moves from the temp database to this user's database on a worker thread.
   */
  private void loginWithDbNotConnected(final String code, final boolean isNewUser) {
    Logger3.info(TAG, "start dbNotConnectedDbFlow");

    // The forced dialing plan stays off for a new user during authorization and is turned back on
    // once AUTHORIZED arrives.
    if (isNewUser) {
      IboUtils.disableForceDialingPlan();
    }

    RestSession session = RestSession.createSession(Long.MIN_VALUE);
    // Drops any receiver left by an earlier attempt, so only the latest attempt reacts to state
    // changes.
    if (sessionReceiver != null) {
      unregisterReceiver(sessionReceiver);
    }
    sessionReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
          return;
        }

        final String action = intent.getAction();
        if (Objects.equals(action, "com.ixlevan.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION")) {
          // While this receiver is registered, RestNotificationReceiver also gets the same
          // state-change broadcast and acts on it separately.
          RestSessionStateChange restSessionStateChange =
              (RestSessionStateChange) intent.getParcelableExtra("com.ixlevan.android.restapi.REST_SESSION_STATE_TAG");
          final RestSessionState restSessionState = restSessionStateChange.getState();
          Logger3.info(TAG, "encryption receiver " + restSessionState);
          if (restSessionState == RestSessionState.AUTHORIZED) {
            if (isNewUser) {
              UserSettings.getInstance().setSsoTrialUpgradeNow(false);
              UserSettings.getInstance().setSsoExpressSetupNow(false);
            }
            // The mailbox id is read here only for the log line below.
            final long mailboxId = GeneralSettings.getInstance()
                .getCurrentUser();
            if (isNewUser) {
              UserSettings.getInstance().setManualLoginInCurrentUpVersion(
                  "21.2.2.1.11");
              IboUtils.enableForceDialingPlan();
            }
            Logger3.info(TAG, "dbNotConnectedDbFlow AUTHORIZED. MailboxId: " + mailboxId);
            // Unregistering on success means a later state change cannot run the database switch
            // again; onDestroy then skips this receiver because the field is null.
            unregisterReceiver(sessionReceiver);
            sessionReceiver = null;

            // On the old database, a second login through startLogin fetches the data again and
            // refreshes the database.
            if (RCMProviderBase.isOldDatabaseUsed(SSOLoginActivity.this)) {
              // Login again, get data and refresh db
              Logger3.info(TAG, "dbNotConnectedDbFlow oldDatabaseUsed");
              startLogin(code);
            } else {
              // temp database is used, old database may exist in storage
              // switch the database on a background thread before logging in
              new Thread(new Runnable() {
                @Override
                public void run() {
                  // An existing database file means a returning user, so providers start on that
                  // file without a key. Otherwise a new temp database is stored for this user.
                  if (FileUtils.dbFileExists(SSOLoginActivity.this)) {
                    Logger3.info(TAG,
                        "dbNotConnectedDbFlow connecting to existing database");
                    // database file already exists for this user, connect to it
                    switchToLocalDbAndLogin(code, null, false);
                  } else {
                    Logger3.info(TAG, "dbNotConnectedDbFlow new user");
                    switchToLocalDbForNewUser(code);
                  }
                }
              }, "run_db_after_auth").start();
            }
          } else if (restSessionState == RestSessionState.AUTHORIZATION_FAILED) {
            // An invalid_grant error type shows the token-expired dialog; any other failure goes
            // through showRestFailedDialog.
            final String errorType = restSessionStateChange.getError_type();
            if ("invalid_grant".equals(errorType)) {
              Logger3.info(TAG,
                  "mEncryptionNotificationReceiver showTokenExpiredDialog");
              showTokenExpiredDialog();
            } else {
              Logger3.info(TAG,
                  "mEncryptionNotificationReceiver showRestRequestFailedDialog");
              showRestFailedDialog();
            }
          }
        }
      }
    };
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.ixlevan.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION");
    // Registered before authorize is called, so a state change broadcast during the call reaches
    // this receiver.
    registerReceiver(sessionReceiver, filter,
        "com.ixlevan.android.INTERNAL_PERMISSION", null);
    // Example: any other state before and AUTHORIZATION_FAILED after leaves the error to the
    // receiver. AUTHORIZATION_FAILED both before and after, or any other after-state with a false
    // result, shows the failure dialog here.
    RestSessionState beforeState = session.getState();
    boolean authResult = session.authorize(code);
    RestSessionState afterState = session.getState();

    Logger3.info(TAG, "restAuthorization()- sesion state: " + beforeState
        + ", afterState:" + afterState);

    // a new change to AUTHORIZATION_FAILED is handled by the receiver
    if (!authResult
        && (beforeState == RestSessionState.AUTHORIZATION_FAILED
        || afterState != RestSessionState.AUTHORIZATION_FAILED)) {
      Logger3.info(TAG, "AUTHORIZATION_FAILED NO CONNECTION");
      Logger3.verbose(TAG, "dbNotConnectedDbFlow AUTHORIZATION_FAILED NO CONNECTION showOauthErrorDialog");
      showRestFailedDialog();
    }
  }

  /**
   * Switch to a new local database and login manually via SSO.
   *
   * @param code the temp code
   */
  private void switchToLocalDbForNewUser(final String code) {
    // Clears the migration state and the encrypted flag before a new temp database is stored for
    // this user.
    Logger3.info(TAG, "switchToLocalDBForNewUser");
    // reset migration state
    GeneralSettings.getInstance().resetMigrationState();
    UserSettings.getInstance().setEncrypted(false);

    switchToLocalDbAndLogin(code, null, true);
  }

  /**
   * switch to a local database and login
   *
   * @param code the temp code
   */
  private void switchToLocalDbAndLogin(final String code, SecretKey key,
      boolean isTempStore) {
    Logger3.info(TAG, "switch to local database and login");

    // The database file rcm.db sits in the app's database folder; mkdir creates only that last
    // folder, not any missing parents.
    File fileDb = new File(FileUtils.getDbFilePath(this), "rcm.db");
    File rootFolder = new File(FileUtils.getDbFilePath(this));
    if (!rootFolder.exists()) {
      rootFolder.mkdir();
    }

    // true stores a new temp database and logs in after the store succeeds; false starts providers
    // on the existing file and logs in once they are running.
    if (isTempStore) {
      // store as a temp database
      RCMProviderBase.storeTempDatabase(getApplicationContext(), fileDb.getAbsolutePath(), key,
          new RCMProviderBase.TempStoreCallback() {
            @Override
            public void onSuccess() {
              // Migration state is reset again after the store finishes and before login starts.
              GeneralSettings.getInstance().resetMigrationState();
              startLogin(code);
            }

            @Override
            public void onError(Exception e) {
              // A store failure ends the flow here, because no login starts; a general error is
              // shown only when the internal-error flag is set.
              notifyStoreDbError();
              Logger3.errorWithStack(TAG, "Storing database error ", e);
            }
          });
    } else {
      Logger3.info(TAG, "switch to existing database and login");

      // start the providers with the local database
      RCMProviderBase.startProviders(getApplicationContext(), fileDb.getAbsolutePath(), key,
          new RCMProviderBase.ProvidersStartedCallback() {
            @Override
            public void onStarted() {
              Logger3.info(TAG, "providers started");
              startLogin(code);
            }
          });
    }
  }

  private void notifyStoreDbError() {
    if (GeneralSettings.getInstance().isInternalError()) {
      // Posted to the handler created in onCreate, so showGeneralErrorIfNeeded runs on the main
      // thread.
      handler.post(new Runnable() {
        @Override
        public void run() {
          showGeneralErrorIfNeeded();
        }
      });
    }
  }

  /**
   * start login via SDK refresh data with new code (from SSO authorization)
   *
   * @param code the temp code
   */
  private void startLogin(final String code) {
    Logger3.info(TAG, "Login initiating...");
    // initialize login life cycle to refresh data again
    initLoginLifeCycle();

    // The lifecycle exchanges the code; RestNotificationReceiver picks up the resulting AUTHORIZED
    // or AUTHORIZATION_FAILED broadcast and continues from there.
    loginLifeCycle.loginWithToken(code);

    // The spinner replaces the web page while the login runs.
    viewState = ViewState.Loading;
    updateViewState();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    Logger3.info(TAG, "Activity for result " + requestCode);
    // check source of the result and proceed with notifications
    if (requestCode == ID_WHATSNEW_REQUEST && resultCode == 1) {
      // Result code 1 from the tour or what's new screen records the app version and account, then
      // continues at permission step 6. Any other result code stops the chain here.
      GeneralSettings.getInstance().setAppVersion(UpgradeHelper.getVersionCode());
      UpgradeHelper.storeAccount(UserInfoUtils.getBrandId2(this));
      Logger3.verbose(TAG, "onActivity result requestCode == ID_WHATSNEW_REQUEST");
      checkAccountNotification2(this, 6);

    } else if (requestCode == ID_PERMISSION_INTRO_REQUEST) {
      // The permission intro continues at step 5 whatever result it returns.
      checkAccountNotification2(this, 5);
    } else if (requestCode == ID_PERMISSION_REQUEST
        && resultCode == RESULT_OK) {
      // Tells the lifecycle that the permission checks are done, so the login can complete.
      loginLifeCycle.permissionIntroChecksFinished();
    }
  }

  /**
   * showDialog is skipped on a finishing activity.
   */
  private void showDialogSafely(int dialogId) {
    if (!isFinishing()) {
      showDialog(dialogId);
    }
  }

  private void dismissDialogSafely(int dialogId) {
    try {
      // dismissDialog throws when the id was never shown through showDialog; the logging-in dialog
      // may not be up, so the error is only logged.
      dismissDialog(dialogId);
    } catch (Throwable throwable) {
      Logger3.info(TAG, "onDismissDialog " + dialogId + " error occured " + throwable.toString());
    }
  }

  // steps: 1 trial account, 2 setup wizard, 3 upgrade and what's new, 6 permission intro, 5 login
  private boolean checkAccountNotification2(Context context, int notificationStep) {
    // Runs the post-login steps in the order 1, 2, 3, 6, 5 by falling through. A step that shows a
    // dialog or screen returns true, and the chain resumes from that dialog's buttons or from
    // onActivityResult with the next step number. Example: with no trial dialog and no setup
    // wizard needed, one call moves from 1 through 2 to 3.
    Logger3.verbose(TAG, "checkAccountNotification, step :" + notificationStep);
    if (notificationStep == 1) {
      // check for user or admin expiration dialog
      int dialogId = getTrialState(context);
      // A trial dialog replaces the logging-in dialog and stops the chain. Cancel on the expiring
      // dialog resumes at step 2; the expired dialogs close the screen or start an upgrade.
      if (dialogId != NO_TRIAL_DIALOG) {
        Logger3.info(TAG,
            "checkAccountNotification(): trial dialog type = " + dialogId);
        dismissDialogSafely(DIALOG_ID_LOGGING_IN);
        showDialogSafely(dialogId);
        // Don't need to check if a setup is needed anymore.
        return true;
      }
      notificationStep = 2;
    }

    // show setup wizard alert when not enabled in web settings yet
    if (notificationStep == 2) {
      // NotStarted starts the setup wizard directly, while Incomplete asks first; the setup
      // dialog's Later and No buttons resume at step 3.
      boolean shouldShowSetupWizard = shouldShowSetupWizard(context);
      Logger3.verbose(TAG, "checkAccountNotification(): Setup Wizard status : " + shouldShowSetupWizard);
      if (shouldShowSetupWizard) {

        String commonsettingsstatus = RcmProviderHelper.getSetupWizardState(context);
        Logger3.verbose(TAG,
            "checkAccountNotification(): setup_wizard_state = "
                + commonsettingsstatus);
        if ("NotStarted".equals(commonsettingsstatus)) {
          dismissDialogSafely(DIALOG_ID_LOGGING_IN);
          startSetupWizard(context);
          return true;
        }
        if ("Incomplete".equals(commonsettingsstatus)) {
          dismissDialogSafely(DIALOG_ID_LOGGING_IN);
          showDialogSafely(SETUP_WIZARD_DIALOG);
          return true;
        }
        return false;
      }
      notificationStep = 3;
    }

    // Check whether we should start upgrade wizard.
    if (notificationStep == 3) {
      // On the first run after an install or upgrade, this runs the upgrade step and shows the
      // product tour; the tour's result resumes at step 6.
      if (UpgradeHelper.shouldRunFirstUpgrade(this)) {
        IxleVanApp.debugMode = true;
        UpgradeHelper.runUpgradeStep(this);

        BrandResources brandResources = new BrandResources(
            UserInfoUtils.getBrandId2(this));
        showWhatsNewDialog(brandResources.getIntroScreens(), false);
        return true;
      }
      // When migration should be prompted and what's new is due, the what's new screens are shown
      // instead, and their result also resumes at step 6.
      if (UpgradeHelper.shouldPromptMigration(this)
          && AccountResetter.shouldShowWhatsNew(this)) {
        IxleVanApp.debugMode = true;
        UpgradeHelper.runPostUpgradeStep(this);
        showWhatsNewDialog(
            new BrandResources(UserInfoUtils.getBrandId2(this))
                .getWhatsNewScreens(), true);
        return true;
      }
      // When the upgrade only needs recording, the chain jumps to the final step 5 and skips the
      // permission intro.
      if (UpgradeHelper.isUpgradeNeeded()) {
        IxleVanApp.debugMode = true;
        dismissDialogSafely(DIALOG_ID_LOGGING_IN);
        UpgradeHelper.recordUpgradeVersion();
        Logger3.verbose(TAG,
            "checkAccountNotification(LoginScreen.this, NOTIFICATION_AUDIO_WIZARD)");
        checkAccountNotification2(this, 5);
        return false;
      }
      notificationStep = 6;
    }

    if (notificationStep == 6) {
      // The permission intro appears only on Android 6.0 or later, which has runtime permissions,
      // and only when settings ask for it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
          && GeneralSettings.getInstance().shouldShowPermissionRequest()) {
        startActivityForResult(new Intent(this,
                PermissionIntroActivity.class),
            ID_PERMISSION_INTRO_REQUEST);
        return true;
      }
      notificationStep = 5;
    }

    // The final step broadcasts that the login screen should close and tells the lifecycle the
    // checks are done; without a lifecycle it does nothing.
    if (notificationStep == 5) {
      Logger3.info(TAG,
          "checkAccountNotification(): proceed with login step == NOTIFICATION_LOGIN");
      if (loginLifeCycle != null) {
        Intent intent = new Intent("com.ixlevan.android.intent.action.ACTION_FINISH_LOGIN_SCREEN");
        sendBroadcast(intent);
        loginLifeCycle.permissionIntroChecksFinished();
      }
    }
    return false;
  }

  /**
   * isUpgrade picks WhatsNewActivity for an upgrade and ProductTourActivity for a first run; both
   * report back under ID_WHATSNEW_REQUEST.
   */
  private void showWhatsNewDialog(int screens, boolean isUpgrade) {
    Logger3.info(TAG, "show whats new dialog");
    final Intent intent = new Intent();
    if (isUpgrade) {
      intent.setClass(this, WhatsNewActivity.class);
    } else {
      intent.setClass(this, ProductTourActivity.class);
    }
    intent.putExtra("screens", screens);
    intent.putExtra("go_to_background_on_back", true);
    intent.putExtra("should_check_voip_calls", true);
    intent.putExtra("should_save_state", true);
    startActivityForResult(intent, ID_WHATSNEW_REQUEST);
  }

  /**
   * Example: ExpiredInXDays for an admin with 5 days left and a last reminder 30 hours ago gives
   * TRIAL_ADMIN_EXPIRING_DIALOG. A reminder 10 hours ago, or 8 days left, gives NO_TRIAL_DIALOG.
   * Non-admins only ever get the expired dialog.
   */
  private int getTrialState(Context context) {
    int userType = UserInfoUtils.getUserType(context);
    int daysLeft = RcmProviderHelper.getTrialDaysLeft(context);
    String trialState = RcmProviderHelper.getTrialState(context);

    int dialogId = NO_TRIAL_DIALOG;
    Logger3.verbose(TAG, "login get trial state=" + trialState + "trialDaysLeft=" + daysLeft);
    // user type 1 is the admin
    if ("Expired".equals(trialState)) {
      if (userType == 1) {
        dialogId = TRIAL_ADMIN_EXPIRED_DIALOG;
      } else {
        dialogId = TRIAL_USER_EXPIRED_DIALOG;
      }
    } else if ("ExpiredInXDays".equals(trialState)) {
      if (userType == 1 && daysLeft <= 7) {
        long lastExpiredRequest = RcmProviderHelper
            .getLastExpiredRequest(context);
        long timeSinceLastRequest = System.currentTimeMillis()
            - lastExpiredRequest;

        // 24 * 60 * 60 * 1000 is 86,400,000 ms, so the expiring reminder appears at most once a
        // day.
        if (timeSinceLastRequest > 24 * 60 * 60 * 1000L) {
          dialogId = TRIAL_ADMIN_EXPIRING_DIALOG;
        }
      }
    }

    return dialogId;
  }

  private void startUpgradeWizard(Context context) {
    ClientInfoService infoService = (ClientInfoService) ServiceFactory
        .getInstance().getService(
            ClientInfoService.class.getName());
    infoService.fetch(40,
        this);
  }

  /**
   * Example: 5 days left gives the x-days text with 5, 1 gives the one-day text and 0 the today
   * text; a negative count leaves the message empty. It is read when onCreateDialog first builds
   * the expiring dialog.
   */
  private String getTrialMessage(Context context) {
    final int daysLeft = RcmProviderHelper.getTrialDaysLeft(this);
    String expirationMessage = "";
    if (daysLeft == 1) {
      expirationMessage = context
          .getString(R.string.loginscreen_trial_dlg_msg_admin_expirein1day);
    } else if (daysLeft == 0) {
      expirationMessage = context
          .getString(R.string.loginscreen_trial_dlg_msg_admin_expiretoday);
    } else if (daysLeft > 1) {
      expirationMessage = context.getString(
          R.string.loginscreen_trial_dlg_msg_admin_expireinxdays, daysLeft);
    }
    return expirationMessage;
  }

  /**
   * Returns true only when express setup is not already set, the extension is a system extension,
   * and the setup state qualifies.
   */
  private boolean shouldShowSetupWizard(Context context) {
    boolean systemExtension = RcmProviderHelper.isSystemExtension(context);
    String commonsettingsstatus = RcmProviderHelper.getSetupWizardState(context);
    long timeDelta = System.currentTimeMillis()
        - RcmProviderHelper.getLastCompleteSetupRequest(context);
    boolean isEnabled;

    UserSettings mUserSettings = UserSettings.getInstanceFor(context);

    // && binds tighter than ||, so NotStarted qualifies at once, while Incomplete qualifies only
    // if the last setup request is more than a day old. Example: Incomplete with the last request
    // 2 hours ago gives false.
    if (!mUserSettings.isExpressSetupKey() && systemExtension
        && (("NotStarted".equals(commonsettingsstatus))
        || "Incomplete".equals(commonsettingsstatus)
        && timeDelta > 24 * 60 * 60 * 1000L)) {
      isEnabled = true;
    } else
      isEnabled = false;
    if (SharedState.debugEnabled) {
      Logger3.verbose(TAG,
          "SetupWizard : serviceVersion : " + RcmProviderHelper.getServiceVersion(context)
              + " SystemExtension : " + systemExtension
              + " SetupWizardState : " + commonsettingsstatus
              + " isEnabled : " + isEnabled + " timeDelta : " + timeDelta);
    }

    return isEnabled;
  }

  @Override
  public void onLeftButtonClick() {
    finish();
  }

  @Override
  public void onRightButtonClick() {
    finish();
  }

  @Override
  public void onTitleClick() {

  }

  @Override
  public void onLeftSecondButtonClick() {
  }

  @Override
  public void onRightSecondButtonClick() {
  }

  private void requestClientInfoRefresh() {
    ClientInfoService infoService = (ClientInfoService) ServiceFactory
        .getInstance().getService(
            ClientInfoService.class.getName());
    infoService.fetch(36, this);
  }

  /**
   * Clears the message queue and the sync status table and asks for fresh client info; it returns
   * true in every case.
   */
  private boolean startSetupWizard(Context context) {
    Logger3.info(TAG, "Starting SetupWizard, clearing DB");
    MessageHandler.clearQueue();
    requestClientInfoRefresh();
    RcmProviderHelper.clearSyncStatusTable(context);
    return true;
  }

  @Override
  protected Dialog onCreateDialog(int dialogId) {
    // The managed-dialog API calls this the first time each id is shown and then reuses the
    // returned dialog, so texts such as the trial message are fixed at that point.
    Dialog result = null;
    switch (dialogId) {
      case DIALOG_ID_LOGGING_IN:
        LoginWaitingDialog loginWaitingDialog = new LoginWaitingDialog(this);
        // The logging-in dialog cannot be dismissed by the user.
        loginWaitingDialog.setCancelable(false);
        result = loginWaitingDialog;
        break;
      case DIALOG_ID_CANNOT_LOG_IN:
        result = new LoginErrorDialog(this);
        break;
      case SETUP_WIZARD_DIALOG:
        result = AppAlertDialog.createKeyBlockingBuilder(this).setTitle(R.string.loginscreen_setup_dialog_title)
            .setMessage(R.string.loginscreen_setup_dialog_msg).setCancelable(false).setPositiveButton(R.string.loginscreen_setup_dialog_yes, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                Logger3.verbose(TAG, "Complete express setup");
                // Sets the express-setup flag, so onResume closes this screen when the user
                // returns to it.
                UserSettings.getInstance().setSsoExpressSetupNow(true);
                startSetupWizard(SSOLoginActivity.this);
              }
            }).setNeutralButton(R.string.loginscreen_setup_dialog_later, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                Logger3.verbose(TAG, "express setup decide later");
                // Later stores the current time, so shouldShowSetupWizard waits a day before
                // asking again, and then continues with the upgrade step.
                RcmProviderHelper.saveLastCompleteSetupRequest(SSOLoginActivity.this, System
                    .currentTimeMillis());
                checkAccountNotification2(SSOLoginActivity.this, 3);
              }
            })
            .setNegativeButton(R.string.loginscreen_setup_dialog_no, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                Logger3.verbose(TAG, "express setup skip setup");
                UpdateExtensionInfoService updExtensionInfoService =
                    (UpdateExtensionInfoService) ServiceFactory.getInstance().getService(
                        UpdateExtensionInfoService.class.getName());
                // No marks setup as Completed in the extension info and continues with step 3.
                updExtensionInfoService.updateExtensionInfo(SSOLoginActivity.this, "Completed");
                checkAccountNotification2(SSOLoginActivity.this, 3);
              }
            }).create();
        break;
      case TRIAL_ADMIN_EXPIRED_DIALOG:
        result = AppAlertDialog.createKeyBlockingBuilder(this).setTitle(R.string.loginscreen_trial_dlg_title)
            .setMessage(R.string.loginscreen_trial_dlg_msg_admin_expired).setCancelable(false).setNegativeButton(R.string.loginscreen_trial_dlg_cancel,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    Logger3.info(TAG, "TRIAL_ADMIN_EXPIRED_DIALOG, User : Cancel");
                    dialog.dismiss();
                    SSOLoginActivity.this.finish();
                  }
                }).setPositiveButton(R.string.loginscreen_trial_dlg_upgrade, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            Logger3.info(TAG, "TRIAL_ADMIN_EXPIRED_DIALOG, User : startUpdateWizard");
            // The flag makes onResume close this screen when it comes back to the front after the
            // upgrade request.
            UserSettings.getInstance().setSsoTrialUpgradeNow(true);
            startUpgradeWizard(SSOLoginActivity.this);
          }
        }).create();
        break;
      case TRIAL_ADMIN_EXPIRING_DIALOG:
        result = AppAlertDialog.createKeyBlockingBuilder(this).setTitle(R.string.loginscreen_trial_dlg_title).setMessage(getTrialMessage(this))
            .setCancelable(false).setNegativeButton(R.string.loginscreen_trial_dlg_cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                Logger3.info(TAG, "TRIAL_ADMIN_EXPIRING_DIALOG, User : Cancel");
                // Both buttons store the reminder time, which getTrialState uses to wait a day
                // before showing this dialog again.
                RcmProviderHelper.saveLastExpiredRequest(SSOLoginActivity.this, System
                    .currentTimeMillis());

                checkAccountNotification2(SSOLoginActivity.this, 2);
              }
            }).setPositiveButton(R.string.loginscreen_trial_dlg_upgrade, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            Logger3.info(TAG, "TRIAL_ADMIN_EXPIRING_DIALOG, User : startUpdateWizard");
            RcmProviderHelper.saveLastExpiredRequest(SSOLoginActivity.this, System
                .currentTimeMillis());

            UserSettings.getInstance().setSsoTrialUpgradeNow(true);
            startUpgradeWizard(SSOLoginActivity.this);
          }
        }).create();
        break;
      case TRIAL_USER_EXPIRED_DIALOG:
        result = AppAlertDialog.createKeyBlockingBuilder(this).setTitle(R.string.loginscreen_trial_dlg_title)
            .setMessage(R.string.loginscreen_trial_dlg_msg_user_expired).setCancelable(false).setPositiveButton(R.string.loginscreen_trial_dlg_ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                Logger3.info(TAG, "TRIAL_USER_EXPIRED_DIALOG, User : ok");
                dialog.dismiss();
                SSOLoginActivity.this.finish();
              }
            }).create();
        break;
      case WHATSNEW_DIALOG:
        if (!AccountResetter.shouldShowWhatsNew(this)) {
          GeneralSettings.getInstance().setAppVersion(UpgradeHelper.getVersionCode());
          UpgradeHelper.storeAccount(UserInfoUtils.getBrandId2(this));
          checkAccountNotification2(this, 5);
        } else {
          FlurryEvents.logEvent("What's New visited");
        }
        break;
      case FORCED_RESTART_DIALOG:
        result = ForcedRestartAlertDialog.createDialog(this, false);
        break;
      default:
        result = null;
        break;
    }
    return result;
  }

  /**
   * Handles the broadcasts registered in onCreate. Session state changes end the login with
   * success or an error dialog, and login request results either start the post-login checks or
   * show an error.
   */
  private class RestNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (Objects.equals(action, "com.ixlevan.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION")) {
        // The mailbox id is read only for the log line below.
        long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        RestSessionStateChange restSessionStateChange =
            (RestSessionStateChange) intent.getParcelableExtra("com.ixlevan.android.restapi.REST_SESSION_STATE_TAG");
        RestSessionState restSessionState = restSessionStateChange.getState();
        Logger3.verbose(TAG, "SSOLoginScreen RestNotificationReceiver mailboxId=" + mailboxId
            + "mState=" + restSessionState + "mLoginLifeCycle=" + loginLifeCycle);
        if (restSessionState == RestSessionState.AUTHORIZED) {
          // Only an existing lifecycle can run the post-login requests; success is reported to
          // analytics just before they start.
          if (loginLifeCycle != null) {
            Logger3.info(TAG, "mLoginLifeCircle execute post login");
            reportLoginStatus(true);
            loginLifeCycle.executeLoginRelatedRequest();
          } else {
            Logger3.info(TAG, "mLoginLifeCircle is null");
          }
        } else if (restSessionState == RestSessionState.AUTHORIZATION_FAILED) {
          final String errorType = restSessionStateChange.getError_type();
          if ("invalid_grant".equals(errorType)) {
            Logger3.info(TAG, "FetchDataRegister showTokenExpiredDialog");
            showTokenExpiredDialog();

            // When a refresh token has a recorded creation time, how long it lasted is logged and
            // the time is zeroed, so these events are sent once per token.
            if (UserSettings.getInstance().getRefreshTokenCreateTime() > 0L) {
              FlurryEvents.logEventWithParam("Refresh Token Invalid", "Duration", String.valueOf(BucketUtils.getRefreshTokenDuration()));
              FlurryEvents.logEventWithParam("Refresh Token Invalid and Logout", "Cause", "SSO Login");
              UserSettings.getInstance().setRefreshTokenCreateTime(0L);
            }
          } else if ("CMN-408".equals(errorType)) {
            // Shows the no-app-permission dialog and stops lower-priority receivers of this
            // ordered broadcast.
            showErrorForStatus(2);
            abortBroadcast();
          } else if (restSessionStateChange.getStatusCode() == -204) {
            showErrorForStatus(1);
          } else {
            Logger3.info(TAG, "FetchDataRegister showRestRequestFailedDialog");
            showRestFailedDialog();
          }
        }
      } else if ("com.ixlevan.android.intent.action.ACTION_FOR_LOGIN_REQUEST_RESULT".equals(action)) {
        int flag = intent.getIntExtra("result_flag", 0);
        Logger3.verbose(TAG, "RestNotificationReceiver ACTION_FOR_LOGIN_REQUEST_RESULT flag="
            + flag);
        // Flag 0, which is also the value when the extra is missing, starts the post-login checks
        // at step 1. Flags 2 and 3 show the other-error dialog; any other value shows the OAuth or
        // no-network dialog.
        switch (flag) {
          case 0:
            checkAccountNotification2(SSOLoginActivity.this, 1);
            break;
          case 2:
          case 3:
            showErrorForStatus(1);
            break;
          default:
            showRestFailedDialog();
            break;
        }
      }
    }
  }
}
