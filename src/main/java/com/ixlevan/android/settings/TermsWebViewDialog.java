/*
 * Shows a full-screen dialog with one of three terms documents, chosen by DialogType, and records
 * whether the user accepts or declines it. onCreate sets up the header and buttons, then
 * loadContent attaches a FallbackWebViewClient. That client's constructor checks on a background
 * thread whether the remote document answers with HTTP 200. The result is posted to the main
 * thread, which either loads the page in the WebView or renders a bundled copy through
 * showLocalHtml. The type, fixed at construction, selects the header text, the document source and
 * which accept, decline and back actions run.
 */
package com.ixlevan.android.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.locale.LocaleManager;
import com.lorsatec.android.logging.DebugLogger;
import com.lorsatec.android.logging.Logger;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.PhoneNumberUtils2;
import com.ixlevan.android.utils.AppUtils;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.eula.Eula;
import com.ixlevan.eula.Term;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.lang.StringUtils;

/**
 * Acts as its own header button callback; only the back button does anything.
 */
public class TermsWebViewDialog extends AlertDialog implements HeaderViewBase.HeaderButtons {

    private static final String TAG = "[RC]WebViewDialog";
    /**
     * Used for both the connect and the read timeout of the reachability check, so a silent server
     * can delay the fallback by up to 30 s connecting plus 30 s waiting for a response.
     */
    private static final int CHECK_TIMEOUT_MS = 30000;
    private Button acceptButton;
    private Button declineButton;
    /**
     * The context passed in, used for strings, brand lookups and the bundled document; the
     * follow-up alerts use getContext() instead.
     */
    private Context context;
    private WebView webView;
    private ProgressBar progressBar;
    private TextView retryText;

    /**
     * Controls both whether back or outside taps cancel the dialog and whether the header's left
     * image is shown.
     */
    private boolean cancelable;
    private DialogType type;

    /**
     * Each constant picks the header title, where loadContent gets the URL, which bundled Term
     * showLocalHtml uses, and which accept and decline handlers run.
     */
    enum DialogType {
        EULA,
        TOS_911,
        VOIP_911
    }

    /**
     * Only stores the arguments; the layout and loading wait for onCreate.
     */
    public TermsWebViewDialog(Context context, DialogType type,boolean cancelable) {
        super(context, R.style.full_screen_dialog);
        this.type = type;
        this.cancelable = cancelable;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_web_view);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setCancelable(cancelable);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        setupHeader((HeaderViewBase) findViewById(R.id.header));

