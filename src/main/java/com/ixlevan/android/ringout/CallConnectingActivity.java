/*
 * Places a phone call to the number in the "callNumber" extra, then ends the whole app process.
 * onCreate does all the work at once: it shows an empty layout, passes an ACTION_CALL intent to
 * the system as a new task, finishes, and kills its own process. Each other lifecycle and touch
 * callback passes the activity to g before the superclass handling runs.
 */
package com.ixlevan.android.ringout;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.view.MotionEvent;

import com.appdynamics.eumagent.runtime.g;
import com.ixlevan.android.R;

public class CallConnectingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        g.a(this, savedInstanceState);
        super.onCreate(savedInstanceState);


        setContentView(com.ixlevan.android.R.layout.empty_screen);
        String number = this.getIntent().getStringExtra("callNumber");
        // The intent is built even when the extra is missing, but it is started only for a
        // non-null number; with no number the screen just finishes and the process ends.
        Intent callAnotherNumber = new Intent(Intent.ACTION_CALL);
        callAnotherNumber.setData(Uri.parse("tel:"+ number));
        callAnotherNumber.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (number != null) {
            startActivity(callAnotherNumber);
        }

        this.finish();

        // Killing its own pid ends every component in this process, not only this screen, once the
        // call has been handed off.
        Process.killProcess(Process.myPid());
        System.exit(1);

    }

    static {
        // Runs once at class load; any Throwable from touching b_2.a is caught and dropped, so
        // loading the class never fails here.
        try {
            if (!com.appdynamics.eumagent.runtime.b_2.a) {
                com.appdynamics.eumagent.runtime.b_2.a = true;
            }
        } catch (java.lang.Throwable t) {
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        g.a(this, event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        g.a(this, newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        g.e(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        g.c(this);
        super.onPause();
    }

    @Override
    protected void onRestart() {
        g.f(this);
        super.onRestart();
    }

    @Override
    protected void onResume() {
        g.b(this);
        super.onResume();
    }

    @Override
    protected void onStart() {
        g.a(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        g.d(this);
        super.onStop();
    }

}
