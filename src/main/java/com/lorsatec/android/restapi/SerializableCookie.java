/*
 * Copies the eight attributes of an HttpClient cookie into plain fields for gson storage and
 * rebuilds a BasicClientCookie from them.
 */
package com.lorsatec.android.restapi;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.util.Date;

/**
 * A cookie in the form gson stores (PersistentCookieStore).
 */
public class SerializableCookie {
    private String name;
    private String value;
    private String comment;
    private String domain;
    private String path;
    private Date expiryDate;
    private int version;
    private boolean secure;

    public SerializableCookie(Cookie cookie) {
        name = cookie.getName();
        value = cookie.getValue();
        comment = cookie.getComment();
        domain = cookie.getDomain();
        path = cookie.getPath();
        expiryDate = cookie.getExpiryDate();
        version = cookie.getVersion();
        secure = cookie.isSecure();
    }

    public Cookie toCookie() {
        // A stored entry without a name yields null rather than a cookie, so callers restoring a
        // store must skip nulls.
        if (name == null) {
            return null;
        }
        // The value and the other attributes may be null; they are copied as they are.
        BasicClientCookie cookie = new BasicClientCookie(name, value);
        cookie.setComment(comment);
        cookie.setDomain(domain);
        cookie.setPath(path);
        cookie.setExpiryDate(expiryDate);
        cookie.setVersion(version);
        cookie.setSecure(secure);
        return cookie;
    }
}
