package com.ixlevan.android.voip;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started in a new task when a RingOut call screen closes; it shows nothing and finishes, which
 * brings the app's task back to the front.
 */
public class VoipEmptyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
