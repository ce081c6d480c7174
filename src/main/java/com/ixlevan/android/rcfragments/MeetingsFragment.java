/*
 * Shows a screen that launches the meetings app or offers to install it, reached either as a menu
 * tab or from elsewhere in IxleVanMain. onViewCreated sets up the UiTransformer, the title bar,
 * the launch button and a package receiver on the activity. onResume relabels the button and, when
 * TalkBack is on, announces the screen and moves focus to the title bar's left image. Whether the
 * Meetings tab is visible decides the title bar: when it is hidden, a back image and the back
 * press both restore the previous tab. On tablets, configuration changes and refresh2 reapply
 * fixed sizes.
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
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageButton;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.fragment.RCFragment;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.communicate.thirdpartyapp.MeetingAppLauncher;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.titlebar.LorsaTecTitleBar;
import com.ixlevan.android.titlebar.RCMainTitleBar;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.UiTransformer;

public class MeetingsFragment extends RCFragment implements LorsaTecTitleBar.TitleBarCallback {

    /**
     * Null until onViewCreated; updateLayout dereferences it without a check.
     */
    private UiTransformer uiTransformer;
    private Button launchButton;

    /**
     * Set in onViewCreated and cleared in onDestroyView once unregistered, so onDestroy
     * unregisters it only when onDestroyView has not already done so.
     */
    private BroadcastReceiver packageReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meetings_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        uiTransformer = new UiTransformer(view, activity);

        titleBar = (LorsaTecTitleBar) view.findViewById(R.id.top_tilte);
        titleBar.setCurrentScreenName("Meetings");
        titleBar.setButtonsClickCallback(this);
        ((RCMainTitleBar) titleBar).setTitleOnClickListener(null);
        updateMoreIndicator();

        launchButton = (Button) view.findViewById(R.id.btn_launch);
        g.a(launchButton, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryEvents.logEventWithNamedParam("Launch Meeting", "Entries", "Navigation Menu");
                // Launches on every tap; unlike the Glip screen, no extra event depends on the
                // installed state.
                new MeetingAppLauncher(activity).launch();
            }
        });

        // Package install and uninstall broadcasts refresh the button label while this screen
        // exists. The receiver is registered on the activity, so onDestroyView must unregister it.
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateLaunchButton();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        activity.registerReceiver(packageReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateLaunchButton();
        // The announcement and focus move happen only while this fragment is shown and TalkBack is
        // on.
        if (!isHidden() && DeviceUtils.isTalkBackEnabled()) {
            titleBar.announceForAccessibility(getString(R.string.tab_name_zoom_video));
            // After 1000 ms focus moves to the title bar's left image button and a focus event is
            // sent; isAdded skips this if the fragment was removed during the delay.
            titleBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        ImageButton leftImageButton =
                                (ImageButton) titleBar.findViewById(R.id.btnTopLeftImage);
                        leftImageButton.requestFocus();
                        leftImageButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }
            }, 1000);
        }
    }

    private void updateLaunchButton() {
        if (launchButton != null) {
            // Same label rule as the Glip screen, using the meetings launcher's installed check.
            if (new MeetingAppLauncher(activity).isInstalled()) {
                launchButton.setText(R.string.zoom_video);
            } else {
                launchButton.setText(R.string.install_app_title);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering and clearing here pairs with the registration in onViewCreated, so each
        // new view registers a fresh receiver while the previous one is detached.
        if (packageReceiver != null) {
            activity.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The receiver is non-null here only if onDestroyView did not run first; otherwise it was
        // already cleared, so it is never unregistered twice.
        if (packageReceiver != null) {
            activity.unregisterReceiver(packageReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (ActivityUtils.isTablet() && uiTransformer != null) {
            uiTransformer.applyConfiguration(newConfig);
            updateLayout();
        }
    }

    /**
     * Same sizing as the Glip screen's layout pass, but with the meetings drawable; it requires
     * onViewCreated to have run.
     */
    private void updateLayout() {
        uiTransformer.setFixedWidth(
                R.id.install_image, R.dimen.glip_install_image_width);
        uiTransformer.setImageDrawableById(R.id.install_image, R.drawable.meetings_install);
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
    public void onRightImageClick() {
        // Opens the More tab and logs the Meetings tab title as the entry point.
        activityCallbacks.handleResult(IxleVanMain.MenuTab.More.ordinal(), null);
        FlurryEvents.logEventWithNamedParam("More Button Clicked", "Entry",
                IxleVanMain.getTabTitle(IxleVanMain.MenuTab.Meetings.ordinal()));
    }

    @Override
    public void onLeftButtonClick() {
        // No Op
    }

    @Override
    public void onRightButtonClick() {
        // No Op
    }

    @Override
    public void onLeftImageClick() {
        // Uses the activity from IxleVanMain's static getter; when that returns null the tap does
        // nothing.
        IxleVanMain mainActivity = (IxleVanMain) IxleVanMain.getActivity();
        if (mainActivity != null) {
            mainActivity.restorePreviousTab();
        }
    }

    @Override
    public boolean canGoBack() {
        // When the Meetings tab is not in the visible menu, back returns to the previous tab and
        // reports the press as handled; otherwise the base class decides.
        if (IxleVanMain.getActivity() != null &&
                !((IxleVanMain) activity).isTabVisible(IxleVanMain.MenuTab.Meetings.ordinal())) {
            ((IxleVanMain) IxleVanMain.getActivity()).restorePreviousTab();
            return true;
        }
        return super.canGoBack();
    }

    @Override
    public void release() {
        super.release();
        updateMoreIndicator();
    }

    /**
     * Once the title bar exists and the activity is IxleVanMain, there are two cases. With the
     * Meetings tab hidden from the menu, the left image is shown as the way back and the More
     * image is hidden. With the tab visible, the More image follows the same internal-error and
     * new-item rules as the Glip screen.
     */
    private void updateMoreIndicator() {
        if (titleBar == null) {
            Logger3.verbose("[RC]ZoomVideoActivity", "Try to update more indicator, but "
                    + "the title bar is null");
            return;
        }
        if (activity instanceof IxleVanMain) {
            if (!((IxleVanMain) activity).isTabVisible(IxleVanMain.MenuTab.Meetings.ordinal())) {
                titleBar.setLeftImageVisible();
                titleBar.setRightImageVisibility(View.GONE);
            } else {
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

                // Runs only in the visible-tab branch, after the More image has been either hidden
                // or shown.
                titleBar.refreshButtons();
            }
        }
    }
}
