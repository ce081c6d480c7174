/*
 * Extends Apache's DefaultRequestDirector. The superclass still decides each follow-up request,
 * but when a response is a redirect, the original request object is pointed at the new URI and
 * sent again. This keeps the original method, headers and body instead of the request the
 * superclass built.
 */
package com.lorsatec.android.restapi;

import java.io.IOException;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultRequestDirector;
import org.apache.http.impl.client.RoutedRequest;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;

/**
 * Request director that follows redirects with the existing request.
 */
public class RCRequestDirector extends DefaultRequestDirector {
    public RCRequestDirector(final HttpRequestExecutor requestExec,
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
        // Pure pass-through; no extra state is kept.
        super(requestExec,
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

    /**
     * When a redirect is followed, the existing request takes the redirect URI and is reused.
     */
    @Override
    protected RoutedRequest handleResponse(final RoutedRequest roureq,
                                           final HttpResponse response,
                                           final HttpContext context)
            throws HttpException, IOException {
        // Super runs first, so its own redirect checks and location resolution still apply, and
        // its result supplies the target URI and route.
        RoutedRequest routedRequest = super.handleResponse(roureq, response, context);

        // On a redirect, move the existing request to the new URI.
        if (HttpClientParams.isRedirecting(roureq.getRequest().getParams()) &&
                redirectHandler.isRedirectRequested(response, context)) {
            // Only the URI changes. The request keeps its method and entity, so a redirected POST
            // is still a POST.
            roureq.getRequest().setURI(routedRequest.getRequest().getURI());
            // Pairs the reused request with the route super computed, since the redirect may point
            // at another host.
            return new RoutedRequest(roureq.getRequest(), routedRequest.getRoute());
        }

        // Non-redirect outcomes, such as an auth retry or null when the exchange is done, are
        // returned as the superclass gave them.
        return routedRequest;
    }
}
