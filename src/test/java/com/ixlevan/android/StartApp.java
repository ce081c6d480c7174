/*
 * Drives one sign-in run from end to end and reports it as text and pictures. start() puts the
 * account on a fresh local server, points the app at that server, and passes each screen to
 * show(). show() prints the screen's visible text through the recursive print() and renders the
 * screen to a PNG. The onScreen hook set on LoginScreenTest routes the screens met during sign-in
 * through show() as well.
 */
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
 * The app's start in its host (run on demand, not in the suite): Robolectric creates IxleVanApp from the manifest, this class starts
 * the local server with the account of -Dstart.account=PHONE/EXT/PASSWORD, points the app's REST
 * URL at it, launches LoginScreen, types the account and presses Sign In, and prints what each
 * screen shows (also saved as PNG under target/start/).
 *
 *     mvn -B test -Dtest=StartApp -Dstart.account=+16505550100/101/secret
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean is true only when the system property reads "true". It then sends
        // Robolectric's log to standard output and turns on the app's debug flag.
        if (Boolean.getBoolean("start.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
            com.lorsatec.android.config.SharedState.debugEnabled = true;
        }
        // The property is split on "/" into phone, extension and password. Fewer than three parts
        // makes the account[2] read below throw, and any parts after the third are ignored.
        String[] account = System.getProperty("start.account", "+16505550100/101/secret").split("/");
        LocalRestServer server = LocalRestServer.start(0);
        server.addAccount(new LocalAccount(account[0], account[1], account[2]));
        Application app = RuntimeEnvironment.getApplication();
        // This runs before LoginScreen is built, so the first screen already uses the local
        // server's URL.
        LocalServerSetting.pointAppAt(app, server.getUrl());
        LoginScreenTest.startHost(app);

        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist before they are printed.
        Activity login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        LoginScreenTest.idle(4000);
        show("LoginScreen", login);
        // This is set after LoginScreen is shown, so only the screens reached from Sign In go
        // through the hook.
        LoginScreenTest.onScreen = screen -> show(screen.getLocalClassName(), screen);
        Activity main = LoginScreenTest.signIn(app, login, account[0], account[1], account[2]);
        // A null result means sign-in never reached the main screen, so LoginScreen is shown again
        // to capture what it shows after Sign In.
        if (main != null) {
            LoginScreenTest.idle(2000);
            show("IxleVanMain", main);
        } else {
            show("LoginScreen after sign-in", login);
        }
        server.stop();
    }

    private static void show(String name, Activity activity) {
        System.out.println("=== " + name + ": " + activity.getTitle());
        // The text is printed before any drawing, so a screen whose picture fails still has its
        // text in the output.
        print(activity.getWindow().getDecorView(), "  ");
        try {
            View root = activity.getWindow().getDecorView();
            // EXACTLY specs force a 480 by 800 size whatever the window reports. Layout must
            // follow measure before draw() can paint the tree into the bitmap of the same size.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            File dir = new File("target/start");
            dir.mkdirs();
            // Spaces in the name become underscores, so "LoginScreen after sign-in" is saved as
            // LoginScreen_after_sign-in.png.
            try (FileOutputStream out = new FileOutputStream(new File(dir, name.replace(' ', '_') + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Throwable e) {
            System.out.println("  (no picture: " + e + ")");
        }
    }

    private static void print(View view, String indent) {
        // A view that is INVISIBLE or GONE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextViews, so their labels and typed text print too, while
        // empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The indent is passed down unchanged, so every text prints at the same depth as
                // one flat list.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
