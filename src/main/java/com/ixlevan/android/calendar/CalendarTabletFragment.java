/*
 * The tablet calendar screen, showing a list pane and a detail pane as child fragments, or a
 * prompt layout when calendar access is missing or no source is chosen. The list fragment reports
 * each selection through onTimeSelected, which writes the date header and picks a layout by
 * ViewState. The detail fragment then renders the chosen occurrence. Calendar permission is
 * checked on resume and from the start button, and the activity reports the outcome through
 * onPermissionResult, which starts a sync on success. Title bar callbacks open the More tab, or
 * return to the previous tab when Calendar is not a visible tab.
 */
package com.ixlevan.android.calendar;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsatec.android.fragment.ActivityCallbacks;
import com.lorsatec.android.fragment.RCFragment;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.settings.SelectCalendarActivity;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.titlebar.LorsaTecTitleBar;
import com.ixlevan.android.titlebar.RCMainTitleBar;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CalendarTabletFragment extends RCFragment implements
    IxleVanMain.CalendarPermissionListener, RunningLateCallback, LorsaTecTitleBar.TitleBarCallback {

  private TextView currentTimeView;
  private View dividerView;
  private FrameLayout detailContainer;

  private Button startButton;
  private TextView promptView;
  private LinearLayout mainLayout;
  private View enableLayout;
  private RelativeLayout loadingLayout;
  /**
   * Holds the rationale flag captured just before the permission request, so onPermissionResult
   * can compare it with the value afterwards.
   */
  private boolean permissionRationale;

  /**
   * The child fragments are created in onViewCreated and stay null until then.
   */
  private CalendarListForTabletFragment listFragment;
  private CalendarDetailFragment detailFragment;

  /**
   * The tab hooks do nothing for this screen.
   */
  public void onTabSelected() {

  }

  public void onTabUnselected() {

  }

  @Override
  public void onLeftImageClick() {
    if (IxleVanMain.getActivity() != null) {
      ((IxleVanMain) IxleVanMain.getActivity()).restorePreviousTab();
    }
  }

  @Override
  public void onMoreClicked() {
    // The More tab's ordinal goes to the host activity's callbacks. The analytics event records
    // Calendar as the entry point.
    activityCallbacks.handleResult(IxleVanMain.MenuTab.More.ordinal(), null);

    FlurryEvents.logEventWithNamedParam("More Button Clicked", "Entry",
        IxleVanMain.getTabTitle(IxleVanMain.MenuTab.Calendar.ordinal()));
  }

  @Override
  public boolean canGoBack() {
    // When Calendar is not a visible tab, back returns to the previous tab and is reported as
    // handled.
    if (IxleVanMain.getActivity() != null && !((IxleVanMain) activity).isTabVisible(
        IxleVanMain.MenuTab.Calendar.ordinal())) {
      ((IxleVanMain) IxleVanMain.getActivity()).restorePreviousTab();
      return true;
    }
    return super.canGoBack();
  }


  /**
   * These are the states the list pane reports. DISPLAY_CALENDAR_LIST falls to the default branch
   * in onTimeSelected and shows the detail pane.
   */
  public enum ViewState {
    DISPLAY_CALENDAR_LIST,
    CALENDAR_NO_SOURCE,
    CALENDAR_NO_SCHEDULE,
    CALENDAR_LOADING
  }

  @Override
  public void onTimeSelected(EventInstance instance, Calendar time, ViewState state) {
    // The pattern gives full weekday and month names, a two-digit day and a four-digit year, in
    // the default locale.
    SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM dd, yyyy");

    String date = dateFormat.format(time.getTime());

    currentTimeView.setText(date);

    if (state == ViewState.CALENDAR_NO_SCHEDULE) {
      hideDetail();
    } else if (state == ViewState.CALENDAR_NO_SOURCE) {
      showNoSource();
    } else if (state == ViewState.CALENDAR_LOADING) {
      showLoading();
    } else {
      showDetail(instance, time);
    }

  }

  /**
   * Hides the prompt layout and reveals the divider and detail pane before handing the occurrence
   * to the detail fragment.
   */
  private void showDetail(EventInstance instance, Calendar date) {
    enableLayout.setVisibility(View.GONE);
    dividerView.setVisibility(View.VISIBLE);
    detailContainer.setVisibility(View.VISIBLE);
    detailFragment.showEvent(instance, date);
  }

  private void hideDetail() {
    enableLayout.setVisibility(View.GONE);
    dividerView.setVisibility(View.GONE);
    detailContainer.setVisibility(View.GONE);
  }

  /**
   * The prompt layout doubles as a loading screen: the spinner shows while the start button and
   * prompt text are hidden. The detail pane keeps whatever visibility it had last.
   */
  private void showLoading() {
    enableLayout.setVisibility(View.VISIBLE);
    loadingLayout.setVisibility(View.VISIBLE);
    startButton.setVisibility(View.GONE);
    promptView.setVisibility(View.GONE);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The cast throws ClassCastException if the host activity does not implement
    // ActivityCallbacks.
    activityCallbacks = (ActivityCallbacks) activity;
  }

  private void showNoSource() {
    // isAdded guards the use of activity resources in case the list reports a state after this
    // fragment is detached.
    if (isAdded()) {
      enableLayout.setVisibility(View.VISIBLE);
      loadingLayout.setVisibility(View.GONE);
      promptView.setVisibility(View.VISIBLE);
      startButton.setVisibility(View.VISIBLE);

      // The button used for the permission prompt is relabelled to open source selection, and its
      // click handler is replaced.
      promptView.setText(R.string.calendar_select_source_text);

      Drawable drawable = activity.getResources().getDrawable(
          R.drawable.calendar_enable_screen_icon);

      promptView.setCompoundDrawablesRelativeWithIntrinsicBounds(
          null, drawable, null, null);

      startButton.setText(R.string.calendar_select_source_btn_text);
      com.appdynamics.eumagent.runtime.g.a(startButton, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(activity,
              SelectCalendarActivity.class);
          // This extra names this screen as the entry point.
          intent.putExtra("ENTRY", "No Calendar Source screen");
          activity.startActivity(intent);
        }
      });
    }
  }

  @Override
  public void onActivityResult2(int requestCode, int resultCode, Intent data) {
    super.onActivityResult2(requestCode, resultCode, data);
    // Result code and data are ignored: any result for request 1002 makes the list reselect.
    if (requestCode == 1002 && listFragment != null) {
        listFragment.requestReselect();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.calendar_tablet_main_layout, container, false);

    // The title bar must be bound before updateTitleBarMore, which only logs while titleBar is
    // null.
    titleBar = (RCMainTitleBar) view.findViewById(R.id.top_tilte);
    titleBar.setCurrentScreenName(activity.getResources().getString(R.string.calendar_screen_title));
    titleBar.setButtonsClickCallback(this);
    updateTitleBarMore();

    currentTimeView = (TextView) view.findViewById(R.id.currentTime);
    dividerView = view.findViewById(R.id.divider);
    detailContainer = (FrameLayout) view.findViewById(R.id.detail_fragment);

    startButton = (Button) view.findViewById(R.id.btn_start);
    promptView = (TextView) view.findViewById(R.id.calendar_prompt);
    enableLayout = view.findViewById(R.id.top_to_join_enable_layout);
    mainLayout = (LinearLayout) view.findViewById(R.id.main_layout);
    loadingLayout = (RelativeLayout) view.findViewById(R.id.loading_layout);

    com.appdynamics.eumagent.runtime.g.a(startButton, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With permission already granted, the prompt gives way to the main layout. Otherwise the
        // rationale flag is saved first, because the request itself can change what
        // shouldShowRequestPermissionRationale returns.
        if (ActivityCompat.checkSelfPermission(activity,
            Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
          enableLayout.setVisibility(View.GONE);
          mainLayout.setVisibility(View.VISIBLE);
        } else {
          permissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity,
              Manifest.permission.READ_CALENDAR);

          ((IxleVanMain) activity).requestCalendarPermission();
        }
      }
    });

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Child fragments are added here, once the view holding their containers exists.
    setupListFragment();
    setupDetailFragment();
  }

  @Override
  public void onResume() {
    super.onResume();

    // The check runs on every resume, since the permission can be granted or revoked in system
    // settings while the screen is away.
    if (ActivityCompat.checkSelfPermission(activity,
        Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
      enableLayout.setVisibility(View.GONE);
      mainLayout.setVisibility(View.VISIBLE);
    } else {
      enableLayout.setVisibility(View.VISIBLE);
      mainLayout.setVisibility(View.GONE);
    }
  }

  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public void onPermissionResult(boolean allow) {
    if (allow) {
      enableLayout.setVisibility(View.GONE);
      mainLayout.setVisibility(View.VISIBLE);
      // A sync starts at once, so reminders for the coming week get scheduled as soon as access is
      // granted.
      CalendarSyncService.enqueueSync(activity);
      FlurryEvents.logCalendarPermission(FlurryEvents.PermissionChoice.ALLOW);
    } else {
      boolean shouldShowRationale = activity.shouldShowRequestPermissionRationale(
          Manifest.permission.READ_CALENDAR);

      // Both flags false means the dialog did not change the rationale state, as when asking is
      // already turned off. In that case the app's system settings page opens with request code
      // 41.
      if (!permissionRationale && !shouldShowRationale) {
        final Intent intent = new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        intent.setData(Uri.parse("package:" + activity.getPackageName()));

        activity.startActivityForResult(intent, 41);
      } else if (!shouldShowRationale) {
        FlurryEvents.logCalendarPermission(FlurryEvents.PermissionChoice.NEVER_ASK_AGAIN);
      } else {
        FlurryEvents.logCalendarPermission(FlurryEvents.PermissionChoice.DENY);
      }
    }
  }

  private void setupListFragment() {
    listFragment = new CalendarListForTabletFragment();
    FragmentTransaction fragmentTransaction =
        getChildFragmentManager().beginTransaction();
    fragmentTransaction.replace(R.id.list_fragment, listFragment);
    fragmentTransaction
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    // commit() only schedules the transaction, so the listener set next is in place before the
    // list fragment runs its lifecycle.
    fragmentTransaction.commit();

    listFragment.setListener(this);
  }

  private void setupDetailFragment() {
    detailFragment = new CalendarDetailFragment();
    FragmentTransaction fragmentTransaction =
        getChildFragmentManager().beginTransaction();
    // replace drops any detail fragment already in the container before adding the new one.
    fragmentTransaction.replace(R.id.detail_fragment, detailFragment);
    fragmentTransaction
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    fragmentTransaction.commit();
  }

  @Override
  public void release() {
    super.release();
    updateTitleBarMore();
  }

  private void updateTitleBarMore() {
    if (titleBar == null) {
      Logger3.verbose("CalendarTabletFragment", "Try to update more indicator, but the title bar is null");
    }else  if (activity instanceof IxleVanMain) {
      if (!((IxleVanMain) activity).isTabVisible(IxleVanMain.MenuTab.Calendar.ordinal())) {
        titleBar.setLeftImageVisible();
        titleBar.setRightImageVisibility(View.GONE);
      } else {
        if (((IxleVanMain) activity).showInternalErrorIfNeeded() == null) {
          titleBar.setRightImageVisibility(View.GONE);
        } else {
          if (activity != null && IxleVanMain.hasMoreIndicator()) {
            titleBar.setRightImageRes(R.drawable.ic_action_more_indicator);
            titleBar.setRightImageContentDesc(getString(R.string.accessibility_more) + ", "
                + getString(R.string.accessibility_new_item));
          } else {
            titleBar.setRightImageRes(R.drawable.ic_action_more);
            titleBar.setRightImageContentDesc(getString(R.string.accessibility_more));
          }
          titleBar.setRightImageVisibility(View.VISIBLE);
          titleBar.setRightImageId(R.id.top_menu_more_item);
        }
        // refresh runs only in the visible-tab branch.
        titleBar.refresh();
      }
    }
  }

  public void showEvent(EventInstance eventInstance, Calendar calendar) {
    // Calls made before the detail fragment is attached are dropped, not queued.
    if (detailFragment != null && detailFragment.isAdded()) {
      detailFragment.showEvent(eventInstance, calendar);
    }
  }
}
