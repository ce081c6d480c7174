/*
 * Picks one screen-guard mode when constructed, based on whether the device has a proximity sensor
 * and a power manager. It then locks or unlocks the screen in response to sensor readings,
 * orientation changes and direct calls. initProximity sets proximityMode before anything else
 * reads it. The constructor registers a sensor listener in sensor mode only, and turns
 * ScreenLockerLayout relocking on only in partial-locker mode. lockScreen and unlockScreen act
 * either on the wake lock or on the layout passed to setScreenLocker. destroy unlocks whatever the
 * mode, unregisters the listener and releases a held wake lock.
 */
package com.ixlevan.android.voip;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.utils.ReflectionUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.ScreenLockerLayout;

/**
 * Chooses how the screen is guarded during a call. proximityMode always holds exactly one of the
 * bit values below. lockScreen and unlockScreen take a mask of modes and act only when the
 * current mode is in that mask.
 */
public class ProximityUtils
{
    /**
     * Null until setScreenLocker is called. Every locker path checks for null, so in the two
     * locker modes, lock and unlock calls made before that do nothing.
     */
    private ScreenLockerLayout screenLocker;

    private PowerManager powerManager;
    private SensorManager sensorManager;
    /**
     * Created only when the power manager reports the proximity screen-off flag. Acquired in
     * lockScreen and released in unlockScreen or destroy.
     */
    private WakeLock wakeLock;
    private ProximitySensorListener sensorListener;

    private Sensor proximitySensor;
    private static final String TAG = "[RC]ProximityUtils";
    private int proximityMode = PROXIMITY_PARTIAL_LOCKER;

    // screen is turned off by the proximity wake lock
    private static final int PROXIMITY_WAKE_LOCK = 1 << 0;
    // screen locker is driven by the proximity sensor
    private static final int PROXIMITY_SENSOR = 1 << 1;
    // screen locker without proximity sensor
    private static final int PROXIMITY_PARTIAL_LOCKER = 1 << 2;

