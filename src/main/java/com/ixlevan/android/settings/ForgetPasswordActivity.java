/*
 * Shows a password reset or password change web page in a WebView and switches between a loading
 * panel, two error panels and the page as loading goes on. onCreate reads the intent flags, binds
 * the views, and either calls loadPage directly or, on the change-password path, calls
 * startLoading. startLoading may first fetch client info and wait for NetworkReceiver to get the
 * completion broadcast. loadPage picks loadUrl, sets loadState through updateLoadState, redraws
 * with updateViewState, and starts the WebView load only in the Loading state. The WebView
 * callbacks close the screen on certain redirect URLs, and at 80 percent progress they switch to
 * the page or to the data error panel.
 */
package com.ixlevan.android.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.activity.UserCredentialDetectHelper;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.locale.ExemptActivity;
import com.lorsatec.android.locale.LocaleManager;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.CommonHttpRequest;
import com.ixlevan.android.EnvConfig;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.clientInfo.ClientInfoService;
import com.ixlevan.android.service.clientInfo.FeatureSwitchHelper;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

import java.util.Objects;

/**
 *
 * Forget Password screen.
 * Use webView to show the svc forgot password page
 */
public class ForgetPasswordActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {

    private static final String TAG = "[RC]ForgetPasswordActivity";

    private WebView webView;

    private ProgressBar progressBar;

    private TextView promptText;

    private HeaderViewBase headerView;

    private RelativeLayout loadingLayout;

    private ImageView noInternetImage;

    /**
     * Taken from ServiceFactory in onCreate; it decides whether a fetch is needed and supplies the
     * change-password URL and the default reset base URL.
     */
    private ClientInfoService clientInfo;

    /**
     * Indicate whether user can see the email login button in webPage
     */
    private boolean hasEmailLoginBtn;

    /**
     * Set by loadPage; it can be empty while a client info fetch is pending, which updateLoadState
     * accepts only while awaitingClientInfo is true.
     */
    private String loadUrl;

    /**
     * Null until the first updateLoadState or fetchOrShowNoInternet call; while it is null,
     * updateViewState matches no branch and the views keep their layout defaults.
     */
    private LoadState loadState;

    /**
     * True from the start of a client info fetch until the completion broadcast arrives; while it
     * is true, an empty loadUrl gives Loading instead of GetDataError.
     */
    private boolean awaitingClientInfo = false;

    /**
     * Set by onReceivedError and cleared in onCreate and whenever loadPage starts a load. After a
     * failed load, every later progress update of that load shows the error view.
     */
    private boolean loadError = false;

    /**
     * If this is at change password state of me page
     */
    private boolean isChangePasswordScreen = false;

    /**
     * Whether the forgot password page opens with the email entrance instead of the number entrance.
     */
    private boolean isChangeEmailPasswordScreen = false;

