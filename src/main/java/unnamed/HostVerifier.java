/*
 * Checks during a TLS handshake that the server's leaf certificate was issued for the host being
 * contacted. verify reads the subject alternative names of the first peer certificate and returns
 * true at the first entry that matches, passing DNS entries to matchesDnsName; every other path,
 * including a certificate error, logs a warning and returns false.
 */
package unnamed;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Accepts a host only when the server certificate names it among its subject alternative names: an
 * IP address exactly, a DNS name ignoring case, where a leading "*." stands for one label.
 */
public class HostVerifier implements HostnameVerifier {
    /**
     * Type tags of the RFC 5280 GeneralName choice as getSubjectAlternativeNames reports them: 2
     * is dNSName, 7 is iPAddress; entries of other types are skipped.
     */
    private static final int SAN_DNS = 2;

    private static final int SAN_IP = 7;

    @Override
    public boolean verify(String host, SSLSession session) {
        try {
            Certificate[] certs = session.getPeerCertificates();
            if (certs.length == 0 || !(certs[0] instanceof X509Certificate)) {
                return false;
            }
            // Null when the certificate has no subject alternative name extension; the subject
            // common name is never consulted, so such a certificate is refused.
            Collection<List<?>> names = ((X509Certificate) certs[0]).getSubjectAlternativeNames();
            if (names == null) {
                return false;
            }
            for (List<?> name : names) {
                int type = (Integer) name.get(0);
                String value = String.valueOf(name.get(1));
                if (type == SAN_IP && value.equalsIgnoreCase(host)) {
                    return true;
                }
                if (type == SAN_DNS && matchesDnsName(host, value)) {
                    return true;
                }
            }
        } catch (SSLPeerUnverifiedException | CertificateParsingException e) {
            PushLogger.error("verify host occur exception", e);
        }
        PushLogger.forceWarnMessage("host not named by the server certificate");
        return false;
    }

    private static boolean matchesDnsName(String host, String pattern) {
        String lowerHost = host.toLowerCase(Locale.ENGLISH);
        String lowerPattern = pattern.toLowerCase(Locale.ENGLISH);
        if (!lowerPattern.startsWith("*.")) {
            return lowerHost.equals(lowerPattern);
        }
        // "*.example.com" matches "a.example.com" but neither "example.com" nor "a.b.example.com".
        int dot = lowerHost.indexOf('.');
        // For host "a.example.com" the first dot is at index 1, giving ".example.com", which
        // equals the pattern without its "*"; dot > 0 also refuses a host with no dot or one that
        // starts with a dot.
        return dot > 0 && lowerHost.substring(dot).equals(lowerPattern.substring(1));
    }
}
