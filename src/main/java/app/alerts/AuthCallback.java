/*
 * Receives an SSO request's response properties; the detailed variant, unless overridden, drops
 * the session token and calls onResponse.
 */
package app.alerts;

import com.connection.auth2.XYZSessionToken;

import java.util.Properties;

public interface AuthCallback {
    void onResponse(SsoRequest request, Properties properties);

    default void onResponseDetailed(SsoRequest request, Properties properties, XYZSessionToken token) {
        onResponse(request, properties);
    }
}
