/*
 * Shows a screen that launches the Glip app or offers to install it, and serves as the base class
 * for GifGlipFragment. onViewCreated builds the UiTransformer, sets up the title bar, wires the
 * launch button and registers a package receiver on the activity. The button label is recomputed
 * from the installed check on every onResume and on every package added or removed broadcast, and
 * onDestroy unregisters the receiver. On tablets, configuration changes and refresh2 reapply fixed
 * sizes through updateLayout, and release refreshes the title bar's More image.
 */
package com.ixlevan.android.rcfragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.fragment.RCFragment;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.communicate.thirdpartyapp.GlipAppLauncher;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.titlebar.LorsaTecTitleBar;
import com.ixlevan.android.titlebar.RCMainTitleBar;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.UiTransformer;

import java.util.HashMap;
import java.util.Map;

public class GlipFragment extends RCFragment implements LorsaTecTitleBar.TitleBarCallback {

    /**
     * Package-private so the subclass can reuse it; it stays null until onViewCreated, and
     * updateLayout dereferences it without a check.
     */
    UiTransformer uiTransformer;
    /**
     * Its label also serves as the installed state: zoom_video text when the app is installed,
     * install_app_title text otherwise.
     */
    Button launchButton;

    /**
     * Created and registered at most once per fragment instance: the null check in onViewCreated
     * keeps a recreated view from registering a second receiver, and onDestroy unregisters it.
     */
    private BroadcastReceiver packageReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.glip_fragment, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        uiTransformer = new UiTransformer(v, activity);

        titleBar = (RCMainTitleBar) v.findViewById(R.id.top_tilte);
        titleBar.setCurrentScreenName("Glip");
        titleBar.setButtonsClickCallback(this);
        ((RCMainTitleBar) titleBar).setTitleOnClickListener(null);
        updateMoreIndicator();

        launchButton = (Button) v.findViewById(R.id.btn_launch);
        g.a(launchButton, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryEvents.logEventWithDefaults("Tap Install Glip Button");
                // The deep link event is logged only when the label reads the zoom_video text,
                // meaning the app was installed at the last label update; the generic tap event is
                // logged either way.
                if (getString(R.string.zoom_video).equals(launchButton.getText().toString())) {
                    Map<String, String> params = new HashMap<>();
                    params.put("Status", "Installed Glip");
                    params.put("Source", "Launch Button");
                    FlurryEvents.logEventWithProperties("Tap Glip Deep Link", params);
                }
                // Dispatched virtually, so a subclass override of launchGlip runs here.
                launchGlip();
            }
        });

        if (packageReceiver == null) {
            packageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateLaunchButton();
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // Package broadcasts carry package: data URIs, so the filter matches none of them
            // without this scheme.
            filter.addDataScheme("package");
            activity.registerReceiver(packageReceiver, filter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the label when the screen first appears and each time it is resumed.
        updateLaunchButton();
    }

    void launchGlip() {
        new GlipAppLauncher(activity).launch();
    }

    private void updateLaunchButton() {
        if (launchButton != null) {
            if (new GlipAppLauncher(activity).isInstalled()) {
                launchButton.setText(R.string.zoom_video);
            } else {
                launchButton.setText(R.string.install_app_title);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (packageReceiver != null) {
            activity.unregisterReceiver(packageReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only tablets relayout on a configuration change, and only after onViewCreated has
        // created uiTransformer; the new configuration is given to the transformer before the
        // fixed sizes are reapplied.
        if (ActivityUtils.isTablet() && uiTransformer != null) {
            uiTransformer.applyConfiguration(newConfig);
            updateLayout();
        }
    }

    /**
     * Sets fixed widths, margins and the install drawable through uiTransformer; callers must run
     * it only after onViewCreated.
     */
    void updateLayout() {
        uiTransformer.setFixedWidth(
                R.id.install_image, R.dimen.glip_install_image_width);
        uiTransformer.setImageDrawableById(R.id.install_image, R.drawable.glip_install);
        uiTransformer.setFixedWidth(
                R.id.tv_prompt_above, R.dimen.glip_install_text_width);
        uiTransformer.setFixedWidth(
                R.id.tv_prompt_below, R.dimen.glip_install_text_width);

        uiTransformer.setMarginBottom(
                R.id.install_image, R.dimen.glip_install_image_margin_bottom);
        uiTransformer.setMarginTop(
                R.id.install_image, R.dimen.glip_install_image_margin_top);
        uiTransformer.setFixedWidth(
                R.id.btn_launch, R.dimen.glip_install_round_button_width);
        uiTransformer.setMarginBottom(
                R.id.btn_launch, R.dimen.glip_round_button_margin_bottom);
    }

    @Override
    public void refresh2() {
        super.refresh2();
        if (ActivityUtils.isTablet()) {
            // Update layout
            updateLayout();
        }
    }

    @Override
    public void release() {
        super.release();
        // Re-evaluates the More image once the base release work is done.
        updateMoreIndicator();
    }

    /**
     * Does nothing unless the title bar exists and the activity is IxleVanMain. A null result from
     * showInternalErrorIfNeeded hides the More image; otherwise the image is shown, using the
     * new-item drawable with both accessibility strings joined by a comma when hasMoreIndicator is
     * true, or the plain drawable and description when it is false.
     */
    private void updateMoreIndicator() {
        if (titleBar == null) {
            Logger3.verbose("[RC]GlipFragment", "Try to update more indicator, but "
                    + "the title bar is null");
            return;
        }

        if (activity instanceof IxleVanMain) {
            if (((IxleVanMain) activity).showInternalErrorIfNeeded() == null) {
                titleBar.setRightImageVisibility(View.GONE);
            } else {
                if (activity != null && IxleVanMain.hasMoreIndicator()) {
                    titleBar.setRightImageRes(R.drawable.ic_action_more_indicator);
                    titleBar.setRightImageContentDesc(getString(R.string.accessibility_more)
                            + ", " + getString(R.string.accessibility_new_item));
                } else {
                    titleBar.setRightImageRes(R.drawable.ic_action_more);
                    titleBar.setRightImageContentDesc(getString(R.string.accessibility_more));
                }

                titleBar.setRightImageVisibility(View.VISIBLE);
                titleBar.setRightImageId(R.id.top_menu_more_item);
            }
        }
    }

    @Override
    public void onRightButtonClick() {
        // No Op
    }

    @Override
    public void onLeftImageClick() {
        // No Op
    }

    @Override
    public void onRightImageClick() {
        // Opens the More tab by passing its ordinal to the host callbacks, and logs the Glip tab
        // title as the entry point.
        activityCallbacks.handleResult(IxleVanMain.MenuTab.More.ordinal(), null);
        FlurryEvents.logEventWithNamedParam("More Button Clicked", "Entry",
                IxleVanMain.getTabTitle(IxleVanMain.MenuTab.Glip.ordinal()));
    }

    @Override
    public void onLeftButtonClick() {
        // No Op
    }
}
