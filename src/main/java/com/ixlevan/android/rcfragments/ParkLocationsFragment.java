/*
 * Shows park locations in a list and turns each row's action button into either a park or a
 * pick-up, depending on the host activity. The fragment is the view side of a
 * ParkLocationsPresenter. The adapter hands each row's binding and each click to the presenter,
 * while showLocations, showTransfer and showLocation are where list updates, row action styling
 * and the chosen action happen. The presenter is attached and refreshed on every resume. A
 * broadcast receiver is registered in onCreate and unregistered in onDestroy; it reports failed
 * pick-ups and closes the park screen when the matching parked call ends.
 */
package com.ixlevan.android.rcfragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.fragment.RCFragment;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.utils.DialogHelper;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.parklocations.ParkLocation;
import com.ixlevan.android.parklocations.ParkLocationStore;
import com.ixlevan.android.parklocations.ParkLocationsActivity;
import com.ixlevan.android.parklocations.ParkLocationsPresenter;
import com.ixlevan.android.parklocations.ParkLocationsView;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.titlebar.LorsaTecTitleBar;
import com.ixlevan.android.titlebar.RCMainTitleBar;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.PhoneNumberUtils2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Lists park locations. Inside ParkLocationsActivity, the row action parks the current call and
 * returns the location's extension id as the result. Inside IxleVanMain, the action picks up a
 * parked call.
 */
public class ParkLocationsFragment extends RCFragment implements ParkLocationsView, LorsaTecTitleBar.TitleBarCallback {
    private ParkLocationsAdapter locationsAdapter;
    private ParkLocationsPresenter locationPresenter;
    private ParkCallReceiver callReceiver;
    /**
     * Stays -1 when no arguments were given. ParkCallReceiver compares it with the call id carried
     * by a parked-end broadcast.
     */
    private long outgoingCallId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ParkLocationsActivity gives the call's id; the main screen's tab has no arguments. If the
        // key is missing, Bundle.getLong returns 0.
        if (getArguments() != null) {
            outgoingCallId = getArguments().getLong("com.ixlevan.android.intent.extra.VOIP_OUTGOING_CALL_ID");
        }
        // The presenter is created with this fragment as its view.
        locationPresenter = new ParkLocationsPresenter(this);

        // Registered on the activity rather than the fragment, and undone in onDestroy;
        // registration and unregistration must stay paired across the fragment's lifetime.
        callReceiver = new ParkCallReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.action.ACTION_CALL_PARKED_END");
        intentFilter.addAction("com.android.action.ACTION_CALL_PICKUP_FAIL");
        activity.registerReceiver(callReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.park_locations_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // In the park screen the title bar is hidden and the prompt stays. On the main screen the
        // prompt is hidden. The title bar is configured below in both cases.
        if (activity instanceof ParkLocationsActivity) {
            view.findViewById(R.id.top_tilte).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.tv_prompt).setVisibility(View.GONE);
        }
        titleBar = (RCMainTitleBar) view.findViewById(R.id.top_tilte);
        titleBar.setButtonsClickCallback(this);
        ((RCMainTitleBar) titleBar).setTitleOnClickListener(null);
        // Runs here because titleBar was null until this point, and updateMoreIndicator returns
        // early without it.
        updateMoreIndicator();

