/*
 * Shows a tappable warning banner for the app's network and VoIP condition, and explains that
 * condition in a dialog when tapped. While attached to a window, it listens for six VoIP, SIP,
 * configuration and network broadcasts, and each one re-runs updateState. updateState picks one of
 * four modes, or hides the banner, from the network type, survival mode, call status and VoIP
 * state. Each apply method sets the icon, title, offlineMode and shared app flags, and records the
 * wanted visibility in bannerVisibility. A click reads offlineMode and the cached voipState to
 * choose the dialog text.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.parklocations.ParkLocationStore;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.RCMBanner;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.voip.VoipAvailability;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Implements RCMBanner.Banner so a banner host can read its type and wanted visibility, set its
 * visibility and register for visibility changes.
 */
public class RCMOfflineVoipView extends LinearLayout implements RCMBanner.Banner {

    /**
     * Kept from construction so onAttachedToWindow can run the first updateState; broadcasts
     * supply their own context instead.
     */
    private Context context;
    private TextView titleView;
    private ImageView iconView;

    private RCMBanner.VisibilityChangeListener visibilityChangeListener;

    // banner visibility, assume 0, means visible
    private int bannerVisibility;

    // voip state
    private int voipState;

    /**
     * mode of this view, valid modes are
     * 0 -- Offline Mode
     * 1 -- VoIP Unavailable Mode
     * 2 -- VoIP Only Mode
     * 3 -- Call and Message Mode
     */
    private int offlineMode = 0;

    // title and content
    private int titleRes;
    /**
     * Set by showNotification just before showDialog reads them, so they only hold the text of the
     * most recent dialog.
     */
    private int textRes;

    public RCMOfflineVoipView(Context context) {
        super(context);
        init(context, null);
    }

    public RCMOfflineVoipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RCMOfflineVoipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Shared by all three constructors; inflates the layout into this LinearLayout and keeps the
     * icon and title views that the apply methods change.
     */
    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        View rootView = inflate(context, R.layout.offline_voip_view, this);
        iconView = (ImageView) rootView.findViewById(R.id.banner_icon);
        titleView = (TextView) rootView.findViewById(R.id.banner_title);

