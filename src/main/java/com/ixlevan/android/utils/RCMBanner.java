/*
 * Banner strip that inflates RCMOfflineVoipView, RCMDNDView and RCMSwitchCallView, registers each
 * in a SparseArray keyed by banner type, and shows at most one. Every registered banner gets a
 * listener that reruns the visibility pass when it reports a change, so banners never coordinate
 * with one another directly. The pass walks banners in ascending type order; the first whose state
 * is VISIBLE is shown and all others are set GONE.
 */
package com.ixlevan.android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ixlevan.android.R;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.ui.widget.RCMDNDView;
import com.ixlevan.android.utils.ui.widget.RCMOfflineVoipView;
import com.ixlevan.android.utils.ui.widget.RCMSwitchCallView;

public class RCMBanner extends LinearLayout {

    /**
     * While true, updateBannerVisibility does nothing.
     */
    private boolean suspended = false;
    private RCMSwitchCallView switchCallView = null;
    /**
     * SparseArray keeps keys sorted, so a lower banner type wins the single slot; a second banner
     * with the same type replaces the first.
     */
    private SparseArray<Banner> banners = new SparseArray<Banner>();

    /**
     * getState is compared with View.VISIBLE to pick a banner; setBannerVisibility receives the
     * strip's decision.
     */
    public interface Banner {
        int getBannerType();
        int getState();
        void setBannerVisibility(int visibility);
        void setVisibilityChangeListener(VisibilityChangeListener listener);
    }

    public interface VisibilityChangeListener {
        void onVisibilityChanged(int visibility);
    }

    public RCMBanner(Context context) {
        super(context);
        init(context);
    }

    public RCMBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RCMBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Called from every constructor; inflating with this as root attaches the layout's views
     * directly to this strip.
     */
    public void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View bannerView = inflater.inflate(R.layout.main_screen_banner, this);

        // A missing id gives null, which registerBanner skips.
        RCMOfflineVoipView voipView = (RCMOfflineVoipView) bannerView.findViewById(R.id.offline_voip_view);
        registerBanner(voipView);

        RCMDNDView dndView = (RCMDNDView) bannerView.findViewById(R.id.dnd_view);
        registerBanner(dndView);

        switchCallView = (RCMSwitchCallView) bannerView.findViewById(R.id.switch_call_view);
        registerBanner(switchCallView);

        // The first pass runs only after all three banners are registered.
        updateBannerVisibility();
    }

    private void registerBanner(Banner banner) {
        if (banner != null) {
            VisibilityChangeListener listener;
            // The listener ignores the reported value and recomputes from every banner's state.
            listener = new VisibilityChangeListener() {
                @Override
                public void onVisibilityChanged(int visibility) {
                    updateBannerVisibility();
                }
            };
            banner.setVisibilityChangeListener(listener);
            banners.put(banner.getBannerType(), banner);
        }
    }

    /**
     * Example with banners at indexes 0, 1 and 2: if only 1 is VISIBLE, 0 is set GONE, 1 is shown
     * and the loop breaks, then the second loop sets 2 GONE. If none is VISIBLE, the first loop
     * sets all GONE and the second loop is skipped.
     */
    private void updateBannerVisibility() {
        if (!suspended) {
            int visibleBanner = -1;
            for (int i = 0; i < banners.size(); i++) {
                Banner banner = banners.valueAt(i);
                if (banner.getState() == View.VISIBLE) {
                    visibleBanner = i;
                    banner.setBannerVisibility(View.VISIBLE);
                    // type 1 is the switch call banner
                    if (banner.getBannerType() == 1) {
                        // Logged on every pass that shows this banner, not once per appearance.
                        FlurryEvents.logEventWithDefaults("Show Switch Banner");
                    }
                    break;
                } else {
                    banner.setBannerVisibility(View.GONE);
                }
            }
            if (visibleBanner >= 0) {
                for (int i = visibleBanner + 1; i < banners.size(); i++) {
                    Banner banner = banners.valueAt(i);
                    banner.setBannerVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Checks banner states, not actual visibility, and ignores suspended, so it can return true
     * while the strip is suspended.
     */
    public boolean hasVisibleBanner() {
        if (banners != null && banners.size() > 0) {
            for (int i = 0; i < banners.size(); i++) {
                Banner banner = banners.valueAt(i);
                if (banner.getState() == View.VISIBLE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Delegates to RCMSwitchCallView.updateVisibility; does nothing if that view was not found in
     * the layout.
     */
    public void refreshCallView() {
        if(switchCallView != null) {
            switchCallView.updateVisibility();
        }
    }
}
