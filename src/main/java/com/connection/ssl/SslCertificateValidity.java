package com.connection.ssl;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

/** Where the current time stands against a certificate's validity dates. */
public enum SslCertificateValidity {
    OK,
    NOT_YET_VALID,
    EXPIRED;

    public static SslCertificateValidity evaluateValidity(X509Certificate certificate) {
        try {
            certificate.checkValidity();
            return OK;
        } catch (CertificateExpiredException e) {
            return EXPIRED;
        } catch (CertificateNotYetValidException e) {
            return NOT_YET_VALID;
        }
    }
}
