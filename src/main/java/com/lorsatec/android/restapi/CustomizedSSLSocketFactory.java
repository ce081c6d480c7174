package com.lorsatec.android.restapi;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLSocket;

/**
 * The HTTPS socket factory for devices below API 21, whose default sockets do not offer TLS 1.1
 * and 1.2: it asks for them on every socket it makes. Trust is the platform's default.
 */
public class CustomizedSSLSocketFactory extends SSLSocketFactory {

    public CustomizedSSLSocketFactory() throws GeneralSecurityException {
        super((KeyStore) null);
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTls(super.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return enableTls(super.createSocket(socket, host, port, autoClose));
    }

    private static Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2", "TLSv1.1"});
        }
        return socket;
    }
}
