/*
 * Outcome values for cipher setup: only success reports isSuccess true, so initial, failure and
 * every withValidity result count as failures. withValidity carries a certificate validity for
 * callers, while the others report OK. toString tells success apart by identity.
 */
package com.connection.jauthentication.crypt;

import com.connection.ssl.SslCertificateValidity;

public class CipherStatus {
    public static final CipherStatus success = new CipherStatus() {
        @Override
        public boolean isSuccess() {
            return true;
        }
    };
    public static final CipherStatus initial = new CipherStatus();
    public static final CipherStatus failure = new CipherStatus();

    public static CipherStatus withValidity(SslCertificateValidity validity) {
        final SslCertificateValidity v = validity;
        return new CipherStatus() {
            @Override
            public SslCertificateValidity getValidity() {
                return v;
            }
        };
    }


    public boolean isSuccess() { return false; }
    public SslCertificateValidity getValidity() {
        return SslCertificateValidity.OK;
    }

    @Override
    public String toString() {
        return super.toString() + (this == success ? "success" : "failed");
    }
}