        //Accept/Decline
        declineButton = (Button) findViewById(R.id.btnDecline);
        g.a(declineButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeclineClicked();
            }
        });
        acceptButton = (Button) findViewById(R.id.btnAccept);
        g.a(acceptButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAcceptClicked();
            }
        });

        //Web
        retryText = (TextView) findViewById(R.id.txtRetry);
        webView = (WebView) findViewById(R.id.viewBrowser);
        WebSettings settings = webView.getSettings();
        // With no cache, every opening or retry fetches the document fresh rather than showing a
        // stored copy; scripts stay disabled.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(false);
        settings.setLoadsImagesAutomatically(true);

        // Starts the reachability check; the WebView shows nothing from this load until the
        // check's result reaches the main thread.
        loadContent();

        //retry
        g.a(retryText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryLoad();
            }
        });
    }

    private void setupHeader(HeaderViewBase headerViewBase) {
        if (type == DialogType.EULA) {
            headerViewBase.setText(R.string.eula_dialog_title);
        } else {
            headerViewBase.setText(R.string.branded_emergency_disclaimer_title);
            // The accessible title is built from the same string through
            // PhoneNumberUtils2.spaceOutDigits, so it differs from the visible text.
            headerViewBase.setTitleContentDescription(
                    PhoneNumberUtils2.spaceOutDigits(context.getString(R.string.branded_emergency_disclaimer_title)));
        }

        // The left image appears only for cancelable dialogs.
        headerViewBase.setLeftImageVisible(cancelable);
        headerViewBase.setButtonsClickCallback(this);
        // A null listener leaves taps on the title with no effect.
        headerViewBase.setTitleLayoutOnClickListener(null);
    }

    /**
     * Hides the WebView so the old content is not visible while the new client re-runs the
     * reachability check.
     */
    private void retryLoad() {
        webView.setVisibility(View.INVISIBLE);
        retryText.setVisibility(View.GONE);

        loadContent();
    }

    private void onAcceptClicked() {
        if (type == DialogType.EULA) {
            acceptEula();
        } else if (type == DialogType.TOS_911) {
            acceptEmergencyTos();
        } else if (type == DialogType.VOIP_911) {
            acceptVoipEmergency();
        }
    }

    private void onDeclineClicked() {
        if (type == DialogType.EULA) {
            declineEula();
        } else if (type == DialogType.TOS_911) {
            declineEmergencyTos();
        } else if (type == DialogType.VOIP_911) {
            declineVoipEmergency();
        }
    }

    /**
     * Each call builds a new client, which starts its own check at once. VOIP_911 passes an empty
     * URL, so isUrlReachable returns false immediately and the bundled copy is always shown. An
     * empty TOS_911 URL sets no client at all and closes the dialog with a notice instead.
     */
    private void loadContent() {
        if (type == DialogType.EULA) {
            String url = RcmProviderHelper.getEula(getContext());
            webView.setWebViewClient(new FallbackWebViewClient(url));
        } else if (type == DialogType.TOS_911) {
            String url = RcmProviderHelper.getEmergencyDisclaimer(getContext());
            if (StringUtils.isEmpty(url)) {
                showTosUnavailableDialog();
            } else {
                webView.setWebViewClient(new FallbackWebViewClient(url));
            }
        } else if (type == DialogType.VOIP_911) {
            webView.setWebViewClient(new FallbackWebViewClient(""));
        }
    }

    /**
     * Picks the bundled document by brand, language and term. The brand falls back to the default
     * brand when the stored one is empty, and the language is the current locale's language code.
     * If the loader returns nothing, a plain placeholder message is shown. Both buttons are
     * enabled so the user can still answer when the remote page failed.
     */
    private void showLocalHtml() {
        webView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        String bandId = UserInfoUtils.getBrandId2(context);
        if (TextUtils.isEmpty(bandId)) {
            bandId = UserInfoUtils.getDefaultBrandId();
        }
        String language = LocaleManager.getInstance().getCurrentLocale().getLanguage();
        // The default only matters if type matched none of the branches below.
        Term term = Term.EMERGENCY_CALLING;
        if (type == DialogType.EULA) {
            term = Term.EULA;
        } else if (type == DialogType.TOS_911) {
            term = Term.EMERGENCY_CALLING;
        } else if (type == DialogType.VOIP_911) {
            term = Term.VOIP_EMERGENCY_CALLING;
        }
        Logger.warn(TAG, "Use local html to show content " + bandId + " Lib lang " + language + " " + term.toString());
        String content = Eula.loadEula(context, bandId, language, term);
        if (TextUtils.isEmpty(content)) {
            content = "Cannot find the file.";
        }

        g.a(this.webView);
        // The term's name is used as the base URL; no history URL is recorded.
        this.webView.loadDataWithBaseURL(term.toString(), content, "text/html; charset=UTF-8", null, null);
        acceptButton.setEnabled(true);
        declineButton.setEnabled(true);
    }

    /**
     * Called only after a remote page finished without error. Although it shows the progress bar,
     * onPageFinished hides it again right after.
     */
    private void showLoadingState() {
        webView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        retryText.setVisibility(View.GONE);
        acceptButton.setEnabled(true);
        declineButton.setEnabled(true);
    }

    @Override
    public void onTitleClick() {

    }

    @Override
    public void onLeftButtonClick() {

    }

    @Override
    public void onRightButtonClick() {

    }

    /**
     * Only the emergency types close on the header's back button; the EULA dialog ignores it, in
     * line with createEulaDialog making it non-cancelable.
     */
    @Override
    public void onBackButtonClick() {
        if (type == DialogType.TOS_911) {
            dismiss();
        } else if (type == DialogType.VOIP_911) {
            dismiss();
        }
    }

    @Override
    public void onExtraButtonClick() {

    }

    /**
     * Chooses VOIP_911 when emergency calling is usable, otherwise TOS_911; the dialog is returned
     * unshown.
     */
    public static Dialog createEmergencyDialog(Context context,boolean cancelable) {
        TermsWebViewDialog dialog;
        if (AppUtils.canUseEmergencyCalling(context)) {
            Logger.info(TAG, "Launching Voip 911 dialog...");
            dialog = new TermsWebViewDialog(context, DialogType.VOIP_911,cancelable);
        } else {
            Logger.info(TAG, "Launching 911 dialog...");
            dialog = new TermsWebViewDialog(context, DialogType.TOS_911,cancelable);
        }
        return dialog;
    }

    /**
     * The EULA dialog is always non-cancelable, so it can only close through acceptance.
     */
    public static Dialog createEulaDialog(Context context) {
        Logger.info(TAG, "Launching EULA dialog...");
        return new TermsWebViewDialog(context, DialogType.EULA,false);
    }

    /**
     * Each instance owns one URL and one reachability check. pageLoaded and hasError are read and
     * written only on the main thread, in WebView callbacks and in the runnable posted by the
     * check.
     */
    class FallbackWebViewClient extends WebViewClient {
        private String url;
        private Handler handler;
        private boolean pageLoaded;
        private boolean hasError;

        public FallbackWebViewClient(String url) {
            this.url = url;
            handler = new Handler(Looper.getMainLooper());
            // loadContent attaches this client right after constructing it, on the main thread.
            // Because the check's result is posted back to that thread, the client is already
            // attached before loadUrl or the fallback runs.
            checkUrlAndLoad();
        }

        private void checkUrlAndLoad() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final boolean reachable = isUrlReachable();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (reachable) {
                                g.a(webView);
                                webView.loadUrl(url);
                            } else {
                                showFallback();
                            }
                        }
                    });
                }
            }).start();
        }

        /**
         * Makes a single uncached request to the URL. An empty URL returns false without touching
         * the network.
         */
        private boolean isUrlReachable() {
            if (StringUtils.isEmpty(url)) {
                return false;
            }
            HttpURLConnection connection = null;
            try {
                URL urlObject = new URL(url);
                connection = (HttpURLConnection) urlObject.openConnection();
                connection.setUseCaches(false);
                connection.setConnectTimeout(CHECK_TIMEOUT_MS);
                connection.setReadTimeout(CHECK_TIMEOUT_MS);
                g.a((URLConnection) connection);
                int responseCode;
                try {
                    responseCode = connection.getResponseCode();
                    g.c(connection);
                } catch (IOException e) {
                    g.a(connection, e);
                    throw e;
                }
                // Only 200 counts as reachable. Any other code, such as 404 or a redirect the
                // connection does not follow itself, is logged and treated as unreachable.
                if (responseCode == 200) {
                    return true;
                }
                Logger.info(TAG, "URL:" + url + " status code:" + responseCode);
            } catch (Exception e) {
                Logger.errorWithStack(TAG, "check url error", e);
            } finally {
                // Frees the connection whether the check succeeded or failed.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return false;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Shows the bundled copy; the default super behaviour cancels the load, so the page
            // with the certificate error is not displayed.
            Logger.verbose(TAG, " onReceivedSslError " + error.toString());
            showFallback();
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The WebResourceError getters need API 23, so older devices, and a null error, get
            // only a generic log line.
            if (error != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    Logger.error(TAG, "onReceivedError, error:" + error.getErrorCode() + "description:" + error.getDescription());
                } catch (Exception e) {
                    Logger.errorWithStack(TAG, "onReceivedError exception", e);
                }
            } else {
                Logger.error(TAG, "onReceivedError");
            }
            // This callback can fire for any failed resource, not only the main page; only a
            // main-frame failure switches to the local copy.
            if (request.isForMainFrame()) {
                showFallback();
            }

            super.onReceivedError(view, request, error);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.error(TAG, "onReceivedError on " + failingUrl + " code:" + errorCode+"description:"+description);
            if (url.equals(failingUrl)) {
                showFallback();
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * hasError is set before the local copy loads, so the onPageFinished that follows that
         * load neither counts as success nor calls showLoadingState. VOIP_911 logs no failure
         * event because it always shows the local copy.
         */
        private void showFallback() {
            hasError = true;
            showLocalHtml();
            if (type == DialogType.EULA) {
                FlurryEvents.logLoginDocRenderFailure();
            } else if (type == DialogType.TOS_911) {
                FlurryEvents.logEmergencyDocRenderFailure();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            g.a(this, view, url);
            Logger.info(TAG, "onPageFinished on " + url);
            pageLoaded = true;
            if (!hasError) {
                showLoadingState();
                if (type == DialogType.EULA) {
                    FlurryEvents.logLoginDocSuccess();
                }
            }
            // Clearing the flag lets a later page finish in this client be judged on its own.
            hasError = false;
            progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (pageLoaded && url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                view.getContext().startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Stores acceptance under the current brand id before closing the dialog.
     */
    private void acceptEula() {
        GeneralSettings.getInstance().acceptTos(UserInfoUtils.getBrandId2(getContext()));
        dismiss();
        FlurryEvents.logEulaAccept();
    }

    /**
     * Only the notice is dismissed by its OK button; the non-cancelable terms dialog stays open,
     * so the user is returned to it.
     */
    private void declineEula() {
        Logger.warn(TAG, "EULA: The user selected Decline");
        AppAlertDialog.createKeyBlockingBuilder(getContext())
                .setTitle(R.string.tos_declined_dialog_title)
                .setMessage(R.string.tos_declined_dialog_message)
                .setIcon(R.drawable.symbol_exclamation).setPositiveButton(R.string.dialog_btn_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
        FlurryEvents.logEulaDecline();
    }

    private void acceptEmergencyTos() {
        Logger.info(TAG, "911 disclaimer dialog, user : Accept");
        GeneralSettings.getInstance().setTos911Accepted(true, UserInfoUtils.getBrandId2(getContext()));
        dismiss();
        FlurryEvents.logEmergencyDisclaimerAccept();
    }

    private void acceptVoipEmergency() {
        Logger.info(TAG, "Voip 911 disclaimer dialog, user : Accept");
        GeneralSettings.getInstance().setVoipE911State(true, UserInfoUtils.getBrandId2(getContext()));
        dismiss();
        FlurryEvents.logEmergencyDisclaimerAccept();
    }

    /**
     * Records the decline, then shows a non-cancelable notice. Its OK handler's dismiss() resolves
     * to this terms dialog, because the listener has no dismiss of its own, unlike declineEula's
     * dialog.dismiss().
     */
    private void declineEmergencyTos() {
        Logger.info(TAG, "911 disclaimer dialog, user : Decline");
        GeneralSettings.getInstance().setTos911Accepted(false, UserInfoUtils.getBrandId2(getContext()));
        AppAlertDialog.createKeyBlockingBuilder(getContext())
                .setTitle(R.string.branded_emergency_disclaimer_dlg_voip_calling_title)
                .setMessage(R.string.branded_emergency_disclaimer_dlg_voip_calling_message)
                .setIcon(R.drawable.symbol_exclamation).setCancelable(false).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DebugLogger.verbose(TAG, "911 disclaimer VoIP calling dialog, user : Decline");
                        dismiss();
                    }
                }).create().show();
        FlurryEvents.logEmergencyDisclaimerDecline();
    }

    /**
     * Writes the same flag as declineEmergencyTos, with a different message, and closes the terms
     * dialog once OK is pressed.
     */
    private void declineVoipEmergency() {
        Logger.info(TAG, "Voip 911 disclaimer dialog, user : Decline");
        GeneralSettings.getInstance().setTos911Accepted(false, UserInfoUtils.getBrandId2(getContext()));
        AppAlertDialog.createKeyBlockingBuilder(getContext())
                .setTitle(R.string.branded_emergency_disclaimer_dlg_voip_calling_title)
                .setMessage(R.string.voip_emergency_disclaimer_dlg_voip_calling_message)
                .setIcon(R.drawable.symbol_exclamation).setCancelable(false).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DebugLogger.verbose(TAG, "911 disclaimer VoIP calling dialog, user : Decline");
                        dismiss();
                    }
                }).create().show();
        FlurryEvents.logEmergencyDisclaimerDecline();
    }

    /**
     * Reached from loadContent during onCreate. Posting lets onCreate return before dismiss runs,
     * and the notice then replaces the terms dialog.
     */
    private void showTosUnavailableDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dismiss();
                AppAlertDialog.createKeyBlockingBuilder(getContext())
                        .setTitle(R.string.tos_declined_dialog_emergency_title)
                        .setMessage(R.string.tos_not_available_message)
                        .setIcon(R.drawable.symbol_exclamation).setPositiveButton(R.string.dialog_btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        });
    }

    /**
     * For window-state-change events, this returns true without calling super, so the default text
     * population is skipped. All other events get the default handling.
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || super.dispatchPopulateAccessibilityEvent(event);
    }
}
