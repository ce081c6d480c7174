// Stand-in for the native SIP library "siplib" (RcSipWrapper's natives) under Robolectric. It is
// a device, not rebuilt: a SIP server and far end that accept everything. Registering answers
// with a 3600 s registration (or with the SIP error that a test sets in registrationError), an outgoing call is answered at once (media, then accepted), an
// incoming call comes in through incomingCall() (or incomingCallWithHeader(), with the INVITE's
// P-rc header and From) and is connected by answer(), hold and SIP messages get a 200 (the
// messages are kept in `messages`), park and flip get the server's call control result (park on
// the next free orbit *801, *802, ...), and hangup or transfer (kept in `transfers`) ends the call. Upcalls reach the app as the engine's
// do: by name, later, on the main looper. The app's classes are named by string, so this shadow
// compiles without them.
package natives;

import android.os.Handler;
import android.os.Looper;

import com.ixlevan.wtl.sdp.CodecDescription;
import com.ixlevan.wtl.sdp.MediaConnectionInfo;
import com.ixlevan.wtl.sdp.MediaInfo;
import com.ixlevan.wtl.sdp.SecureInfo;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(className = "com.ixlevan.wtl.internal.RcSipWrapper", isInAndroidSdk = false)
public class ShadowRcSipWrapper {
    private static final String CALL = "com.ixlevan.wtl.internal.RcTelephonyCall";
    private static final String RESULT = "com.ixlevan.wtl.service.command.AsyncCommandResult";
    private static final Map<Long, Object> calls = new ConcurrentHashMap<>();
    private static final Map<Long, Integer> ports = new ConcurrentHashMap<>();
    private static int parked;
    /** The SIP MESSAGEs that the app sent, as {destination, text}, for a test to read. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();
    /** The numbers that calls were transferred to, for a test to read. */
    public static final List<String> transfers = new CopyOnWriteArrayList<>();
    /** The outgoing calls, as {number, id of the call that it replaces (a parked call on pick-up)}. */
    public static final List<String[]> invites = new CopyOnWriteArrayList<>();
    /** A SIP status (e.g. 503) that the registrar answers REGISTER with; 0 registers. */
    public static int registrationError;
    /** The SIP port that the app last handed initUac (the account's backup port), for a test to read. */
    public static int sipPort;

    @Resetter
    public static void reset() {
        calls.clear();
        ports.clear();
        messages.clear();
        transfers.clear();
        invites.clear();
        registrationError = 0;
        sipPort = 0;
        parked = 0;
    }

    @Implementation
    protected static int initUac(String domain, String proxy, String login, String password, String companyId,
            String appName, String appVersion, String deviceInfo, String authRealm, int sipPort, int tlsPort,
            int minPort, int maxPort, int maxCalls, boolean useBasicWayForAuth) {
        ShadowRcSipWrapper.sipPort = sipPort;
        return 1;
    }

    @Implementation
    protected static int register(boolean reregister) {
        upcall("com.ixlevan.wtl.internal.RcRegistrationManager", null, "onRegistrationInProgressHandler", new Class<?>[0]);
        if (registrationError != 0) {
            later("com.ixlevan.wtl.internal.RcRegistrationManager", null, "onRegisterationFailedHandler",
                    new Class<?>[] {int.class, String.class}, registrationError, "Registration failed");
            return 0;
        }
        later("com.ixlevan.wtl.internal.RcRegistrationManager", null, "onRegisterSuccessHandler", new Class<?>[] {int.class}, 3600);
        return 0;
    }

    @Implementation
    protected static void unregister() {
        later("com.ixlevan.wtl.internal.RcRegistrationManager", null, "onRegisterSuccessHandler", new Class<?>[] {int.class}, 0);
    }

    @Implementation
    protected static void invite(String callee, String from, String callerId, int localPort,
            @ClassName(CALL) Object call, long callId, String referTo, String addHeaders, String contentType, String body) {
        invites.add(new String[] {callee, addHeaders});
        calls.put(callId, call);
        ports.put(callId, localPort);
        connect(callId);
    }

    /** What the engine does when a call comes in: the app builds the call, then is told of it. */
    public static Object incomingCall(String account, String sid) {
        return incomingCallWithHeader(account, "sid=\"" + sid + "\"", null, null);
    }

