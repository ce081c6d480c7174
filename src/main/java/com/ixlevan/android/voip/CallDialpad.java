/*
 * A twelve-key phone dialpad view. Each key press goes into an optional digits field, is announced
 * for accessibility, is sent as DTMF to every call in TALK state that is not on hold, and is
 * played as a local tone. The static savedDigits field carries the typed text across detach and
 * re-attach, so it is shared by every instance. show creates the tone player and hide releases it,
 * so key presses make no tone until show has been called. Detaching calls hide.
 */
package com.ixlevan.android.voip;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixlevan.android.R;
import com.ixlevan.android.utils.KeyToneGenerator;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.TelephonyCall;

public class CallDialpad extends LinearLayout implements View.OnClickListener {

    /**
     * Entered digits, kept across detaching and re-attaching the dialpad.
     */
    private static String savedDigits = null;

    private EditText digitsField = null;
    private KeyToneGenerator tonePlayer = null;

    public CallDialpad(Context context) {
        super(context);
    }

    public CallDialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // This loops over all twelve DialKey entries and hands each key's view and this listener
        // to g.a. onDetachedFromWindow later hands the same views with null.
        for (DialKey key : DialKey.keys) {
            com.appdynamics.eumagent.runtime.g.a(findViewById(key.viewId), this);
        }

        digitsField = (EditText)findViewById(R.id.dialpadDigits);
        if (digitsField != null) {
            digitsField.setVisibility(View.VISIBLE);
            // This restores digits only when some were saved. Otherwise it sets savedDigits to ""
            // so the null check in onDetachedFromWindow passes and the next detach saves the text.
            if (!TextUtils.isEmpty(savedDigits)) {
                digitsField.getText().append(savedDigits);
            } else {
                savedDigits = "";
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // After clearSavedDigits the field is null, so the typed digits are dropped instead of
        // saved. The next attach turns saving back on.
        if (savedDigits != null) {
            savedDigits = digitsField.getText().toString();
        }

        digitsField = null;

        // hide releases the tone player as well as hiding the view, so no tone generator is kept
        // while detached.
        hide();

        for (DialKey key : DialKey.keys) {
            View v = (View)findViewById(key.viewId);
            if (v != null) {
                com.appdynamics.eumagent.runtime.g.a(v, (View.OnClickListener) null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        final DialKey key = DialKey.fromViewId(v.getId());

        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

        if (digitsField != null) {
            // A synthetic ACTION_DOWN is fed through the field's own key listener, which inserts
            // the digit as if it had been typed on a keyboard.
            digitsField.getKeyListener().onKeyDown(digitsField, digitsField.getEditableText(), key.keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, key.keyCode));
        }

        announceForAccessibility(key.dtmfDigit);
        // Every call is checked. For example, with one talking call and one held call, only the
        // talking call gets the DTMF digit.
        for (TelephonyCall call : com.ixlevan.wtl.client.PhoneManager.calls()) {
            if (call.state() == CallState.TALK && !call.getMedia().isHold()) {
                call.getMedia().sendDtmf(key.dtmfDigit);
            }
        }

        // tonePlayer exists only between show and hide, so a press made outside that window is
        // silent.
        if(tonePlayer != null) {
            tonePlayer.playTone(key.toneCode, 100);
        }
    }

    public void show() {
        setVisibility(VISIBLE);
        // The tone player plays on the voice-call audio stream, so key tones follow call volume.
        tonePlayer = new KeyToneGenerator(getContext(), AudioManager.STREAM_VOICE_CALL, 50);
    }

    public void hide() {
        setVisibility(GONE);
        if(tonePlayer != null) {
            tonePlayer.release();
            tonePlayer = null;
        }
    }

    public void clearSavedDigits() {
        savedDigits = null;
    }

    private static class DialKey {
        /**
         * Each entry ties a key's view id, its DTMF tone, its KeyEvent code and the digit string
         * sent to calls. Order matters only for the first match in fromViewId.
         */
        static final DialKey keys[] = {
            new DialKey(R.id.one, ToneGenerator.TONE_DTMF_1, KeyEvent.KEYCODE_1, "1"),
            new DialKey(R.id.two, ToneGenerator.TONE_DTMF_2, KeyEvent.KEYCODE_2, "2"),
            new DialKey(R.id.three, ToneGenerator.TONE_DTMF_3, KeyEvent.KEYCODE_3, "3"),
            new DialKey(R.id.four, ToneGenerator.TONE_DTMF_4, KeyEvent.KEYCODE_4, "4"),
            new DialKey(R.id.five, ToneGenerator.TONE_DTMF_5, KeyEvent.KEYCODE_5, "5"),
            new DialKey(R.id.six, ToneGenerator.TONE_DTMF_6, KeyEvent.KEYCODE_6, "6"),
            new DialKey(R.id.seven, ToneGenerator.TONE_DTMF_7, KeyEvent.KEYCODE_7, "7"),
            new DialKey(R.id.eight, ToneGenerator.TONE_DTMF_8, KeyEvent.KEYCODE_8, "8"),
            new DialKey(R.id.nine, ToneGenerator.TONE_DTMF_9, KeyEvent.KEYCODE_9, "9"),
            new DialKey(R.id.star, ToneGenerator.TONE_DTMF_S, KeyEvent.KEYCODE_STAR, "*"),
            new DialKey(R.id.zero, ToneGenerator.TONE_DTMF_0, KeyEvent.KEYCODE_0, "0"),
            new DialKey(R.id.pound, ToneGenerator.TONE_DTMF_P, KeyEvent.KEYCODE_POUND, "#")
        };

        int viewId;
        int toneCode;
        int keyCode;
        String dtmfDigit;

        DialKey(int viewId, int toneCode, int keyCode, String dtmfDigit) {
            this.viewId = viewId;
            this.toneCode = toneCode;
            this.keyCode = keyCode;
            this.dtmfDigit = dtmfDigit;
        }

        /**
         * This is a linear scan over the twelve entries. It returns the first key whose view id
         * matches, or null when the id belongs to no key.
         */
        static DialKey fromViewId(int viewId) {
            DialKey[] all = keys;
            int count = all.length;

            for (int i = 0; i < count; ++i) {
                DialKey key = all[i];
                if (key.viewId == viewId) {
                    return key;
                }
            }

            return null;
        }
    }
}
