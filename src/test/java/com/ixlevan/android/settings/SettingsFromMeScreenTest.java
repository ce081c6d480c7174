/*
 * Robolectric tests that walk the settings screens the way a user reaches them, against a
 * LocalRestServer that holds one signed-in account. Each screen is opened by clicking its row in
 * the screen before it. The test then takes the intent that click started with next() and builds
 * the new activity from that same intent, so each step checks the navigation and also passes on
 * the app's own extras. setUp starts the server, sets up the account and signs in before every
 * test, and tearDown stops the server. Results are checked in the local provider, the server's
 * account record, package manager state and loaded WebView URLs.
 */
package com.ixlevan.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.LoginScreen;
import com.ixlevan.android.LoginScreenTest;
import com.ixlevan.android.R;
import com.ixlevan.android.calendar.CalendarManagerTest;
import com.ixlevan.android.cloud.storage.ui.dropbox.DropboxCloudStorageLinkActivity;
import com.ixlevan.android.calendar.CalendarSettings;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.ibo.DialingPlanActivity;
import com.ixlevan.android.ibo.DialingPlanTabletActivity;
import com.ixlevan.android.profile.EditMoodActivity;
import com.ixlevan.android.profile.MeScreenActivity;
import com.ixlevan.android.profile.MeScreenActivityForTablet;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.UserInfoUtils;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import localserver.LocalAccount;
import localserver.LocalRestServer;

