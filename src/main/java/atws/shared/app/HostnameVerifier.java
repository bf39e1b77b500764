/*
 * Checks TLS server certificates against the platform trust store and against the host being
 * connected to, and builds a socket factory that applies these checks. createSocketFactory
 * installs an X509TrustManager that gathers failures into a list: a chain failure from checkTrust,
 * and a hostname mismatch when no DNS or IP SAN or subject CN of the leaf certificate matches the
 * host as a wildcard pattern. Any failure, or the static allowUnverified flag, sends the
 * certificate to CertificateTrustStore, which decides whether it is kept. When it is refused, a
 * HostnameVerificationException carries the collected messages. checkTrust also reports chain
 * errors to Analytics through reportCertificateError.
 */
package atws.shared.app;

import android.net.http.X509TrustManagerExtensions;

import atws.shared.persistent.TwsPersistentSettings;

import common.BaseUtils;

import app.ids.StringIds;

import app.resources.AndroidResources;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import utils.CommonUtils2;

/**
 * Class to verify the hostname of SSL certificates
 */
public class HostnameVerifier {

    /**
     * When true, even a certificate that passed every check is handed to handleBadCertificate, so
     * the connection goes ahead only if CertificateTrustStore trusts it.
     */
    public static boolean allowUnverified;

    /**
     * The header argument is passed on as the auth type for the trust-manager check.
     */
    public static void verifyCertificate(X509Certificate[] chain, String header, String host) throws CertificateException {
        checkTrust(chain, header, host);
    }

    /**
     * Check the certificate to see if it matches the host name
     */
    public static boolean matchesCertificate(Certificate c, String host) {
        return verifyHostname(c, host);
    }

    /**
     * Reads the subject distinguished name and adds each CN value found in it; a missing principal
     * or name adds nothing.
     */
    public static void addSubjectName(Collection<String> tempList,
            X509Certificate x509Certificate) {
        Principal principal = x509Certificate.getSubjectX500Principal();
        if (principal == null) {
            return;
        }

        String name = principal.getName();
        if (name != null) {
            parseCommonNames(tempList, name);
        }
    }

    /**
     * Collects only subject alternative names whose entry is an Integer type code and a String
     * value.
     */
    public static void addAltNames(Collection<String> tempList,
            X509Certificate x509Certificate) {
        try {
            Collection<List<?>> altNames = x509Certificate.getSubjectAlternativeNames();
            if (altNames == null) {
                return;
            }

            for (List<?> obj : altNames) {
                // Entries with fewer than two items carry no type/value pair and are skipped.
                if (obj.size() < 2) {
                    continue;
                }
                Object k = obj.get(0);
                Object v = obj.get(1);
                // Type 2 is a DNS name and 7 an IP address in X.509 general names; other types
                // such as email or URI are ignored.
                if (k instanceof Integer && v instanceof String
                        && ((Integer) k == 2 || (Integer) k == 7)) {
                    tempList.add(v.toString());
                }
            }
        } catch (CertificateParsingException e) {
            CommonUtils2.logErrorWithCause("Certificate has an invalid SAN", e);
        }
    }

    /**
     * Check to see if the server certificate check is trusted
     */
    public static void checkTrust(X509Certificate[] chain, String authType, String hostname)
            throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted CAs.
            tmf.init((KeyStore) null);

