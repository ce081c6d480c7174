package com.ixlevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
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
        String[] account = System.getProperty("start.account", "+16505550100/101/secret").split("/");
        LocalRestServer server = LocalRestServer.start(0);
        server.addAccount(new LocalAccount(account[0], account[1], account[2]));
        Application app = RuntimeEnvironment.getApplication();
        LocalServerSetting.pointAppAt(app, server.getUrl());

        Activity login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        idle(4000);
        show("LoginScreen", login);
        ((EditText) login.findViewById(R.id.phone)).setText(account[0]);
        ((EditText) login.findViewById(R.id.extension)).setText(account[1]);
        ((EditText) login.findViewById(R.id.password)).setText(account[2]);
        login.findViewById(R.id.btnSignIn).performClick();

        for (int i = 0; i < 60; i++) {
            idle(500);
            Intent next = shadowOf(app).getNextStartedActivity();
            while (next != null) {
                System.out.println("started: " + next.getComponent());
                if (next.getComponent() != null && next.getComponent().getClassName().equals(IxleVanMain.class.getName())) {
                    Activity main = Robolectric.buildActivity(IxleVanMain.class, next).setup().get();
                    idle(2000);
                    show("IxleVanMain", main);
                    server.stop();
                    return;
                }
                next = shadowOf(app).getNextStartedActivity();
            }
        }
        show("LoginScreen after sign-in", login);
        server.stop();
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
