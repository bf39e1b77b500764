/*
 * Callbacks the secure session handler uses to report certificate checks, errors, redirects and
 * readiness.
 */
package app.fix;

import com.connection.ssl.SslCertificateValidity;

public abstract interface SessionListener
{
  public abstract void onCertificateCheck(SslCertificateValidity validity);
  
  public abstract void onError();
  
  public abstract void onRedirect(String redirect);
  
  public abstract void onSecureReady();
}
