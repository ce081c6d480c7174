/*
 * Keeps one REST session per mailbox in a static map. Each session obtains OAuth tokens from the
 * token endpoint through a password, authorization code or refresh grant, stores the signed-in
 * user and refresh token in the settings, and sends RestRequests with a bearer token on worker
 * pools chosen by priority. Grants run on a single auth thread. tokenLock guards the tokens and is
 * held across each token request, so request threads that need a token wait for any grant or
 * refresh in progress. A 401 reply triggers one refresh and one retry, and every state change is
 * broadcast in order through a queue of ordered broadcasts.
 */
package com.lorsatec.android.restapi;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.EnvConfig;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.device.DeviceIdentity;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The REST session of one mailbox: holds its OAuth tokens, signs in (password or authorization code
 * grant on /restapi/oauth/token), refreshes the access token and sends RestRequests to the REST
 * server of EnvConfig with the bearer token, on worker threads by priority. State changes are
 * broadcast as ordered "com.ixlevan.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION" with a
 * RestSessionStateChange in "com.ixlevan.android.restapi.REST_SESSION_STATE_TAG".
 */
public class RestSession {

    /**
     * NO_TOKENS means no refresh token is held and nothing was queued; OK means only that the
     * refresh was queued.
     */
    public enum AuthorizeRetCodes {OK, NO_TOKENS}

    public static final String ACTION_STATE_CHANGE = "com.ixlevan.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION";
    public static final String EXTRA_STATE = "com.ixlevan.android.restapi.REST_SESSION_STATE_TAG";
    static final String TOKEN_PATH = "/restapi/oauth/token";
    /**
     * Sent together with APP_SECRET as the Basic credential of every token request.
     */
    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String APP_SECRET = "YOUR_APP_SECRET";
    /**
     * Requested as refresh_token_ttl: 7 * 24 * 3600 = 604800 seconds, or one week.
     */
    private static final long REFRESH_TOKEN_TTL = 7 * 24 * 3600;
    /**
     * Used as both the connect timeout and the read timeout of every connection, in milliseconds.
     */
    private static final int TIMEOUT_MS = 30000;
    private static final String TAG = "[RC]RestSession";

    /**
     * Sessions keyed by mailbox id; every access holds the class lock. A session is re-keyed when
     * sign-in reveals its owner.
     */
    private static final Map<Long, RestSession> sSessions = new HashMap<Long, RestSession>();
    private static final AtomicLong sNextId = new AtomicLong(1);
    /**
     * Created together by initStatic: two threads for HIGH requests, three for NORMAL requests,
     * and a single thread that runs grants one after another.
     */
    private static ExecutorService sHighExecutor;
    private static ExecutorService sNormalExecutor;
    private static ExecutorService sAuthExecutor;

    /**
     * Stamped onto each sent request as its factory id.
     */
    private final long id = sNextId.getAndIncrement();
    /**
     * Guards accessToken, accessTokenExpiresAt and refreshToken.
     */
    private final Object tokenLock = new Object();
    /**
     * Changed by requestTokens when the token reply carries owner_id.
     */
    private volatile long mailboxId;
    private volatile RestSessionState state = RestSessionState.NOT_AUTHORIZED;
    private volatile int statusCode;
    /**
     * Set by destroy. When true, queued requests end with INVALID_SESSION_STATE instead of being
     * sent.
     */
    private volatile boolean destroyed;
    private String accessToken;
    /**
     * Epoch milliseconds; 0 forces a refresh on the next request.
     */
    private long accessTokenExpiresAt;
    private String refreshToken;

    private RestSession(long mailboxId) {
        this.mailboxId = mailboxId;
    }

    /**
     * Idempotent; the class lock keeps two callers from creating the pools twice.
     */
    public static synchronized void initStatic() {
        if (sNormalExecutor == null) {
            sHighExecutor = Executors.newFixedThreadPool(2);
            sNormalExecutor = Executors.newFixedThreadPool(3);
            sAuthExecutor = Executors.newSingleThreadExecutor();
        }
    }