    /**
     * As incomingCall, with the whole P-rc header (the server's call control message) of the INVITE
     * and its From: the caller's number and display name, which the engine hands to the call.
     */
    public static Object incomingCallWithHeader(String account, String prcHeader, String from, String name) {
        Object call = upcall("com.ixlevan.wtl.client.PhoneManager", null, "createSipIncomingCall",
                new Class<?>[] {String.class, boolean.class, String.class, String.class},
                account, true, prcHeader, "");
        if (call != null) {
            if (from != null) {
                upcall("com.ixlevan.wtl.client.CallInfo", upcall(CALL, call, "callInfo", new Class<?>[0]), "setFrom",
                        new Class<?>[] {String.class}, from);
                upcall(CALL, call, "setDisplayName", new Class<?>[] {String.class}, name);
            }
            calls.put((Long) upcall(CALL, call, "getId", new Class<?>[0]), call);
            upcall("com.ixlevan.wtl.client.PhoneManager", null, "onIncomingCallHandler",
                    new Class<?>[] {forName(CALL)}, call);
        }
        return call;
    }

    @Implementation
    protected static void answer(long phoneCallId, int localPort) {
        ports.put(phoneCallId, localPort);
        connect(phoneCallId);
    }

    @Implementation
    protected static void hangup(long phoneCallId) {
        end(phoneCallId);
    }

    @Implementation
    protected static void transfer(long phoneCallId, String phone) {
        transfers.add(phone);
        end(phoneCallId);
    }

    @Implementation
    protected static void hold(long phoneCallId, boolean isHold, @ClassName(RESULT) Object result, long productCallId) {
        answered(result);
    }

    @Implementation
    protected static void sendSipMessage(String text, String destination, @ClassName(RESULT) Object result, long productCallId) {
        messages.add(new String[] {destination, text});
        answered(result);
    }

    @Implementation
    protected static void record(long phoneCallId, boolean isRecord, @ClassName(RESULT) Object result, long productCallId) {
        sent(result);
    }

    @Implementation
    protected static void flip(long phoneCallId, String phone, @ClassName(RESULT) Object result, long productCallId) {
        sent(result);
        controlResult(result, "flip", "", phone);
    }

    @Implementation
    protected static void park(long phoneCallId, @ClassName(RESULT) Object result, long productCallId) {
        sent(result);
        // the server parks the call on the next free orbit of the public park (*801, *802, ...)
        controlResult(result, "park", "*" + (801 + parked++), "");
    }

    @Implementation
    protected static void parkToParkLocation(long phoneCallId, String parkLocation, @ClassName(RESULT) Object result, long productCallId) {
        sent(result);
    }

    private static void connect(long callId) {
        Object call = calls.get(callId);
        if (call == null) {
            return;
        }
        int port = ports.containsKey(callId) ? ports.get(callId) : 4000;
        SecureInfo secure = new SecureInfo(new byte[30], 1, "AES_CM_128_HMAC_SHA1_80");
        MediaInfo local = new MediaInfo(new CodecDescription("OPUS", 48000, "111"), new MediaConnectionInfo("127.0.0.1", port, secure));
        MediaInfo remote = new MediaInfo(new CodecDescription("OPUS", 48000, "111"), new MediaConnectionInfo("127.0.0.1", port + 2, secure));
        later(CALL, call, "onMedia", new Class<?>[] {MediaInfo.class, MediaInfo.class, int.class}, local, remote, 46);
        later(CALL, call, "onAccepted", new Class<?>[] {String.class}, UUID.randomUUID().toString());
    }

    private static void end(long callId) {
        Object call = calls.remove(callId);
        ports.remove(callId);
        if (call != null) {
            later(CALL, call, "onTerminated", new Class<?>[] {int.class, String.class}, 200, "");
        }
    }

    private static void sent(Object result) {
        if (result != null) {
            later(RESULT, result, "onLocalSuccess", new Class<?>[0]);
        }
    }

    /** The server's call control answer (status 0: done) to a park or flip: the park orbit or flip target. */
    private static void controlResult(Object result, String operation, String parkedAt, String flipTarget) {
        if (result != null) {
            later(RESULT, result, "onCallControlResult", new Class<?>[] {String.class, int.class, String.class,
                    String.class, String.class, String.class}, operation, 0, "", parkedAt, flipTarget, "");
        }
    }

    private static void answered(Object result) {
        if (result != null) {
            later(RESULT, result, "onLocalSuccess", new Class<?>[0]);
            later(RESULT, result, "onRemoteResult", new Class<?>[] {int.class}, 200);
        }
    }

    private static void later(final String type, final Object target, final String name, final Class<?>[] params, final Object... args) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                upcall(type, target, name, params, args);
            }
        });
    }

    private static Object upcall(String type, Object target, String name, Class<?>[] params, Object... args) {
        try {
            Method method = findMethod(forName(type), name, params);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("upcall " + type + "." + name, e);
        }
    }

    private static Method findMethod(Class<?> type, String name, Class<?>[] params) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, params);
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    private static Class<?> forName(String type) {
        try {
            return Class.forName(type, true, ShadowRcSipWrapper.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
