/*
 * Hosts a web page for one settings screen, chosen by the "setting_type" extra, and switches
 * between a loading/error panel and the WebView. onCreate resolves the client-info service, then
 * fetchData either loads the page at once or starts a client-info fetch, and ConnectivityReceiver
 * calls loadPage when that fetch's completion broadcast arrives. loadPage builds the URL, and if
 * it contains "{authCode}" it requests a code first; SettingsHandler substitutes the code and
 * loads the page on the main thread. loadState is shared by all these paths and is turned into
 * visible views only by updateViewState, so each change to it must be followed by that call.
 */
package com.ixlevan.android.settings;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.activity.UserCredentialDetectHelper;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.authcode.AuthCodeRequest;
import com.ixlevan.android.R;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.clientInfo.ClientInfoService;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public class EmbeddedBrowserActivity extends SwipeBackActivity {
    private static final String TAG = "[RC]EmbeddedBrowserActivity";

    /**
     * Panel holding the prompt text, the no-internet image and the progress bar; it is shown in
     * place of the WebView while loading or on error.
     */
    private View loadingLayout;
    private ImageView noInternetImage;
    private TextView promptView;
    private ProgressBar progressBar;
    private ImageView homeButton;

    private ClientInfoService clientInfoManager;
    private WebView webView;
    private String loadUrl;
    /**
     * Null until first set, in which case updateViewState leaves every view as the layout defined
     * it.
     */
    private ReportActivity.LoadState loadState;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Falls back to 34 when the launching intent has no "setting_type" extra; 35, 36 and 38 change
     * home-button, app-id and back-key behaviour below.
     */
    private int settingType = 34;
    /**
     * True while a client-info fetch is pending, so updateLoadState shows Loading rather than an
     * error for the still-empty URL.
     */
    private boolean fetchingData = false;
    /**
     * Holds -1 when no auth-code request is pending, otherwise the id of the request in flight;
     * callbacks compare against it to drop stale replies.
     */
    private AtomicLong authCodeRequestId;
    /**
     * Set by the WebViewClient error callback and never cleared after onCreate, so one failed
     * resource keeps the error state on later progress updates.
     */
    private boolean loadFailed = false;

    /**
     * Holds the activity only weakly, so a late auth-code reply does not keep a destroyed activity
     * alive.
     */
    private final SettingsHandler handler = new SettingsHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        disableEdgeTracking();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_webview_layout);

        Intent intent = getIntent();
        if (intent != null) {
            // Reads the screen type; any value other than 35, 36 or 38 gets the default behaviour
            // everywhere below.
            settingType = intent.getIntExtra("setting_type", 34);
            Logger3.verbose(TAG, "open type:" + settingType);
        }

        clientInfoManager = (ClientInfoService) ServiceFactory.getInstance()
                .getService(ClientInfoService.class.getName());

        initViews();
        // Remote debugging of page content is turned on only for debuggable builds on API 19 or
        // later, where this method exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Reset before fetchData, which reads fetchingData and authCodeRequestId through loadPage
        // and updateLoadState.
        loadFailed = false;
        fetchingData = false;
        authCodeRequestId = new AtomicLong(-1);
        fetchData();

        // One receiver handles both connectivity changes and the client-info fetch completion that
        // fetchData may have started.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("com.ixlevan.android.restapi.account.RestClientAPICompletion_NOTIFICATION");
        connectivityReceiver = new ConnectivityReceiver();
        registerReceiver(connectivityReceiver, intentFilter);
    }

    private void initViews() {
        loadingLayout = findViewById(R.id.loading_layout);
        promptView = (TextView) findViewById(R.id.prompt);
        noInternetImage = (ImageView) findViewById(R.id.no_internet_img);
        progressBar = (ProgressBar) findViewById(R.id.load_progressBar);
        homeButton = (ImageView) findViewById(R.id.btn_home);

        webView = (WebView) findViewById(R.id.webView);

        WebSettings webSettings = webView.getSettings();
        // Serves a cached copy when one exists, even if stale, and only goes to the network
        // otherwise.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setJavaScriptEnabled(true);// support javascript
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);
        //here use built in zoom control
        webSettings.setBuiltInZoomControls(true);

        webView.requestFocus();

        initWebViewListeners();
        initHomeButton();
    }

    private void initWebViewListeners() {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Logger3.verbose(TAG, " onReceivedSslError " + error.toString());
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {

                // Returning true tells the WebView not to load the URL itself; every matched
                // branch below keeps true, so those URLs are consumed here.
                boolean result = true;

                // The page signals it is done by navigating to this path; the activity just
                // closes.
                if (url.contains("app/settings-completed")) {
                    FlurryEvents.logEventWithNamedParam("Embedded Browser Buttons", "Back Action", "Back");
                    finish();
                } else if (url.contains("changelanguage")) {
                    Logger3.verbose(TAG, "handle language change url");
                } else if (url.startsWith(getString(R.string.url_start_chars3))) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    if (resInfos.size() > 0) {
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            Logger3.info(TAG, "initWebViewListener(): open email app failed");
                        }
                    }
                } else if (url.endsWith("action=login_restart")) {
                    boolean isPasswordExpiringSoon = UserCredentialDetectHelper.getInstance()
                            .isExpiringSoon();
                    if (isPasswordExpiringSoon) {
                        Logger3.verbose(TAG, "Password Changed");
                        ActivityUtils.logout(EmbeddedBrowserActivity.this);
                    }

                    finish();
                } else if (url.endsWith("error=user_cancelled")) {
                    finish();
                } else {
                    // Any other URL falls back to the default WebViewClient decision.
                    result = super.shouldOverrideUrlLoading(view, url);
                }

                // Checked after the branches above, so any URL with this scheme prefix is opened
                // through an ACTION_VIEW intent and forced to be consumed even if a branch already
                // handled it.
                if (url.startsWith("rcmobile") || url.startsWith("rcmobile")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    EmbeddedBrowserActivity.this.startActivity(intent);
                    result = true;
                }

                return result;
            }

            /**
             * old version
             */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger3.error(TAG, "onReceivedError old");
                loadFailed = true;
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress of 80 or more counts as loaded: the WebView is shown unless an error
                // was seen, e.g. progress 85 after onReceivedError gives GetDataError and the
                // error panel.
                if (newProgress >= 80) {
                    updateLoadState(true);
                    if (loadFailed) {
                        loadState = ReportActivity.LoadState.GetDataError;
                    }
                    updateViewState();
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Logger3.info(TAG, cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
                // Returning true marks the console message as handled after it is written to the
                // app log.
                return true;
            }

        });
    }

    private void initHomeButton() {
        g.a(homeButton, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryEvents.logEventWithNamedParam("Embedded Browser Buttons", "Back Action", "Return");
                // Type 35 always closes directly; other types ask for confirmation only when the
                // WebView has history to go back through.
                if (settingType == 35) {
                    finish();
                } else {
                    if (webView.canGoBack() && !isFinishing()) {
                        showLeaveDialog();
                    } else {
                        finish();
                    }
                }
            }
        });
    }

    private void showLeaveDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.RCAccessibilitySupportDialog);
        dialog.setIcon(R.drawable.symbol_exclamation);
        dialog.setTitle(R.string.embedded_browser_leave_title);
        dialog.setMessage(getString(R.string.embedded_browser_leave_message, getString(R.string.company_name)));
        dialog.setPositiveButton(R.string.blocking_number_dialog_positive_button_text,
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FlurryEvents.logEventWithNamedParam("Exit Cloud Settings", "Options", "Continue");
                        finish();
                    }
                });
        // Cancel only logs the choice; the dialog closes and the page stays.
        dialog.setNegativeButton(R.string.blocking_number_dialog_negative_button_text,
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FlurryEvents.logEventWithNamedParam("Exit Cloud Settings", "Options", "Cancel");
                    }
                });
        dialog.create().show();
    }

    private void updateViewState() {
        // NoInternet and GetDataError use the same views and differ only in the prompt text.
        if (loadState == ReportActivity.LoadState.NoInternet) {
            webView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);

            promptView.setText(R.string.report_no_connection);
            noInternetImage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else if (loadState == ReportActivity.LoadState.GetDataError) {
            webView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);

            promptView.setText(R.string.report_get_data_error);
            noInternetImage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else if (loadState == ReportActivity.LoadState.Loading) {
            webView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);

            promptView.setText(R.string.embedded_browser_loading);
            noInternetImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else if (loadState == ReportActivity.LoadState.ShowWebView) {
            webView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
        }

    }

    private void fetchData() {
        // With no fetch needed the page loads now; otherwise loadPage runs later from the
        // completion broadcast.
        if (clientInfoManager.needsFetch(this)) {
            fetchingData = true;
            fetchClientData();
        } else {
            loadPage();
        }
    }

    private void loadPage() {
        // The URL comes from the client-info service for this type and is then passed through
        // processUrl before the placeholder check.
        loadUrl = clientInfoManager.getUrl(settingType, this);
        loadUrl = ClientInfoService.processUrl(this, loadUrl);

        if (loadUrl.indexOf("{authCode}") != -1) {
            // A positive id means an auth-code request is already pending, so the activity closes
            // rather than start a second one.
            if (authCodeRequestId == null || authCodeRequestId.get() > 0) {
                // an authCode request is already in progress
                finish();
                return;
            }
            retrieveAuthCode();
        } else if (loadState == ReportActivity.LoadState.Loading && webView != null) {
            g.a(webView);
            webView.loadUrl(loadUrl);
        }

        if (SharedState.debugEnabled) {
            Logger3.info(TAG, "loadUrl mLoadUrl=" + loadUrl);
        }

        // Recomputes the state from the URL and network before showing it; with an empty URL and
        // no fetch pending this gives the error panel.
        updateLoadState(false);
        updateViewState();

        // Loads after the state is shown; URLs with the placeholder are skipped here and loaded by
        // SettingsHandler once the code is known.
        if (loadState == ReportActivity.LoadState.Loading && webView != null
                && loadUrl.indexOf("{authCode}") == -1) {
            g.a(webView);
            webView.loadUrl(loadUrl);
        }
    }

    private void fetchClientData() {
        // With no network the fetch is never started and the no-connection panel is shown at once,
        // leaving fetchingData true.
        if (NetworkUtils.isNetworkAvailable()) {
            clientInfoManager.fetch();
        } else {
            loadState = ReportActivity.LoadState.NoInternet;
            updateViewState();
        }
    }

    private void retrieveAuthCode() {
        // Type 36 requests its code for the express-setup client id; every other type uses the
        // service-web client id.
        String appId = settingType == 36
                ? RcmProviderHelper.getExpressSetupClientId(EmbeddedBrowserActivity.this)
                : RcmProviderHelper.getServiceWebClientId(EmbeddedBrowserActivity.this);

        AuthCodeRequest request = new AuthCodeRequest(new AuthCodeRequest.ResultCallback() {
            @Override
            public void onSuccess(long id, String authCode) {
                // A reply only counts when its id matches the pending one; a matching reply with
                // an empty code sends nothing, so the page is not loaded.
                if (authCodeRequestId != null && id == authCodeRequestId.get()) {
                    if (!TextUtils.isEmpty(authCode)) {
                        Message message = Message.obtain();
                        message.obj = authCode;
                        handler.sendMessage(message);
                    }
                } else {
                    Logger3.error(TAG, "retrieveAuthCode live report code is empty.");
                }

                if (authCodeRequestId != null) {
                    authCodeRequestId.set(-1);
                }
            }

            @Override
            public void onNetworkError() {
                // On failure an empty string is still posted, so the placeholder is removed and
                // the page loads without a code.
                Message message = Message.obtain();
                message.obj = "";
                handler.sendMessage(message);

                if (authCodeRequestId != null) {
                    authCodeRequestId.set(-1);
                }
            }

            @Override
            public void onError() {
                Message message = Message.obtain();
                message.obj = "";
                handler.sendMessage(message);

                if (authCodeRequestId != null) {
                    authCodeRequestId.set(-1);
                }
            }
        }, appId, null);

        // Recorded before sending, so the callbacks and loadPage see the request as pending.
        authCodeRequestId.set(request.getId());

        RestSession restSession = RestSession.createSessionAndAuth();
        // If no session exists or the request is not accepted, the id is reset to -1 so a later
        // loadPage can try again.
        if (restSession == null || !restSession.sendRequest(request)) {
            authCodeRequestId.set(-1);
            Logger3.error(TAG, "restSession is " + (restSession == null ? "null" : "not null"));
        }
    }

    private void updateLoadState(boolean hasData) {
        // The branches are checked in order; for example, no network wins over an empty URL, and
        // an empty URL while fetchingData is true gives Loading.
        if (hasData) {
            loadState = ReportActivity.LoadState.ShowWebView;
        } else if (!NetworkUtils.isNetworkAvailable()) {
            loadState = ReportActivity.LoadState.NoInternet;
        } else if (TextUtils.isEmpty(loadUrl) && !fetchingData) {
            loadState = ReportActivity.LoadState.GetDataError;
        } else {
            loadState = ReportActivity.LoadState.Loading;
        }
    }

    /**
     * Runs on the thread the activity was created on, so the WebView is driven from the main
     * thread whatever thread the auth-code callbacks use.
     */
    private static class SettingsHandler extends Handler {
        private WeakReference<EmbeddedBrowserActivity> activityRef;

        public SettingsHandler(EmbeddedBrowserActivity activity) {
            this.activityRef = new WeakReference<EmbeddedBrowserActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            EmbeddedBrowserActivity activity = activityRef.get();
            // Dropped if the activity has been collected or is closing, since the WebView may be
            // gone.
            if (activity != null && !activity.isFinishing()) {
                String authCode = (String) msg.obj;
                // Replaces each placeholder with the code, e.g. "page?code={authCode}" with "abc"
                // gives "page?code=abc"; an empty code gives "page?code=".
                String loadUrl = activity.loadUrl.replace("{authCode}", authCode);
                if (activity.webView != null) {
                    g.a(activity.webView);
                    activity.webView.loadUrl(loadUrl);
                }
            }
        }
    }

    /**
     * Inner class, so it reads and writes the activity's fields directly; it is registered in
     * onCreate and removed in onDestroy.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isFinishing()) {
                if (Objects.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // Only a lost connection changes the screen; regaining connectivity does not
                    // reload anything.
                    if (!NetworkUtils.isNetworkAvailable()) {
                        loadState = ReportActivity.LoadState.NoInternet;
                        updateViewState();
                    }
                } else if ("com.ixlevan.android.restapi.account.RestClientAPICompletion_NOTIFICATION"
                        .equals(intent.getAction())) {
                    // Cleared first so updateLoadState, reached through loadPage, no longer treats
                    // an empty URL as still loading.
                    fetchingData = false;
                    boolean fetchResult = intent.getBooleanExtra(
                            "CLIENT_API_FETCH_DATA_IS_SUCCESS", false);
                    Logger3.verbose(TAG, "FetchDataRegister onReceive() " + "isFetchDataSuccess:" + fetchResult);
                    if (fetchResult) {
                        loadPage();
                    } else {
                        // A failed fetch shows no-connection when the network is down and the data
                        // error otherwise.
                        if (!NetworkUtils.isNetworkAvailable()) {
                            loadState = ReportActivity.LoadState.NoInternet;
                        } else {
                            loadState = ReportActivity.LoadState.GetDataError;
                        }
                        updateViewState();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Type 38 always uses the default back behaviour and skips the page navigation and event
        // logging.
        if (settingType == 38) {
            super.onBackPressed();
            return;
        }

        // Default back when the page failed, the panel is up, or there is no history; otherwise
        // the page's own navigator pops one step instead of the WebView history.
        if (loadFailed || loadingLayout.getVisibility() == View.VISIBLE || !webView.canGoBack()) {
            super.onBackPressed();
            FlurryEvents.logEventWithNamedParam("Embedded Browser Buttons", "Back Action", "HW-back");
        } else {
            g.a(webView);
            webView.loadUrl("javascript:RCM.Navigator.pop()");
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before the WebView is destroyed so a late broadcast cannot reach the views.
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

        webView.destroy();
        // Cleared so loadPage and SettingsHandler, which check for null, skip loading after
        // destruction.
        webView = null;

        super.onDestroy();
    }
}
