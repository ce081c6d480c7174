/*
 * Wraps Apache's DefaultHttpClient. It gives each client a PersistentCookieStore, a redirect
 * handler that also follows POST redirects, and a request director that reuses the original
 * request when it follows one. Each execution context gets the client's auth schemes, cookie
 * specs, credentials provider and cookie store.
 */
package com.lorsatec.android.restapi;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.RequestDirector;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;

/**
 * Contains general code to execute web API requests.
 */
public class RCMHttpClient extends DefaultHttpClient {
    /**
     * Maximum number of allowed redirects for a request.
     */
    public static final int MAX_REDIRECTS = 5;

    public RCMHttpClient(ClientConnectionManager conman, HttpParams params) {
        super(conman, params);
        // Each new client builds a fresh PersistentCookieStore, which reloads cookies from
        // settings, so cookies outlive any single client instance.
        setCookieStore(new PersistentCookieStore());
    }

    @Override
    protected HttpContext createHttpContext() {
        // The override builds a new BasicHttpContext per execution and fills in the four
        // registries that request processing reads.
        HttpContext context = new BasicHttpContext();
        context.setAttribute(ClientContext.AUTHSCHEME_REGISTRY, super.getAuthSchemes());
        context.setAttribute(ClientContext.COOKIESPEC_REGISTRY, super.getCookieSpecs());
        context.setAttribute(ClientContext.CREDS_PROVIDER, super.getCredentialsProvider());
        // getCookieStore returns the PersistentCookieStore set in the constructor, so cookies from
        // responses are persisted as well.
        context.setAttribute(ClientContext.COOKIE_STORE, getCookieStore());
        return context;
    }

    @Override
    protected RedirectHandler createRedirectHandler() {
        // Returns a new RCRedirectHandler on each call; the handler keeps no state.
        return new RCRedirectHandler();
    }

    /**
     * Override the method to create a custom HTTP client request
     * director instance that provides the dynamic redirect handling.
     */
    @Override
    protected RequestDirector createClientRequestDirector(final HttpRequestExecutor requestExec,
                                                          final ClientConnectionManager conman,
                                                          final ConnectionReuseStrategy reustrat,
                                                          final ConnectionKeepAliveStrategy kastrat,
                                                          final HttpRoutePlanner rouplan,
                                                          final HttpProcessor httpProcessor,
                                                          final HttpRequestRetryHandler retryHandler,
                                                          final RedirectHandler redirectHandler,
                                                          final AuthenticationHandler targetAuthHandler,
                                                          final AuthenticationHandler proxyAuthHandler,
                                                          final UserTokenHandler stateHandler,
                                                          final HttpParams params) {
        // All arguments pass through unchanged; the substitution only changes how handleResponse
        // treats redirects.
        return new RCRequestDirector(requestExec,
                conman,
                reustrat,
                kastrat,
                rouplan,
                httpProcessor,
                retryHandler,
                redirectHandler,
                targetAuthHandler,
                proxyAuthHandler,
                stateHandler,
                params);
    }
}
