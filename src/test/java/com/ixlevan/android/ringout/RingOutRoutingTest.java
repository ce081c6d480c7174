/*
 * Checks how a dialled number is routed to a call, with no server: from the dial pad through the
 * validation screen to the RingOut screen in two-leg and one-leg modes, the refusal of an empty
 * number, the skipping of a number just handed to the phone, the choice of a single phone app when
 * two can take the call, and the hand-off to the phone's dialler followed by a process exit. Each
 * test builds activities with Robolectric and inspects the intents they start instead of running
 * the started screens.
 */
package com.ixlevan.android.ringout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.voip.NativePhoneCall;
import com.ixlevan.phoneparser.PhoneParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class RingOutRoutingTest {
    /**
     * Intent extra key for the destination number, used by several of the tests.
     */
    private static final String TO = "com.ixlevan.android.intent.extra.CALL_TO_NUMBER";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test starts from mailbox 101 and the same phone-parser settings.
        UserSettings.getInstanceFor(context).setCurrentMailboxId(101L);
        PhoneParser.setSettingsKey("1", "650", 1210, 5, false);
    }

    /** Dial pad → RingOutAgent → CallValidator → RingOutCall, two-leg from the chosen phone. */
    @Test
    public void aDialledNumberGoesOutAsTwoLegRingOutWithoutVoip() {
        // Mode 1 with another phone saved means two-leg from that phone; mode 0, in the next test,
        // gives one-leg.
        RcmProviderHelper.setRingoutMode(context, 1);
        RcmProviderHelper.saveRingoutAnotherPhone(context, "+16505550199");
        // A plain Activity hosts the agent, so the intent it starts can be read from its shadow.
        Activity dialPad = Robolectric.buildActivity(Activity.class).setup().get();

        // call must return true and start the validation screen; the RingOut screen is not started
        // yet.
        assertTrue(new RingOutAgent(dialPad).call("+16505550100", "Ann"));
        Intent validate = shadowOf(dialPad).getNextStartedActivity();
        assertEquals(CallValidator.class.getName(), validate.getComponent().getClassName());

        // create() alone is enough: the validator starts the RingOut screen and is finishing by
        // the end of onCreate.
        CallValidator validator = Robolectric.buildActivity(CallValidator.class, validate).create().get();
        Intent ringOut = shadowOf(validator).getNextStartedActivity();
        assertEquals(RingOutCall.class.getName(), ringOut.getComponent().getClassName());
        assertEquals("+16505550100", ringOut.getStringExtra(TO));
        assertEquals("+16505550199", ringOut.getStringExtra("com.ixlevan.android.intent.extra.CALL_FROM_NUMBER"));
        // The default true makes the check fail when the extra is missing, so the one-leg flag
        // must be present and false.
        assertFalse(ringOut.getBooleanExtra(".intent.extra.CALL_IS_ONE_LEG", true));
        assertTrue(validator.isFinishing());
    }

    @Test
    public void oneLegModeAndAnEmptyNumber() {
        RcmProviderHelper.setRingoutMode(context, 0);
        Intent call = new Intent(context, CallValidator.class).putExtra(TO, "+16505550100");
        Intent ringOut = shadowOf(Robolectric.buildActivity(CallValidator.class, call).create().get())
                .getNextStartedActivity();
        // Here the default false makes a missing extra fail, so one-leg must be set to true
        // explicitly.
        assertTrue(ringOut.getBooleanExtra(".intent.extra.CALL_IS_ONE_LEG", false));

        // An intent with no number: nothing is started and the validator returns RESULT_CANCELED.
        CallValidator empty = Robolectric.buildActivity(CallValidator.class,
                new Intent(context, CallValidator.class)).create().get();
        assertNull(shadowOf(empty).getNextStartedActivity());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
    }

    /** The number that a one-leg call has just handed to the phone comes back through the phone's dialler: it is not called again. */
    @Test
    public void theNumberJustHandedToThePhoneIsNotCalledAgain() {
        // Set before the launcher is created, so the ACTION_CALL for the same number matches it;
        // the launcher then starts nothing and finishes.
        OutgoingCallLauncher.updatePendingNumber("+16505550100");
        Intent dialled = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+16505550100"));
        OutgoingCallLauncher launcher = Robolectric.buildActivity(OutgoingCallLauncher.class, dialled).create().get();
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertTrue(launcher.isFinishing());
    }

    /** With two of the phone's call apps installed, the number is handed to one of them only: one call is placed. */
    @Test
    public void aNativeCallIsPlacedOnceWhenTwoPhoneAppsTakeIt() {
        Intent dial = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+16505550100"));
        // Registers two packages as handlers of the same ACTION_CALL intent, so the intent
        // resolves to two activities.
        for (String pkg : new String[] {"com.android.phone", "com.android.server.telecom"}) {
            android.content.pm.ResolveInfo app = new android.content.pm.ResolveInfo();
            app.activityInfo = new android.content.pm.ActivityInfo();
            app.activityInfo.packageName = pkg;
            app.activityInfo.name = pkg + ".Call";
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(dial, app);
        }
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        NativePhoneCall.startNativeCall(from, dial);
        // The first registered package gets the call, and the second read returning null shows
        // that only one activity was started.
        assertEquals("com.android.phone", shadowOf(from).getNextStartedActivity().getComponent().getPackageName());
        assertNull(shadowOf(from).getNextStartedActivity());
    }

    /** The phone's own dialler takes the number; the exit that follows is trapped, not taken. */
    @Test
    @SuppressWarnings("removal")
    public void callConnectingHandsTheNumberToThePhoneThenEndsTheProcess() {
        // -1 means checkExit was never reached; otherwise it holds the status passed to the exit.
        final int[] exitStatus = {-1};
        SecurityManager previous = System.getSecurityManager();
        // This security manager allows every permission check but turns a process exit into a
        // SecurityException, so the test JVM keeps running while the exit status is recorded.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        });
        Intent start = new Intent(context, CallConnectingActivity.class).putExtra("callNumber", "+16505550100");
        // The trapped exit comes out of create as a RuntimeException and is ignored; finally
        // restores the previous manager whether or not create threw.
        try {
            Robolectric.buildActivity(CallConnectingActivity.class, start).create();
        } catch (RuntimeException exitTrapped) {
        } finally {
            System.setSecurityManager(previous);
        }
        // The process must have asked to exit with status 1.
        assertEquals(1, exitStatus[0]);
        // The dial intent is looked for among the activities started through the application.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:+16505550100", dial.getDataString());
    }
}