        ListView listView = (ListView) view.findViewById(R.id.park_list);
        locationsAdapter = new ParkLocationsAdapter(activity);
        listView.setAdapter(locationsAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // attach comes before refresh on every resume, so the refreshed list has a view to arrive
        // at.
        locationPresenter.attach();
        locationPresenter.refresh();

        // Same TalkBack handling as the More tab: announce the tab name, then after 1000 ms move
        // focus to the left button if the fragment is still added.
        if (!isHidden() && DeviceUtils.isTalkBackEnabled()) {
            titleBar.announceForAccessibility(getString(R.string.tab_name_park_locations));
            titleBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        ImageButton leftButton = (ImageButton) titleBar.findViewById(R.id.btnTopLeftImage);
                        leftButton.requestFocus();
                        leftButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onMoreClicked() {
        // The title bar's More button opens the More tab and is then logged.
        activityCallbacks.handleResult(IxleVanMain.MenuTab.More.ordinal(), null);
        trackMoreButtonClicked();
    }

    // The left title bar button acts like the BACK key: restore the previous tab.
    @Override
    public void onLeftButtonClick() {
        if (IxleVanMain.getActivity() != null) {
            ((IxleVanMain) IxleVanMain.getActivity()).restorePreviousTab();
        }
    }

    @Override
    public void onRightButtonClick() {
    }

    @Override
    public void onTitleClick() {
    }

    @Override
    public boolean canGoBack() {
        // Restore the previous tab unless Park Locations is one of the visible tabs
        if (IxleVanMain.getActivity() != null && !(((IxleVanMain) activity).isTabVisible(IxleVanMain.MenuTab.ParkLocations.ordinal()))) {
            ((IxleVanMain) IxleVanMain.getActivity()).restorePreviousTab();
            return true;
        } else {
            return super.canGoBack();
        }
    }

    /**
     * While parking, the action is enabled only when the presence status is exactly "Available";
     * while picking up, only when it is "Busy". In both hosts it is disabled while the store is
     * updating. For example, a "Busy" location is disabled in ParkLocationsActivity but enabled in
     * IxleVanMain. Any other host leaves the row unstyled.
     */
    @Override
    public void showTransfer(ParkLocationViewHolder viewHolder, ParkLocation location) {
        if (activity != null) {
            boolean isUpdating = ParkLocationStore.getInstance().isUpdating();
            if (activity instanceof ParkLocationsActivity) {
                viewHolder.actionIcon.setImageResource(R.drawable.icon_park);
                viewHolder.actionText.setText(R.string.park);
                viewHolder.actionIcon.setBackgroundResource(R.drawable.btn_calendar_join_button_background);
                if (isUpdating || TextUtils.isEmpty(location.getPresenceStatus()) || !TextUtils.equals(location.getPresenceStatus(), "Available")) {
                    setActionEnabled(viewHolder, false);
                } else {
                    setActionEnabled(viewHolder, true);
                }
            } else if (activity instanceof IxleVanMain) {
                viewHolder.actionIcon.setImageResource(R.drawable.icon_pickup);
                viewHolder.actionText.setText(R.string.pick_up);
                viewHolder.actionIcon.setBackgroundResource(R.drawable.btn_call_in_bg_dialpad_selector);
                if (isUpdating || TextUtils.isEmpty(location.getPresenceStatus()) || !TextUtils.equals(location.getPresenceStatus(), "Busy")) {
                    setActionEnabled(viewHolder, false);
                } else {
                    setActionEnabled(viewHolder, true);
                }
            }
        }
    }

    /**
     * The layout, icon and text are toggled together, so the action's appearance always matches
     * its enabled state.
     */
    private void setActionEnabled(ParkLocationViewHolder holder, boolean enabled) {
        holder.actionLayout.setEnabled(enabled);
        holder.actionIcon.setEnabled(enabled);
        holder.actionText.setEnabled(enabled);
    }

    /**
     * Dispatches by host: parking in ParkLocationsActivity, picking up in IxleVanMain, and nothing
     * in any other host.
     */
    @Override
    public void showLocation(ParkLocation location) {
        if (activity != null) {
            if (activity instanceof ParkLocationsActivity) {
                Logger3.verbose("[RC]ParkLocationsFragment", "User try to park a call.");
                parkCall(location);
            } else if (activity instanceof IxleVanMain) {
                Logger3.verbose("[RC]ParkLocationsFragment", "User try to pick up a call.");
                pickUpCall(location);
            }
        }
    }

    /**
     * A list is only applied while the fragment is resumed, so one delivered while paused is
     * dropped; the refresh in onResume requests it again. Lists delivered off the main thread are
     * posted to the UI thread before the adapter is touched.
     */
    @Override
    public void showLocations(final List<ParkLocation> locations) {
        if (isResumed()) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                updateList(locations);
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateList(locations);
                    }
                });
            }
        }
    }

    private void updateList(List<ParkLocation> list) {
        locationsAdapter.setLocations(list);
    }

    /**
     * Logs whether the chosen location is the public one, then hands its extension id back to the
     * caller under PARK_EXT_ID with RESULT_OK and closes the screen.
     */
    private void parkCall(ParkLocation location) {
        FlurryEvents.logEventWithNamedParam("Park a Call Selection", "Option", "public".equals(location.getExtensionId()) ? "Public" : "Private");
        Intent intent = new Intent();
        intent.putExtra("PARK_EXT_ID", location.getExtensionId());
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    /**
     * Places the call through RingOutAgent using the location's from-number, caller name and
     * extension id, then logs the pick-up.
     */
    private void pickUpCall(ParkLocation location) {
        RingOutAgent ringOutAgent = new RingOutAgent(activity);
        String callerName = location.getCallerName();
        ringOutAgent.call(location.getFromNumber(), callerName, null, false, false, false, location.getExtensionId(), null);
        FlurryEvents.logEventWithParam("Pickup Call in Park Locations");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver is unregistered from the same activity it was registered on in onCreate.
        if (callReceiver != null) {
            activity.unregisterReceiver(callReceiver);
        }
    }

    @Override
    public void release() {
        super.release();
        // Recomputes the More button state whenever the fragment is released.
        updateMoreIndicator();
    }

    /**
     * Does nothing before the view exists (title bar null) or outside IxleVanMain. When Park
     * Locations is not a visible tab, only the back image is shown and More is hidden.
     */
    private void updateMoreIndicator() {
        if (titleBar == null) {
            Logger3.verbose("[RC]ParkLocationsFragment", "Try to update more indicator, but the title bar is null");
            return;
        }
        if (activity instanceof IxleVanMain) {
            boolean showMenu = ((IxleVanMain) activity).isTabVisible(IxleVanMain.MenuTab.ParkLocations.ordinal());
            if (!showMenu) {
                titleBar.setLeftImageVisible();
                titleBar.setRightImageVisibility(View.GONE);
                return;
            }
        } else {
            return;
        }

        // Hide the more button when there are no More items, else show it with or without the new-items indicator
        if (((IxleVanMain) activity).showInternalErrorIfNeeded() == null) {
            titleBar.setRightImageVisibility(View.GONE);
        } else {
            // The indicator icon and the extra spoken "new item" phrase are used only when the
            // main activity reports a More indicator.
            if (activity != null && IxleVanMain.hasMoreIndicator()) {
                titleBar.setRightImageRes(R.drawable.ic_action_more_indicator);
                titleBar.setRightImageContentDesc(getString(R.string.accessibility_more) + ", " + getString(R.string.accessibility_new_item));
            } else {
                titleBar.setRightImageRes(R.drawable.ic_action_more);
                titleBar.setRightImageContentDesc(getString(R.string.accessibility_more));
            }
            // Show the more button
            titleBar.setRightImageVisibility(View.VISIBLE);
            titleBar.setRightImageId(R.id.top_menu_more_item);
        }
        // Reached only on the main screen with Park Locations as a visible tab; the right image is
        // refreshed after its resource, description and id are all set.
        titleBar.refreshRightImage();
    }

    private class ParkLocationsAdapter extends BaseAdapter {
        private List<ParkLocation> locations;
        private Context context;

        ParkLocationsAdapter(Context context) {
            this.context = context;
            locations = new ArrayList<>();
        }

        /**
         * Null or empty input clears the list. Inside IxleVanMain the first entry is skipped,
         * so 5 locations show as 4 rows. In any other host the list is shown whole.
         */
        private void setLocations(List<ParkLocation> locations) {
            Logger3.verbose("[RC]ParkLocationsFragment", "updateList");
            if (locations == null || locations.size() == 0) {
                this.locations.clear();
            } else {
                if (activity instanceof IxleVanMain) {
                    this.locations = locations.subList(1, locations.size());
                } else {
                    this.locations = locations;
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return locations.size();
        }

        @Override
        public Object getItem(int position) {
            return locations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the row position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each inflated row gets one holder, stored in the view's tag and reused when the view
            // is recycled.
            ParkLocationViewHolder parkLocationViewHolder;
            if (convertView == null) {
                parkLocationViewHolder = new ParkLocationViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.park_locations_item, null);
                parkLocationViewHolder.presenceIcon = (ImageView) convertView.findViewById(R.id.iv_presence);
                parkLocationViewHolder.actionLayout = convertView.findViewById(R.id.layout_action);
                parkLocationViewHolder.actionIcon = (ImageView) convertView.findViewById(R.id.iv_action);
                parkLocationViewHolder.actionText = (TextView) convertView.findViewById(R.id.tv_action);
                parkLocationViewHolder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                parkLocationViewHolder.extText = (TextView) convertView.findViewById(R.id.tv_ext);
                parkLocationViewHolder.fromText = (TextView) convertView.findViewById(R.id.tv_from);
                convertView.setTag(parkLocationViewHolder);
            } else {
                parkLocationViewHolder = (ParkLocationViewHolder) convertView.getTag();
            }

            final ParkLocation location = locations.get(position);

            String name;
            int extensionVisibility;
            // The "public" extension id marks the shared location, which gets the fixed public
            // name and no extension line. Every other location shows its name and extension. Its
            // spoken description uses the form returned by PhoneNumberUtils2.spaceOutDigits, while
            // the visible text keeps the plain number.
            if (!"public".equals(location.getExtensionId())) {
                name = location.getName();
                extensionVisibility = View.VISIBLE;
                parkLocationViewHolder.extText.setText(getString(R.string.park_ext, location.getExtensionNumber()));

                String spacedOutNumber = PhoneNumberUtils2.spaceOutDigits(location.getExtensionNumber());
                parkLocationViewHolder.extText.setContentDescription(getString(R.string.park_ext, spacedOutNumber));    // Deal with accessibility
            } else {
                name = getString(R.string.park_public);
                // INVISIBLE rather than GONE keeps the row's layout the same height as private
                // rows.
                extensionVisibility = View.INVISIBLE;
            }
            parkLocationViewHolder.nameText.setText(name);
            parkLocationViewHolder.extText.setVisibility(extensionVisibility);

            // Presence icon and from-text binding, and the action styling, are both handed to the
            // presenter for each bind.
            locationPresenter.bindBadge(activity, parkLocationViewHolder.presenceIcon, parkLocationViewHolder.fromText, location);
            locationPresenter.onTransfer(parkLocationViewHolder, location);
            // A new click listener is built on every bind, capturing this position's location, so
            // a recycled row acts on the location it now shows.
            g.a(parkLocationViewHolder.actionLayout, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    locationPresenter.onLocationUpdated(location);
                }
            });

            return convertView;
        }
    }

    /**
     * Public because the ParkLocationsView callback showTransfer takes it as a parameter; its
     * private fields are still reachable from the enclosing fragment.
     */
    public class ParkLocationViewHolder {
        private ImageView presenceIcon;
        private View actionLayout;
        private ImageView actionIcon;
        private TextView actionText;
        private TextView nameText;
        private TextView extText;
        private TextView fromText;
    }

    /**
     * Logs a More click with the Park Locations tab title as the entry.
     */
    private void trackMoreButtonClicked() {
        String entry = IxleVanMain.getTabTitle(IxleVanMain.MenuTab.ParkLocations.ordinal());
        FlurryEvents.logEventWithNamedParam("More Button Clicked", "Entry", entry);
    }

    /**
     * Ignores broadcasts once the activity is gone or finishing. A pick-up failure shows an error
     * dialog on the main screen. A parked-call end closes ParkLocationsActivity only when it
     * concerns this screen's call.
     */
    private class ParkCallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (activity instanceof IxleVanMain && Objects.equals(intent.getAction(), "com.android.action.ACTION_CALL_PICKUP_FAIL")) {
                DialogHelper.createErrorDialog(context, getString(R.string.pick_up_failed_title), getString(R.string.pick_up_failed_message)).show();
            } else if (activity instanceof ParkLocationsActivity && Objects.equals(intent.getAction(), "com.android.action.ACTION_CALL_PARKED_END")) {
                // Check the outgoing call Id first
                long outgoingCallId = intent.getLongExtra("com.ixlevan.android.intent.extra.VOIP_OUTGOING_CALL_ID", 0);
                // A missing extra reads as 0, which does not match the -1 default used when the
                // fragment has no arguments. For example, a screen opened for call 42 closes on a
                // broadcast for 42 and ignores one for 43.
                if (outgoingCallId == ParkLocationsFragment.this.outgoingCallId) {
                    // Finish the activity after parking a call ends.
                    activity.finish();
                }
            }
        }
    }
}
