package com.lorsatec.android.utils.bluetooth;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothAPIWrapperTest {
    /** SCO asked for with no headset audio yet, then the call's audio torn down before the 2 s check: the check does not run on a released wrapper. */
    @Test
    public void aWrapperDestroyedBeforeItsScoCheckLeavesNothingToRun() {
        BluetoothAPIWrapper.clearInstance();
        BluetoothAPIWrapper bluetooth = BluetoothAPIWrapper.getInstance(true);
        bluetooth.init((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE), null);
        bluetooth.setBluetoothOn(true);
        bluetooth.destroy();
        BluetoothAPIWrapper.clearInstance();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }
}
