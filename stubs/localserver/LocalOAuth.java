// Stand-in for the app's REST server (which can't be had here): its OAuth part, /restapi/oauth/token,
// /restapi/oauth/authorize (sign-in page giving a code) and /restapi/oauth/revoke, for the accounts
// that LocalRestServer's starter added.
package localserver;

import java.nio.charset.StandardCharsets;
import java.util.Map;

final class LocalOAuth {

    private LocalOAuth() {
    }

    static LocalRestServer.Reply handle(LocalRestServer server, String method, String path, String authorization,
                                        Map<String, String> query, String body, String contentType) {
        Map<String, String> form = LocalRestServer.parseForm(body);
        form.putAll(query);
        if (path.equals("/restapi/oauth/token") && method.equals("POST")) {
            return token(server, authorization, form);
        }
        if (path.equals("/restapi/oauth/revoke") && method.equals("POST")) {
            if (!server.checkClient(authorization)) {
                throw invalidClient();
            }
            server.revoke(form.get("token"));
            return LocalRestServer.status(200, null);
        }
        if (path.equals("/restapi/oauth/authorize")) {
            return authorize(server, method, form);
        }
        throw new LocalRestServer.Fault(404, "CMN-102", "Resource for parameter [path] is not found: " + path, "path");
    }

    private static LocalRestServer.Reply token(LocalRestServer server, String authorization, Map<String, String> form) {
        if (!server.checkClient(authorization)) {
            throw invalidClient();
        }
        String grantType = form.get("grant_type");
        long accessTtl = ttl(form.get("access_token_ttl"), 3600L);
        long refreshTtl = ttl(form.get("refresh_token_ttl"), 604800L);
        String endpointId = form.get("endpoint_id");
        LocalAccount account;
        if ("password".equals(grantType)) {
            String username = form.get("username");
            account = server.findUser(username, form.get("extension"));
            if (account == null || account.password == null || !account.password.equals(form.get("password"))) {
                throw LocalRestServer.Fault.oauth(400, "invalid_grant", "OAU-140", "Invalid resource owner credentials");
            }
            if (account.ssoOnly) {
                // told apart from wrong credentials by its code alone (no OAuth "error" field)
                throw new LocalRestServer.Fault(400, "OAU-161",
                        "Password sign-in is not allowed for this account; use single sign-on", null);
            }
        } else if ("authorization_code".equals(grantType)) {
            // For this grant the request's redirect_uri is never read, while the OAuth 2.0
            // standard has the server reject a code exchange whose redirect_uri differs from the
            // one given at authorize.
            account = server.takeCode(form.get("code"));
            if (account == null) {
                throw LocalRestServer.Fault.oauth(400, "invalid_grant", "OAU-109", "Authorization code not found or expired");
            }
        } else if ("refresh_token".equals(grantType)) {
            account = server.takeRefreshToken(form.get("refresh_token"));
            if (account == null) {
                throw LocalRestServer.Fault.oauth(400, "invalid_grant", "OAU-211", "Token not found or expired");
            }
        } else if ("client_credentials".equals(grantType)) {
            account = null;
        } else {
            throw LocalRestServer.Fault.oauth(400, "unsupported_grant_type", "OAU-250",
                    "Unsupported grant type: " + grantType);
        }
        if (account != null && !"Enabled".equals(account.status)) {
            throw LocalRestServer.Fault.oauth(400, "invalid_grant", "OAU-140", "Account is " + account.status);
        }
        return LocalRestServer.json(server.grant(account, accessTtl, refreshTtl, endpointId));
    }

    /**
     * The sign-in page: GET shows a form, POST signs in and sends the browser back to redirect_uri
     * with a code (or an error) and the given state.
     */
    private static LocalRestServer.Reply authorize(LocalRestServer server, String method, Map<String, String> form) {
        String redirect = form.get("redirect_uri");
        String state = form.get("state");
        // Any non-empty redirect_uri is taken as given, and client_id is not looked at, whereas
        // the OAuth 2.0 standard has an authorization server match the redirect URI to the
        // client's registration before sending the browser there.
        if (redirect == null || redirect.isEmpty() || !"code".equals(form.get("response_type"))) {
            throw LocalRestServer.Fault.oauth(400, "invalid_request", "OAU-101", "redirect_uri and response_type=code are required");
        }
        String back = redirect + (redirect.contains("?") ? "&" : "?");
        String tail = state == null ? "" : "&state=" + LocalRestServer.encode(state);
        if (method.equals("GET")) {
            StringBuilder page = new StringBuilder("<html><body><form method=\"post\">");
            for (Map.Entry<String, String> e : form.entrySet()) {
                page.append("<input type=\"hidden\" name=\"").append(html(e.getKey())).append("\" value=\"")
                        .append(html(e.getValue())).append("\">");
            }
            page.append("<input name=\"username\"><input name=\"extension\"><input type=\"password\" name=\"password\">")
                    .append("<input type=\"submit\" value=\"Sign in\"></form></body></html>");
            return LocalRestServer.bytes("text/html; charset=UTF-8", page.toString().getBytes(StandardCharsets.UTF_8));
        }
        LocalAccount account = server.findUser(form.get("username"), form.get("extension"));
        if (account == null || account.password == null || !account.password.equals(form.get("password"))) {
            return LocalRestServer.redirect(back + "error=access_denied" + tail);
        }
        return LocalRestServer.redirect(back + "code=" + server.issueAuthorizationCode(account) + tail);
    }

    private static LocalRestServer.Fault invalidClient() {
        return LocalRestServer.Fault.oauth(401, "invalid_client", "OAU-123", "Invalid client credentials");
    }

    private static long ttl(String value, long def) {
        if (value == null || value.isEmpty()) {
            return def;
        }
        try {
            long v = Long.parseLong(value);
            return v > 0 ? v : def;
        } catch (NumberFormatException e) {
            throw LocalRestServer.Fault.oauth(400, "invalid_request", "OAU-101", "Invalid token ttl: " + value);
        }
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
