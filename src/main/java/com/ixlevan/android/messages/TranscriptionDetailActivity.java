/*
 * Shows a voicemail transcription as full-screen text. Callers use start, which puts the text into
 * the intent under the same key initViews later reads. The screen closes without a transition
 * animation when the close button is tapped or on a confirmed single tap on the scroll view.
 */
package com.ixlevan.android.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorsatec.android.activity.RCMActivity;
import com.ixlevan.android.R;

public class TranscriptionDetailActivity extends RCMActivity {

    private static final String EXTRA_TRANSCRIPTION_TEXT = "EXTRA_TRANSCRIPTION_TEXT";

    public static void start(Context context, String transcription) {
        Intent intent = new Intent(context, TranscriptionDetailActivity.class);
        intent.putExtra(EXTRA_TRANSCRIPTION_TEXT, transcription);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transcription_detail);
        initViews();
    }

    private void initViews() {
        Window window = getWindow();
        if (null != window) {
            // The force-not-fullscreen flag is cleared first, since it would otherwise override
            // the fullscreen flag added next.
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        com.appdynamics.eumagent.runtime.g.a(findViewById(R.id.btn_close), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Passing 0 for both animations closes the screen with no transition.
                overridePendingTransition(0, 0);
            }
        });

        String transcription = getIntent().getStringExtra(EXTRA_TRANSCRIPTION_TEXT);
        ((TextView) findViewById(R.id.transcriptionText)).setText(transcription);

        final GestureDetector gestureDetector =
                new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        finish();
                        overridePendingTransition(0, 0);
                        return true;
                    }
                }, new Handler());
        View layout = findViewById(R.id.scroll_view);
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's result decides whether the touch is consumed; unconsumed touches
                // still reach the scroll view for scrolling.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }
}
