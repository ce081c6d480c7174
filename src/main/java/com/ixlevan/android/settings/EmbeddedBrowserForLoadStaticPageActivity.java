/*
 * Shows a web page, whose URL and title come from intent extras, in a WebView with a loading and
 * retry overlay. onCreate reads the extras, and initViews builds a PageWebViewClient. That
 * client's constructor checks on a background thread that the URL answers HTTP 200. If it does,
 * the URL loads on the main thread; if not, HTML for the EULA term from Eula.loadEula is shown
 * instead. resolveViewState picks a ViewState from the network and the link, updateViewState turns
 * it into view visibilities, and onPageFinished switches to SHOW_WEBVIEW once any page, remote or
 * fallback, has loaded.
 */
package com.ixlevan.android.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.locale.LocaleManager;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.eula.Eula;
import com.ixlevan.eula.Term;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class EmbeddedBrowserForLoadStaticPageActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {

    private static final String TAG = "[RC]EmbeddedBrowserForLoadStaticPageActivity";
    private WebView webView;
    private ProgressBar progressBar;
    private RelativeLayout loadingLayout;
    private TextView promptView;
    private TextView retryText;
    private String embeddedLink, pageTitle;
    private boolean dataLoaded = false;
    /**
     * Written by resolveViewState and by onPageFinished, and read only by updateViewState. It
     * stays null until the first resolveViewState call.
     */
    private ViewState viewState;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.embeded_browser_layout);
        Intent intent = getIntent();
        // Either extra may be null. A null or malformed link makes the client's reachability check
        // fail, so the local fallback page is shown.
        embeddedLink = intent.getStringExtra("embededBrowserLink");
        pageTitle = intent.getStringExtra("embededBrowserTitle");
        setTitle(pageTitle);
        // initViews already creates a PageWebViewClient and starts its check. Its result is posted
        // to the main looper, so it runs only after onCreate has returned.
        initViews();
        dataLoaded = false;
        Logger3.info(TAG, "enter reportActivity");

        // The state must be resolved before updateViewState, which only reads viewState.
        resolveViewState(false);
        updateViewState();
    }

    /**
     * A null viewState matches no branch and leaves every view as it is. SHOW_WEBVIEW does not
     * touch progressBar or promptView, because hiding loadingLayout hides them.
     */
    private void updateViewState() {
        if (viewState == ViewState.NO_INTERNET || viewState == ViewState.GET_DATA_ERROR) {
            webView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the prompt's space in the layout, so the retry text
            // stays where it is.
            promptView.setVisibility(View.INVISIBLE);
            retryText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else if (viewState == ViewState.LOADING) {
            webView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            promptView.setText(R.string.report_loading);
            promptView.setVisibility(View.VISIBLE);
            retryText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else if (viewState == ViewState.SHOW_WEBVIEW) {
            webView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            retryText.setVisibility(View.GONE);
        }
    }

    /**
     * The order of checks matters: the network is tested before the link. For example, with no
     * network the state is NO_INTERNET even for an empty link. With the network up, an empty link
     * while dataLoaded is false gives GET_DATA_ERROR, and anything else gives LOADING. Passing
     * true skips all checks and forces SHOW_WEBVIEW, as onPageFinished does.
     */
    private void resolveViewState(boolean notGetData) {
        if (notGetData) {
            viewState = ViewState.SHOW_WEBVIEW;
        } else if (!NetworkUtils.isNetworkAvailable()) {
            viewState = ViewState.NO_INTERNET;
        } else {
            if (TextUtils.isEmpty(embeddedLink) && !dataLoaded) {
                viewState = ViewState.GET_DATA_ERROR;
            } else {
                viewState = ViewState.LOADING;
            }
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
        // Records the hardware back key as the dismiss method, as onBackButtonClick does for the
        // header back button.
        registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Handler() binds to the looper of the calling thread, which is the main thread in
        // onStart. The broadcast is therefore sent on the main thread 500 ms later, on every
        // start, including a return from the background.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.ixlevan.android.intent.action.CURRENT_TAB_CHANGED_VIEW_LOADED");
                Context context = IxleVanApp.getAppContext();
                context.sendBroadcast(intent);
            }
        }, 500);
    }

    private void initViews() {
        webView = (WebView) findViewById(R.id.load_webView);
        progressBar = (ProgressBar) findViewById(R.id.load_progressBar);
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        promptView = (TextView) findViewById(R.id.prompt);
        HeaderViewBase mHeader = (HeaderViewBase) findViewById(R.id.header);
        retryText = (TextView) findViewById(R.id.txtRetry);
        // Retry first resolves and shows the state, then sets a new client. The new client's
        // constructor starts a fresh reachability check and load, whatever state was resolved. The
        // old client's thread is not stopped.
        g.a(retryText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resolveViewState(false);
                updateViewState();
                webView.setWebViewClient(new PageWebViewClient(embeddedLink));
            }
        });


        mHeader.setButtonsClickCallback(this);
        mHeader.setTitleLayoutOnClickListener(null);
        mHeader.setNameText(pageTitle);

        // No cache and no JavaScript, so each load fetches the page again and scripts in it do not
        // run.
        WebSettings settings = webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(false);
        settings.setLoadsImagesAutomatically(true);
        webView.requestFocus();
        // This runs before onCreate resolves any state, so a load starts even when there is no
        // network. The failed check then shows the local fallback.
        webView.setWebViewClient(new PageWebViewClient(embeddedLink));

    }

    @Override
    public void onLeftButtonClick() {

    }

    @Override
    public void onTitleClick() {

    }

    @Override
    public void onRightButtonClick() {

    }

    @Override
    public void onRightSecondButtonClick() {

    }

    @Override
    public void onBackButtonClick() {
        registerListener(GoBackTracker.DismissMethod.BACK);
        finish();
    }

    /**
     * LOADING and the two error states keep the overlay up; only SHOW_WEBVIEW reveals the WebView.
     */
    private enum ViewState {
        LOADING, NO_INTERNET, GET_DATA_ERROR, SHOW_WEBVIEW
    }

    /**
     * Each instance checks and loads the one URL given to its constructor and reports back to the
     * activity's views.
     */
    class PageWebViewClient extends WebViewClient {
        private String url;
        private Handler handler;
        /**
         * Set on the first finished page and never reset, so shouldOverrideUrlLoading lets the
         * initial load's navigation proceed and sends later navigation outward.
         */
        private boolean pageFinished;
        private boolean hasError;

        public PageWebViewClient(String url) {
            this.url = url;
            // Bound to the main looper so that results from the worker thread can touch views.
            handler = new Handler(Looper.getMainLooper());
            checkUrlAndLoad();
        }

        /**
         * Starts a new thread on each call, with no cancellation. Whether it loads the URL or
         * falls back is decided on the main thread.
         */
        private void checkUrlAndLoad() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final boolean success = isUrlReachable();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                g.a(webView);
                                webView.loadUrl(url);
                            } else {
                                showLocalFallback();
                            }
                        }
                    });
                }
            }).start();
        }

        /**
         * Returns true only when the response code is 200. Any other code, for example 404, is
         * logged and gives false. Any exception also gives false, including a null or malformed
         * URL, a non-HTTP scheme failing the cast, or an I/O failure.
         */
        private boolean isUrlReachable() {
            HttpURLConnection connection = null;
            try {
                URL urlObject = new URL(url);
                connection = (HttpURLConnection) urlObject.openConnection();
                // Matches LOAD_NO_CACHE, so the check reflects the server's current answer.
                connection.setUseCaches(false);
                g.a((URLConnection) connection);

                int code;
                try {
                    code = connection.getResponseCode();
                    g.c(connection);
                } catch (IOException e) {
                    g.a(connection, e);
                    // Rethrown so the outer catch logs it and the method returns false.
                    throw e;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    Logger3.info(TAG, "URL:" + url + " status code:" + code);
                } else
                    return true;
            } catch (Exception e) {
                Logger3.errorWithStack(TAG, "check url error", e);

            } finally {
                // Runs on every path, including the early return true.
                if (connection != null)
                    connection.disconnect();
            }
            return false;
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            Logger3.verbose(TAG, " onReceivedSslError " + error.toString());
            showLocalFallback();
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // getErrorCode and getDescription exist only from API 23, so older devices log a bare
            // message.
            if (error != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    Logger3.error(TAG, "onReceivedError, error:" + error.getErrorCode() + "description:" + error.getDescription());
                } catch (Exception e) {
                    Logger3.errorWithStack(TAG, "onReceivedError exception", e);
                }
            } else
                Logger3.error(TAG, "onReceivedError");
            // This callback falls back only when the failing request is for the main frame.
            if (request != null && request.isForMainFrame())
                showLocalFallback();
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger3.error(TAG, "onReceivedError on " + failingUrl + " code:" + errorCode + "description:" + description);
            if (url.equals(failingUrl))
                showLocalFallback();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * The fallback always uses Term.EULA, whatever page was requested. The brand falls back to
         * the default brand when getBrandId2 gives an empty value, and the language is the current
         * locale's. If Eula.loadEula returns empty HTML, a plain message is shown instead. Making
         * the WebView visible here does not hide the overlay; that happens in onPageFinished.
         */
        private void showLocalFallback() {
            webView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            String brandId = UserInfoUtils.getBrandId2(EmbeddedBrowserForLoadStaticPageActivity.this);
            if (TextUtils.isEmpty(brandId))
                brandId = UserInfoUtils.getDefaultBrandId();
            String language = LocaleManager.getInstance().getCurrentLocale().getLanguageCode();
            Term term = Term.EULA;
            Logger3.warn(TAG, "Use local html to show content " + brandId + " Lib lang " + language + " " + term.toString());
            String html = Eula.loadEula(EmbeddedBrowserForLoadStaticPageActivity.this, brandId, language, term);
            if (TextUtils.isEmpty(html))
                html = "Cannot find the file.";
            g.a(webView);
            // term.toString() serves as the base URL for relative links, and the history URL is
            // left null.
            webView.loadDataWithBaseURL(term.toString(), html, "text/html; charset=UTF-8", null, null);

            FlurryEvents.logStaticPageLocalFallback();
        }

        /**
         * Runs for both remote and fallback pages, so the loaded event is logged after a fallback
         * too. hasError overrides the forced SHOW_WEBVIEW with GET_DATA_ERROR and is then cleared
         * for the next page.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            g.a(this, view, url);
            Logger3.info(TAG, "onPageFinished on " + url);
            pageFinished = true;
            if (!hasError) {
                FlurryEvents.logStaticPageLoaded();
            }
            resolveViewState(true);
            if (hasError)
                viewState = ViewState.GET_DATA_ERROR;
            updateViewState();
            hasError = false;
            super.onPageFinished(view, url);
        }

        /**
         * Before the first page finishes it returns false, so the WebView follows the initial
         * load's redirects itself. After that, every navigation goes to an external ACTION_VIEW
         * activity. It returns true even when none is found, so such a link does nothing.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (pageFinished && url != null) {
                Context context = view.getContext();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger3.errorWithStack(TAG, "no activity for url " + url, e);
                }
                return true;
            }
            return false;
        }
    }
}
