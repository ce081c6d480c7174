/*
 * Drives the app's call-log sync, two-leg RingOut, park-location sync and conference fetch against
 * an in-process REST server, through the app's own REST session. setUp starts the server,
 * registers two accounts, points the app at the server's URL and signs in the first account;
 * tearDown stops the server. Each test starts the app's code and then uses waitFor to run the main
 * looper until the expected result appears in the content provider, an activity result or a data
 * store.
 */
package com.ixlevan.android.ringout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.ixlevan.android.R;
import com.ixlevan.android.RestApis;
import com.ixlevan.android.conference2.ConferenceDataStore;
import com.lorsatec.android.restapi.conference.ConferenceRecord;
import com.ixlevan.android.parklocations.ParkLocation;
import com.ixlevan.android.parklocations.ParkLocationStore;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.service.ServiceListener;
import com.ixlevan.phoneparser.PhoneParser;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.RestSessionState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import localserver.LocalAccount;
import localserver.LocalRestServer;
import localserver.LocalServerSetting;

/** The call jobs against the local server, through the app's own REST session. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsServerTest {
    /**
     * Number of the signed-in account; the conference record's phone number must equal it.
     */
    private static final String ME = "+16505550100";
    /**
     * Second account's number: the caller of the missed call and the RingOut destination, and the
     * filter used by rows().
     */
    private static final String ANN = "+16505550111";
    private final Context context = RuntimeEnvironment.getApplication();
    private LocalRestServer server;
    /**
     * Server-side record of the signed-in account; its extensionId keys the session lookup and the
     * conference record.
     */
    private LocalAccount me;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, so the app learns the address only through
        // getUrl() below.
        server = LocalRestServer.start(0);
        me = server.addAccount(new LocalAccount(ME, "101", "secret"));
        server.addAccount(new LocalAccount(ANN, "102", "secret"));
        // Done before authorize so that the session created below reaches this server.
        LocalServerSetting.pointAppAt(context, server.getUrl());
        PhoneParser.setSettingsKey("1", "650", 1210, 5, false);
        // Clears sessions left from earlier tests, so the lookup by extension id below can only
        // find the one made here.
        RestSession.destroyAll(true);
        // authorize returning true is not enough by itself; setUp then polls until a session is
        // registered under the account's extension id and has reached AUTHORIZED.
        assertTrue(RestSession.createSession(Long.MIN_VALUE).authorize(ME, "101", "secret", false));
        waitFor(() -> RestSession.get(me.extensionId) != null
                && RestSession.get(me.extensionId).getState() == RestSessionState.AUTHORIZED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls done up to 200 times, each round moving the main looper on by 100 ms and sleeping 20
     * ms of real time so background work can progress. The worst case is 200 × 20 ms = 4 s of wall
     * time and 20 s of looper time, after which the test fails with "timed out".
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Checked once more, so a condition that became true during the last round still passes.
        assertTrue("timed out", done.call());
    }

    /** Rows of Ann's calls in a folder of the call log table (0 All, 1 Missed). */
    private int rows(int folder) {
        // Only the folder column of rows whose from-number is Ann's is read; the folder is
        // compared in the loop below, not in the query.
        Cursor c = context.getContentResolver().query(UriHelper.buildProviderUri("call_log"),
                new String[]{"RCM_FOLDER"}, "REST_CSYNC_FROM_PHONE = ?", new String[]{ANN}, null);
        int n = 0;
        // A null cursor counts as zero rows.
        while (c != null && c.moveToNext()) {
            n += c.getInt(0) == folder ? 1 : 0;
        }
        if (c != null) {
            c.close();
        }
        return n;
    }

    @Test
    public void callLogSyncFillsTheTableWithTheMissedCall() throws Exception {
        // Puts an inbound missed call from Ann to the signed-in account on the server as a
        // call-log JSON record.
        server.addCall(me, JsonParser.parseString("{\"direction\":\"Inbound\",\"action\":\"Phone Call\",\"result\":\"Missed\","
                + "\"from\":{\"phoneNumber\":\"" + ANN + "\"},\"to\":{\"phoneNumber\":\"" + ME + "\"}}").getAsJsonObject());

        // The sync finishes asynchronously, hence the wait below.
        new RestApis().syncCallLog();

        waitFor(() -> rows(1) == 1);
        // One call from Ann must give exactly one row in folder 1 and one in folder 0.
        assertEquals(1, rows(0));
    }

    /** Two-leg: create, then status polled until the server connects the call; result 1 (OK). */
    @Test
    public void aRingOutIsPlacedAndPolledToItsResult() throws Exception {
        // Mode 1 with a saved other phone selects two-leg RingOut from that phone, matching the
        // FROM extra below.
        RcmProviderHelper.setRingoutMode(context, 1);
        RcmProviderHelper.saveRingoutAnotherPhone(context, "+16505550199");
        Intent call = new Intent(context, RingOutCall.class)
                .putExtra("com.ixlevan.android.intent.extra.CALL_TO_NUMBER", ANN)
                .putExtra("com.ixlevan.android.intent.extra.CALL_FROM_NUMBER", "+16505550199")
                .putExtra("com.ixlevan.android.intent.extra.CALL_CALLER_ID", ME);
        // setup() takes the activity through create, start and resume, which starts placing the
        // call.
        final RingOutCall screen = Robolectric.buildActivity(RingOutCall.class, call).setup().get();

        // Result code 0 is RESULT_CANCELED, the default, so waiting for any other code waits until
        // the screen reports an outcome.
        waitFor(() -> shadowOf(screen).getResultCode() != 0);
        assertEquals(1, shadowOf(screen).getResultCode());
        // The status text must show the success string as well as the result code.
        assertEquals(context.getString(R.string.ringout_callState_csSuccess),
                ((TextView) screen.findViewById(R.id.ringout_status_call_state)).getText().toString());
    }

    @Test
    public void parkLocationsAndConferencingComeFromTheServer() throws Exception {
        LocalAccount park = new LocalAccount("+16505550180", "801", "x");
        // With extension type ParkLocation the account must appear in the park-location store
        // after the BLF sync, keyed by its server-assigned extension id.
        park.extensionType = "ParkLocation";
        server.addAccount(park);
        final String parkId = String.valueOf(park.extensionId);
        RestApis.syncBlfList();
        // Waits until the location exists and also has a presence status, not only until it is
        // stored.
        waitFor(() -> {
            ParkLocation location = ParkLocationStore.getInstance().getLocation(parkId);
            return location != null && location.getPresenceStatus() != null;
        });
        assertEquals("801", ParkLocationStore.getInstance().getLocation(parkId).getExtensionNumber());

        // One flag per chained call; each listener sets its own slot in onFinished.
        final boolean[] steps = new boolean[2];
        RestApis apis = new RestApis();
        // Permissions, then extension info, are fetched one after the other, each awaited before
        // the next call, and only then is the conference requested.
        apis.getPermissions(listener(steps, 0));
        waitFor(() -> steps[0]);
        apis.getExtensionInfo(listener(steps, 1));
        waitFor(() -> steps[1]);
        apis.getConference();
        waitFor(() -> ConferenceDataStore.getConferenceRecord(context, me.extensionId, false) != null);
        ConferenceRecord record = ConferenceDataStore.getConferenceRecord(context, me.extensionId, false);
        // The expected host code is 100000 plus the extension id; for extension id 5 that is
        // "100005".
        assertEquals(String.valueOf(100000 + me.extensionId), record.hostCode);
        assertEquals(ME, record.phoneNumber);
    }

    /**
     * Builds a listener that ignores progress and sets steps[step] to true when its call finishes;
     * the polling lambdas read the same array.
     */
    private static ServiceListener listener(final boolean[] steps, final int step) {
        return new ServiceListener() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onFinished() {
                steps[step] = true;
            }
        };
    }
}
