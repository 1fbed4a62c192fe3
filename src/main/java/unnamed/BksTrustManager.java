/*
 * Loads a BKS key store from a stream, builds a TrustManagerFactory with the default algorithm
 * over it, and keeps the first X509TrustManager the factory returns. Every check and the accepted
 * issuers are passed straight to that manager, so only chains that lead to the store's
 * certificates pass.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the CA certificates of a BKS trust store and nothing else: the platform's own CAs are not
 * consulted.
 */
public class BksTrustManager implements X509TrustManager {
    private final X509TrustManager trustManager;

    /**
     * Key store errors are raised as IOException, the only failure HttpClientFactory expects besides
     * a missing algorithm.
     */
    public BksTrustManager(InputStream bks, String password) throws IOException, NoSuchAlgorithmException {
        try {
            KeyStore keyStore = KeyStore.getInstance("BKS");
            // The stream must start at the store and the password must match. Bad data or a wrong
            // password fails here, either as IOException from load or as CertificateException,
            // which is wrapped below.
            keyStore.load(bks, password.toCharArray());
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            X509TrustManager found = null;
            // The first X509 manager is taken; if the factory gives none, found stays null and the
            // constructor fails.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    found = (X509TrustManager) manager;
                    break;
                }
            }
            if (found == null) {
                throw new IOException("no x509 trust manager");
            }
            trustManager = found;
        } catch (KeyStoreException | CertificateException e) {
            throw new IOException("load bks trust store failed", e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Delegated as is, so client chains are judged by the same store.
        trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }
}
