/*
 * Displays a do-not-disturb banner whose computed visibility is VISIBLE only for DND status 3,
 * with an icon and title chosen from the status. While attached it listens for DND and network
 * broadcasts and recomputes that visibility. It tells the registered VisibilityChangeListener
 * whenever the result differs from the view's current visibility. Tapping the banner logs an
 * analytics event and opens the DND status dialog.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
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
import com.ixlevan.android.settings.DndSettingsHelper;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.DndManager;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.NetworkUtils.NetworkType;
import com.ixlevan.android.utils.RCMBanner;
import com.ixlevan.android.utils.UserInfoUtils;

public class RCMDNDView extends LinearLayout implements RCMBanner.Banner {
    private TextView titleView;
    private ImageView iconView;
    private StateChangeReceiver stateChangeReceiver;
    private int bannerVisibility;
    private RCMBanner.VisibilityChangeListener visibilityListener;
    /**
     * Last network type seen by the receiver; network broadcasts that report the same type are
     * ignored.
     */
    private NetworkType dndStatus = NetworkType.SERVERREQUEST;

    public RCMDNDView(Context context) {
        super(context);
        initView(context, null);
    }

    public RCMDNDView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(final Context context, AttributeSet attrs) {
        View contentView = inflate(context, R.layout.dnd_view, this);
        this.titleView = ((TextView) contentView.findViewById(R.id.dnd_title));
        this.iconView = ((ImageView) contentView.findViewById(R.id.dnd_icon));
        // Tapping anywhere in the inflated content opens the DND status dialog with the context
        // given at construction.
        g.a(contentView, new OnClickListener() {

            public void onClick(View view) {
                Logger3.error("[RC]RCMDNDView", "On Click Listener...");
                FlurryEvents.logEventWithNamedParam("Interact With In-App Notification",
                        "Notification Type",
                        "DND");
                DndSettingsHelper.showStatusDialog(context);
            }
        });
    }

    /**
     * A zero id from the lookup leaves the current icon or title in place.
     */
    private void applyDndIcon(Context context) {
        int[] iconAndTitle = getDndIconAndTitle(context);
        int iconId = iconAndTitle[0];
        int titleId = iconAndTitle[1];
        if (iconId != 0) {
            this.iconView.setImageResource(iconId);
        }
        if (titleId != 0) {
            this.titleView.setText(titleId);
        }
    }

    /**
     * Statuses 2 and 3 each map to their own icon and title. Any other value logs an error and
     * gets the all-calls icon with title id 0, so the title text is left unchanged.
     */
    private int[] getDndIconAndTitle(Context context) {
        int iconId = 0;
        int titleId = 0;
        int dndStatus = DndManager.getInstance().getExtendedDndStatus(context, true);
        switch (dndStatus) {
            case 2:
                iconId = R.drawable.icon_dnd_no_dept_calls;
                titleId = R.string.dnd_not_accept_department_calls;
                break;
            case 3:
                iconId = R.drawable.icon_dnd_no_calls;
                titleId = R.string.my_profile_dnd_do_not_disturb;
                break;
            default:
                Logger3.error("[RC]RCMDNDView",
                        "CARRAMBA, unknown dnd status, temporary settings DND-free icon status : " + dndStatus);
                iconId = R.drawable.icon_dnd_all_calls;
                break;
        }
        return new int[]{iconId, titleId};
    }

    @Override
    public int getBannerType() {
        return 2;
    }

    /**
     * Returns the visibility last computed by refreshVisibility, which can differ from the view's
     * actual visibility until setBannerVisibility is called.
     */
    public int getState() {
        return this.bannerVisibility;
    }

    public void setBannerVisibility(int visibility) {
        setVisibility(visibility);
    }

    public void setVisibilityChangeListener(RCMBanner.VisibilityChangeListener listener) {
        this.visibilityListener = listener;
    }

    /**
     * Computes GONE or VISIBLE, refreshes the icon only when the result is VISIBLE, and notifies
     * the listener only if the view's current visibility differs. This method does not change the
     * view's visibility itself.
     */
    private void refreshVisibility(Context context) {
        this.bannerVisibility = shouldHideBanner(context) ? View.GONE : View.VISIBLE;
        if (this.bannerVisibility == View.VISIBLE) {
            applyDndIcon(super.getContext());
        }
        if ((getVisibility() != this.bannerVisibility) && this.visibilityListener != null) {
            this.visibilityListener.onVisibilityChanged(this.bannerVisibility);
        }
    }

    /**
     * The banner is shown only when the feature is enabled, a network is available and the status
     * is 3. Statuses 1, 2 and 4, unknown values, no network or a disabled feature all hide it.
     */
    private boolean shouldHideBanner(Context context) {
        if (UserInfoUtils.isEnabledFeature()) {
            NetworkType networkType = NetworkUtils.getNetworkType();
            if (!NetworkType.NONE.equals(networkType)) {
                int dndStatus = DndManager.getInstance().getExtendedDndStatus(context, true);
                switch (dndStatus) {
                    case 1:
                    case 2:
                    case 4:
                        return true;
                    case 3:
                        return false;
                    default:
                        Logger3.error("[RC]RCMDNDView",
                                "CARRAMBA, unknown dnd status, temporary settings DND-free icon status : " + dndStatus);
                        return true;
                }
            }
        }
        return true;
    }

    /**
     * Refreshes once on attach so the banner matches the current state, then registers one
     * receiver for both broadcasts; the receiver is created once and reused across attaches.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshVisibility(super.getContext());
        if (this.stateChangeReceiver == null) {
            this.stateChangeReceiver = new StateChangeReceiver();
        }
        getContext().registerReceiver(this.stateChangeReceiver,
                new IntentFilter("com.ixlevan.android.intent.action.DND_STATUS_CHANGED"));
        getContext().registerReceiver(this.stateChangeReceiver,
                new IntentFilter("com.ixlevan.android.intent.action.NETWORK_STATE_CHANGED"));
    }

    /**
     * An exception from unregistering is logged and ignored, so detaching does not throw from
     * here.
     */
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            if (this.stateChangeReceiver != null) {
                getContext().unregisterReceiver(this.stateChangeReceiver);
            }
        } catch (Exception e) {
            Logger3.error("[RC]RCMDNDView", "onDetachedFromWindow(): " + e.getMessage());
        }
    }

    public class StateChangeReceiver extends BroadcastReceiver {

        /**
         * A DND broadcast always triggers a refresh. A network broadcast triggers one only when
         * the type differs from the last recorded one; the field starts as SERVERREQUEST, so a
         * first NONE refreshes and a repeated NONE does not.
         */
        public void onReceive(Context context, Intent intent) {
            if ("com.ixlevan.android.intent.action.NETWORK_STATE_CHANGED".equals(intent.getAction())) {
                NetworkType networkType = NetworkUtils.getNetworkType();
                if (RCMDNDView.this.dndStatus.equals(networkType)) {
                    return;
                }

                RCMDNDView.this.dndStatus = networkType;
            }

            RCMDNDView.this.refreshVisibility(context);
        }
    }
}