/** Settings as the user opens them: the avatar on the dial pad, the Me screen, then General. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFromMeScreenTest {
    /**
     * Started fresh for each test in setUp and stopped in tearDown; tests also queue messages on
     * it and build expected URLs from its base URL.
     */
    private LocalRestServer server;
    /**
     * The signed-in account; tests read its phone and callerId fields to see what the app sent to
     * the server.
     */
    private LocalAccount me;
    /**
     * The main activity returned by the sign-in; every test reaches the Me screen from its dial
     * pad tab.
     */
    private IxleVanMain main;

    @Before
    public void setUp() throws Exception {
        server = LocalRestServer.start(0);
        me = server.addAccount(new LocalAccount("+16505550100", "101", "secret"));
        // These are set on the server record before signedIn runs, like the caller ID below, so
        // they are in place when the app signs in.
        me.serviceFeatures.put("Calendar", true);
        me.permissions.add("ReadCompanyCallLog");
        me.callerId = "Blocked"; // set at the server before sign-in
        main = LoginScreenTest.signedIn(server, me);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The Me screen (a tablet's own on a tablet), opened from the avatar of the dial pad. */
    static MeScreenActivity openMeScreen(IxleVanMain main) throws Exception {
        // The dial pad tab is shown first because the avatar row is looked up inside that tab's
        // fragment view, found by the tab's toString as its tag; the idle gives the fragment time
        // to build its view.
        main.onTabClick(IxleVanMain.MenuTab.Ringout.ordinal());
        LoginScreenTest.idle(500);
        LoginScreenTest.tap(main.getSupportFragmentManager().findFragmentByTag(IxleVanMain.MenuTab.Ringout.toString())
                .getView().findViewById(R.id.layout_photo));
        // The class is picked from R.bool.isTablet for the current resource qualifiers, so next()
        // checks that the right screen for this device size was started.
        Class<? extends MeScreenActivity> screen = main.getResources().getBoolean(R.bool.isTablet) ? MeScreenActivityForTablet.class : MeScreenActivity.class;
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(screen, next(main, screen)).setup().get();
    }

    /**
     * Removes one recorded activity start from the shadow of from, asserts its target class and
     * returns the intent for building that activity. Because the start is consumed, the same
     * intent is never returned twice. If nothing was started, the null makes getComponent throw
     * and the test fails.
     */
    static Intent next(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void callerIdDefaultAppDialingPlanAndRestoreAllMessages() throws Exception {
        MeScreenActivity meScreen = openMeScreen(main);
        meScreen.findViewById(R.id.item_general).performClick();
        // Settings is built from the intent that the Me screen's General row started, so a wrong
        // target class fails in next() before anything else runs.
        Settings settings = Robolectric.buildActivity(Settings.class, next(meScreen, Settings.class)).setup().get();

        // the caller ID set at the server came down at sign-in; the one picked here goes up to it
        LoginScreenTest.idle(300);
        // Before the picker opens, the row's label must read the blocked text that came down with
        // the sign-in; the idle before it lets the screen finish loading.
        View callerIds = LoginScreenTest.shown(settings.findViewById(R.id.settings_caller_ids));
        assertEquals(settings.getString(R.string.caller_id_blocked_text), ((TextView) callerIds.findViewById(R.id.label)).getText().toString());
        callerIds.performClick();
        // The picker is the latest alert dialog. Its row 0 is clicked, and the next assert shows
        // that this row carries the account's own number, which is stored locally at once.
        ListView numbers = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview);
        numbers.performItemClick(null, 0, 0);
        assertEquals(me.phone, RcmProviderHelper.getCallerId(settings));
        // The upload to the server is asynchronous, so the server record is checked up to 50 times
        // with idle(100) between checks, about 5 seconds, before the final assert.
        for (int i = 0; i < 50 && !me.phone.equals(me.callerId); i++) {
            LoginScreenTest.idle(100);
        }
        assertEquals(me.phone, me.callerId);

        // default app: the app's default is cleared; calls from the Android dialer turned off
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        // A preferred ACTION_VIEW handler pointing at LoginScreen is registered first so there is
        // a default to clear; without it the hasPreferredActivities check below would pass even if
        // the clear button did nothing.
        view.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName login = new ComponentName(main, LoginScreen.class);
        main.getPackageManager().addPreferredActivity(view, 0, new ComponentName[]{login}, login);
        settings.findViewById(R.id.reset_default).performClick();
        ClearLaunchAsDefaultActivity defaults = Robolectric.buildActivity(ClearLaunchAsDefaultActivity.class,
                next(settings, ClearLaunchAsDefaultActivity.class)).setup().get();
        defaults.findViewById(R.id.clear_default_button).performClick();
        assertFalse(ClearLaunchAsDefaultActivity.hasPreferredActivities(main));
        // The toggle inside the call-intercept row is clicked, and the app's VoipCallAgentActivity
        // component must then read as disabled in the package manager.
        defaults.findViewById(R.id.call_intercept_permission).findViewById(R.id.settings_toggle_button).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, main.getPackageManager().getComponentEnabledSetting(
                new ComponentName(main, "com.ixlevan.android.voip.VoipCallAgentActivity")));
        // On a phone the dialing plan screen is only checked to have been started; it is not
        // built.
        settings.findViewById(R.id.settings_dialing_plan).performClick();
        next(settings, DialingPlanActivity.class);
        settings.findViewById(R.id.settings_cloud_storage).performClick();
        SettingsCloudStorageListActivity storages = Robolectric.buildActivity(SettingsCloudStorageListActivity.class,
                next(settings, SettingsCloudStorageListActivity.class)).setup().get();
        ListView services = (ListView) storages.findViewById(R.id.cloud_storage_settings_listview);
        assertTrue(top(storages.findViewById(R.id.header)) < top(services)); // the header with Back on top, the rows under it
        services.getAdapter().getView(0, null, services).performClick(); // Dropbox, not linked yet: its sign-in starts
        next(storages, DropboxCloudStorageLinkActivity.class);

        // restore: the cached messages are dropped and fetched anew from the server
        server.receiveMessage(me, "SMS", "+16505550111", "Lunch?");
        settings.findViewById(R.id.settings_restore_all_messages).performClick();
        // The positive button of the confirmation dialog starts the restore.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Up to 300 waits of idle(100), about 30 seconds, until Settings finishes and exactly one
        // copy of the message is cached. Checking for exactly one rather than at least one makes a
        // duplicate row fail both the wait and the assert below.
        for (int i = 0; i < 300 && !(settings.isFinishing() && messages("Lunch?") == 1); i++) {
            LoginScreenTest.idle(100);
        }
        // Settings ends with result code 11 and starts the main screen again.
        assertEquals(11, shadowOf(settings).getResultCode());
        assertEquals(1, messages("Lunch?"));
        assertEquals(IxleVanMain.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /** On a tablet the dialing plan opens from Settings in its own window; the area code saved there is stored. */
    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletTheDialingPlanIsStored() throws Exception {
        MeScreenActivity meScreen = openMeScreen(main);
        LoginScreenTest.idle(300);
        LoginScreenTest.shown(meScreen.findViewById(R.id.item_general)).performClick();
        // Under sw600dp the Me screen starts the tablet Settings class; it is held as a Settings,
        // which it extends.
        Settings settings = Robolectric.buildActivity(SettingsForTablet.class, next(meScreen, SettingsForTablet.class)).setup().get();
        LoginScreenTest.idle(300);
        LoginScreenTest.shown(settings.findViewById(R.id.settings_dialing_plan)).performClick();
        DialingPlanTabletActivity plan = Robolectric.buildActivity(DialingPlanTabletActivity.class,
                next(settings, DialingPlanTabletActivity.class)).setup().get();
        LoginScreenTest.idle(300);
        ((EditText) LoginScreenTest.shown(plan.findViewById(R.id.areaCode))).setText("415");
        // The top-right button saves. The screen must then finish, and the area code must be
        // stored under the dialing plan that UserSettings reports as current.
        LoginScreenTest.shown(plan.findViewById(R.id.btnTopRight)).performClick();
        assertTrue(plan.isFinishing());
        assertEquals("415", UserSettings.getInstance().getDialingPlanAreaCode(UserSettings.getInstance().getDialingPlan()));
    }

    /** On a tablet each settings screen opens in its own window from where the app opens it, shows its rows and goes back. */
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h720dp-land")
    public void onATabletTheSettingsScreensOpenShowTheirRowsAndGoBack() throws Exception {
        // The permissions are granted and the fake device calendar is registered under the
        // com.android.calendar authority, so the calendar screens reached below have both data and
        // permission to read it.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.READ_PHONE_STATE);
        Robolectric.setupContentProvider(CalendarManagerTest.DeviceCalendar.class, "com.android.calendar");
        MeScreenActivity meScreen = openMeScreen(main);
        LoginScreenTest.idle(300);
        // Each step taps a row, builds the screen that row started with tablet(), and closes it
        // with back(). A parent stays usable after a screen it opened is closed, so the same
        // parent is tapped again for its next row.
        RingOutModeTest.tap(meScreen.findViewById(R.id.item_about));
        Activity about = tablet(meScreen, AboutForTablet.class, R.id.about_version);
        RingOutModeTest.tap(about.findViewById(R.id.about_privacy_policy));
        Activity legal = tablet(about, LegalForTablet.class, R.id.about_licence);
        RingOutModeTest.tap(legal.findViewById(R.id.about_privacy_policy));
        // Nested screens are closed innermost first: privacy policy, then legal, then (after the
        // apps screen) about.
        back(tablet(legal, PrivacyPolicyForTablet.class, R.id.app_description_content));
        back(legal);
        RingOutModeTest.tap(about.findViewById(R.id.about_brand_apps));
        back(tablet(about, RCAppsActivityForTablet.class, R.id.rc_apps_glip));
        back(about);
        RingOutModeTest.tap(meScreen.findViewById(R.id.item_help));
        back(tablet(meScreen, HelpForTablet.class, R.id.help_accessibility));
        RingOutModeTest.tap(meScreen.findViewById(R.id.call_settings));
        back(tablet(meScreen, RingOutModeForTablet.class, R.id.use_wifi_row));

        // The General branch: Settings, its calendar screens, its cloud storage list and its
        // default-app screen.
        RingOutModeTest.tap(meScreen.findViewById(R.id.item_general));
        Activity settings = tablet(meScreen, SettingsForTablet.class, R.id.settings_calendar);
        RingOutModeTest.tap(settings.findViewById(R.id.settings_calendar));
        Activity calendar = tablet(settings, CalendarSettingActivityForTablet.class, R.id.event_alert);
        RingOutModeTest.tap(calendar.findViewById(R.id.select_calendar));
        Activity select = tablet(calendar, SelectCalendarActivityForTablet.class, R.id.list_calendar);
        assertTrue(contrast((TextView) LoginScreenTest.shown(select.findViewById(R.id.btnTopRight))) >= 4.5); // its Save, readable
        back(select);
        RingOutModeTest.tap(calendar.findViewById(R.id.event_alert));
        back(tablet(calendar, EventAlertActivityForTablet.class, R.id.event_alert_listview));
        back(calendar);
        RingOutModeTest.tap(settings.findViewById(R.id.settings_cloud_storage));
        Activity storages = tablet(settings, SettingsCloudStorageListActivityForTablet.class, R.id.cloud_storage_settings_listview);
        // As on the phone, the header with Back must sit above the list of services.
        assertTrue(top(storages.findViewById(R.id.header)) < top(storages.findViewById(R.id.cloud_storage_settings_listview)));
        back(storages);
        RingOutModeTest.tap(settings.findViewById(R.id.reset_default));
        back(tablet(settings, ClearLaunchAsDefaultActivityForTablet.class, R.id.clear_default_button));
        back(settings);
    }

    /** The screen the app started from this one, built as the app starts it, with this row of it shown. */
    private static Activity tablet(Activity from, Class<? extends Activity> screen, int row) throws Exception {
        // The screen is built from the intent that from started, then given 300 ms to settle.
        Activity opened = Robolectric.buildActivity(screen, next(from, screen)).setup().get();
        LoginScreenTest.idle(300);
        // The row checks content as well as class: the new screen's layout must contain this row
        // and show it.
        LoginScreenTest.shown(opened.findViewById(row));
        return opened;
    }

    /** Back in the screen's header closes it. */
    static void back(Activity screen) {
        // btnTopLeftImage is the header's Back control. After the tap the screen must be
        // finishing; the test never destroys it, so its views can still be read afterwards.
        LoginScreenTest.tap(screen.findViewById(R.id.btnTopLeftImage));
        assertTrue(screen.isFinishing());
    }

    /** The text's contrast to the nearest plain colour behind it, among its parents' backgrounds and the window's. */
    private static double contrast(TextView text) {
        Integer back = null;
        // Walks up from the text view itself and stops at the first view whose background is a
        // plain ColorDrawable, skipping views with other drawables or none. Some such view must
        // exist, or the null back fails when it is unboxed for luminance.
        for (View view = text; back == null && view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.getBackground() instanceof android.graphics.drawable.ColorDrawable) {
                back = ((android.graphics.drawable.ColorDrawable) view.getBackground()).getColor();
            }
        }
        // Relative luminance of each colour, from 0 for black to 1 for white.
        double[] light = {android.graphics.Color.luminance(text.getCurrentTextColor()), android.graphics.Color.luminance(back)};
        // The WCAG contrast ratio: lighter plus 0.05 over darker plus 0.05, ranging from 1 for
        // equal colours to 21. For example, white text on black gives (1 + 0.05) / (0 + 0.05) =
        // 21; the tablet test asks for at least 4.5.
        return (Math.max(light[0], light[1]) + 0.05) / (Math.min(light[0], light[1]) + 0.05);
    }

    /**
     * Returns the view's top edge as a y coordinate in its window (getLocationInWindow fills x,
     * then y), so a smaller value means higher on screen; only views in the same window compare
     * meaningfully.
     */
    private static int top(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1];
    }

    /** Calendar settings: the calendars shown and the "join now" alert time. */
    @Test
    public void calendarSettingsHideACalendarAndSetTheAlertTime() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        Robolectric.setupContentProvider(CalendarManagerTest.DeviceCalendar.class, "com.android.calendar");
        // The fake calendar's start field is set one hour (3,600,000 ms) after now, before any
        // screen reads the calendar.
        CalendarManagerTest.DeviceCalendar.start = System.currentTimeMillis() + 3600000;
        MeScreenActivity meScreen = openMeScreen(main);
        meScreen.findViewById(R.id.item_general).performClick();
        Settings settings = Robolectric.buildActivity(Settings.class, next(meScreen, Settings.class)).setup().get();
        settings.findViewById(R.id.settings_calendar).performClick();
        CalendarSettingActivity calendar = Robolectric.buildActivity(CalendarSettingActivity.class,
                next(settings, CalendarSettingActivity.class)).setup().get();

        // Holidays unticked and saved: its event leaves the Calendar tab; ticked again and saved, it is back
        assertEquals(Collections.singleton(2L), tickAndSave(calendar, "Holidays"));
        assertEquals(1, onTheCalendarTab("Standup"));
        assertEquals(0, onTheCalendarTab("Holiday"));
        assertEquals(Collections.emptySet(), tickAndSave(calendar, "Holidays"));
        assertEquals(1, onTheCalendarTab("Holiday"));

        calendar.findViewById(R.id.event_alert).performClick();
        EventAlertActivity alert = Robolectric.buildActivity(EventAlertActivity.class,
                next(calendar, EventAlertActivity.class)).setup().get();
        ((ListView) alert.findViewById(R.id.event_alert_listview)).performItemClick(null, 2, 2);
        assertEquals(5, new CalendarSettings(main).getAlertMinutes());
    }

    /** Select calendar from Calendar settings: the calendar's row tapped, then Save; returns the calendars then hidden. */
    private Set<Long> tickAndSave(Activity calendar, String name) throws Exception {
        LoginScreenTest.tap(calendar.findViewById(R.id.select_calendar));
        SelectCalendarActivity select = Robolectric.buildActivity(SelectCalendarActivity.class,
                next(calendar, SelectCalendarActivity.class)).setup().get();
        // The list is given 500 ms to load before it is searched for the calendar's name.
        LoginScreenTest.idle(500);
        ArrayList<View> rows = new ArrayList<>();
        // findViewsWithText matches the name case-insensitively as a substring of each view's
        // text, and rows.get(0) takes the first hit; with no hit, get throws and the test fails.
        select.findViewById(R.id.list_calendar).findViewsWithText(rows, name, View.FIND_VIEWS_WITH_TEXT);
        LoginScreenTest.tap(rows.get(0));
        LoginScreenTest.idle(300); // the list clicks once the pressed state is shown
        LoginScreenTest.tap(select.findViewById(R.id.btnTopRight));
        // The ignore list is read back through a new CalendarSettings on main once Save has
        // finished the screen.
        assertTrue(select.isFinishing());
        return new CalendarSettings(main).getIgnoreList();
    }

    /** How many shown views of the Calendar tab read this, once the main screen shows again. */
    private int onTheCalendarTab(String text) throws Exception {
        // Pausing and resuming the main activity through the instrumentation runs its onPause and
        // onResume, as when the user returns from Settings.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        main.onTabClick(IxleVanMain.MenuTab.Calendar.ordinal());
        // The tab gets 2 seconds to build its rows before they are searched.
        LoginScreenTest.idle(2000);
        ArrayList<View> found = new ArrayList<>();
        main.getSupportFragmentManager().findFragmentByTag(IxleVanMain.MenuTab.Calendar.toString()).getView()
                .findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Only shown views count. isShown is false when the view or any ancestor is not visible or
        // the view is detached, so hidden matches, including substring hits, add nothing.
        int shown = 0;
        for (View view : found) {
            shown += view.isShown() ? 1 : 0;
        }
        return shown;
    }

    /** VoIP settings from General: outgoing VoIP off and on, VoIP over 3G/4G and incoming VoIP calls, stored when the screen pauses. */
    @Test
    public void voipSettingsAreStored() throws Exception {
        // The controller is kept along with the activity so the test can pause the screen itself.
        ActivityController<VoipSettings> controller = openVoipSettings();
        VoipSettings voip = controller.get();
        // Outgoing VoIP starts on here. Turning it off writes false at once and disables the
        // incoming-calls toggle; turning it back on writes true.
        ToggleButton outgoing = toggle(voip, R.id.voip_calls_on_off);
        assertTrue(outgoing.isChecked());
        outgoing.performClick();
        assertFalse(RcmProviderHelper.isUserVoipEnabled(voip));
        assertFalse(toggle(voip, R.id.voip_incomming_calls_on_off).isEnabled());
        outgoing.performClick();
        assertTrue(RcmProviderHelper.isUserVoipEnabled(voip));

        // Both options are read before being flipped and then compared with their negation, so the
        // test holds whatever they start at. They are checked only after pause() has run the
        // screen's onPause.
        boolean cellular = RcmProviderHelper.isUser3g4gVoipEnabled(voip);
        boolean incoming = RcmProviderHelper.isUserIncomingCallsEnabled(voip);
        toggle(voip, R.id.voip_over_3G_4G_on_off).performClick();
        toggle(voip, R.id.voip_incomming_calls_on_off).performClick();
        controller.pause();
        assertEquals(!cellular, RcmProviderHelper.isUser3g4gVoipEnabled(voip));
        assertEquals(!incoming, RcmProviderHelper.isUserIncomingCallsEnabled(voip));
    }

    /** Turning VoIP on before the emergency terms are accepted opens the terms; accepting them turns VoIP on. */
    @Test
    public void voipWaitsForTheEmergencyTerms() throws Exception {
        VoipSettings voip = openVoipSettings().get();
        ToggleButton outgoing = toggle(voip, R.id.voip_calls_on_off);
        // This first click turns VoIP off, since it starts on. Acceptance is then cleared for the
        // account's brand, so the next click, which turns it on, must wait for the terms.
        outgoing.performClick();
        String brand = UserInfoUtils.getBrandId2(voip);
        GeneralSettings.getInstance().setTos911Accepted(false, brand);
        outgoing.performClick();
        assertFalse(RcmProviderHelper.isUserVoipEnabled(voip));
        // The terms dialog is the latest dialog, and VoIP stays off while it shows.
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        LoginScreenTest.idle(500);
        terms.findViewById(R.id.btnAccept).performClick();
        LoginScreenTest.idle(200); // the dismiss listener runs from the looper
        // Accepting stores the acceptance for the same brand, turns VoIP on and checks the same
        // toggle.
        assertTrue(GeneralSettings.getInstance().isTos911Accepted(brand));
        assertTrue(RcmProviderHelper.isUserVoipEnabled(voip));
        assertTrue(outgoing.isChecked());
    }

    /**
     * Goes from the Me screen to General and then to its VoIP row. It returns the controller after
     * setup(), so a caller can take the activity or drive its lifecycle.
     */
    private ActivityController<VoipSettings> openVoipSettings() throws Exception {
        MeScreenActivity meScreen = openMeScreen(main);
        meScreen.findViewById(R.id.item_general).performClick();
        Settings settings = Robolectric.buildActivity(Settings.class, next(meScreen, Settings.class)).setup().get();
        settings.findViewById(R.id.settings_voip).performClick();
        return Robolectric.buildActivity(VoipSettings.class, next(settings, VoipSettings.class)).setup();
    }

    /**
     * Each settings row holds its own ToggleButton under the same id, so the row is found first
     * and the toggle is looked up only within that row's views.
     */
    private static ToggleButton toggle(Activity screen, int row) {
        return (ToggleButton) screen.findViewById(row).findViewById(R.id.settings_voip_toggle_button);
    }

    /** The account's web pages (here the user settings) open in the embedded browser, from the server's client info. */
    @Test
    public void userSettingsPageOpensInTheEmbeddedBrowser() throws Exception {
        MeScreenActivity meScreen = openMeScreen(main);
        meScreen.findViewById(R.id.item_my_extension).performClick();
        // The page is started asynchronously, so the Me screen's started activities are checked up
        // to 150 times with idle(100), about 15 seconds. If none appears, page stays null and the
        // assert after the loop throws.
        Intent page = null;
        for (int i = 0; i < 150 && page == null; i++) {
            LoginScreenTest.idle(100);
            page = shadowOf(meScreen).getNextStartedActivity();
        }
        assertEquals(EmbeddedBrowserActivity.class.getName(), page.getComponent().getClassName());
        EmbeddedBrowserActivity browser = Robolectric.buildActivity(EmbeddedBrowserActivity.class, page).setup().get();
        LoginScreenTest.idle(500);
        String url = shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl();
        // The url is passed as the failure message so a wrong address shows in the report; it must
        // begin with the local server's base URL followed by the user-settings path.
        assertTrue(url, url.startsWith(server.getUrl() + "/mobileweb/mobileWebUserSettings"));
    }

    /** Reports opens the analytics page that the server's client info names; Back closes it, Edit mood and the Me screen. */
    @Test
    public void reportsOpenTheAnalyticsPage() throws Exception {
        MeScreenActivity meScreen = openMeScreen(main);
        meScreen.findViewById(R.id.item_reports).performClick();
        ReportActivity reports = Robolectric.buildActivity(ReportActivity.class, next(meScreen, ReportActivity.class)).setup().get();
        LoginScreenTest.idle(500);
        String url = shadowOf((WebView) reports.findViewById(R.id.load_webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.getUrl() + "/mobileweb/analyticsPortal"));
        back(reports);
        // btn_edit on the Me screen starts EditMoodActivity, which is built from that intent only
        // to check that its Back closes it.
        LoginScreenTest.tap(meScreen.findViewById(R.id.btn_edit));
        back(Robolectric.buildActivity(EditMoodActivity.class, next(meScreen, EditMoodActivity.class)).setup().get());
        back(meScreen);
    }

    /** Back on the analytics page after following one of its links steps back to it; the screen stays. */
    @Test
    public void backOnTheAnalyticsPageStepsBackThroughItsLinks() throws Exception {
        MeScreenActivity meScreen = openMeScreen(main);
        meScreen.findViewById(R.id.item_reports).performClick();
        ReportActivity reports = Robolectric.buildActivity(ReportActivity.class, next(meScreen, ReportActivity.class)).setup().get();
        LoginScreenTest.idle(500);
        WebView web = (WebView) reports.findViewById(R.id.load_webView);
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).pushEntryToHistory(url); // the analytics page, then the page that a link on it opened
        shadowOf(web).pushEntryToHistory(server.getUrl() + "/mobileweb/help");
        // With two entries in the history, Back must step the WebView back to the analytics page
        // instead of finishing the screen.
        LoginScreenTest.back(reports);
        assertFalse(reports.isFinishing());
        assertEquals(url, web.getUrl());
    }

    /**
     * Counts the current mailbox's cached messages whose REST_subject equals text. The value goes
     * in as a selection argument, try-with-resources closes the cursor, and only _id is fetched
     * because only the count is used.
     */
    private int messages(String text) {
        try (Cursor c = main.getContentResolver().query(UriHelper.buildProviderUriForMailbox("messages",
                UserSettings.getInstance().getCurrentMailboxId()), new String[]{"_id"}, "REST_subject = ?", new String[]{text}, null)) {
            return c.getCount();
        }
    }
}
