package atws.shared.app;

import android.app.Activity;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import app.dialog.MessageDialog2;
import app.ids.StringIds;
import utils.CommonUtils2;

/**
 * Shows the details of the server's certificate: subject, issuer, validity, serial number and
 * SHA-256 fingerprint.
 */
public class CertificateViewDialog extends MessageDialog2 {

    public CertificateViewDialog(Activity activity, int labelOneId, int labelTwoId, Runnable callbackOne, Runnable callbackTwo, X509Certificate certificate) {
        super(activity, describe(certificate), null, labelOneId, labelTwoId, Integer.MAX_VALUE, callbackOne, callbackTwo, null);
    }

    /** A view of the certificate with only the close button. */
    public CertificateViewDialog(Activity activity, Runnable onClose, X509Certificate certificate) {
        this(activity, StringIds.close, Integer.MAX_VALUE, onClose, null, certificate);
    }

    @Override
    protected boolean isHtmlMessage() {
        return false;
    }

    public static String describe(X509Certificate certificate) {
        if (certificate == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Subject: ").append(certificate.getSubjectX500Principal().getName()).append('\n');
        sb.append("Issuer: ").append(certificate.getIssuerX500Principal().getName()).append('\n');
        sb.append("Valid from: ").append(certificate.getNotBefore()).append('\n');
        sb.append("Valid until: ").append(certificate.getNotAfter()).append('\n');
        sb.append("Serial number: ").append(certificate.getSerialNumber().toString(16)).append('\n');
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                if (hex.length() > 0) {
                    hex.append(':');
                }
                hex.append(String.format("%02X", b));
            }
            sb.append("SHA-256: ").append(hex);
        } catch (Exception e) {
            CommonUtils2.logErrorMessage("CertificateViewDialog: fingerprint failed: " + e);
        }
        return sb.toString();
    }
}
