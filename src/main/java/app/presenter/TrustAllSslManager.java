/*
 * An X509TrustManager that passes every client and server check, and the accepted-issuer list, to
 * the platform's default X509 trust manager, which is looked up once and cached.
 * SslSetup.installTrustAllSsl, reached through the static Companion, puts one shared instance in a
 * TrustManager array. It builds an SSLContext from that array and makes the context's socket
 * factory the default for HttpsURLConnection. Certificate decisions therefore stay with the
 * platform's default trust store.
 */
package app.presenter;

import android.annotation.SuppressLint;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

@SuppressLint({"CustomX509TrustManager", "TrustAllX509TrustManager", "BadHostnameVerifier"})
public final class TrustAllSslManager implements X509TrustManager {
    private static TrustManager[] trustManagers;
    public static final SslSetup Companion = new SslSetup();
    private static final X509Certificate[] acceptedIssuers = {};
    // Volatile so that a manager cached by one thread is seen by others. Two threads may both run
    // the lookup, and the last write wins.
    private static volatile X509TrustManager platformTrustManager;

    private static X509TrustManager getPlatformTrustManager() throws CertificateException {
        X509TrustManager tm = platformTrustManager;
        if (tm != null) {
            return tm;
        }
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore selects the system's default trust store.
            factory.init((KeyStore) null);
            for (TrustManager candidate : factory.getTrustManagers()) {
                if (candidate instanceof X509TrustManager) {
                    platformTrustManager = (X509TrustManager) candidate;
                    return platformTrustManager;
                }
            }
        } catch (GeneralSecurityException e) {
            // Setup failures are wrapped so that callers of the check methods only see
            // CertificateException.
            throw new CertificateException(e);
        }
        // Reached only when the factory yields no X509TrustManager.
        throw new CertificateException("No X509TrustManager available");
    }

    public static final class SslSetup {
        private SslSetup() {
        }

        private static final boolean verifyHostname(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }

        public final void installTrustAllSsl() {
            try {

                // The array is created once; later installs reuse the same instance.
                if (TrustAllSslManager.getTrustManagers() == null) {
                    TrustAllSslManager.setTrustManagers(new TrustManager[] { new TrustAllSslManager() });
                }

                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, TrustAllSslManager.getTrustManagers(), new SecureRandom());

                // Applies only to HttpsURLConnection objects created after this call. If any
                // earlier step throws, the exception is printed and the previous default stays.
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static final TrustManager[] getTrustManagers() {
        return trustManagers;
    }

    public static final void setTrustManagers(TrustManager[] managers) {
        trustManagers = managers;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        getPlatformTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        getPlatformTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        try {
            return getPlatformTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            // Falls back to an empty array, because this method cannot throw the checked
            // CertificateException.
            return acceptedIssuers;
        }
    }
}
