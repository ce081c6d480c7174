package com.lorsatec.android.restapi;

import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.utils.UserInfoUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * OkHttp client.
 */
public class RCMOkHttpClient {
    private static String TAG = "RCMOkHttpClient";

    // Volatile for the double-checked lazy initialization in getOkHttpClient().
    private static volatile OkHttpClient sOkHttpClient;

    /**
     * Built once, on first use. The debug flag and user agent read here stay fixed for the life of
     * the process, and later changes have no effect.
     */
    private static OkHttpClient getOkHttpClient() {
        if (sOkHttpClient == null) {
            // The lock is the OkHttpClient class object, which is shared with any other code that
            // synchronizes on it.
            synchronized (OkHttpClient.class) {
                if (sOkHttpClient == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.connectTimeout(30, TimeUnit.SECONDS);
                    builder.readTimeout(120, TimeUnit.SECONDS);
                    // Added only in debug builds, because the interceptor buffers each whole
                    // response body in memory.
                    if (SharedState.debugEnabled) {
                        builder.addInterceptor(new LoggingInterceptor());
                    }

                    builder.addInterceptor(new UserAgentInterceptor(UserInfoUtils.buildUserAgent().toString()));
                    sOkHttpClient = builder.build();
                }
            }
        }

        return sOkHttpClient;
    }

    /**
     * Executes a request.
     *
     * @param request request
     * @return response
     * @throws IOException If the request could not be executed due to cancellation, a connectivity problem or timeout. Because networks can fail during an exchange, it is possible that the remote server accepted the request before the failure.
     */
    public static Response execute(Request request) throws IOException {
        // Blocks until the response arrives, so on Android it cannot run on the main thread. The
        // caller must close the returned response.
        return getOkHttpClient().newCall(request).execute();
    }

    /**
     * Executes a request with a fixed set of headers.
     *
     * @param url         url
     * @param accessToken access token - sets "Authorization" header to "Bearer " + [access token]
     * @return response
     * @throws IOException If the request could not be executed due to cancellation, a connectivity problem or timeout. Because networks can fail during an exchange, it is possible that the remote server accepted the request before the failure.
     */
    public static Response executeWithFixedBuilder(String url, String accessToken) throws IOException {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.addHeader("Accept", "application/json");
        // A null token yields the header value "Bearer null".
        builder.addHeader("Authorization", "Bearer " + accessToken);
        com.appdynamics.eumagent.runtime.b.a_2.c_2.a_3.a_4.a(builder);
        return execute(builder.build());
    }

    public static void enqueue(Request request, Callback responseCallback) {
        // Returns at once. The callback runs on an OkHttp dispatcher thread, not on the caller's
        // thread.
        getOkHttpClient().newCall(request).enqueue(responseCallback);
    }

    private static class UserAgentInterceptor implements Interceptor {
        private final String userAgent;

        public UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            Request.Builder builder = originalRequest.newBuilder().header("User-Agent", userAgent);
            com.appdynamics.eumagent.runtime.b.a_2.c_2.a_3.a_4.a(builder);
            return chain.proceed(builder.build());
        }
    }

    private static class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            long startNs = System.nanoTime();
            Response response = chain.proceed(chain.request());
            long endNs = System.nanoTime();
            Logger3.debug(TAG, String.format(Locale.getDefault(), "Received response for %s in %.1fms", response.request().url(), (endNs - startNs) / 1e6d));

            // buffers the response body into the memory
            MediaType contentType = response.body().contentType();
            // A response body can be read only once. After reading it into a string, a new body
            // with the same content type replaces it so later consumers can still read it.
            String body = response.body().string();
            ResponseBody responseBody = ResponseBody.create(contentType, body);
            return response.newBuilder()
                    .body(responseBody)
                    .build();
        }
    }
}
