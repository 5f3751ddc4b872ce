/*
 * Looks up the platform's default X509 trust manager once at construction and hands every client,
 * server and issuer check to it. A failure during lookup surfaces as an IllegalStateException from
 * the constructor.
 */
package sh.lilith.lilithforum;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** An X509TrustManager that checks certificates with the system's default trust store. */
public class SystemTrustManager implements X509TrustManager {
    private final X509TrustManager system;

    public SystemTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            factory.init((KeyStore) null);
            X509TrustManager found = null;
            // Walks every manager the factory returns and keeps the last X509TrustManager among
            // them.
            for (TrustManager m : factory.getTrustManagers()) {
                if (m instanceof X509TrustManager) {
                    found = (X509TrustManager) m;
                }
            }
            system = found;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Delegates as is, so a rejected chain throws the delegate's CertificateException to the
        // caller.
        system.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        system.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return system.getAcceptedIssuers();
    }
}