        // The listener is attached to the inflated root, so a tap anywhere on the banner opens the
        // dialog for whichever mode the last updateState chose.
        g.a(rootView, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger3.error("[RC]RCMOfflineVoipView", "On Click Listener...");
                showNotification(context);
            }
        });
    }

    /**
     * Show notifications to users.
     */
    private void showNotification(final Context context) {
        // offlineMode is only ever set to 0 through 3 by the apply methods, so one of these cases
        // always matches.
        switch (offlineMode) {
            case 0:
                FlurryEvents.logEventWithNamedParam("Interact With In-App Notification",
                        "Notification Type", "Offline");
                titleRes = R.string.offline_title;
                textRes = R.string.offline_text;
                showDialog(context);
                break;
            case 1:
                FlurryEvents.logEventWithNamedParam("Interact With In-App Notification",
                        "Notification Type", "VoIP Unavailable");
                titleRes = R.string.voip_unavailable_title;
                // voipState is the value cached by the last updateState, not a fresh query. For
                // example, voipState 2 on a tablet using Wi-Fi gives the tablet blocking text,
                // while on a phone it gives the general blocking text.
                if (voipState == 1) {
                    textRes = R.string.voip_unavailable_content;
                } else {
                    if (ActivityUtils.isTablet() && !NetworkUtils.isCellularNetwork(context)) {
                        // if network connectiviy is wifi/ethernet, we cannot use
                        // cellular calls.
                        textRes = R.string.voip_unavailable_content_blocking_tablet;
                    } else {
                        textRes = R.string.voip_unavailable_content_blocking;
                    }
                }
                showDialog(context);
                break;
            case 2:
                FlurryEvents.logEventWithNamedParam("Interact With In-App Notification",
                        "Notification Type", "VoIP Only Mode");
                titleRes = R.string.voip_only_title;
                textRes = R.string.voip_only_text;
                showDialog(context);
                break;
            // Unlike the other three modes, no analytics event is logged here.
            case 3:
                titleRes = R.string.call_and_message_mode_title;
                textRes = R.string.call_and_message_mode_text;
                showDialog(context);
                break;
        }
    }

    /**
     * Builds a key-blocking alert from titleRes and textRes, so callers must set both first; the
     * OK button only dismisses it.
     */
    private void showDialog(final Context context) {
        AppAlertDialog.createKeyBlockingBuilder(context)
                .setTitle(titleRes)
                .setMessage(textRes)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Computing the state before registering makes the banner match current conditions even if
        // no broadcast arrives.
        updateState(context);
        // Created lazily because onDetachedFromWindow nulls it, so each attach registers a fresh
        // receiver.
        if (receiver == null) {
            receiver = new StateChangeReceiver();
        }
        IntentFilter filter = new IntentFilter("com.ixlevan.android.intent.action.ACTION_VOIP_REGISTER");
        filter.addAction("com.ixlevan.android.intent.action.ACTION_SIP_REGISTER");
        filter.addAction("com.ixlevan.android.intent.action.VoIPCallingChange");
        filter.addAction("com.ixlevan.android.intent.action.VOIP_CONFIGURATION_CHANGED");
        filter.addAction("com.ixlevan.android.intent.action.ACTION_PAS_DOWN");
        filter.addAction("com.ixlevan.android.intent.action.NETWORK_STATE_CHANGED");
        getContext().registerReceiver(receiver, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch logs that instead of failing the detach.
        try {
            if (receiver != null) {
                getContext().unregisterReceiver(receiver);
                receiver = null;
            }
        } catch (Exception e) {
            Logger3.error("[RC]RCMOfflineVoipView", "onDetachedFromWindow(): " + e.getMessage());
        }
    }

    private StateChangeReceiver receiver;

    /**
     * With no network, the banner always shows offline mode. In survival mode, voipState 4 gives
     * offline, 1 or 2 give VoIP unavailable, and any other value gives call-and-message. Outside
     * survival mode during a call, 1 through 4 give offline and any other value gives VoIP only.
     * With no call, 1 or 2 give VoIP unavailable, and anything else hides the banner. For example,
     * not in survival mode, in a call, with voipState 3, the banner shows offline mode.
     */
    private void updateState(Context context) {
        NetworkUtils.NetworkType type = NetworkUtils.getNetworkType();
        if (type == NetworkUtils.NetworkType.NONE) {
            applyOfflineMode();
        } else {
            boolean isSurvivalMode = IxleVanApp.isSurvivalMode();
            boolean inCallOrConference = IxleVanApp.isInCallOrConference();
            // call VoipAvailability to check voip state.
            voipState = VoipAvailability.getVoipState(context);
            if (isSurvivalMode) {
                if (voipState == 4) {
                    applyOfflineMode();
                } else {
                    if (voipState == 1 || voipState == 2) {
                        // voip not available in survival mode
                        applyVoipUnavailableMode();
                    } else {
                        applyCallAndMessageMode();
                    }
                }
            } else {
                if (inCallOrConference) {
                    if (voipState == 1 || voipState == 2 || voipState == 3 || voipState == 4) {
                        applyOfflineMode();
                    } else {
                        applyVoipOnlyMode();
                    }
                } else {
                    if (voipState == 1 || voipState == 2) {
                        applyVoipUnavailableMode();
                    } else {
                        // This hiding path leaves the icon, title and offlineMode as the last mode
                        // set them; only the visibility and the shared flags change.
                        ParkLocationStore.getInstance().setUpdating(false);
                        // hide the banner
                        bannerVisibility = View.GONE;
                        IxleVanApp.setLoggedOut(false);
                    }
                }
            }
        }
        // Compares against the view's actual visibility rather than the previous bannerVisibility,
        // so every call notifies while the two differ; this method itself never calls
        // setVisibility.
        if ((getVisibility() != bannerVisibility) && visibilityChangeListener != null) {
            visibilityChangeListener.onVisibilityChanged(bannerVisibility);
        }
    }

    /**
     * Offline mode is the only mode that sets the logged-out flag to true; like VoIP-only mode, it
     * also marks the park location store as updating.
     */
    private void applyOfflineMode() {
        ParkLocationStore.getInstance().setUpdating(true);
        iconView.setImageResource(R.drawable.network_warning);
        titleView.setText(R.string.offline_title);
        offlineMode = 0;
        IxleVanApp.setLoggedOut(true);
        //show the banner
        bannerVisibility = View.VISIBLE;
    }

    /**
     * Logs an entry event with a timestamp on every run, including repeated broadcasts while
     * already in this mode.
     */
    private void applyVoipOnlyMode() {
        ParkLocationStore.getInstance().setUpdating(true);
        iconView.setImageResource(R.drawable.network_warning);
        titleView.setText(R.string.voip_only_title);
        offlineMode = 2;
        IxleVanApp.setLoggedOut(false);
        //show the banner
        bannerVisibility = View.VISIBLE;

        FlurryEvents.logEventWithNamedParam("App Enters VoIP Only Mode",
                "Time", formatNow());
    }

    private void applyCallAndMessageMode() {
        ParkLocationStore.getInstance().setUpdating(false);
        iconView.setImageResource(R.drawable.network_warning);
        titleView.setText(R.string.call_and_message_mode_title);
        offlineMode = 3;
        IxleVanApp.setLoggedOut(false);
        bannerVisibility = View.VISIBLE;
    }

    /**
     * Like VoIP-only mode, it logs an entry event on every run, but it marks the park location
     * store as not updating.
     */
    private void applyVoipUnavailableMode() {
        ParkLocationStore.getInstance().setUpdating(false);
        iconView.setImageResource(R.drawable.voip_unavailable);
        titleView.setText(R.string.voip_unavailable_message);
        offlineMode = 1;
        IxleVanApp.setLoggedOut(false);
        //show the banner
        bannerVisibility = View.VISIBLE;

        FlurryEvents.logEventWithNamedParam("App Enters VoIP Unavailable",
                "Time", formatNow());
    }

    /**
     * Formats the current instant as year-month-day with 24-hour time in the America/Los_Angeles
     * zone, whatever the device's zone, using a new formatter on each call.
     */
    private String formatNow() {
        final Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
        return formatter.format(date);
    }

    /**
     * Always reports banner type 0.
     */
    @Override
    public int getBannerType() {
        return 0;
    }

    /**
     * Returns the visibility last chosen by updateState, which can differ from getVisibility until
     * setBannerVisibility applies it.
     */
    @Override
    public int getState() {
        return bannerVisibility;
    }

    @Override
    public void setBannerVisibility(int visibility) {
        setVisibility(visibility);
    }

    @Override
    public void setVisibilityChangeListener(RCMBanner.VisibilityChangeListener listener) {
        visibilityChangeListener = listener;
    }

    /**
     * Each matching broadcast re-evaluates the state with the broadcast's context; a receiver
     * registered without a handler runs on the main thread, so the apply methods may change views
     * here.
     */
    public class StateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateState(context);
        }
    }

}
