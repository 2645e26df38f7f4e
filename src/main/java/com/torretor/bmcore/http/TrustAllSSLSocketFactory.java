/*
 * Supplies Apache HttpClient with an SSL socket factory whose sockets come from its own
 * SSLContext, which holds an accept-everything trust manager. getDefault lazily creates a single
 * shared instance under the class lock. Both createSocket overrides take their sockets from that
 * context rather than from the superclass's.
 */
package com.torretor.bmcore.http;

import com.torretor.common.util.log.LogUtils;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Apache HttpClient socket factory that trusts every server certificate and host name. Only
 * ConfigManager's (unused) SchemeRegistry refers to it.
 */
public class TrustAllSSLSocketFactory extends SSLSocketFactory {

    private static final String TAG = "TrustAllSSLSocketFactory";

    private static SSLSocketFactory sDefault;

    /**
     * This initialiser runs after the super call and before the constructor body, which sets the
     * context up. A NoSuchAlgorithmException from getInstance leaves through the constructor's
     * throws clause.
     */
    private final SSLContext sslContext = SSLContext.getInstance("TLS");

    private TrustAllSSLSocketFactory() throws GeneralSecurityException {
        super((KeyStore) null);
        TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        sslContext.init(null, new TrustManager[] {trustAll}, null);
        setHostnameVerifier(ALLOW_ALL_HOSTNAME_VERIFIER);
    }

    public static synchronized SSLSocketFactory getDefault() {
        if (sDefault == null) {
            try {
                sDefault = new TrustAllSSLSocketFactory();
            } catch (GeneralSecurityException e) {
                LogUtils.e(TAG, "Cannot create trust-all factory: " + e);
                return SSLSocketFactory.getSocketFactory();
            }
        }
        return sDefault;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