    /** The session of the mailbox, or null. */
    public static synchronized RestSession get(long mailboxId) {
        return sSessions.get(mailboxId);
    }

    /**
     * The session of the mailbox, created when missing. Long.MIN_VALUE stands for a user not yet
     * known; the session takes the mailbox id of the account that signs in. A new session of the
     * current user starts AUTHORIZED when a refresh token is stored.
     */
    public static synchronized RestSession createSession(long mailboxId) {
        initStatic();
        RestSession session = sSessions.get(mailboxId);
        if (session == null) {
            session = new RestSession(mailboxId);
            // Only a positive id equal to the current user can reuse the stored refresh token. The
            // access token is then fetched lazily by the first request.
            if (mailboxId > 0 && mailboxId == GeneralSettings.getInstance().getCurrentUser()) {
                String stored = UserSettings.getInstance().getRefreshToken();
                if (stored != null && stored.length() > 0) {
                    session.refreshToken = stored;
                    session.state = RestSessionState.AUTHORIZED;
                }
            }
            sSessions.put(mailboxId, session);
        }
        return session;
    }

    /** The current user's session, refreshing its tokens when it is not signed in. */
    public static RestSession createSessionAndAuth() {
        long user = GeneralSettings.getInstance().getCurrentUser();
        // Without a current user there is no stored token to refresh.
        if (user <= 0) {
            return null;
        }
        RestSession session = createSession(user);
        // A session that is already AUTHORIZED or in AUTHORIZATION is returned without waiting.
        // Otherwise a refresh is queued, and the session is returned once the refresh is queued,
        // not once it succeeds.
        if (session.state != RestSessionState.AUTHORIZED && session.state != RestSessionState.AUTHORIZATION
                && session.authorizeTokensOnly() != AuthorizeRetCodes.OK) {
            return null;
        }
        return session;
    }

    public static void destroyAll(boolean cancel) {
        List<RestSession> all;
        synchronized (RestSession.class) {
            // The values are copied first because destroy removes entries from the map, which
            // would break iteration over it.
            all = new ArrayList<RestSession>(sSessions.values());
        }
        for (RestSession session : all) {
            session.destroy(cancel);
        }
    }

    public static synchronized String dumpState() {
        StringBuilder sb = new StringBuilder("RestSessions:\n");
        for (RestSession s : sSessions.values()) {
            sb.append("  mailboxId=").append(s.mailboxId).append(" id=").append(s.id).append(" state=").append(s.state)
                    .append(" status=").append(s.statusCode).append('\n');
        }
        return sb.toString();
    }

    /** Lifetime of the refresh token asked for, in seconds. */
    public static long getTokenExpirationInterval() {
        return REFRESH_TOKEN_TTL;
    }

