// Stand-in for the Box Android SDK's BoxAndroidClient: the few calls of Box's REST API (v2.0)
// that the app makes, over HttpURLConnection with the account's bearer token: a folder's items, a
// file's details and content, the signed-in user, and revoking the token. The server is Box's, or
// the one that the setting box.api.url names (the local cloud server stand-in).
package com.box.boxandroidlibv2;

import com.box.a.b.a_2;
import com.box.boxandroidlibv2.dao.BoxAndroidCollection;
import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxandroidlibv2.dao.BoxAndroidUser;
import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.interfaces.IFileTransferListener;
import com.box.boxjavalibv2.requests.requestobjects.BoxDefaultRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxFolderRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxOAuthRequestObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BoxAndroidClient {
    private static String server() {
        return System.getProperty("box.api.url", "https://api.box.com");
    }

    private BoxOAuthToken token;
    private int timeout;

    /**
     * Ignores all four arguments here; the library's client keeps the client id and secret for its
     * OAuth calls.
     */
    public BoxAndroidClient(String clientId, String clientSecret, Object resourceHub, Object parser) {
    }

    public void authenticate(BoxOAuthToken token) {
        this.token = token;
    }

    public void setConnectionTimeOut(int timeout) {
        this.timeout = timeout;
    }

    public BoxAndroidOAuthData getAuthData() throws AuthFatalFailureException {
        if (token == null) {
            throw new AuthFatalFailureException("not authenticated");
        }
        return token instanceof BoxAndroidOAuthData ? (BoxAndroidOAuthData) token
                : new BoxAndroidOAuthData(new HashMap<String, Object>() {{
                    put("access_token", token.getAccessToken());
                    put("refresh_token", token.getRefreshToken());
                    put("token_type", token.getTokenType());
                    put("expires_in", token.getExpiresIn());
                }});
    }

    public FilesManager getFilesManager() {
        return new FilesManager();
    }

    public FoldersManager getFoldersManager() {
        return new FoldersManager();
    }

    public UsersManager getUsersManager() {
        return new UsersManager();
    }

    public OAuthManager getOAuthManager() {
        return new OAuthManager();
    }

    public class FilesManager {
        public BoxFile getFile(String id, BoxDefaultRequestObject request)
                throws a_2, BoxServerException, AuthFatalFailureException {
            return new BoxAndroidFile(toMap(getJson("/files/" + id, request)));
        }

        /**
         * The request object is ignored here, so its query never reaches the server; the library
         * applies it to the download request.
         */
        public void downloadFile(String id, File destination, IFileTransferListener listener, BoxDefaultRequestObject request)
                throws a_2, BoxServerException, AuthFatalFailureException {
            HttpURLConnection connection = open(server() + "/2.0/files/" + id + "/content", "GET");
            check(connection);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    total += n;
                    listener.onProgress(total);
                }
            } catch (IOException e) {
                listener.onIOException(e);
                return;
            } finally {
                connection.disconnect();
            }
            listener.onComplete(true);
        }
    }

    public class FoldersManager {
        public BoxAndroidCollection getFolderItems(String id, BoxFolderRequestObject request)
                throws a_2, BoxServerException, AuthFatalFailureException {
            JSONObject json = getJson("/folders/" + id + "/items", request);
            ArrayList<BoxTypedObject> entries = new ArrayList<>();
            JSONArray array = json.optJSONArray("entries");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                Map<String, Object> fields = toMap(entry);
                if ("file".equals(entry.optString("type"))) {
                    entries.add(new BoxAndroidFile(fields));
                } else if ("folder".equals(entry.optString("type"))) {
                    entries.add(new BoxAndroidFolder(fields));
                } else {
                    entries.add(new BoxTypedObject(fields));
                }
            }
            return new BoxAndroidCollection(entries, json.optInt("total_count", entries.size()));
        }
    }

    public class UsersManager {
        public BoxAndroidUser getCurrentUser(BoxDefaultRequestObject request)
                throws a_2, BoxServerException, AuthFatalFailureException {
            return new BoxAndroidUser(toMap(getJson("/users/me", request)));
        }
    }

    public class OAuthManager {
        public void revokeOAuth(BoxOAuthRequestObject request) throws a_2, BoxServerException, AuthFatalFailureException {
            HttpURLConnection connection = open(server() + "/oauth2/revoke", "POST");
            try {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.getOutputStream().write(request.toQueryString().substring(1).getBytes("UTF-8"));
                check(connection);
            } catch (IOException e) {
                throw new a_2(e);
            } finally {
                connection.disconnect();
            }
        }
    }

    private HttpURLConnection open(String url, String method) throws a_2 {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token.getAccessToken());
            }
            return connection;
        } catch (IOException e) {
            throw new a_2(e);
        }
    }

    private static void check(HttpURLConnection connection) throws a_2, BoxServerException, AuthFatalFailureException {
        int code;
        try {
            code = connection.getResponseCode();
        } catch (IOException e) {
            throw new a_2(e);
        }
        // A 401 fails at once here, with no attempt to refresh the token, which the library's
        // client can do before it gives up.
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new AuthFatalFailureException("token refused");
        }
        if (code >= 400) {
            throw new BoxServerException("HTTP " + code, code);
        }
    }

    private JSONObject getJson(String path, BoxDefaultRequestObject request)
            throws a_2, BoxServerException, AuthFatalFailureException {
        HttpURLConnection connection = open(server() + "/2.0" + path + (request != null ? request.toQueryString() : ""), "GET");
        try {
            check(connection);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
            }
            return new JSONObject(body.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            throw new a_2(e);
        } finally {
            connection.disconnect();
        }
    }

    private static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.opt(key));
        }
        return map;
    }
}
