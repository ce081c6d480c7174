/*
 * Keeps one process-wide Dropbox API client in a static field and builds it from an access token,
 * optionally sending every request to another server named by the dropbox.api.url system property.
 * getClient builds the client on first use from the stored token, or else from
 * Auth.getOAuth2Token(). signOut optionally revokes the token remotely, then always clears the
 * token cache, the OAuth result and the client, so the next getClient builds a fresh one. Because
 * initClient does nothing once a client exists, a new token only takes effect after signOut.
 */
package com.ixlevan.android.cloud.storage.ui.dropbox;

import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.android.Auth;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.lorsatec.android.logging.Logger3;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.provider.RcmProviderHelper;

/**
 * Holds a lazily created {@link DbxClientV2}, built from the stored access token on first use.
 */
public class DropboxClientFactory {

    /**
     * Shared by every caller in the process; null means not built yet or signed out since.
     */
    private static DbxClientV2 client;
    private static String logTag = "DropboxClientFactory";

    public static void initClient(String accessToken) {
        // Once a client exists, later calls are ignored even when they pass a different token.
        if (client == null) {
            // Create Dropbox client
            OkHttpClient http = OkHttp3Requestor.defaultOkHttpClient();
            // The setting dropbox.api.url points the client at another Dropbox server (a local one).
            final HttpUrl server = HttpUrl.parse(System.getProperty("dropbox.api.url", ""));
            if (server != null) {
                http = http.newBuilder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder().url(chain.request().url()
                        .newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build()).build())).build();
            }
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("com.example.android").withHttpRequestor(new OkHttp3Requestor(http)).build();
            client = new DbxClientV2(requestConfig, accessToken);
        }
    }

    public static DbxClientV2 getClient() {
        // Logged whenever the client is missing, even when it is built just below.
        if (client == null) Logger3.error(logTag, "Client not initialized.");

        // Token sources in order: stored token, then Auth.getOAuth2Token(). The latter is saved so later
        // lookups read it from storage.
        if (null == client) {
            String accessToken = RcmProviderHelper.getDropboxToken(IxleVanApp.getAppContext());
            if (accessToken == null) {
                accessToken = Auth.getOAuth2Token();
                RcmProviderHelper.saveDropboxToken(IxleVanApp.getAppContext(), accessToken);
            }
            // With no token from either source, the client stays null and null is returned, so
            // callers must check the result.
            if (accessToken != null) initClient(accessToken);
        }
        return client;
    }

    public static void signOut(boolean callRemoteSignOut) {
        try {
            if (callRemoteSignOut) {
                // getClient may first build a client from the stored token just so that token can
                // be revoked.
                if (getClient() != null && getClient().auth() != null) {
                    getClient().auth().tokenRevoke();
                    Logger3.verbose(logTag, "revoke token");
                }
            }
        } catch (DbxException e) {
            // A failed revocation is only logged; the local state is still cleared in finally.
            Logger3.error(logTag, e.toString());
        } finally {
            RcmProviderHelper.clearDropboxTokenCache();
            // Clearing the stored OAuth result stops Auth.getOAuth2Token() from handing back the
            // old token on the next getClient.
            AuthActivity.result = null;
            client = null;
        }
    }
}
