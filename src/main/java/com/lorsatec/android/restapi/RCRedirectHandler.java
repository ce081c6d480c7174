/*
 * Widens Apache's redirect decision. When the default handler declines, a 301, 302 or 307 answer
 * to a POST is still followed. When a redirect response has no Location header, the request's own
 * URI is used, so the default location resolution still has a target.
 */
package com.lorsatec.android.restapi;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Expands default redirect handler to fit requirement(s).
 */
public class RCRedirectHandler extends DefaultRedirectHandler {
    @Override
    public boolean isRedirectRequested(
            final HttpResponse response, final HttpContext context) {
        boolean isCorrectResponseCode;
        // The default answer is kept when true, so this only adds cases and never removes one.
        boolean result = super.isRedirectRequested(response, context);

        if (!result) {
            // For example, a POST that gets 307 is refused by super, matches here and becomes
            // true. A PUT with 302 stays false.
            switch (response.getStatusLine().getStatusCode()) {
                case HttpStatus.SC_MOVED_TEMPORARILY: // 302
                case HttpStatus.SC_MOVED_PERMANENTLY: // 301
                case HttpStatus.SC_TEMPORARY_REDIRECT: // 307
                    isCorrectResponseCode = true;
                    break;
                default:
                    isCorrectResponseCode = false;
            }
            if (isCorrectResponseCode) {
                HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);

                // Method names are compared ignoring case.
                result = request.getRequestLine().getMethod().equalsIgnoreCase(HttpPost.METHOD_NAME);
            }
        }

        return result;
    }

    @Override
    public URI getLocationURI(final HttpResponse response, final HttpContext context) throws ProtocolException {
        // Check whether redirect link already set before return internal libs result.
        Header redirectUrl = response.getFirstHeader("location");

        // If nothing is set here, the superclass finds no Location header and raises a
        // ProtocolException instead of returning a URI.
        if (redirectUrl == null) {
            // Set redirect url as result if server sent nothing.
            HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
            String uri = request.getRequestLine().getUri();
            // The request URI may be relative, and super resolves it against the target host.
            response.setHeader(new BasicHeader("Location", uri));
        }

        return super.getLocationURI(response, context);
    }
}
