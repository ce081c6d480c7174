// Stand-in for the app's REST server (which can't be had here): a small HTTP server on 127.0.0.1 that
// answers the endpoints that the app calls from data held in memory (accounts added by its starter).
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Start with {@link #start(int)} (0 = any free port), add accounts with {@link #addAccount}, point the
 * app at {@link #getUrl()} (see {@link LocalServerSetting}), and {@link #stop()} at the end.
 */
public final class LocalRestServer {

    static final AtomicLong ids = new AtomicLong(1000L);
    /** Change counter: every record change gets the next value; sync tokens carry it. */
    static final AtomicLong changes = new AtomicLong(1L);

    private final HttpServer http;
    private final String url;
    private final List<LocalAccount> accounts = new ArrayList<LocalAccount>();
    private final Map<String, String> clients = new ConcurrentHashMap<String, String>();
    /**
     * Tokens, codes, subscriptions and ring-outs live only in these in-memory maps and are lost
     * when the server stops, unlike the real service, where a session outlives a restart of the
     * server.
     */
    private final Map<String, Token> tokens = new ConcurrentHashMap<String, Token>();
    private final Map<String, Token> codes = new ConcurrentHashMap<String, Token>();
    private final Map<String, JsonObject> subscriptions = new ConcurrentHashMap<String, JsonObject>();
    private final Map<String, JsonObject> ringOuts = new ConcurrentHashMap<String, JsonObject>();
    private final List<Route> routes = new ArrayList<Route>();

    private static final class Token {
        String value;
        LocalAccount account; // null: application token (client credentials)
        long expiresAt;
        boolean refresh;
    }

    /** One request as the handlers see it. */
    static final class Call {
        String method;
        String path;
        Map<String, String> query = new HashMap<String, String>();
        byte[] body;
        String contentType;
        LocalAccount account;
        Matcher m;

        String bodyText() {
            return body == null ? "" : new String(body, StandardCharsets.UTF_8);
        }

        JsonObject json() {
            JsonElement e = JsonParser.parseString(bodyText());
            if (!e.isJsonObject()) {
                throw new Fault(400, "CMN-101", "Request body is not a JSON object", null);
            }
            return e.getAsJsonObject();
        }
    }

    static final class Reply {
        int code;
        String contentType = "application/json; charset=UTF-8";
        byte[] body;
        Map<String, String> headers = new HashMap<String, String>();

        Reply(int code, JsonElement json) {
            this.code = code;
            this.body = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        }

        Reply(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** An error answered in the shape the app's error handling reads. */
    static final class Fault extends RuntimeException {
        final int status;
        final JsonObject body;

        Fault(int status, String errorCode, String message, String parameterName) {
            super(message);
            this.status = status;
            body = new JsonObject();
            body.addProperty("errorCode", errorCode);
            body.addProperty("message", message);
            JsonObject entry = new JsonObject();
            entry.addProperty("errorCode", errorCode);
            entry.addProperty("message", message);
            if (parameterName != null) {
                body.addProperty("parameterName", parameterName);
                entry.addProperty("parameterName", parameterName);
            }
            JsonArray errors = new JsonArray();
            errors.add(entry);
            body.add("errors", errors);
        }

        /** OAuth errors of /restapi/oauth/token: error, error_description and errors[]. */
        static Fault oauth(int status, String error, String errorCode, String description) {
            Fault f = new Fault(status, errorCode, description, null);
            f.body.remove("errorCode");
            f.body.remove("message");
            f.body.addProperty("error", error);
            f.body.addProperty("error_description", description);
            return f;
        }
    }

    interface Handler {
        Reply handle(Call c) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean needsUser;
        final String permission;
        final Handler handler;

        Route(String method, String regex, boolean needsUser, String permission, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.needsUser = needsUser;
            this.permission = permission;
            this.handler = handler;
        }
    }

    private LocalRestServer(int port) throws IOException {
        // Plain HTTP on the loopback address only, whereas the real service is reached over HTTPS
        // from anywhere.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "localserver");
            t.setDaemon(true);
            return t;
        }));
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        LocalRoutes.register(this);
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port. */
    public static LocalRestServer start(int port) throws IOException {
        LocalRestServer server = new LocalRestServer(port);
        server.http.start();
        return server;
    }

    /**
     * Starts a server for running the app by hand: {@code LocalRestServer PORT PHONE/EXT/PASSWORD...}
     * (port 0 = any free port); prints the URL and serves until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        LocalRestServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (int i = 1; i < args.length; i++) {
            String[] account = args[i].split("/", -1);
            if (account.length != 3) {
                throw new IllegalArgumentException("account must be PHONE/EXTENSION/PASSWORD: " + args[i]);
            }
            server.addAccount(new LocalAccount(account[0], account[1], account[2]));
        }
        System.out.println(server.getUrl());
        Thread.currentThread().join();
    }

    /** Base URL, e.g. http://127.0.0.1:41234 (what EnvConfig's REST URL is set to). */
    public String getUrl() {
        return url;
    }

    public void stop() {
        http.stop(0);
    }

    /** Adds an account; its extension id is given one if the starter set none. */
    public synchronized LocalAccount addAccount(LocalAccount account) {
        if (account.extensionId == 0L) {
            account.extensionId = ids.incrementAndGet();
        }
        accounts.add(account);
        return account;
    }

    /** Registers an app key and secret; once one is registered, token calls must give one of them. */
    public void addClient(String appKey, String appSecret) {
        clients.put(appKey, appSecret);
    }

    /** What the sign-in page gives after a user signs in: a one-time code for the authorization-code grant. */
    public String issueAuthorizationCode(LocalAccount account) {
        // The code is handed straight to the caller with no sign-in page, redirect URI or client
        // check, unlike the real authorization endpoint, which issues a code only through its
        // sign-in flow.
        Token t = new Token();
        t.value = UUID.randomUUID().toString().replace("-", "");
        t.account = account;
        t.expiresAt = System.currentTimeMillis() + 60000L;
        codes.put(t.value, t);
        return t.value;
    }

    /** Lets every access token run out now (the next call gets the TokenExpired answer). */
    public void expireAccessTokens() {
        for (Token t : tokens.values()) {
            if (!t.refresh) {
                t.expiresAt = System.currentTimeMillis() - 1L;
            }
        }
    }

    /** Puts a call into an account's call log as if it had happened (keys as the call log reads them). */
    public JsonObject addCall(LocalAccount account, JsonObject record) {
        return LocalCalls.log(this, account, record.deepCopy());
    }

    /** Parks a caller's call at a park location, as a user of the account does on his phone. */
    public synchronized JsonObject parkCall(LocalAccount location, String fromNumber, String fromName) {
        JsonObject call = new JsonObject();
        call.addProperty("id", LocalRoutes.newId());
        call.addProperty("direction", "Inbound");
        call.addProperty("from", fromNumber);
        call.addProperty("fromName", fromName);
        call.addProperty("to", location.extension);
        call.addProperty("telephonyStatus", "ParkedCall");
        JsonObject sip = new JsonObject();
        sip.addProperty("fromTag", LocalRoutes.newId());
        sip.addProperty("toTag", LocalRoutes.newId());
        call.add("sipData", sip);
        location.parkedCalls.add(call);
        return call;
    }

    /** Adds a personal contact as if made elsewhere (the app gets it on its next contacts sync). */
    public JsonObject addContact(LocalAccount account, JsonObject contact) {
        synchronized (this) {
            return LocalRoutes.out(LocalPeople.addContact(this, account, contact));
        }
    }

    /** Puts an incoming message (type SMS, Pager, Fax or VoiceMail) into an account's message store. */
    public JsonObject receiveMessage(LocalAccount account, String type, String fromNumber, String text) {
        return LocalMessages.receive(this, account, type, fromNumber, text, null, null);
    }

    /** Puts an incoming message with its attachment (a voicemail's recording, a fax's document) into an account's store. */
    public JsonObject receiveMessage(LocalAccount account, String type, String fromNumber, String text, String contentType, byte[] content) {
        return LocalMessages.receive(this, account, type, fromNumber, text, contentType, content);
    }

    /** Puts an incoming MMS into an account's message store: a text and one attachment of this type. */
    public JsonObject receiveMms(LocalAccount account, String fromNumber, String text, String contentType, byte[] content) {
        return LocalMessages.receive(this, account, "SMS", fromNumber, text, contentType, content);
    }

    synchronized List<LocalAccount> accounts() {
        return new ArrayList<LocalAccount>(accounts);
    }

    void route(String method, String regex, boolean needsUser, String permission, Handler handler) {
        routes.add(new Route(method, regex, needsUser, permission, handler));
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = dispatch(ex);
        } catch (Fault f) {
            reply = new Reply(f.status, f.body);
        } catch (Exception e) {
            Fault f = e instanceof RuntimeException
                    ? new Fault(400, "CMN-101", "Parameter value is invalid: " + e.getMessage(), null)
                    : new Fault(500, "CMN-201", "Service temporary unavailable: " + e, null);
            reply = new Reply(f.status, f.body);
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        boolean empty = reply.body == null || reply.body.length == 0;
        ex.sendResponseHeaders(reply.code, empty ? -1 : reply.body.length);
        if (!empty) {
            OutputStream out = ex.getResponseBody();
            out.write(reply.body);
            out.close();
        }
        ex.close();
    }

    private Reply dispatch(HttpExchange ex) throws Exception {
        Call c = new Call();
        c.method = ex.getRequestMethod().toUpperCase(Locale.US);
        c.path = ex.getRequestURI().getRawPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        c.query.putAll(parseForm(rawQuery));
        c.body = readAll(ex.getRequestBody());
        c.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) {
            c.method = override.toUpperCase(Locale.US);
        }
        if (c.path.startsWith("/restapi/oauth/")) {
            return LocalOAuth.handle(this, c.method, c.path, ex.getRequestHeaders().getFirst("Authorization"),
                    c.query, c.bodyText(), c.contentType);
        }
        if (c.path.startsWith("/assets/")) {
            return LocalRoutes.asset(c.path);
        }
        if (c.path.equals("/mobileweb/mobileWebResetPassword")) { // client-info's reset page, opened before sign-in
            return bytes("text/html; charset=UTF-8", ("<html><body><form><input name=\"username\">"
                    + "<input type=\"submit\" value=\"Reset password\"></form></body></html>").getBytes(StandardCharsets.UTF_8));
        }
        String path = c.path;
        Token token = bearer(ex.getRequestHeaders().getFirst("Authorization"));
        LocalAccount user = token.account;
        if (user != null) {
            path = path.replaceFirst("^(/restapi/v1\\.0/account/)(~|" + user.accountId + ")(?=/|$)", "$1~");
            path = path.replaceFirst("^(/restapi/v1\\.0/account/~/extension/)(~|" + user.extensionId + ")(?=/|$)", "$1~");
        }
        if (path.length() > 1 && path.endsWith("/") && !path.equals("/restapi/")) {
            path = path.substring(0, path.length() - 1);
        }
        boolean pathKnown = false;
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!r.method.equals(c.method)) {
                continue;
            }
            if (r.needsUser && user == null) {
                throw new Fault(403, "CMN-408", "In order to call this API endpoint, a user must be signed in", null);
            }
            if (user != null && !user.hasPermission(r.permission)) {
                throw new Fault(403, "CMN-408", "In order to call this API endpoint, user needs to have ["
                        + r.permission + "] permission for requested resource.", null);
            }
            c.account = user;
            c.m = m;
            // one lock for all data: a call may change several accounts (e.g. a text to a colleague)
            synchronized (this) {
                return r.handler.handle(c);
            }
        }
        if (pathKnown) {
            throw new Fault(405, "CMN-405", "Method " + c.method + " is not allowed for " + c.path, null);
        }
        throw new Fault(404, "CMN-102", "Resource for parameter [path] is not found: " + c.path, "path");
    }

    /** Checks the bearer token of a call: unknown → TokenInvalid, run out → TokenExpired (401). */
    private Token bearer(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            throw new Fault(401, "TokenInvalid", "Authorization header is not specified", null);
        }
        Token t = tokens.get(authorization.substring(7).trim());
        if (t == null || t.refresh) {
            throw new Fault(401, "TokenInvalid", "Invalid token", null);
        }
        if (t.expiresAt < System.currentTimeMillis()) {
            throw new Fault(401, "TokenExpired", "Access token expired", null);
        }
        return t;
    }

    // ------------------------------------------------------------------ used by LocalOAuth

    boolean checkClient(String authorization) {
        // With no client registered, every caller passes, unlike the real token endpoint, which
        // always checks the app key and secret.
        if (clients.isEmpty()) {
            return true;
        }
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int colon = pair.indexOf(':');
        return colon > 0 && pair.substring(colon + 1).equals(clients.get(pair.substring(0, colon)));
    }

    /** Finds the account a user signs in as: phone (any format) or e-mail, and extension if given. */
    synchronized LocalAccount findUser(String username, String extension) {
        String digits = digits(username);
        for (LocalAccount a : accounts) {
            boolean email = username != null && username.equalsIgnoreCase(a.email) && !a.email.isEmpty();
            boolean same = email
                    || sameNumber(digits, digits(a.phone), a.callingCode)
                    || sameNumber(digits, digits(a.mainNumber), a.callingCode);
            if (!same) {
                continue;
            }
            if (extension == null || extension.isEmpty()
                    ? email || a.extension.isEmpty() || a.phone.equals(username) || sameNumber(digits, digits(a.phone), a.callingCode)
                    : extension.equals(a.extension)) {
                return a;
            }
        }
        return null;
    }

    LocalAccount takeCode(String code) {
        Token t = code == null ? null : codes.remove(code);
        return t == null || t.expiresAt < System.currentTimeMillis() ? null : t.account;
    }

    /** Takes a refresh token (one use); null when unknown or run out. */
    LocalAccount takeRefreshToken(String value) {
        Token t = value == null ? null : tokens.get(value);
        if (t == null || !t.refresh || t.expiresAt < System.currentTimeMillis()) {
            return null;
        }
        tokens.remove(value);
        return t.account;
    }

    void revoke(String value) {
        Token t = value == null ? null : tokens.remove(value);
        if (t != null && t.account != null) {
            // a revoked session loses its other tokens too
            for (Iterator<Token> it = tokens.values().iterator(); it.hasNext(); ) {
                if (it.next().account == t.account) {
                    it.remove();
                }
            }
        }
    }

    /** Makes the token answer: access token and, for a user, a refresh token. */
    JsonObject grant(LocalAccount account, long accessTtl, long refreshTtl, String endpointId) {
        Token access = newToken(account, accessTtl, false);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access.value);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", accessTtl);
        if (account != null) {
            Token refresh = newToken(account, refreshTtl, true);
            o.addProperty("refresh_token", refresh.value);
            o.addProperty("refresh_token_expires_in", refreshTtl);
            o.addProperty("owner_id", String.valueOf(account.extensionId));
        }
        // Every user token gets this same fixed scope list whatever the app is allowed, and an
        // application token gets an empty scope; the real service grants the scopes that follow
        // from the app's permissions.
        o.addProperty("scope", account == null ? "" : "ReadAccounts ReadMessages SMS Faxes ReadCallLog ReadPresence "
                + "EditPresence ReadContacts Contacts RingOut VoipCalling SubscriptionWebhook EditExtensions");
        if (endpointId != null) {
            o.addProperty("endpoint_id", endpointId);
        }
        return o;
    }

    private Token newToken(LocalAccount account, long ttlSeconds, boolean refresh) {
        Token t = new Token();
        t.value = UUID.randomUUID().toString().replace("-", "");
        t.account = account;
        t.refresh = refresh;
        t.expiresAt = System.currentTimeMillis() + ttlSeconds * 1000L;
        tokens.put(t.value, t);
        return t;
    }

    Map<String, JsonObject> subscriptions() {
        return subscriptions;
    }

    /** The ring-outs that the app placed, by id (keys "_from" and "_to" hold the numbers it gave). */
    public Map<String, JsonObject> ringOuts() {
        return ringOuts;
    }

    // ------------------------------------------------------------------ helpers for the handlers

    static Reply json(JsonElement e) {
        return new Reply(200, e);
    }

    static Reply status(int code, JsonElement e) {
        return new Reply(code, e);
    }

    static Reply bytes(String contentType, byte[] body) {
        return new Reply(200, contentType, body);
    }

    static Reply redirect(String location) {
        Reply r = new Reply(302, "text/plain", new byte[0]);
        r.headers.put("Location", location);
        return r;
    }

    String uri(String path) {
        return url + path;
    }

    /**
     * A page of a list in the shape the app's paging reads: records, paging (page, totalPages,
     * perPage, totalElements, pageStart, pageEnd) and navigation (nextPage.uri...).
     */
    JsonObject page(Call c, String path, List<? extends JsonElement> all) {
        int perPage = Math.max(1, intParam(c, "perPage", 100));
        int pageNo = Math.max(1, intParam(c, "page", 1));
        int total = all.size();
        int totalPages = Math.max(1, (total + perPage - 1) / perPage);
        int start = Math.min(total, (pageNo - 1) * perPage);
        int end = Math.min(total, start + perPage);
        JsonObject o = new JsonObject();
        o.addProperty("uri", pageUri(c, path, pageNo, perPage));
        JsonArray records = new JsonArray();
        for (int i = start; i < end; i++) {
            records.add(all.get(i));
        }
        o.add("records", records);
        JsonObject paging = new JsonObject();
        paging.addProperty("page", pageNo);
        paging.addProperty("totalPages", totalPages);
        paging.addProperty("perPage", perPage);
        paging.addProperty("totalElements", total);
        if (end > start) {
            paging.addProperty("pageStart", start);
            paging.addProperty("pageEnd", end - 1);
        }
        o.add("paging", paging);
        JsonObject navigation = new JsonObject();
        navigation.add("firstPage", link(pageUri(c, path, 1, perPage)));
        if (pageNo < totalPages) {
            navigation.add("nextPage", link(pageUri(c, path, pageNo + 1, perPage)));
        }
        if (pageNo > 1) {
            navigation.add("previousPage", link(pageUri(c, path, pageNo - 1, perPage)));
        }
        navigation.add("lastPage", link(pageUri(c, path, totalPages, perPage)));
        o.add("navigation", navigation);
        return o;
    }

    private String pageUri(Call c, String path, int pageNo, int perPage) {
        StringBuilder sb = new StringBuilder(url).append(path).append('?');
        for (Map.Entry<String, String> q : new LinkedHashMap<String, String>(c.query).entrySet()) {
            if (!q.getKey().equals("page") && !q.getKey().equals("perPage")) {
                sb.append(encode(q.getKey())).append('=').append(encode(q.getValue())).append('&');
            }
        }
        return sb.append("page=").append(pageNo).append("&perPage=").append(perPage).toString();
    }

    static JsonObject link(String uri) {
        JsonObject o = new JsonObject();
        o.addProperty("uri", uri);
        return o;
    }

    static int intParam(Call c, String name, int def) {
        String v = c.query.get(name);
        if (v == null || v.isEmpty()) {
            return def;
        }
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new Fault(400, "InvalidParameter", "Parameter [" + name + "] value is invalid", name);
        }
    }

    static String now() {
        return iso(System.currentTimeMillis());
    }

    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static long parseIso(String s) {
        if (s == null || s.isEmpty()) {
            return 0L;
        }
        String[] formats = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd"};
        for (String p : formats) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.parse(s).getTime();
            } catch (java.text.ParseException ignored) {
                // next format
            }
        }
        throw new Fault(400, "InvalidParameter", "Parameter [date] value is invalid: " + s, "dateFrom");
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    static boolean sameNumber(String a, String b, String callingCode) {
        if (a.isEmpty() || b.isEmpty()) {
            return false;
        }
        return a.equals(b) || (callingCode + a).equals(b) || a.equals(callingCode + b);
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                // a repeated parameter (messageType=SMS&messageType=Pager) keeps all its values, comma-joined
                map.merge(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"), (a, b) -> a + "," + b);
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
