/*
 * Keeps a process-wide list of user-accepted certificates for each host and passes certificate
 * problems to one registered listener. addCertificate appends to a host's list and creates the
 * list on first use. isTrusted checks membership using the certificate's equals, and forgetHost
 * drops a host's whole list.
 */
package atws.shared.app;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CertificateTrustStore {

    private static Map<String, List<X509Certificate>> certificatesByHost = new HashMap<>();

    private static CertificateListener listener;

    public interface CertificateListener {
        void onCertificateProblem(String host, X509Certificate rawCert, String message);
    }

    /**
     * The listener is read once into a local, so a concurrent setCertificateListener cannot swap
     * it between the null check and the call. The result is true whether or not a listener is set.
     */
    public static boolean notifyListener(String host, X509Certificate cert, String message) {
        CertificateListener l = listener;
        if (l != null) {
            l.onCertificateProblem(host, cert, message);
        }
        return true;
    }

    public static boolean isTrusted(String host, X509Certificate rawCert) {
        List<X509Certificate> certificates = certificatesByHost.get(host);
        return certificates != null && certificates.contains(rawCert);
    }

    public static void setCertificateListener(CertificateListener l) {
        listener = l;
    }

    public static void forgetHost(String host) {
        certificatesByHost.remove(host);
    }

    public static void addCertificate(String host, X509Certificate certificate) {
        List<X509Certificate> certificates = certificatesByHost.get(host);
        if (certificates == null) {
            certificates = new ArrayList<>();
            certificatesByHost.put(host, certificates);
        }
        // Duplicates are not checked, so accepting the same certificate twice stores it twice.
        certificates.add(certificate);
    }
}
