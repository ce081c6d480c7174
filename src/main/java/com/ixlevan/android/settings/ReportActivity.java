/*
 * Shows the mobile analytics report page in a WebView and drives a four-state screen (LoadState)
 * from network status, the report URL and page progress. startLoading reads the URL; if it is
 * empty, it asks ClientInfoService to fetch one and waits for the completion broadcast, which
 * ConnectivityReceiver turns into a new load. If the URL holds an {authCode} placeholder, loadUrl
 * sends an AuthCodeRequest, and its callbacks post the code, or "", to ResultHandler, which fills
 * it in and loads the page. updateLoadState picks the state and updateViewState shows it. finish
 * stores the incoming tab state in preferences.
 */
package com.ixlevan.android.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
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
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.authcode.AuthCodeRequest;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.clientInfo.ClientInfoService;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public class ReportActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {
  private WebView webView;
  private ProgressBar progressBar;
  private RelativeLayout loadingLayout;
  private TextView promptText;
  private HeaderViewBase headerView;
  private ConnectivityReceiver connectivityReceiver;
  /**
   * Written by updateLoadState, the receiver and the progress callback; pages are loaded only
   * while it is Loading.
   */
  private LoadState loadState;
  private ImageView noInternetImage;
  private String url;
  /**
   * True from the fetch request until a completion broadcast arrives; while it is true, an empty
   * URL counts as Loading rather than GetDataError.
   */
  private boolean awaitingClientInfo = false;
  /**
   * Set by WebView errors and cleared only by refresh; it turns a finished page into GetDataError.
   */
  private boolean loadError = false;
  /**
   * Id of the outstanding auth-code request, or -1 when there is none; callbacks compare against
   * it to drop stale replies.
   */
  private AtomicLong liveReportId;
  /**
   * Null when the intent lacks the extra, and that null is what finish then stores.
   */
  private String tabState = "";
  /**
   * Holds the activity only weakly, so a queued message does not keep a closed screen alive; it is
   * created on the thread that builds the activity.
   */
  private final ResultHandler resultHandler = new ResultHandler(this);

  public static void open(Activity from) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("Option", "Analytics");
    // The analytics event is logged before the activity starts.
    FlurryEvents.logEventWithProperties("Select Reports", params);

    from.startActivity(new Intent(from, ReportActivity.class));
  }

  public enum LoadState {
    Loading,
    NoInternet,
    GetDataError,
    ShowWebView
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    liveReportId = new AtomicLong(-1);

    tabState = getIntent().getStringExtra("action_trans_tab_state");
    setContentView(R.layout.report_layout);

    bindViews();
    loadError = false;
    awaitingClientInfo = false;

    Logger3.info("[RC]ReportActivity", "enter reportActivity");
    startLoading();

    IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    filter.addAction("com.ixlevan.android.restapi.account.RestClientAPICompletion_NOTIFICATION");
    connectivityReceiver = new ConnectivityReceiver();
    // Registered for the activity's whole life, including while paused, and unregistered in
    // onDestroy.
    ReportActivity.this.registerReceiver(connectivityReceiver, filter);
  }

  /**
   * Example with an empty stored URL and the network up: awaitingClientInfo becomes true,
   * updateLoadState then yields Loading, the spinner shows, and loadUrl waits for the completion
   * broadcast.
   */
  private void startLoading() {
    url = RcmProviderHelper.getMobileAnalyticsReports(this);
    if (TextUtils.isEmpty(url)) {
      awaitingClientInfo = true;
      ((ClientInfoService) ServiceFactory.getInstance().getService(ClientInfoService.class.getName())).fetch();
    }

    // The state must be computed after awaitingClientInfo is set; in the opposite order, an empty
    // URL would show GetDataError.
    updateLoadState(false);
    updateViewState();
    if (!TextUtils.isEmpty(url)) {
      loadUrl();
    }
  }

  private void loadUrl() {
    // The result overwrites url, so later code, ResultHandler included, works with the processed
    // form.
    url = ClientInfoService.processUrl(this, url);

    if (url.indexOf("{authCode}") != -1) {
      // A positive id means an auth-code request is still outstanding, and in that case the
      // activity finishes instead of sending another.
      if (liveReportId == null || liveReportId.get() > 0) {
        finish();
        return;
      }

      final String clientId = RcmProviderHelper.getAnalyticsReportClientId(this);
      // The callbacks never touch views; they only pass a string to resultHandler.
      AuthCodeRequest authCodeRequest = new AuthCodeRequest(new AuthCodeRequest.ResultCallback() {
        @Override
        public void onSuccess(long requestId, String authCode) {
          // A reply for a stale id is dropped. An empty code is forwarded as "", so the page still
          // loads. Only the reply for the live id clears it.
          if (liveReportId == null || requestId != liveReportId.get()) {
            Logger3.error("[RC]ReportActivity", "retrieveAuthCode live report code is empty.");
          } else {
            Message message = Message.obtain();
            // A null code is sent as "", so replace in ResultHandler never receives null.
            message.obj = authCode == null ? "" : authCode;
            resultHandler.sendMessage(message);
          }

          if (liveReportId != null) {
            // The id is cleared only if it still equals this reply's id. Example: refresh sets -1,
            // a new request gets id 7, and a late reply for 5 fails compareAndSet(5, -1), so 7
            // stays.
            liveReportId.compareAndSet(requestId, -1);
          }
        }

        @Override
        public void onNetworkError() {
          // Network failure also forwards "", so the page still loads with an empty code.
          Message message = Message.obtain();
          message.obj = "";
          resultHandler.sendMessage(message);

          if (liveReportId != null) {
            liveReportId.set(-1);
          }
        }

        @Override
        public void onError() {
          Message message = Message.obtain();
          message.obj = "";
          resultHandler.sendMessage(message);

          if (liveReportId != null) {
            liveReportId.set(-1);
          }
        }
      }, clientId, null);

      // The id is stored before sending, so even an immediate reply can match it.
      liveReportId.set(authCodeRequest.getId());

      RestSession restSession = RestSession.createSessionAndAuth();
      // If no session exists or the send is refused, the id is reset so a later loadUrl is not
      // blocked by the outstanding check.
      if (restSession == null || !restSession.sendRequest(authCodeRequest)) {
        liveReportId.set(-1);
        Logger3.error("[RC]ReportActivity", "restSession is " + (restSession == null ? "null" : "not null"));
      }
    } else if (loadState == LoadState.Loading) {
      if (webView != null) {
        g.a(webView);
        webView.loadUrl(url);
      }
    }

    if (SharedState.debugEnabled) {
      Logger3.info("[RC]ReportActivity", "enter reportActivity mLoadUrl=" + url);
    }
  }


  private static class ResultHandler extends android.os.Handler {
    private WeakReference<ReportActivity> activityRef;

    public ResultHandler(ReportActivity activity) {
      activityRef = new WeakReference<ReportActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      ReportActivity activity = activityRef.get();
      // Messages that arrive after the activity is gone or finishing are ignored.
      if (activity == null || activity.isFinishing()) {
        return;
      }

      // Every {authCode} is replaced, while the stored url keeps the placeholder; for example
      // "...code={authCode}" with "abc" becomes "...code=abc".
      String actualUrl = activity.url.replace("{authCode}", (String) msg.obj);

      // If the state left Loading in the meantime, for example after a lost connection, the error
      // screen stays.
      if (activity.loadState == LoadState.Loading) {
        if (activity.webView != null) {
          g.a(activity.webView);
          activity.webView.loadUrl(actualUrl);
        }
      }
    }
  }

  /**
   * Each state sets the WebView, the loading panel and the refresh button, which is disabled only
   * while Loading. ShowWebView leaves prompt and progress alone because their panel is hidden.
   */
  private void updateViewState() {
    if (loadState == LoadState.NoInternet) {
      webView.setVisibility(View.GONE);
      loadingLayout.setVisibility(View.VISIBLE);
      promptText.setText(R.string.report_no_connection);
      noInternetImage.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.GONE);
      headerView.setRightImageBtnEnabled(true);
    } else if (loadState == LoadState.GetDataError) {
      webView.setVisibility(View.GONE);
      loadingLayout.setVisibility(View.VISIBLE);
      promptText.setText(R.string.report_get_data_error);
      noInternetImage.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.GONE);
      headerView.setRightImageBtnEnabled(true);
    } else if (loadState == LoadState.Loading) {
      webView.setVisibility(View.GONE);
      loadingLayout.setVisibility(View.VISIBLE);
      promptText.setText("");
      noInternetImage.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);
      headerView.setRightImageBtnEnabled(false);
    } else if (loadState == LoadState.ShowWebView) {
      webView.setVisibility(View.VISIBLE);
      loadingLayout.setVisibility(View.GONE);
      headerView.setRightImageBtnEnabled(true);
    }
  }

  private class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (Objects.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
        // Only a loss of connection acts here; getting it back does not reload until the user taps
        // refresh.
        if (!NetworkUtils.isNetworkAvailable()) {
          loadState = LoadState.NoInternet;
          updateViewState();
        }
      } else if ("com.ixlevan.android.restapi.account.RestClientAPICompletion_NOTIFICATION".equals(intent.getAction())) {
        if (intent.getBooleanExtra("CLIENT_API_FETCH_DATA_IS_SUCCESS", false)) {
          // awaitingClientInfo is still true at this point, so an empty URL yields Loading and
          // startLoading runs again to read the newly stored URL.
          updateLoadState(false);
          updateViewState();
          if (loadState == LoadState.Loading) {
            startLoading();
          }
        } else {
          if (!NetworkUtils.isNetworkAvailable()) {
            loadState = LoadState.NoInternet;
          } else {
            loadState = LoadState.GetDataError;
          }
          updateViewState();
        }

        // Cleared after either outcome of any completion broadcast.
        awaitingClientInfo = false;
      }
    }
  }

  /**
   * Order of precedence: a finished page wins, then no network, then an empty URL with no fetch
   * pending, and Loading otherwise.
   */
  private void updateLoadState(boolean webViewLoadFinished) {
    if (webViewLoadFinished) {
      loadState = LoadState.ShowWebView;
    } else if (!NetworkUtils.isNetworkAvailable()) {
      loadState = LoadState.NoInternet;
    } else if (TextUtils.isEmpty(url) && !awaitingClientInfo) {
      loadState = LoadState.GetDataError;
    } else {
      loadState = LoadState.Loading;
    }
  }

  @Override
  public void onBackPressed() {
    // Back first steps through WebView history, and leaves the screen only when there is no
    // earlier page.
    if (webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
      registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
      finish();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    Handler handler = new Handler();
    // Each onStart sends the broadcast 500 ms later on the app context, even if the screen has
    // closed by then.
    handler.postDelayed(new Runnable() {
      public void run() {
        Intent goLoadFinishIntent = new Intent("com.ixlevan.android.intent.action.CURRENT_TAB_CHANGED_VIEW_LOADED");
        IxleVanApp.getAppContext().sendBroadcast(goLoadFinishIntent);
      }
    }, 500);
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (connectivityReceiver != null) {
      this.unregisterReceiver(connectivityReceiver);
    }
  }

  private void bindViews() {
    webView = (WebView) findViewById(R.id.load_webView);
    progressBar = (ProgressBar) findViewById(R.id.load_progressBar);
    loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
    promptText = (TextView) findViewById(R.id.prompt);
    headerView = (HeaderViewBase) findViewById(R.id.header);
    headerView.setLeftImageResScaleType();
    noInternetImage = (ImageView) findViewById(R.id.no_internet_img);
    headerView.setButtonsClickCallback(this);
    headerView.setText(R.string.menu_analytics_reports);
    headerView.setTitleLayoutOnClickListener(null);

    setTitle(R.string.menu_analytics_reports);

    WebSettings webSettings = webView.getSettings();
    // With no cache, every load, refresh included, fetches fresh report data.
    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    webSettings.setPluginState(WebSettings.PluginState.ON);
    webSettings.setLoadsImagesAutomatically(true);
    webSettings.setUseWideViewPort(true);
    webSettings.setBuiltInZoomControls(true);
    webSettings.setDomStorageEnabled(true);
    webView.requestFocus();

    setupWebViews();
  }

  private void setupWebViews() {

    webView.setWebViewClient(new WebViewClient() {

      @Override
      public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {

        Logger3.verbose("[RC]ReportActivity", " onReceivedSslError " + error.toString());
        super.onReceivedSslError(view, handler, error);
      }

      public boolean shouldOverrideUrlLoading(WebView viewOfUrl, String url) {
        // The first two prefixes load in this WebView. The third goes to a SENDTO app if one
        // resolves. Any other URL is left to the WebView by returning false.
        if (url.startsWith(getString(R.string.url_start_chars1)) || url.startsWith(getString(R.string.url_start_chars2))) {
          g.a(viewOfUrl);
          viewOfUrl.loadUrl(url);
          return true;
        } else if (url.startsWith(getString(R.string.url_start_chars3))) {
          Uri email = Uri.parse(url);
          Intent intent = new Intent(Intent.ACTION_SENDTO, email);
          int sizeOfApp = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size();
          if (sizeOfApp > 0) {
            try {
              startActivity(intent);
            } catch (Exception e) {
              Logger3.info("[RC]ReportActivity", "initWebViewListener(): open email app failed");
            }
          }
          // True is returned for the third prefix even when no app resolves, so the WebView never
          // loads such URLs itself.
          return true;
        }
        return false;
      }
      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The flag stays set until refresh, so later progress callbacks still report GetDataError.
        loadError = true;
        super.onReceivedError(view, errorCode, description, failingUrl);
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        // Progress at 80 or more counts as loaded, and this can run several times as progress
        // climbs, for example at 80 and again at 100, each time re-evaluating the state.
        if (newProgress >= 80) {
          updateLoadState(true);
          if (loadError) {
            loadState = LoadState.GetDataError;
          }

          updateViewState();
        }
      }
    });
  }

  @Override
  public void finish(){
    super.finish();

    // Runs on every finish, whether through back, the left button or a finish from loadUrl, and
    // stores tabState under "state".
    SharedPreferences sharedPref = getSharedPreferences("com.ixlevan.android.main_menu_state", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putString("state", tabState);
    editor.apply();

  }

  @Override
  public void onRightButtonClick() {
    FlurryEvents.logEventWithDefaults("Refresh Reports");
    // Refresh clears the error and the outstanding id, so loadUrl's check for an outstanding
    // request does not end the activity.
    loadError = false;
    if (liveReportId != null) {
      liveReportId.set(-1);
    }

    startLoading();
  }

  @Override
  public void onRightSecondButtonClick() {}

  @Override
  public void onLeftSecondButtonClick() {}

  @Override
  public void onTitleClick() {}

  @Override
  public void onLeftButtonClick() {
    finish();
  }
}
