package com.lorsatec.android.restapi;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;

/**
 * The HTTPS socket factory for devices below API 21, whose default factory does not offer TLS 1.1
 * and 1.2: it asks for them explicitly.
 */
public class CustomizedSSLSocketFactory extends SSLSocketFactory {

    public CustomizedSSLSocketFactory() {
        super(SSLContexts.createDefault(), new String[]{"TLSv1.2", "TLSv1.1"}, null,
                SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    }
}
