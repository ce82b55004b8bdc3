package com.elrevia.ppa.net;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslUtils {

    /**
     * Fills index 0 of both arrays with the system's default trust: its trust manager and a TLS
     * socket factory built on it.
     */
    public static void initSslParams(SSLSocketFactory[] sslSocketFactory, X509TrustManager[] x509TrustManager)
            throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        X509TrustManager trustManager = (X509TrustManager) factory.getTrustManagers()[0];
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{trustManager}, null);
        sslSocketFactory[0] = sslContext.getSocketFactory();
        x509TrustManager[0] = trustManager;
    }
}
