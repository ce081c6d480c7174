package com.ixlevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import com.ixlevan.android.contacts.LocalSyncService;
import com.ixlevan.android.ibo.DialingPlanActivity;
import com.ixlevan.android.whatsnew.ProductTourActivity;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import localserver.LocalAccount;
import localserver.LocalRestServer;
import localserver.LocalServerSetting;

/**
 * The app's start in its host: Robolectric creates IxleVanApp from the manifest, this class starts
 * the local server with the account of -Dstart.account=PHONE/EXT/PASSWORD, points the app's REST
 * URL at it, launches LoginScreen, types the account and presses Sign In, and prints what each
 * screen shows (also saved as PNG under target/start/).
 *
 *     mvn -B test -Dtest=StartApp -Dstart.account=+16505550100/101/secret
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("start.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
            com.lorsatec.android.config.SharedState.debugEnabled = true;
        }
        String[] account = System.getProperty("start.account", "+16505550100/101/secret").split("/");
        LocalRestServer server = LocalRestServer.start(0);
        server.addAccount(new LocalAccount(account[0], account[1], account[2]));
        Application app = RuntimeEnvironment.getApplication();
        LocalServerSetting.pointAppAt(app, server.getUrl());
        startHost(app);

        Activity login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        idle(4000);
        show("LoginScreen", login);
        Activity main = signIn(app, login, account[0], account[1], account[2]);
        if (main != null) {
            idle(2000);
            show("IxleVanMain", main);
        } else {
            show("LoginScreen after sign-in", login);
        }
        server.stop();
    }

    /**
     * Signs in on LoginScreen as a user does: types the account, presses Sign In, accepts the terms,
     * skips the product tour, picks the dialing plan with the number's area code, and returns
     * IxleVanMain once LoginScreen starts it (null if it doesn't within 30 seconds).
     */
    static Activity signIn(Application app, Activity login, String phone, String ext, String password)
            throws InterruptedException {
        ((EditText) login.findViewById(R.id.phone)).setText(phone);
        ((EditText) login.findViewById(R.id.extension)).setText(ext);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btnSignIn).performClick();
        java.util.Map<Intent, Activity> awaitingResult = new java.util.LinkedHashMap<>();
        for (int i = 0; i < 60; i++) {
            idle(500);
            accept(org.robolectric.shadows.ShadowDialog.getLatestDialog());
            for (Intent next = shadowOf(app).getNextStartedActivity(); next != null;
                    next = shadowOf(app).getNextStartedActivity()) {
                String started = next.getComponent() == null ? "" : next.getComponent().getClassName();
                System.out.println("started: " + started);
                if (started.equals(IxleVanMain.class.getName())) {
                    return Robolectric.buildActivity(IxleVanMain.class, next).setup().get();
                } else if (started.equals(ProductTourActivity.class.getName())) {
                    Activity tour = Robolectric.buildActivity(ProductTourActivity.class, next).setup().get();
                    show("ProductTourActivity", tour);
                    tour.findViewById(R.id.btn_skip).performClick();
                    awaitingResult.put(next, tour);
                } else if (started.equals(DialingPlanActivity.class.getName())) {
                    DialingPlanActivity plan = Robolectric.buildActivity(DialingPlanActivity.class, next).setup().get();
                    idle(1000);
                    ((EditText) plan.findViewById(R.id.areaCode)).setText(phone.substring(2, 5));
                    show("DialingPlanActivity", plan);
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
    static void accept(android.app.Dialog dialog) {
        View button = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.btnAccept);
        if (button != null && button.isEnabled()) {
            System.out.println("accepting: " + dialog);
            button.performClick();
        }
    }

    /**
     * What a device does for the app and Robolectric doesn't by itself: it creates every provider of
     * the manifest as the process starts (Robolectric: on first use), and it runs the service that
     * the app binds to (Robolectric: a test names the service of a bindService call).
     */
    static void startHost(Application app) throws Exception {
        Intent sync = new Intent(app, LocalSyncService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(sync, sync.getComponent(),
                Robolectric.buildService(LocalSyncService.class, sync).create().get().onBind(sync));
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority.split(";")[0]);
        }
    }

    private static void idle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static void show(String name, Activity activity) {
        System.out.println("=== " + name + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
        try {
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            File dir = new File("target/start");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, name.replace(' ', '_') + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Throwable e) {
            System.out.println("  (no picture: " + e + ")");
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