    public RestSessionState getState() {
        return state;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** False only once the server has refused the grant; a network error leaves it valid. */
    public boolean isAuthValid() {
        // Example: AUTHORIZATION_FAILED with NO_CONNECTION (-206) still counts as valid; only
        // AUTHORIZATION_FAILED with AUTHORIZATION_ERROR (-207) does not.
        return state != RestSessionState.AUTHORIZATION_FAILED || statusCode != RestApiErrorCodes.AUTHORIZATION_ERROR;
    }

    /** Removes the session; with cancel, requests not yet started end with -202. */
    public void destroy(boolean cancel) {
        synchronized (RestSession.class) {
            // also the key it was created under (Long.MIN_VALUE before sign-in), or the next sign-in gets it back
            sSessions.values().removeAll(java.util.Collections.singleton(this));
        }
        // Without cancel the flag is cleared and queued requests still run. The refresh token is
        // kept, so those requests fetch a new access token.
        destroyed = cancel;
        synchronized (tokenLock) {
            accessToken = null;
        }
    }

    /** Makes the next request refresh the access token first. */
    public void expireAccessToken() {
        synchronized (tokenLock) {
            // accessToken() treats any time at or past this value as expired.
            accessTokenExpiresAt = 0;
        }
    }

    /** Starts the password grant; false when it is not started. */
    public boolean authorize(String phone, String ext, String password, boolean force) {
        // An empty password passes; only a null one is refused. The extension is sent only when it
        // is given.
        if (phone == null || phone.length() == 0 || password == null) {
            return false;
        }
        Map<String, String> form = new HashMap<String, String>();
        form.put("grant_type", "password");
        form.put("username", phone);
        if (ext != null && ext.length() > 0) {
            form.put("extension", ext);
        }
        form.put("password", password);
        // startGrant always returns true, so false comes only from the checks above.
        return startGrant(form);
    }

    /** Starts the authorization code grant (SSO); false when it is not started. */
    public boolean authorize(String code) {
        if (code == null || code.length() == 0) {
            return false;
        }
        Map<String, String> form = new HashMap<String, String>();
        form.put("grant_type", "authorization_code");
        form.put("code", code);
        form.put("redirect_uri", "rcmobile://oauthredirect");
        return startGrant(form);
    }

    /** Refreshes the tokens with the stored refresh token, in the background. */
    public AuthorizeRetCodes authorizeTokensOnly() {
        final String token;
        synchronized (tokenLock) {
            token = refreshToken;
        }
        // Returns before touching the state, so a session without a refresh token keeps its
        // current state.
        if (token == null || token.length() == 0) {
            return AuthorizeRetCodes.NO_TOKENS;
        }
        // The state is set before queuing so that sendRequest accepts requests meanwhile; their
        // workers then block on tokenLock until the refresh ends.
        setState(RestSessionState.AUTHORIZATION, null, null, 0);
        initStatic();
        sAuthExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (tokenLock) {
                    // On failure, requestTokens has already set AUTHORIZATION_FAILED.
                    if (refreshLocked()) {
                        setState(RestSessionState.AUTHORIZED, null, null, 0);
                    }
                }
            }
        });
        return AuthorizeRetCodes.OK;
    }

    /**
     * Queues the request. false when it is not sent; its getResult() then tells why.
     */
    public boolean sendRequest(final RestRequest request) {
        if (request == null) {
            return false;
        }
        // A session in AUTHORIZATION still accepts requests; they wait for the grant inside
        // accessToken().
        if (destroyed || state == RestSessionState.AUTHORIZATION_FAILED || state == RestSessionState.NOT_AUTHORIZED) {
            request.setResult(RestApiErrorCodes.INVALID_SESSION_STATE);
            return false;
        }
        request.setMailboxId(mailboxId);
        request.setFactoryId(id);
        initStatic();
        // HIGH requests go to the two-thread pool and all others to the three-thread pool, so the
        // two kinds never queue behind each other.
        ExecutorService executor = request.getHttpPriority() == RestRequest.HttpPriority.HIGH ? sHighExecutor : sNormalExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                execute(request);
            }
        });
        // true only means the request was queued; getResult() and onCompletion report the outcome.
        return true;
    }

    private boolean startGrant(final Map<String, String> form) {
        initStatic();
        setState(RestSessionState.AUTHORIZATION, null, null, 0);
        sAuthExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (tokenLock) {
                    // Captured before the grant because owner_id in the reply can change
                    // mailboxId, and onSignedIn must then move the map entry away from the old
                    // key.
                    long oldId = mailboxId;
                    if (requestTokens(form)) {
                        onSignedIn(oldId);
                        // AUTHORIZED is announced only after the user and the refresh token are
                        // stored.
                        setState(RestSessionState.AUTHORIZED, null, null, 0);
                    }
                }
            }
        });
        return true;
    }

    /** Stores the signed-in user and its refresh token. */
    private void onSignedIn(long oldId) {
        synchronized (RestSession.class) {
            // The old key is removed only if it still maps to this session. Example: a session
            // created under Long.MIN_VALUE whose reply has owner_id 42 moves from key
            // Long.MIN_VALUE to key 42, replacing any session already there.
            if (sSessions.get(oldId) == this) {
                sSessions.remove(oldId);
            }
            sSessions.put(mailboxId, this);
        }
        GeneralSettings.getInstance().setCurrentUser(mailboxId);
        UserSettings settings = UserSettings.getInstance();
        settings.setCurrentMailboxId(mailboxId);
        // Stored so that a later createSession for this user starts AUTHORIZED.
        settings.setRefreshToken(refreshToken);
        settings.setRefreshTokenCreateTime(System.currentTimeMillis());
    }

    /** Under tokenLock: a new access token from the refresh token. */
    private boolean refreshLocked() {
        if (refreshToken == null) {
            return false;
        }
        Map<String, String> form = new HashMap<String, String>();
        form.put("grant_type", "refresh_token");
        form.put("refresh_token", refreshToken);
        if (!requestTokens(form)) {
            return false;
        }
        // A rotated refresh token is persisted only for the current user's session, which is where
        // createSession reads it.
        if (mailboxId > 0 && mailboxId == GeneralSettings.getInstance().getCurrentUser()) {
            UserSettings.getInstance().setRefreshToken(refreshToken);
        }
        return true;
    }

    /**
     * Under tokenLock: posts a grant to the token endpoint and keeps the tokens. On failure the
     * state becomes AUTHORIZATION_FAILED with the server's error.
     */
    private boolean requestTokens(Map<String, String> form) {
        // Adds the token lifetimes and the device endpoint to the caller's map in place: 3600
        // seconds for the access token and one week for the refresh token.
        form.put("access_token_ttl", "3600");
        form.put("refresh_token_ttl", String.valueOf(REFRESH_TOKEN_TTL));
        form.put("endpoint_id", DeviceIdentity.getEndpointId());
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            // Form-encodes the map in its iteration order, e.g.
            // grant_type=refresh_token&refresh_token=...; the order of the pairs does not matter
            // to a form.
            for (Map.Entry<String, String> e : form.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            connection = open(EnvConfig.getRestUrl(IxleVanApp.getAppContext()) + TOKEN_PATH, "POST");
            // NO_WRAP keeps the Base64 text free of line breaks, which a header value cannot
            // contain.
            String basic = Base64.encodeToString((APP_KEY + ":" + APP_SECRET).getBytes("UTF-8"), Base64.NO_WRAP);
            connection.setRequestProperty("Authorization", "Basic " + basic);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            write(connection, body.toString().getBytes("UTF-8"));
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                RestErrorResponse error = RestErrorResponse.parse(readAll(connection.getErrorStream()));
                // The OAuth error field wins for the reported type, and original holds only that
                // field. A body {"error":"invalid_grant"} gives invalid_grant for both, while
                // {"errorCode":"X"} gives type X and original null.
                String original = error == null ? null : error.error;
                String type = original != null ? original : error == null ? null : error.errorCode;
                // 400, 401 and 403 count as a refused grant (AUTHORIZATION_ERROR, -207), which
                // makes isAuthValid false. Other codes, such as 500, give HTTP_ERROR (-204).
                int status = code == 400 || code == 401 || code == 403 ? RestApiErrorCodes.AUTHORIZATION_ERROR : RestApiErrorCodes.HTTP_ERROR;
                Logger3.warn(TAG, "token request failed: http " + code + " " + type);
                setState(RestSessionState.AUTHORIZATION_FAILED, type, original, status);
                return false;
            }
            JsonObject json = new JsonParser().parse(readAll(connection.getInputStream())).getAsJsonObject();
            // A reply without access_token throws here, and the catch below reports it as
            // PROCESSING_ERROR.
            accessToken = json.get("access_token").getAsString();
            JsonElement expires = json.get("expires_in");
            // Example: expires_in 3600 gives now + 3,600,000 ms. A missing expires_in falls back
            // to the same hour.
            accessTokenExpiresAt = System.currentTimeMillis() + (expires == null ? 3600 : expires.getAsLong()) * 1000L;
            JsonElement refresh = json.get("refresh_token");
            // Without a new refresh token in the reply, the old one is kept.
            if (refresh != null && !refresh.isJsonNull()) {
                refreshToken = refresh.getAsString();
            }
            JsonElement owner = json.get("owner_id");
            if (owner != null && !owner.isJsonNull()) {
                // getAsString accepts owner_id as either a JSON string or a number; a non-numeric
                // value throws and fails the grant.
                mailboxId = Long.parseLong(owner.getAsString());
            }
            return true;
        } catch (Exception e) {
            Logger3.warn(TAG, "token request failed: " + e);
            // networkCode maps the exception to a code, e.g. a timeout to NETWORK_TIMEOUT (-2).
            setState(RestSessionState.AUTHORIZATION_FAILED, null, null, networkCode(e));
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A valid access token, refreshed when expired; null when there is none. */
    private String accessToken() {
        synchronized (tokenLock) {
            // Refreshes with tokenLock held, so concurrent workers that find the token expired
            // wait and then reuse the new token instead of refreshing again.
            if (accessToken == null || System.currentTimeMillis() >= accessTokenExpiresAt) {
                if (!refreshLocked()) {
                    return null;
                }
                // After a successful refresh the state becomes AUTHORIZED from any other value,
                // e.g. from AUTHORIZATION_FAILED after an earlier network error.
                if (state != RestSessionState.AUTHORIZED) {
                    setState(RestSessionState.AUTHORIZED, null, null, 0);
                }
            }
            return accessToken;
        }
    }

    private void execute(RestRequest request) {
        try {
            // Checked again on the worker thread, for requests queued before destroy(true).
            if (destroyed) {
                request.setResult(RestApiErrorCodes.INVALID_SESSION_STATE);
                return;
            }
            String token = accessToken();
            if (token == null) {
                // AUTHORIZATION_ERROR is reported only when the server refused the grant; any
                // other reason for having no token gives INVALID_SESSION_STATE.
                request.setResult(state == RestSessionState.AUTHORIZATION_FAILED && statusCode == RestApiErrorCodes.AUTHORIZATION_ERROR
                        ? RestApiErrorCodes.AUTHORIZATION_ERROR : RestApiErrorCodes.INVALID_SESSION_STATE);
                return;
            }
            if (perform(request, token) == HttpURLConnection.HTTP_UNAUTHORIZED) {
                synchronized (tokenLock) {
                    // Expires the token only if no other thread has replaced it meanwhile, so a
                    // fresh token is not thrown away.
                    if (token.equals(accessToken)) {
                        accessTokenExpiresAt = 0;
                    }
                }
                token = accessToken();
                if (token != null) {
                    // Only one retry is made, and its outcome overwrites the first one. If the
                    // refresh fails, the request keeps AUTHORIZATION_ERROR from the first attempt.
                    perform(request, token);
                }
            }
        } catch (Exception e) {
            Logger3.warn(TAG, request.mLogTag + " failed: " + e);
            // Exceptions from perform or onResponse end here: an IOException maps to a network
            // code, and a RuntimeException maps to PROCESSING_ERROR.
            request.setResult(networkCode(e));
        } finally {
            try {
                // Runs exactly once for every request, including the early returns above. A
                // throwing handler is only logged, so the pool thread carries on.
                request.onCompletion();
            } catch (Throwable t) {
                Logger3.error(TAG, request.mLogTag + ".onCompletion failed: " + t);
            }
        }
    }

    /** Sends the request once; returns the HTTP code. */
    private int perform(RestRequest request, String token) throws IOException {
        String url = request.getURI();
        if (url == null) {
            // getURI() wins; otherwise getPath() is appended to the REST server URL.
            url = EnvConfig.getRestUrl(IxleVanApp.getAppContext()) + request.getPath();
        }
        String method = request.getMethod().name();
        HttpURLConnection connection = open(url, method);
        try {
            // Serves only as a header container that onHeaderForming can edit; its headers are
            // then copied onto the connection.
            BasicHttpRequest message = new BasicHttpRequest(method, url);
            message.addHeader("Authorization", "Bearer " + token);
            message.addHeader("Accept", request.getAcceptType());
            request.onHeaderForming(message);
            for (Header header : message.getAllHeaders()) {
                // addRequestProperty keeps repeated header names instead of replacing them.
                connection.addRequestProperty(header.getName(), header.getValue());
            }
            byte[] body = null;
            // A request may mark a plain body as its attachment (presence updates): then the body is sent.
            ByteArrayOutputStream attachment = request.hasAttachment() ? request.getAttachment() : null;
            // The attachment takes precedence over getBody() when hasAttachment() is true and the
            // attachment is not null.
            if (attachment != null) {
                body = attachment.toByteArray();
            } else if (request.getBody() != null) {
                body = request.getBody().getBytes("UTF-8");
            }
            // POST and PUT always send a body, a zero-length one if none is given.
            if (body == null && (request.getMethod() == RestRequest.HttpMethod.POST || request.getMethod() == RestRequest.HttpMethod.PUT)) {
                body = new byte[0];
            }
            // GET never writes a body; DELETE writes one only when the request supplies it.
            if (body != null && request.getMethod() != RestRequest.HttpMethod.GET) {
                write(connection, body);
            }
            int code = connection.getResponseCode();
            request.setHttpCode(code);
            if (code / 100 == 2) {
                // Cleared because a retry after a 401 reuses the request, which still holds the
                // first attempt's error.
                request.mRestErrorResponse = null;
                request.setResult(0);
                // A 204 reply has no body, so the handler gets an empty stream instead of the
                // connection's.
                InputStream stream = code == HttpURLConnection.HTTP_NO_CONTENT ? new java.io.ByteArrayInputStream(new byte[0]) : connection.getInputStream();
                String contentType = connection.getContentType();
                Reader reader = new InputStreamReader(stream, charset(contentType));
                List<Header> headers = new ArrayList<Header>();
                for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
                    // HttpURLConnection lists the status line under a null key, and that entry is
                    // not a header.
                    if (e.getKey() != null) {
                        for (String value : e.getValue()) {
                            headers.add(new BasicHeader(e.getKey(), value));
                        }
                    }
                }
                try {
                    request.onResponse(reader, stream, contentType, connection.getContentEncoding(),
                            connection.getContentLength(), headers.toArray(new Header[headers.size()]));
                } finally {
                    // The stream is closed even when onResponse throws; the exception still
                    // reaches execute.
                    stream.close();
                }
            } else {
                // The parsed body may be null for an empty or non-JSON reply.
                request.mRestErrorResponse = RestErrorResponse.parse(readAll(connection.getErrorStream()));
                // Only a 401 maps to AUTHORIZATION_ERROR; any other code, e.g. 403 or 500, gives
                // HTTP_ERROR (-204).
                request.setResult(code == HttpURLConnection.HTTP_UNAUTHORIZED ? RestApiErrorCodes.AUTHORIZATION_ERROR : RestApiErrorCodes.HTTP_ERROR);
                Logger3.warn(TAG, request.mLogTag + " " + method + " " + url + " -> " + code + " " + request.mRestErrorResponse);
                if (code == HttpURLConnection.HTTP_FORBIDDEN && request.mRestErrorResponse != null
                        && "CMN-408".equals(request.mRestErrorResponse.errorCode)) {
                    // Fails the whole session: sendRequest then rejects new requests, and
                    // isAuthValid returns false.
                    setState(RestSessionState.AUTHORIZATION_FAILED, "CMN-408", null, RestApiErrorCodes.AUTHORIZATION_ERROR);
                }
            }
            return code;
        } finally {
            connection.disconnect();
        }
    }

    private void setState(RestSessionState newState, String errorType, String originalErrorType, int status) {
        // State and status are updated even when no context exists to broadcast them.
        state = newState;
        statusCode = status;
        Context context = IxleVanApp.getAppContext();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(ACTION_STATE_CHANGE);
        // Limits delivery to receivers in this app's package.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_STATE, new RestSessionStateChange(mailboxId, newState, errorType, originalErrorType, status));
        sendStateChange(context, intent);
    }

    /**
     * The head of the queue is the change being broadcast and the rest wait behind it; the queue
     * is guarded by its own monitor.
     */
    private static final java.util.ArrayDeque<Intent> pendingStateChanges = new java.util.ArrayDeque<>();

    /**
     * State changes go out one at a time, each once the previous one has passed every receiver,
     * so they arrive in the order they happened.
     */
    private static void sendStateChange(final Context context, Intent intent) {
        synchronized (pendingStateChanges) {
            pendingStateChanges.add(intent);
            // A broadcast is already in flight, and its final receiver will send this one.
            if (pendingStateChanges.size() > 1) {
                return;
            }
        }
        // The final receiver runs after all other receivers, then removes the head and sends the
        // next change with itself as final receiver. Example: with A in flight and B and C queued,
        // the end of A sends B, the end of B sends C, and the end of C empties the queue.
        context.sendOrderedBroadcast(intent, null, new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent sent) {
                Intent next;
                synchronized (pendingStateChanges) {
                    pendingStateChanges.poll();
                    next = pendingStateChanges.peek();
                }
                if (next != null) {
                    context.sendOrderedBroadcast(next, null, this, null, 0, null, null);
                }
            }
        }, null, 0, null, null);
    }

    private static HttpURLConnection open(String url, String method) throws IOException {
        // Each call opens a new connection, and caches are off so replies are always fetched from
        // the server.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setUseCaches(false);
        return connection;
    }

    private static void write(HttpURLConnection connection, byte[] body) throws IOException {
        connection.setDoOutput(true);
        // Fixed-length mode sets Content-Length and streams the body without buffering the whole
        // request.
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }

    private static String readAll(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads until read returns -1; with a 4096-byte buffer, read never returns 0.
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // Decodes the bytes as UTF-8 whatever charset the reply declares.
            return out.toString("UTF-8");
        } finally {
            stream.close();
        }
    }

    private static Charset charset(String contentType) {
        if (contentType != null) {
            int i = contentType.toLowerCase().indexOf("charset=");
            if (i >= 0) {
                try {
                    // Example: "application/json; charset=ISO-8859-1; x" gives ISO-8859-1. The
                    // index comes from the lower-cased text but is applied to the original, so the
                    // name keeps its case.
                    return Charset.forName(contentType.substring(i + 8).split(";")[0].trim());
                } catch (RuntimeException ignored) {
                    // unknown charset: UTF-8
                }
            }
        }
        return Charset.forName("UTF-8");
    }

    private static int networkCode(Exception e) {
        // SocketTimeoutException is an IOException, so it must be tested before the generic case.
        if (e instanceof SocketTimeoutException) {
            return RestApiErrorCodes.NETWORK_TIMEOUT;
        }
        if (e instanceof ConnectException || e instanceof UnknownHostException) {
            return RestApiErrorCodes.NO_CONNECTION;
        }
        // Other IOExceptions give NETWORK_ERROR (-1); anything else, such as a JSON parsing
        // failure, gives PROCESSING_ERROR (-500).
        return e instanceof IOException ? RestApiErrorCodes.NETWORK_ERROR : RestApiErrorCodes.PROCESSING_ERROR;
    }
}