            TrustManager[] tms = tmf.getTrustManagers();
            if (tms == null) {
                throw new CertificateException("Missing trust manager");
            }
            CertificateException error = null;
            // Only the first X509TrustManager in the array is used; the return after it skips the
            // rest.
            for (TrustManager tm1 : tms) {
                if (tm1 instanceof X509TrustManager) {
                    X509TrustManager tm = (X509TrustManager) tm1;
                    try {
                        checkServerTrusted2(chain, tm, authType);
                    } catch (CertificateException e) {
                        CommonUtils2.logErrorMessage("checkServerTrusted error: " + e);
                        reportCertificateError(e, null);
                        error = e;
                    }
                    // After a plain chain failure, the chain is checked again through
                    // X509TrustManagerExtensions with the hostname; only when that fails too does
                    // the method throw.
                    if (error != null) {
                        try {
                            checkServerTrustedWithHost(chain, tm, authType, hostname);
                        } catch (CertificateException e) {
                            CommonUtils2.logErrorMessage(
                                    "checkServerTrustedWithHost error: " + e);
                            reportCertificateError(e, "fallback");
                            Throwable cause = e.getCause();
                            // The new exception's message uses the cause's message when one
                            // exists, else the fallback error's own message.
                            throw new CertificateException(
                                    "Invalid certificate:" + (cause != null ? cause.getMessage() : e.getMessage()),
                                    e);
                        }
                    }
                    return;
                }
            }
        } catch (KeyStoreException e) {
            throw new CertificateException("SSL KeyStore invalid", e);
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException("SSL server trust problem", e);
        }
    }

    public static void checkServerTrusted2(X509Certificate[] chain, X509TrustManager tm, String authType) throws CertificateException {
        tm.checkServerTrusted(chain, authType);
    }

    public static void checkServerTrustedWithHost(X509Certificate[] chain, X509TrustManager tm, String authType, String hostname)
            throws CertificateException {
        // X509TrustManagerExtensions wraps the plain trust manager so the check can take the
        // hostname into account.
        X509TrustManagerExtensions x509Extensions = new X509TrustManagerExtensions(tm);
        x509Extensions.checkServerTrusted(chain, authType, hostname);
    }

    /**
     * Convert the wildcard into a regexp pattern
     */
    public static Pattern wildcardToPattern(String input) {
        // Tracks whether the output is inside a \Q quoted block, so literal characters are escaped
        // as a run and regex fragments are placed outside it.
        class WildcardPatternBuilder {
            public StringBuilder patternBuilder = new StringBuilder();
            public boolean quoting = false;

            /**
             * Opens a \Q block on the first literal character of a run; later characters of the
             * same run are simply appended.
             */
            public void appendChar(char c) {
                if (!quoting) {
                    quoting = true;
                    patternBuilder.append("\\Q");
                }
                patternBuilder.append(c);
            }

            /**
             * Closes an open \Q block with \E before appending a raw regex fragment.
             */
            public void appendLiteral(String literal) {
                if (quoting) {
                    quoting = false;
                    patternBuilder.append("\\E");
                }
                patternBuilder.append(literal);
            }

            /**
             * Adds the closing \E when the input ended inside a quoted run.
             */
            @Override public String toString() {
                String pattern = patternBuilder.toString();
                return quoting ? pattern + "\\E" : pattern;
            }
        }

        WildcardPatternBuilder patternBuilder = new WildcardPatternBuilder();

        for (char c : input.toCharArray()) {
            switch (c) {
                // '*' matches any run of characters without a dot
                case '*':
                    patternBuilder.appendLiteral("[^.]*");
                    break;
                case '.':
                    patternBuilder.appendLiteral("\\.");
                    break;
                case '?':
                    patternBuilder.appendLiteral("[^.]");
                    break;
                default:
                    patternBuilder.appendChar(c);
            }
        }
        return Pattern.compile(patternBuilder.toString(), Pattern.CASE_INSENSITIVE);
    }

    /**
     * Verify the hostname
     */
    public static boolean verifyHostname(Certificate certificate, String hostname) {
        // Returns true at the first certificate name whose wildcard pattern matches the host; a
        // certificate without names never matches.
        String[] serverNames = getCertificateHostnames(certificate);
        for (String name : serverNames) {
            CommonUtils2.logMessage("Checking " + hostname + " against " + name);
            if (matchesPattern(name, hostname)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get all of the hosts names that are registered to the certificate
     */
    public static String[] getCertificateHostnames(Certificate certificate) {
        // A HashSet keeps a name listed both as a SAN and as a CN only once; order in the returned
        // array is not defined.
        Collection<String> tempList = new HashSet<>();

        if (certificate instanceof X509Certificate) {
            X509Certificate x509Certificate = (X509Certificate) certificate;

            addAltNames(tempList, x509Certificate);
            addSubjectName(tempList, x509Certificate);
            CommonUtils2.logMessage("getCertficateHostnameList: " + tempList);
        }

        // A certificate that is not X.509 gives an empty array.
        return tempList.toArray(new String[tempList.size()]);
    }

    /**
     * Scans a distinguished name string for each "CN=" and takes the value up to the next comma
     * that is not escaped with a backslash. For "CN=x\,y,O=z" the comma after the backslash is
     * skipped, the value "x\,y" becomes "x,y", and the split adds both "x" and "y"; for
     * "CN=a.b,O=x" only "a.b" is added.
     */
    public static void parseCommonNames(Collection<String> tempList, String name) {
        int location = 0;

        // This is a really simple parser.
        while (location != -1) {
            location = name.indexOf("CN=", location);
            if (location == -1) {
                break;
            }

            int lastLocation = location;
            while ((lastLocation = name.indexOf(",", lastLocation)) != -1) {
                // A comma after a backslash is part of the value, so the search steps past it and
                // goes on.
                if (name.charAt(lastLocation - 1) == '\\') {
                    ++lastLocation;
                } else {
                    break;
                }
            }

            String commonName;
            if (lastLocation == -1) {
                commonName = name.substring(location + 3);
            } else {
                commonName = name.substring(location + 3, lastLocation);
            }

            commonName = commonName.trim();
            commonName = commonName.replace("\\,", ",");
            String[] split = commonName.split(",");
            for (int i = 0; i < split.length; ++i) {
                split[i] = split[i].trim();
            }

            tempList.addAll(Arrays.asList(split));
            // The next "CN=" search begins at the comma that ended this value; when the value ran
            // to the end, -1 stops the loop.
            location = lastLocation;
        }
    }

    /**
     * Sends a CRASH event to Analytics only when the exception message mentions
     * checkServerTrusted, in any letter case; other messages are not reported.
     */
    public static void reportCertificateError(Exception e, String detail) {
        String error = BaseUtils.notNull(e.getMessage());
        if (error.toLowerCase().contains("checkServerTrusted".toLowerCase())) {
            Map<String, String> map = new HashMap<>();
            // The METHOD parameter carries a project-scoped hash of the stored username.
            map.put(Analytics.Param.METHOD.id(),
                    Analytics.hashWithProjectId(TwsPersistentSettings.instance.getUname()));
            map.put(Analytics.Param.ERROR.id(),
                    String.format("SSL certificate%s: %s", BaseUtils.isNotEmpty(detail) ? "(" + detail + ")" : "", e));
            Analytics.logExceptionWithParams(Analytics.Event.CRASH, e, map);
        }
    }

    /**
     * Builds a TLS SSLContext whose only trust manager applies the checks below for the given
     * hostname and returns its socket factory.
     */
    public static SocketFactory createSocketFactory(final String hostname) throws IOException {
        try {
            X509TrustManager trustManager = new X509TrustManager() {
                // Lets the connection continue only when CertificateTrustStore trusts this
                // certificate for the host; otherwise it throws with the collected error messages.
                public void handleBadCertificate(String hostName, X509Certificate certificate, List<String> errors)
                        throws HostnameVerificationException {
                    if (CertificateTrustStore.isTrusted(hostName, certificate)) {
                        CommonUtils2.logMessage("Bad certificate, but accepted by user for hostName=" + hostName);
                    } else {
                        throw new HostnameVerificationException(certificate, errors);
                    }
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws HostnameVerificationException {
                    boolean googleCertificate = hostname.equals("10.0.2.2");

                    List<String> errors = new ArrayList<>();
                    // Check the certificate chain against the system trust store
                    if (!googleCertificate) {
                        try {
                            HostnameVerifier.verifyCertificate(chain, authType, hostname);
                        } catch (java.security.cert.CertificateException e) {
                            CommonUtils2.logException(e);
                            errors.add(e.getMessage());
                        }
                    }

                    // Only the leaf certificate at index 0 is matched against the hostname.
                    X509Certificate certificate = chain[0];
                    if (!HostnameVerifier.matchesCertificate(certificate, hostname)) {
                        CommonUtils2.logMessage("certificate does not match hostname=" + hostname);
                        errors.add(AndroidResources.getString(StringIds.certificateHostnameMismatch));
                    }

                    // Handle validation errors
                    if (!errors.isEmpty()) {
                        handleBadCertificate(hostname, certificate, errors);
                    } else if (allowUnverified) {
                        // Reached with an empty error list, so a refused certificate throws an
                        // exception whose message is empty.
                        handleBadCertificate(hostname, certificate, errors);
                    } else {
                        CommonUtils2.logMessage("got valid certificate for hostname=" + hostname);
                        // A certificate that passes every check makes the store forget this host.
                        CertificateTrustStore.forgetHost(hostname);
                    }
                }

                @Override
                public void checkClientTrusted(X509Certificate[] c, String t) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            // Any setup failure is rethrown as IOException, with the cause's text only in the
            // message.
            throw new IOException("Unable to initialize SSL Factory: " + e);
        }
    }

    /**
     * An empty or null name never matches; otherwise the name is compiled as a wildcard pattern
     * and must match the whole hostname.
     */
    public static boolean matchesPattern(String name, String hostname) {
        return BaseUtils.isNotEmpty(name) && wildcardToPattern(name).matcher(hostname).matches();
    }

    /**
     * Thrown when a server certificate failed validation and was not accepted by the user
     */
    public static class HostnameVerificationException extends CertificateException {

        public final X509Certificate certificate;
        /**
         * Holds the validation error messages that were collected, which getMessage prints.
         */
        public final List<String> hostnames;

        public HostnameVerificationException(X509Certificate certificate,
                List<String> hostnames) {
            this.certificate = certificate;
            this.hostnames = hostnames;
        }

        public X509Certificate getCertificate() {
            return certificate;
        }

        /**
         * Joins the entries with line breaks and numbers them only when there is more than one,
         * for example "1. a" then "2. b"; a single entry is returned as it is.
         */
        @Override public String getMessage() {
            List<String> copy = new ArrayList<>(hostnames);
            StringBuilder builder = new StringBuilder();
            int i = 0;
            for (String s : copy) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                if (copy.size() > 1) {
                    ++i;
                    builder.append(i)
                           .append(". ");
                }
                builder.append(s);
            }
            return builder.toString();
        }
    }

}
