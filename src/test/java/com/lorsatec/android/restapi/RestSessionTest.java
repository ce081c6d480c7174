/*
 * Runs RestSession against a LocalRestServer started for each test, with the app pointed at its
 * URL and one account added. setUp clears all sessions and registers a receiver that records every
 * state-change broadcast, so tests can check the last state reported. signIn and settle wrap the
 * asynchronous authorize. They wait for the session to leave AUTHORIZATION, then idle the main
 * looper so pending broadcasts reach the receiver. Later tests build on a signed-in session to
 * check token refresh and page-by-page requests through the REST request classes.
 */
package com.lorsatec.android.restapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ixlevan.android.R;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.service.DefaultRestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.request.RestPageRequest;
import com.ixlevan.android.service.response.ExtensionInfoResponse;
import com.ixlevan.android.service.response.RestPageResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import localserver.LocalAccount;
import localserver.LocalRestServer;
import localserver.LocalServerSetting;

@RunWith(RobolectricTestRunner.class)
public class RestSessionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Entries keep arrival order, so the last element is the latest state broadcast.
     */
    private final List<RestSessionStateChange> changes = Collections.synchronizedList(new ArrayList<RestSessionStateChange>());
    private LocalRestServer server;
    private LocalAccount account;

    @Before
    public void setUp() throws Exception {
        server = LocalRestServer.start(0);
        account = server.addAccount(new LocalAccount("+16505550100", "101", "secret"));
        LocalServerSetting.pointAppAt(context, server.getUrl());
        // Clears sessions left by earlier tests, since the static RestSession.get looks sessions
        // up beyond any one test instance.
        RestSession.destroyAll(true);
        // The receiver is registered on the application context in every setUp. It stores the
        // state carried in each ACTION_STATE_CHANGE broadcast.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                changes.add((RestSessionStateChange) intent.getParcelableExtra(RestSession.EXTRA_STATE));
            }
        }, new IntentFilter(RestSession.ACTION_STATE_CHANGE));
    }

    @After
    public void tearDown() {
        // Runs after every test, so the server is stopped even when an assertion failed.
        server.stop();
    }

    private RestSession signIn(String password) throws InterruptedException {
        RestSession session = RestSession.createSession(Long.MIN_VALUE);
        // authorize returning true is checked first, but the outcome comes later, so settle waits
        // for it.
        assertTrue(session.authorize(account.phone, account.extension, password, false));
        return settle(session);
    }

    private RestSession settle(RestSession session) throws InterruptedException {
        // Polls every 20 ms for at most 10 seconds while the state is still AUTHORIZATION. On
        // timeout it returns anyway, and the callers' assertions then fail.
        long end = System.currentTimeMillis() + 10000;
        while (session.getState() == RestSessionState.AUTHORIZATION && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Idling the main looper lets broadcasts still queued there reach the receiver before the
        // tests read the changes list.
        shadowOf(Looper.getMainLooper()).idle();
        return session;
    }

    private static void await(CountDownLatch done) throws InterruptedException {
        // Ten seconds bound every latch wait, and the message "no answer" marks a latch that never
        // reached zero.
        assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void signInStoresTheSessionAndBroadcastsAuthorized() throws Exception {
        RestSession session = signIn("secret");

        // The latest broadcast, not the first one, must be AUTHORIZED.
        assertEquals(RestSessionState.AUTHORIZED, changes.get(changes.size() - 1).getState());
        // The session is stored under the account's extension id and is found again by it.
        assertSame(session, RestSession.get(account.extensionId));
        assertEquals(account.extensionId, GeneralSettings.getInstance().getCurrentUser());
        assertEquals(account.extensionId, UserSettings.getInstance().getCurrentMailboxId());
        // A non-empty refresh token must have been saved in the user settings.
        assertTrue(UserSettings.getInstance().getRefreshToken().length() > 0);
    }

    @Test
    public void anAuthorizationCodeSignsIn() throws Exception {
        RestSession session = RestSession.createSession(Long.MIN_VALUE);
        // The single-argument authorize takes an authorization code that the server issued for the
        // account.
        assertTrue(session.authorize(server.issueAuthorizationCode(account)));
        settle(session);

        assertEquals(RestSessionState.AUTHORIZED, session.getState());
        assertSame(session, RestSession.get(account.extensionId));
    }

    @Test
    public void anEmailWithoutTheExtensionSignsIn() throws Exception {
        // The server learns the email first, and the sign-in below then passes an empty extension.
        account.email = "test.user@company.example";
        RestSession session = RestSession.createSession(Long.MIN_VALUE);
        assertTrue(session.authorize(account.email, "", account.password, false));
        settle(session);

        assertEquals(RestSessionState.AUTHORIZED, session.getState());
        assertSame(session, RestSession.get(account.extensionId));
    }

    @Test
    public void aWrongPasswordFailsWithTheServersErrorType() throws Exception {
        RestSession session = signIn("wrong");

        RestSessionStateChange last = changes.get(changes.size() - 1);
        assertEquals(RestSessionState.AUTHORIZATION_FAILED, session.getState());
        assertEquals(RestSessionState.AUTHORIZATION_FAILED, last.getState());
        // Both the error type and the status code come from the server's answer and are carried in
        // the last broadcast.
        assertEquals("invalid_grant", last.getError_type());
        assertEquals(RestApiErrorCodes.AUTHORIZATION_ERROR, last.getStatusCode());
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedAndTheRequestAnswered() throws Exception {
        signIn("secret");
        // With the server's access tokens expired, the request below can only succeed once the
        // session has a new one.
        server.expireAccessTokens();
        final CountDownLatch done = new CountDownLatch(1);
        final ExtensionInfoResponse[] answer = new ExtensionInfoResponse[1];
        RcRestRequest<ExtensionInfoResponse> request = new DefaultRestRequestFactory().createGetExtensionInfoRequest();
        // The latch is released from onComplete, while onSuccess only stores the response for the
        // assertions.
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<ExtensionInfoResponse>() {
            @Override
            public void onSuccess(RcRestRequest<ExtensionInfoResponse> r, ExtensionInfoResponse response) {
                answer[0] = response;
            }

            @Override
            public void onFail(RcRestRequest<ExtensionInfoResponse> r, int errorCode) {
            }

            @Override
            public void onComplete(RcRestRequest<ExtensionInfoResponse> r) {
                done.countDown();
            }
        });
        request.executeRequest(context);
        await(done);

        assertEquals(account.extensionId, answer[0].getId());
        // getResult must be 0 after the refreshed request.
        assertEquals(0, request.getResult());
    }

    @Test
    public void aPagedListIsWalkedPageByPage() throws Exception {
        // Adds three extra numbers, each a JSON object carrying only phoneNumber.
        for (String number : new String[]{"+16505550101", "+16505550102", "+16505550103"}) {
            JsonObject n = new JsonObject();
            n.addProperty("phoneNumber", number);
            account.phoneNumbers.add(n);
        }
        signIn("secret");
        final CountDownLatch done = new CountDownLatch(1);
        final List<String> numbers = Collections.synchronizedList(new ArrayList<String>());
        // The request uses the phone-number list path with 1 as its second argument. Later pages
        // come from createNextPageRequest.
        RestPageRequest<RestPageResponse<JsonObject>> request = new RestPageRequest<RestPageResponse<JsonObject>>(
                R.string.rest_path_get_phone_number, 1, new TypeToken<RestPageResponse<JsonObject>>() {}.getType(),
                RestRequest.HttpMethod.GET, "[RC]test", RestRequest.HttpPriority.NORMAL);
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<RestPageResponse<JsonObject>>() {
            @Override
            public void onSuccess(RcRestRequest<RestPageResponse<JsonObject>> r, RestPageResponse<JsonObject> page) {
                for (JsonObject record : page.getRecords()) {
                    numbers.add(record.get("phoneNumber").getAsString());
                }
                RestPageRequest<RestPageResponse<JsonObject>> pageRequest = (RestPageRequest<RestPageResponse<JsonObject>>) r;
                // hasMore decides between requesting the next page from inside this callback and
                // releasing the latch after the last page.
                if (pageRequest.hasMore()) {
                    pageRequest.createNextPageRequest().executeRequest(context);
                } else {
                    done.countDown();
                }
            }

            @Override
            public void onFail(RcRestRequest<RestPageResponse<JsonObject>> r, int errorCode) {
                // A failing page releases the latch too, so the list comparison reports the
                // failure instead of a timeout.
                done.countDown();
            }

            @Override
            public void onComplete(RcRestRequest<RestPageResponse<JsonObject>> r) {
            }
        });
        request.executeRequest(context);
        await(done);

        // one record a page: the user's own number, then the three added
        assertEquals(java.util.Arrays.asList(account.phone, "+16505550101", "+16505550102", "+16505550103"), numbers);
    }
}
