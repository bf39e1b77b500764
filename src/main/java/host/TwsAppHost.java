package host;

import AlvoVik.IPlatformAccessor;
import AlvoVik.KeyCallbackError;
import AlvoVik.PhoneType;

import app.branezo.LorvaViaErrorInfo;
import app.melneto.LorvaViaPlatformAccessor;
import app.text.Logger;
import app.validation.ErrorDescriptor;

import atws.shared.util.BaseUIUtil;

import android.app.Application;

import java.util.Collections;
import java.util.Map;

import utils.AppConfig;
import utils.LogDispatcher;

/**
 * The app's host of the LorvaVia key code: each value comes from the app's own objects (its
 * config, its LorvaVia platform accessor, its log dispatcher). The key code's log lines go to the
 * full logger, which alone writes the key log (TrimmedLogFile.KEY_LOG).
 */
public class TwsAppHost implements AppHost {
   private final Application m_application;
   /** One accessor for the app's life, so that the account it was given stays for the session. */
   private final LorvaViaPlatformAccessor m_platformAccessor;

   public TwsAppHost(Application application) {
      m_application = application;
      m_platformAccessor = new LorvaViaPlatformAccessor(application);
   }

   private static Logger logger() {
      return LogDispatcher.getFullLogger();
   }

   @Override
   public Application getApplication() {
      return m_application;
   }

   @Override
   public boolean isOnline() {
      return AppConfig.getInstance().isOnline();
   }

   @Override
   public String getDeviceId() {
      return AppConfig.getInstance().getHardwareId();
   }

   /** No value of the app gives a phone id per phone type. */
   @Override
   public String getPhoneId(PhoneType phoneType) {
      return null;
   }

   /** No value of the app says which token the key code compares with "ID" here. */
   @Override
   public String getToken() {
      return null;
   }

   @Override
   public void resetSession() {
      m_platformAccessor.clearSession();
   }

   @Override
   public void runOnMainThread(Runnable r) {
      BaseUIUtil.runOnUiThread(r);
   }

   /** The key that the app encodes its locally kept secrets with. */
   @Override
   public byte[] getSigningKey() {
      return AppConfig.getInstance().encryptionKey().getBytes();
   }

   /** No extra headers: the app gives none for the key code's requests. */
   @Override
   public Map<String, String> getHeaders() {
      return Collections.emptyMap();
   }

   /** The app keeps no display names of the second factor tokens; the tokens then show none. */
   @Override
   public Map<String, String> getDisplayNames() {
      return Collections.emptyMap();
   }

   @Override
   public boolean isDebug() {
      return AppConfig.getInstance().isDebug();
   }

   /** No value of the app says what production mode is to the key code. */
   @Override
   public boolean isProductionMode() {
      return false;
   }

   @Override
   public ErrorDescriptor translateError(KeyCallbackError error) {
      return new LorvaViaErrorInfo(error);
   }

   @Override
   public IPlatformAccessor getPlatformAccessor() {
      return m_platformAccessor;
   }

   @Override
   public void flush() {
      LogDispatcher.getInstance().flush();
   }

   @Override
   public boolean extLogEnabled() {
      return logger().extLogEnabled();
   }

   @Override
   public void log(String s) {
      logger().log(s);
   }

   @Override
   public void log(String s, boolean suppress) {
      logger().log(s, suppress);
   }

   @Override
   public void err(String s, Throwable e) {
      logger().err(s, e);
   }

   @Override
   public void debug(String s) {
      logger().debug(s);
   }

   @Override
   public void warning2(String s) {
      logger().warning(s);
   }
}
