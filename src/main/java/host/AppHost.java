/*
 * Services the hosting app provides: the Android application, online status, device and phone ids,
 * a token, session reset, posting to the main thread, the signing key, request headers, token
 * display names, error translation and several logging methods.
 */
package host;

import AlvoVik.IPlatformAccessor;
import AlvoVik.KeyCallbackError;
import AlvoVik.PhoneType;

import app.validation.ErrorDescriptor;

import android.app.Application;

import java.util.Map;

public interface AppHost {
   Application getApplication();

   boolean isOnline();

   String getDeviceId();

   String getPhoneId(PhoneType phoneType);
   String getToken();
   
   void resetSession();

   void runOnMainThread(Runnable r);

   /**
    * EncryptedString passes this key to CryptoUtil to encrypt and decrypt its values.
    */
   byte [] getSigningKey();
   
   Map<String, String> getHeaders();

   /** The display names of the second factor tokens, by token id. */
   Map<String, String> getDisplayNames();
   
   boolean isDebug();
   boolean isProductionMode();

   ErrorDescriptor translateError(KeyCallbackError error);

   IPlatformAccessor getPlatformAccessor();

   void flush();

   boolean extLogEnabled();

   void log(String s);
   void log(String s, boolean suppress);
   void err(String s, Throwable e);
   void debug(String s);
   void warning2(String s);
}
