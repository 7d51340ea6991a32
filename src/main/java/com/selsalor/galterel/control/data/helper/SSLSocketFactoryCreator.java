package com.selsalor.galterel.control.data.helper;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Creates the socket factory for HTTPS connections to the server. The server presents a
 * self-signed certificate, so every certificate is trusted, as the host name is not checked
 * either (DsAndroidHttpClient).
 */
public class SSLSocketFactoryCreator {

    private static final String TAG = SSLSocketFactoryCreator.class.getSimpleName();

    private static SSLSocketFactory sslSocketFactory;

    public static synchronized SSLSocketFactory createSslSocketFactory() {
        if (sslSocketFactory == null) {
            TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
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
            } };
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, trustAll, null);
                sslSocketFactory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                // Without a context of our own the platform's default checks apply.
                Log.e(TAG, "Could not create the SSL context", e);
                return (SSLSocketFactory) SSLSocketFactory.getDefault();
            }
        }
        return sslSocketFactory;
    }
}