    private NetworkReceiver networkReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_password_layout);

        Intent intent = getIntent();
        // Without an intent both flags stay false, so the screen takes the forgot-password path
        // with the number entrance.
        if (intent != null) {
            isChangePasswordScreen = intent.getBooleanExtra("isChangePasswordScreen", false);
            isChangeEmailPasswordScreen = intent.getBooleanExtra("isChangeEmailPasswordScreen", false);
            Logger3.info(TAG, "mIsChangePasswordPage:" + isChangePasswordScreen);
        }

        // Must be set before startLoading, which dereferences it at once, and before loadPage
        // reaches the change-password or legacy reset branch.
        clientInfo = (ClientInfoService) ServiceFactory.getInstance().getService(ClientInfoService.class.getName());

        // Must run before any load, because updateViewState and loadPage use the view fields and
        // the WebView callbacks have to be installed first.
        initViews();

        // Starts each created screen with no recorded error and no pending fetch.
        loadError = false;
        awaitingClientInfo = false;

        Logger3.debug(TAG, "enter ForgetPasswordActivity");
        // Only the change-password URL comes from client info, so only that path checks for a
        // fetch first; forgot password goes straight to loadPage.
        if (!isChangePasswordScreen) {
            loadPage();
        } else {
            startLoading();//change password first check client info
        }

        // The completion action carries the result of the client info fetch started in
        // startLoading. The receiver is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.ixlevan.android.restapi.account.RestClientAPICompletion_NOTIFICATION");
        networkReceiver = new NetworkReceiver();
        registerReceiver(networkReceiver, filter);
    }

    /**
     * If client info is already usable, loads at once; otherwise it marks the fetch as pending and
     * leaves it to NetworkReceiver to call loadPage on a successful completion broadcast.
     */
    private void startLoading() {
        if (clientInfo.needsFetch(this)) {
            awaitingClientInfo = true;
            fetchOrShowNoInternet();
        } else {
            loadPage();
        }
    }

    /**
     * When offline, no fetch starts and the no-connection panel is shown; awaitingClientInfo stays
     * true until a completion broadcast clears it.
     */
    private void fetchOrShowNoInternet() {
        if (NetworkUtils.isNetworkAvailable()) {
            clientInfo.fetch();
        } else {
            loadState = LoadState.NoInternet;
            updateViewState();
        }
    }

    /**
     * Writes loadUrl directly instead of returning a value. It appends to the REST base an OAuth
     * authorize query with fixed client, state and percent-encoded redirect values, the current
     * brand id and UI locale, and a selected_entrance that picks the reset form.
     */
    private void buildAuthorizeUrl() {
        int currentBrandId = CommonHttpRequest.getCurrentBrandId(this);
        ExemptActivity langInfo = LocaleManager.getInstance().getCurrentLanguage();

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(EnvConfig.getRestUrl(this))
                .append("/restapi/oauth/authorize?")
                .append("client_id=")
                .append("YOUR_CLIENT_ID")
                .append("&state=1421227549.751781")
                .append("&brand_id=")
                .append(currentBrandId)
                .append("&response_type=code&redirect_uri=")
                .append("rcmobile%3A%2F%2Foauthredirect")
                .append("&ui_locales=").append(langInfo.getLocaleCode())
                .append("&display=touch")
                .append("&selected_entrance=");
        // Only this parameter depends on the email flag; for example, true ends the URL with
        // selected_entrance=forgot_password_by_email.
        if (isChangeEmailPasswordScreen) {
            urlBuilder.append("forgot_password_by_email");
        } else {
            urlBuilder.append("forgot_password_by_number");
        }
        loadUrl = urlBuilder.toString();

    }

    /**
     * URL priority: the change-password screen uses client info entry 38; otherwise the
     * email-login feature switch picks the authorize URL; otherwise the legacy reset URL is used.
     * hasEmailLoginBtn is also read later by updateViewState.
     */
    private void loadPage() {
        // add check client info has email login button;
        hasEmailLoginBtn = FeatureSwitchHelper.getInstance().isLoginWithEmailEnabled();
        Logger3.info(TAG, "Reset password hasEmailLoginBtn=" + hasEmailLoginBtn);

        // below condition check whether this screen is changed password button in me page;
        if (isChangePasswordScreen) {
            loadUrl = clientInfo.getUrl(38, this);
        } else if (hasEmailLoginBtn) {
            //go to new reset URL
            buildAuthorizeUrl();
        } else {
            //go to old reset URL
            loadUrl = buildResetPasswordUrl();
        }

        if (SharedState.debugEnabled) {
            Logger3.debug(TAG, "enter ResetPassword mLoadUrl=" + loadUrl);
        }

        // false means the page has not finished, so the state comes from the network and the URL;
        // for example, online with an empty loadUrl and no pending fetch gives GetDataError.
        updateLoadState(false);
        updateViewState();

        // In NoInternet or GetDataError no load starts and the panel just drawn stays. The flag is
        // cleared so that an error from an earlier load does not mark this one.
        if (loadState == LoadState.Loading && webView != null) {
            loadError = false;
            g.a(webView);
            webView.loadUrl(loadUrl);
        }

    }

    /**
     * The first non-empty base wins: the provider value, then GeneralSettings, then the client
     * info default. ClientInfoService then turns that base into the final URL.
     */
    private String buildResetPasswordUrl() {
        String url = RcmProviderHelper.getMobileWebResetPassword(this);
        if (TextUtils.isEmpty(url)) {
            url = GeneralSettings.getInstance().getResetPasswordUrl();
        }
        return ClientInfoService.buildResetPasswordUrl(this, TextUtils.isEmpty(url) ? clientInfo.getDefaultResetPasswordBaseUrl(this) : url);
    }

    /**
     * NoInternet and GetDataError differ only in their prompt text, and Loading swaps the image
     * for the progress bar. ShowWebView hides the loading panel and may hide the header.
     */
    private void updateViewState() {
        if (loadState == LoadState.NoInternet) {
            webView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            promptText.setText(R.string.report_no_connection);
            noInternetImage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            headerView.setVisibility(View.VISIBLE);
        } else if (loadState == LoadState.GetDataError) {
            webView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            promptText.setText(R.string.report_get_data_error);
            noInternetImage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            headerView.setVisibility(View.VISIBLE);
        } else if (loadState == LoadState.Loading) {
            webView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            promptText.setText(R.string.report_loading);
            noInternetImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            headerView.setVisibility(View.VISIBLE);
        } else if (loadState == LoadState.ShowWebView) {
            webView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            // The header stays only when the email-login page is shown for forgot password; in
            // every other ShowWebView case it is hidden.
            if (!hasEmailLoginBtn || isChangePasswordScreen) {
                headerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks in order: finished load, no network, missing URL, then Loading. A finished load wins
     * even when offline, and onProgressChanged may then replace it with GetDataError.
     */
    private void updateLoadState(boolean isWebLodingFinish) {
        if (isWebLodingFinish) {
            loadState = LoadState.ShowWebView;
        } else if (!NetworkUtils.isNetworkAvailable()) {
            loadState = LoadState.NoInternet;
        } else if (TextUtils.isEmpty(loadUrl) && !awaitingClientInfo) {
            loadState = LoadState.GetDataError;
        } else {
            loadState = LoadState.Loading;
        }
    }

    /**
     * The change-password screen leaves through the base class. Otherwise back first walks the
     * WebView history, and only with no history left does it record the hardware back and finish.
     */
    @Override
    public void onBackPressed() {
        if (isChangePasswordScreen) {
            super.onBackPressed();
            return;
        } else {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start posts an app-wide broadcast 500 ms later; nothing cancels the posted task, so
        // it runs even if the screen has closed by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.ixlevan.android.intent.action.CURRENT_TAB_CHANGED_VIEW_LOADED");
                IxleVanApp.getAppContext().sendBroadcast(intent);
            }
        }, 500L);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // networkReceiver is assigned only at the end of onCreate, hence the null check.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
    }

    /**
     * The header's buttons other than back do nothing on this screen.
     */
    @Override
    public void onRightButtonClick() {

    }

    @Override
    public void onTitleClick() {

    }

    @Override
    public void onRightSecondButtonClick() {

    }

    @Override
    public void onExtraButtonClick() {

    }

    /**
     * Finishes at once and skips the WebView history, unlike onBackPressed.
     */
    @Override
    public void onBackButtonClick() {
        registerListener(GoBackTracker.DismissMethod.BACK);
        finish();
    }

    /**
     * Binds the views and sets up the WebView with JavaScript on and cache-first loading; the
     * callbacks are installed here so they exist before loadPage runs.
     */
    private void initViews() {
        webView = (WebView) findViewById(R.id.load_webView);
        progressBar = (ProgressBar) findViewById(R.id.load_progressBar);
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        promptText = (TextView) findViewById(R.id.prompt);
        headerView = (HeaderViewBase) findViewById(R.id.header);
        noInternetImage = (ImageView) findViewById(R.id.no_internet_img);
        headerView.setButtonsClickCallback(this);
        headerView.setTitleLayoutOnClickListener(null);

        // Only the change-password screen replaces the layout's header title.
        if (isChangePasswordScreen) {
            headerView.setText(R.string.chang_password_title);
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webView.requestFocus();
        setupWebCallbacks();
    }

    private void setupWebCallbacks() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Checked in order: settings-completed anywhere in the URL, then the login_restart
                // and user_cancelled suffixes. Each one closes the screen, and returning false
                // still lets the WebView load the URL.
                if (url.contains("app/settings-completed")) {
                    finish();
                } else if (url.endsWith("action=login_restart")) {//for password changed success event
                    // Logs out only when a stored credential exists; without one the screen just
                    // closes.
                    if (UserCredentialDetectHelper.getInstance().hasCredential()) {
                        Logger3.info(TAG, "Password Changed success");
                        ActivityUtils.logout(ForgetPasswordActivity.this);
                    }
                    finish();
                } else if (url.endsWith("error=user_cancelled")) {//the user click cancel button in webpage
                    finish();
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only records the failure; onProgressChanged turns it into the error panel.
                loadError = true;
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // 80 counts as finished. For example, progress 85 after a failed load shows
                // GetDataError and after a clean load shows the page, while progress below 80
                // keeps the loading panel.
                if (progress >= 80) {
                    updateLoadState(true);//webView is loaded finish
                    if (loadError) {
                        loadState = LoadState.GetDataError;
                    }
                    updateViewState();
                }
            }
        });
    }

    /**
     * A connectivity change can only switch to NoInternet; getting the network back starts no
     * reload. A completion broadcast ends the wait and then either loads the page or shows the
     * panel that fits the network state.
     */
    private class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (!NetworkUtils.isNetworkAvailable()) {
                    loadState = LoadState.NoInternet;
                    updateViewState();
                }
            } else if ("com.ixlevan.android.restapi.account.RestClientAPICompletion_NOTIFICATION".equals(intent.getAction())) {
                awaitingClientInfo = false;
                boolean isFetchDataSuccess = intent.getBooleanExtra("CLIENT_API_FETCH_DATA_IS_SUCCESS", false);
                Logger3.info(TAG, "FetchDataRegister onReceive() isFetchDataSuccess:" + isFetchDataSuccess);
                if (isFetchDataSuccess) {
                    loadPage();
                } else {
                    if (!NetworkUtils.isNetworkAvailable()) {
                        loadState = LoadState.NoInternet;
                    } else {
                        loadState = LoadState.GetDataError;
                    }
                    updateViewState();
                }
            }
        }
    }

    /**
     * The first three states show the loading panel with different content; ShowWebView shows the
     * page.
     */
    private enum LoadState {
        Loading,
        NoInternet,
        GetDataError,
        ShowWebView
    }
}
