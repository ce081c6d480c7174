// Stand-in for the cloud storage servers (Box's REST API v2.0 and Dropbox's API v2), which can't be
// had here: a small HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1 that lists and serves the
// files of a folder that its starter gives, to the one bearer token that the starter names. The Box
// client stand-in reaches it through the setting box.api.url (pointBoxAt), the Dropbox SDK's client
// through dropbox.api.url (pointDropboxAt).
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class LocalCloudServer {
    /** The user that the token belongs to (what /users/me answers). */
    public static final String USER_ID = "7001";

    private final HttpServer http;
    private final String token;
    /** Entry i has the Box id i; id 0 is the shared folder itself. */
    private final List<File> entries = new ArrayList<File>();
    private volatile boolean revoked;
    /** Most entries in one page of a Dropbox folder's list; the rest follow through list_folder/continue. */
    public volatile int dropboxPage = Integer.MAX_VALUE;

    private LocalCloudServer(File folder, String token) throws IOException {
        this.token = token;
        entries.add(folder);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
    }

    /** Serves the files under folder to requests that carry token. */
    public static LocalCloudServer start(File folder, String token) throws IOException {
        LocalCloudServer server = new LocalCloudServer(folder, token);
        server.http.start();
        return server;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Sets the Box client's server (the box.api.url setting) to this one. */
    public void pointBoxAt() {
        System.setProperty("box.api.url", getUrl());
    }

    /** Sets the Dropbox client's server (the dropbox.api.url setting) to this one. */
    public void pointDropboxAt() {
        System.setProperty("dropbox.api.url", getUrl());
    }

    /** True once the app has revoked the token (an unlinked account). */
    public boolean isRevoked() {
        return revoked;
    }

    public void stop() {
        http.stop(0);
        System.clearProperty("box.api.url");
        System.clearProperty("dropbox.api.url");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            // Any request to this path revokes the one token, whatever its method or body, while
            // Box's revoke takes a client_id, client_secret and token in its body.
            if (path.equals("/oauth2/revoke")) {
                revoked = true;
                send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (revoked || !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                // each API's own error form: Dropbox's SDK reads an AuthError, Box's client the status
                send(exchange, 401, "application/json", (path.startsWith("/2/")
                        ? "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}"
                        : "{\"type\":\"error\",\"status\":401}").getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/2/")) {
                dropbox(exchange, path);
                return;
            }
            String[] parts = path.split("/");
            // /2.0/users/me, /2.0/folders/{id}/items, /2.0/files/{id}, /2.0/files/{id}/content
            if (path.equals("/2.0/users/me")) {
                JsonObject user = new JsonObject();
                user.addProperty("type", "user");
                user.addProperty("id", USER_ID);
                user.addProperty("name", "Cloud Owner");
                user.addProperty("login", "owner@cloud.example");
                user.addProperty("status", "active");
                json(exchange, user);
            } else if (parts.length == 5 && parts[2].equals("folders") && parts[4].equals("items")) {
                File folder = entry(parts[3]);
                JsonArray items = new JsonArray();
                File[] files = folder == null ? null : folder.listFiles();
                if (files == null) {
                    send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Arrays.sort(files);
                for (File file : files) {
                    items.add(describe(file));
                }
                JsonObject list = new JsonObject();
                list.addProperty("total_count", items.size());
                list.add("entries", items);
                json(exchange, list);
            } else if (parts.length >= 4 && parts[2].equals("files") && entry(parts[3]) != null
                    && entry(parts[3]).isFile()) {
                if (parts.length == 5 && parts[4].equals("content")) {
                    // The content is sent at once with a 200, where Box answers a file's content
                    // with a 302 redirect to a download URL.
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(entry(parts[3]).toPath()));
                } else {
                    json(exchange, describe(entry(parts[3])));
                }
            } else {
                send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /** Dropbox API v2: the account, a folder's list, a file's content (paths under the shared folder), token revoke. */
    private void dropbox(HttpExchange exchange, String path) throws IOException {
        String arg = path.equals("/2/files/download") ? exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonElement request = JsonParser.parseString(arg == null || arg.isEmpty() ? "null" : arg);
        JsonObject args = request.isJsonObject() ? request.getAsJsonObject() : null;
        // a list goes on from its cursor, "offset:path"
        String cursor = args != null && args.has("cursor") ? args.get("cursor").getAsString() : "0:" + (args != null ? args.get("path").getAsString() : "");
        int from = Integer.parseInt(cursor.substring(0, cursor.indexOf(':')));
        File file = args != null ? new File(entries.get(0), cursor.substring(cursor.indexOf(':') + 1)) : null;
        if (path.equals("/2/users/get_current_account")) {
            send(exchange, 200, "application/json", ("{\"account_id\":\"dbid:" + String.format("%035d", Integer.parseInt(USER_ID))
                    + "\",\"name\":{\"given_name\":\"Cloud\",\"surname\":\"Owner\",\"familiar_name\":\"Cloud\",\"display_name\":"
                    + "\"Cloud Owner\",\"abbreviated_name\":\"CO\"},\"email\":\"owner@cloud.example\",\"email_verified\":true,"
                    + "\"disabled\":false,\"locale\":\"en\",\"referral_link\":\"" + getUrl() + "\",\"is_paired\":false,"
                    + "\"account_type\":{\".tag\":\"basic\"},\"root_info\":{\".tag\":\"user\",\"root_namespace_id\":\"1\","
                    + "\"home_namespace_id\":\"1\"}}").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/2/files/list_folder") && file != null && file.isDirectory()) {
            File[] files = file.listFiles();
            Arrays.sort(files);
            // Any limit or recursive argument in the request is ignored, unlike Dropbox's
            // list_folder, which honours both; only dropboxPage bounds a page here.
            int to = (int) Math.min(files.length, (long) from + dropboxPage);
            JsonArray items = new JsonArray();
            for (File each : Arrays.copyOfRange(files, from, to)) {
                items.add(dropboxMetadata(each));
            }
            JsonObject list = new JsonObject();
            list.add("entries", items);
            list.addProperty("cursor", to + cursor.substring(cursor.indexOf(':')));
            list.addProperty("has_more", to < files.length);
            json(exchange, list);
        } else if (path.equals("/2/files/download") && file != null && file.isFile()) {
            exchange.getResponseHeaders().set("Dropbox-API-Result", dropboxMetadata(file).toString());
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else if (path.equals("/2/auth/token/revoke")) {
            revoked = true;
            send(exchange, 200, "application/json", "null".getBytes(StandardCharsets.UTF_8));
        } else {
            // Dropbox's own not-found error carries the tag path with an inner not_found tag,
            // where this answer carries other. The same answer comes for a folder sent to download
            // or a file sent to list_folder.
            send(exchange, 409, "application/json", "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"other\"}}"
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject dropboxMetadata(File file) {
        String path = entries.get(0).toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        JsonObject box = describe(file);
        JsonObject o = new JsonObject();
        o.addProperty(".tag", file.isDirectory() ? "folder" : "file"); // the SDK reads the tag first
        o.addProperty("name", file.getName());
        o.addProperty("id", "id:" + box.get("id").getAsString());
        o.addProperty("path_lower", "/" + path.toLowerCase(Locale.US));
        o.addProperty("path_display", "/" + path);
        String modified = box.get("modified_at").getAsString().replaceAll("\\+00:00$|Z$", "") + "Z";
        if (!file.isDirectory()) {
            o.addProperty("size", file.length());
            o.addProperty("client_modified", modified);
            o.addProperty("server_modified", modified);
            o.addProperty("rev", String.format("%09x", file.lastModified() & 0xfffffffffL));
        }
        return o;
    }

    /**
     * An id resolves only after describe has handed it out, so a file can be fetched by id only
     * once a listing or metadata answer has described it; Box ids do not depend on an earlier
     * listing.
     */
    private synchronized File entry(String id) {
        try {
            int index = Integer.parseInt(id);
            return index >= 0 && index < entries.size() ? entries.get(index) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private synchronized JsonObject describe(File file) {
        int id = entries.indexOf(file);
        if (id < 0) {
            id = entries.size();
            entries.add(file);
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject o = new JsonObject();
        o.addProperty("type", file.isDirectory() ? "folder" : "file");
        o.addProperty("id", String.valueOf(id));
        o.addProperty("name", file.getName());
        // A folder's size is always 0 here, while Box gives a folder the total size of its
        // contents.
        o.addProperty("size", file.isDirectory() ? 0 : file.length());
        o.addProperty("modified_at", iso.format(new Date(file.lastModified())));
        return o;
    }

    private static void json(HttpExchange exchange, JsonObject body) throws IOException {
        send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
