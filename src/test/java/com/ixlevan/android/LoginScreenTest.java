package com.ixlevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.ixlevan.android.contacts.LocalSyncService;
import com.ixlevan.android.ibo.DialingPlanActivity;
import com.ixlevan.android.profile.MeScreenActivity;
import com.ixlevan.android.service.clientInfo.AssetsConfigHelper;
import com.ixlevan.android.settings.TermsWebViewDialog;
import com.ixlevan.android.utils.ui.widget.LoginErrorDialog;
import com.ixlevan.android.whatsnew.ProductTourActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import localserver.LocalAccount;
import localserver.LocalRestServer;
import localserver.LocalServerSetting;

/** The start: LoginScreen signs in against the local server and hands over to IxleVanMain. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    private LocalRestServer server;
    private LocalAccount account;
    private Application app;
    private Activity login;

    @Before
    public void setUp() throws Exception {
        server = LocalRestServer.start(0);
        account = server.addAccount(new LocalAccount("+16505550100", "101", "secret"));
        app = RuntimeEnvironment.getApplication();
        login = launch(app, server);
    }

    /** Points the app at the server, does the host's part, and launches LoginScreen. */
    public static Activity launch(Application app, LocalRestServer server) throws Exception {
        LocalServerSetting.pointAppAt(app, server.getUrl());
        startHost(app);
        Activity login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        idle(3000);
        return login;
    }

    /** The app as a user of the server's account finds it after signing in from LoginScreen. */
    public static IxleVanMain signedIn(LocalRestServer server, LocalAccount account) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return (IxleVanMain) signIn(app, launch(app, server), account.phone, account.extension, account.password);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void goodAccountOpensMainScreenWithItsTabs() throws Exception {
        IxleVanMain main = (IxleVanMain) signIn(app, login, "+16505550100", "101", "secret");

        assertNotNull(main);
        assertEquals(IxleVanMain.MenuTab.Messages, main.getCurrentTab());
        assertTrue(main.isTabVisible(IxleVanMain.MenuTab.Calllog.ordinal()));
    }

    /** The client info names the assets home; the config download fetches the feature switches and VoIP settings from it. */
    @Test
    public void configDownloadFetchesFromTheAssetsHome() throws Exception {
        assertNotNull(signIn(app, login, "+16505550100", "101", "secret"));
        AssetsConfigHelper helper = Robolectric.setupService(AssetsConfigHelper.class);
        java.lang.reflect.Method work = AssetsConfigHelper.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true); // the system runs the job's work
        shadowOf(app).clearBroadcastIntents();
        work.invoke(helper, new Intent("ACTION_UPDATE_FEATURE_TOGGLE"));
        work.invoke(helper, new Intent("ACTION_UPDATE_VOIP_SETTINGS"));

        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.ixlevan.android.intent.action.FEATURE_TOGGLE_CHANGE".equals(i.getAction())));
        assertEquals(1767225600000L, PreferenceManager.getDefaultSharedPreferences(app).getLong("VoIPSettingsLastModified", 0));
    }

    @Test
    public void wrongPasswordShowsCredentialsError() throws Exception {
        assertNull(signIn(app, login, "+16505550100", "101", "wrong"));

        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error instanceof LoginErrorDialog && error.isShowing());
        assertEquals(app.getString(R.string.invalid_credentials_title), shadowOf(error).getTitle());
    }

    /**
     * The first sign-in shows the EULA (the brand's asset), whose Accept moves on to the emergency
     * terms; after Log Out (Me screen), the same user's next sign-in shows no EULA.
     */
    @Test
    public void eulaIsShownOnTheFirstSignInOnly() throws Exception {
        IxleVanMain main = (IxleVanMain) signIn(app, login, "+16505550100", "101", "secret");
        java.util.List<String> terms = termsShown();
        assertEquals(2, terms.size());
        assertTrue(terms.get(0).startsWith("eula.html: <html><body><h1>End User License Agreement</h1><p>Brand 1210, en_US."));
        assertTrue(terms.get(1).startsWith("emergencycalling.html: "));

        main.onTabClick(IxleVanMain.MenuTab.Ringout.ordinal());
        idle(300);
        tap(main.getSupportFragmentManager().findFragmentByTag("Ringout").getView().findViewById(R.id.layout_photo));
        Robolectric.buildActivity(MeScreenActivity.class, shadowOf(app).getNextStartedActivity()).setup().get()
                .findViewById(R.id.item_logout).performClick();
        idle(500);
        ShadowDialog.reset();
        Activity again = Robolectric.buildActivity(LoginScreen.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle(3000);
        assertNotNull(signIn(app, again, "+16505550100", "101", "secret"));
        assertFalse(termsShown().toString().contains("eula.html"));
    }

    /**
     * A relaunch with the server down opens the main screen offline, with no password error; once the
     * server is back and the network changes, the app signs in again in the background.
     */
    @Test
    public void offlineLaunchWithTheServerDownKeepsTheMainScreen() throws Exception {
        signIn(app, login, "+16505550100", "101", "secret").finish();
        server.stop();
        Robolectric.buildActivity(LoginScreen.class).setup();
        idle(3000);
        IxleVanMain main = Robolectric.buildActivity(IxleVanMain.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle(2000);

        assertFalse(main.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(((IxleVanApp) app).getMainHandler().isActive());

        server = LocalRestServer.start(Integer.parseInt(server.getUrl().replaceAll(".*:", "")));
        server.addAccount(account);
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        idle(3000);
        assertEquals(com.lorsatec.android.restapi.RestSessionState.AUTHORIZED,
                com.lorsatec.android.restapi.RestSession.get(account.extensionId).getState());
        assertFalse(((IxleVanApp) app).getMainHandler().isActive()); // its client info request came through
    }

    /** What each terms dialog shown so far loaded: "asset: page", in order. */
    private static java.util.List<String> termsShown() {
        java.util.List<String> terms = new java.util.ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof TermsWebViewDialog) {
                ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) dialog.findViewById(R.id.viewBrowser)).getLastLoadDataWithBaseURL();
                terms.add(page.baseUrl + ": " + page.data);
            }
        }
        return terms;
    }

    @Test
    public void emptyPhoneIsRefusedBeforeSignIn() throws Exception {
        login.findViewById(R.id.sign_in).performClick();
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.btnSignIn).performClick();

        assertEquals(app.getString(R.string.relogin_msg_nodata), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Signs in on LoginScreen as a user does: opens the form, types the account, presses Sign In, accepts the terms,
     * skips the product tour, picks the dialing plan with the number's area code, and returns
     * IxleVanMain once LoginScreen starts it (null once a login error shows, or after 30 seconds).
     */
    public static java.util.function.Consumer<Activity> onScreen = activity -> { };

    public static Activity signIn(Application app, Activity login, String phone, String ext, String password)
            throws InterruptedException {
        tap(login.findViewById(R.id.sign_in));
        for (int id : new int[] {R.id.phone, R.id.extension, R.id.password, R.id.btnSignIn}) {
            shown(login.findViewById(id));
        }
        ((EditText) login.findViewById(R.id.phone)).setText(phone);
        ((EditText) login.findViewById(R.id.extension)).setText(ext);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        tap(login.findViewById(R.id.btnSignIn));
        java.util.Map<Intent, Activity> awaitingResult = new java.util.LinkedHashMap<>();
        for (int i = 0; i < 60; i++) {
            idle(500);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof LoginErrorDialog && dialog.isShowing()) {
                return null;
            }
            accept(dialog);
            for (Intent next = shadowOf(app).getNextStartedActivity(); next != null;
                    next = shadowOf(app).getNextStartedActivity()) {
                String started = next.getComponent() == null ? "" : next.getComponent().getClassName();
                if (started.equals(IxleVanMain.class.getName())) {
                    return Robolectric.buildActivity(IxleVanMain.class, next).setup().get();
                } else if (started.equals(ProductTourActivity.class.getName())) {
                    Activity tour = Robolectric.buildActivity(ProductTourActivity.class, next).setup().get();
                    onScreen.accept(tour);
                    tour.findViewById(R.id.btn_skip).performClick();
                    awaitingResult.put(next, tour);
                } else if (started.equals(DialingPlanActivity.class.getName())) {
                    DialingPlanActivity plan = Robolectric.buildActivity(DialingPlanActivity.class, next).setup().get();
                    idle(1000);
                    ((EditText) plan.findViewById(R.id.areaCode)).setText(phone.substring(2, 5));
                    onScreen.accept(plan);
                    plan.onRightButtonClick();
                    awaitingResult.put(next, plan);
                }
            }
            for (java.util.Iterator<java.util.Map.Entry<Intent, Activity>> it = awaitingResult.entrySet().iterator(); it.hasNext(); ) {
                java.util.Map.Entry<Intent, Activity> entry = it.next();
                if (entry.getValue().isFinishing()) {
                    shadowOf(login).receiveResult(entry.getKey(), shadowOf(entry.getValue()).getResultCode(),
                            shadowOf(entry.getValue()).getResultIntent());
                    it.remove();
                }
            }
        }
        return null;
    }

    /** Presses Accept on the terms (EULA, emergency calling) that the sign-in shows. */
    static void accept(Dialog dialog) {
        View button = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.btnAccept);
        if (button != null && button.isEnabled()) {
            button.performClick();
        }
    }

    /**
     * What a device does for the app and Robolectric doesn't by itself: it creates every provider of
     * the manifest as the process starts (Robolectric: on first use), and it runs the service that
     * the app binds to (Robolectric: a test names the service of a bindService call).
     */
    public static void startHost(Application app) throws Exception {
        Intent sync = new Intent(app, LocalSyncService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(sync, sync.getComponent(),
                Robolectric.buildService(LocalSyncService.class, sync).create().get().onBind(sync));
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority.split(";")[0]).close();
        }
    }

    /** The view as a user finds it: shown and with room (width and height above 0 px). */
    public static View shown(View view) {
        assertTrue(view + " shown " + view.getWidth() + "x" + view.getHeight(),
                view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        return view;
    }

    /** Touches the view as a finger does: down and up at its centre, dispatched through its window, once it is shown. */
    public static void tap(View view) {
        shown(view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent touch = MotionEvent.obtain(now, now, action, x, y, 0);
            view.getRootView().dispatchTouchEvent(touch);
            touch.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's swipe to the left across the view, from near its right edge to near its left, dispatched through its window. */
    public static void swipeLeft(View view) {
        shown(view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent touch = MotionEvent.obtain(now, now + i * 20, action, at[0] + view.getWidth() * (0.8f - i * 0.15f), at[1] + view.getHeight() / 2f, 0);
            view.getRootView().dispatchTouchEvent(touch);
            touch.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's Back as the system sends it: a key down and up through the activity's dispatchKeyEvent. */
    public static void back(Activity activity) {
        for (int action : new int[] {android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP}) {
            activity.dispatchKeyEvent(new android.view.KeyEvent(action, android.view.KeyEvent.KEYCODE_BACK));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
