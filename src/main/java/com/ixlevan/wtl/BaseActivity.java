/*
 * Base Activity that ties each screen to the shared telephony service helper. It fetches the
 * helper in onCreate, adds itself as a callback listener in onResume and removes itself in
 * onPause, so service callbacks reach a subclass only while it is resumed. Every lifecycle and
 * input override calls a g hook first and the superclass method after it.
 */
package com.ixlevan.wtl;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;

import com.appdynamics.eumagent.runtime.b_2;
import com.appdynamics.eumagent.runtime.g;
import com.ixlevan.wtl.service.RcTelephonyServiceCallbackListener;
import com.ixlevan.wtl.service.RcTelephonyServiceHelper;

abstract public class BaseActivity extends Activity implements RcTelephonyServiceCallbackListener {

    /**
     * Set in onCreate and read in onResume and onPause; a subclass that overrides onCreate without
     * calling super leaves it null, and onResume then throws.
     */
    private RcTelephonyServiceHelper serviceHelper;

    static {
        // Runs once at class load; any Throwable from reading or setting b_2.a is swallowed.
        try {
            if (!b_2.a) {
                b_2.a = true;
            }
        } catch (Throwable e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        g.a(this, savedInstanceState);

        super.onCreate(savedInstanceState);
        serviceHelper = WtlInstance.getServiceHelper();
    }

    @Override
    protected void onResume() {
        g.b(this);
        super.onResume();

        serviceHelper.addListener(this);
    }

    @Override
    protected void onPause() {
        g.c(this);
        super.onPause();

        serviceHelper.removeListener(this);
    }

    public RcTelephonyServiceHelper getServiceHelper() {
        return serviceHelper;
    }

    /**
     * Empty default for subclasses to override; results arrive only between onResume and onPause.
     */
    @Override
    public void onServiceCallback(int requestId, Intent commandIntent, int resultCode, Bundle data) {
        //to override in inherit class
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        g.a(this, event);
        return super.dispatchTouchEvent(event);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        g.a(this, newConfig);
        super.onConfigurationChanged(newConfig);
    }

    protected void onDestroy() {
        g.e(this);
        super.onDestroy();
    }

    protected void onRestart() {
        g.f(this);
        super.onRestart();
    }

    protected void onStart() {
        g.a(this);
        super.onStart();
    }

    protected void onStop() {
        g.d(this);
        super.onStop();
    }
}