    public ProximityUtils(Context context) {

    	// Must run before the mode check below, because it sets proximityMode.
    	initProximity(context);

        // The listener is registered only in sensor mode, and destroy unregisters it under the
        // same condition.
        if( proximityMode == ProximityUtils.PROXIMITY_SENSOR ) {
            sensorListener = new ProximitySensorListener();
            sensorManager.registerListener(sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        ScreenLockerLayout.setRelock(proximityMode == PROXIMITY_PARTIAL_LOCKER);
    }

    @SuppressWarnings("all")
    private void initProximity(Context context) {
        Logger3.info(TAG, "Initializing proximity");
        try {
            powerManager = (PowerManager)context.getSystemService (Context.POWER_SERVICE);

            sensorManager = (SensorManager) context.getSystemService (Context.SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor (Sensor.TYPE_PROXIMITY);

            // Both services are needed for sensor mode. Without either one, the mode stays partial
            // locker.
            if(proximitySensor != null && powerManager != null) {
                proximityMode = ProximityUtils.PROXIMITY_SENSOR;
                try {
                		// try to check proximity screen off capability
                	 	int res = (Integer) ReflectionUtils.findMethod(powerManager.getClass(), "getSupportedWakeLockFlags").invoke(powerManager);
                         Logger3.info(TAG, "List supported flgs :" + res);

                         // The constant is read reflectively from the static field, which is why
                         // the receiver is null.
                         int PROXIMITY_SCREEN_OFF_WAKE_LOCK = (Integer) PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").get(null);

                         if( (res & PROXIMITY_SCREEN_OFF_WAKE_LOCK)  != 0 )
                         {
                             wakeLock = powerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, "IxleVan Proximity Lock");
                             // Not reference counted, so a single release frees the lock however
                             // many times acquire ran.
                             wakeLock.setReferenceCounted(false);

                             proximityMode = ProximityUtils.PROXIMITY_WAKE_LOCK;
                             proximityMode = ProximityUtils.PROXIMITY_SENSOR;
                         }
                }
                catch (Exception excp) {
                Logger3.verbose(TAG, "Impossible to get power manager supported wake lock flags: " + excp.toString());
                }

            }

            Logger3.info(TAG, "Proximity options : " + proximityMode);
        }
        catch(Exception e) {
            Logger3.warn(TAG, "Error when evaluating proximity options: " + e.toString());
        }
    }

    public void destroy() {
        // A mask holding all three bits contains every single-bit mode, so the current mode always
        // passes the check. In partial-locker mode unlockScreen still does nothing.
        unlockScreen(PROXIMITY_WAKE_LOCK | PROXIMITY_SENSOR | PROXIMITY_PARTIAL_LOCKER);

        Logger3.info(TAG, "destroy() called.");
        try {
            // Same condition as the registration in the constructor, so the listener is
            // unregistered only if it was registered.
            if( proximityMode == ProximityUtils.PROXIMITY_SENSOR && sensorManager != null) {
                sensorManager.unregisterListener(sensorListener);
                sensorListener = null;
            }
        }
        catch (Exception ex) {
            Logger3.errorWithStack(TAG, "proximity.destroy(1):", ex);
        }

        powerManager = null;
        sensorManager = null;
        proximitySensor = null;

        try {
            if(wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch(Exception ex)
        {
            Logger3.errorWithStack(TAG, "proximity.destroy(2):", ex);
        }
    }

    public void setScreenLocker(ScreenLockerLayout l)
    {
        screenLocker = l;
    }

    private class ProximitySensorListener implements SensorEventListener {

        @Override
        public void onSensorChanged( SensorEvent event ) {
            // Readings are ignored on tablets, and so is onOrientationChanged below.
            if(!ActivityUtils.isTablet())
            {
                float distance = event.values[0];

                // A reading counts as near only when it is at least 0, below 5 and below the
                // sensor's maximum range. For example, 3.0 on a sensor with range 8 is near, while
                // 5.0 on a sensor with range 5 fails both upper bounds and counts as far.
                boolean isNear = distance >= 0.0 && distance < 5.0f && distance < event.sensor.getMaximumRange();

                if( isNear ) {
                    lockScreen( PROXIMITY_SENSOR );
                }
                else {
                    unlockScreen( PROXIMITY_SENSOR );
                }
            }
        }

        @Override
        public void onAccuracyChanged( Sensor sensor, int accuracy ) {
        }
    }

    public void onOrientationChanged() {
        if(!ActivityUtils.isTablet())
        {
            Logger3.info(TAG, "orientationChanged()");
            // If the locker is showing and the mode is not wake lock, it is locked again with a
            // mask that matches any mode. In wake-lock mode the lock is acquired again. Otherwise
            // every mode is unlocked.
            if( proximityMode != PROXIMITY_WAKE_LOCK && screenLocker != null && screenLocker.isLocked() ) {
                lockScreen( PROXIMITY_SENSOR | PROXIMITY_WAKE_LOCK | PROXIMITY_PARTIAL_LOCKER );
            }
            else if( proximityMode == PROXIMITY_WAKE_LOCK ) {
                lockScreen( PROXIMITY_WAKE_LOCK );
            }
            else
                unlockScreen( PROXIMITY_SENSOR | PROXIMITY_WAKE_LOCK | PROXIMITY_PARTIAL_LOCKER );
        }
    }

    public void lockScreen( int mode ) {
        // Worked example: with proximityMode 2 (sensor) and mask 3 (sensor or wake lock), 2 & 3 =
        // 2, so the method acts. With mask 4, 2 & 4 = 0, so the call is skipped.
        if( (proximityMode & mode) == proximityMode ) {
            Logger3.info(TAG, "lockScreen(), proximityMode : " + proximityMode);
            try {
                if( proximityMode == ProximityUtils.PROXIMITY_WAKE_LOCK ) {
	                	if(wakeLock != null)
	                	{
	                    	if( !wakeLock.isHeld() ) {
	                            Logger3.info(TAG, "acquiring lock.");

	                            // acquire takes no timeout, so the lock is held until unlockScreen
	                            // or destroy releases it.
	                            wakeLock.acquire();
	                        }
	                	}
                }
                else if( proximityMode == ProximityUtils.PROXIMITY_SENSOR ) {
                    	if(screenLocker != null)
                    		screenLocker.lock(); // pop up screen locker.
                }
                else if( proximityMode == ProximityUtils.PROXIMITY_PARTIAL_LOCKER ) {

                    if(screenLocker != null)
                    {
                        // A locker that is already showing is locked again with no timeout.
                        // Otherwise it is locked with lockWithTimeout(6000).
                        if(screenLocker.isLocked()) {
                            screenLocker.lock();
                        }
                        else {
                            screenLocker.lockWithTimeout(6000);
                        }
                    }
                }
            }
            catch(Exception ex) {
                Logger3.errorWithStack(TAG, "lockScreen:", ex);
            }
        }
    }

    /**
     * Same mask rule as lockScreen. In partial locker mode nothing is undone here.
     */
    public void unlockScreen( int mode ) {
        if( (proximityMode & mode) == proximityMode ) {
            Logger3.info(TAG, "unlockScreen(), proximityMode : " + proximityMode);
            try {
                // Releasing only while the lock is held, so repeated unlock calls do no harm.
                if( proximityMode == ProximityUtils.PROXIMITY_WAKE_LOCK ) {
                    if( wakeLock != null && wakeLock.isHeld() ) {
                        Logger3.info(TAG, "releasing lock.");

                        wakeLock.release();
                    }
                }
                else if( proximityMode == ProximityUtils.PROXIMITY_SENSOR ) {
                    	if(screenLocker != null)
                    		screenLocker.unlock(); // pop down screen locker.
                }
            }
            catch (Exception ex) {
                Logger3.errorWithStack(TAG, "unlockScreen:error:", ex);
            }
        }
    }
}
