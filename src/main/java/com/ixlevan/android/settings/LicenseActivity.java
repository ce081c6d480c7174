/*
 * Shows the bundled software license page from the app assets in a WebView under a header. The
 * header back and the hardware back both close the screen and record which path was used. The
 * WebView becomes visible once loading progress reaches 80.
 */
package com.ixlevan.android.settings;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.ixlevan.android.R;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

public class LicenseActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.licence_layout);
        HeaderViewBase headerView = (HeaderViewBase) findViewById(R.id.header);
        headerView.setButtonsClickCallback(this);
        headerView.setTitleLayoutOnClickListener(null);
        loadLicenses();
    }

    /**
     * Configures the WebView with JavaScript on and cache-first loading, starts loading the asset
     * file, and then installs the progress listener.
     */
    private void loadLicenses() {
        webView = (WebView) findViewById(R.id.load_webView);
        ((HeaderViewBase) findViewById(R.id.header)).setButtonsClickCallback(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webView.requestFocus();
        g.a(webView);
        // The page comes from the APK assets, so loading it needs no network.
        webView.loadUrl("file:///android_asset/software_licenses.html");
        setupProgressListener();
    }

    private void setupProgressListener() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Below 80 the WebView keeps its layout visibility; from 80 on, each progress
                // report sets it visible again, which has no further effect.
                if (newProgress >= 80) {
                    webView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Hardware back closes the screen at once, without walking WebView history, after recording
     * the dismiss method.
     */
    @Override
    public void onBackPressed() {
        registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
        super.onBackPressed();
    }

    /**
     * Header buttons other than back do nothing here.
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
     * Records the header back as the dismiss method and then finishes.
     */
    @Override
    public void onBackButtonClick() {
        registerListener(GoBackTracker.DismissMethod.BACK);
        finish();
    }
}
