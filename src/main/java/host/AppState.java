package host;

/**
 * Runtime state
 */

public interface AppState {

   int getAuthKeySleep();

   boolean isAuthKeySimulateSlowRecoveryCheck();

   boolean isAuthKeyQaMode();
   boolean isExtendedLog();

   boolean isPublicNetwork();

   boolean isUuidChanged();

   void setUuidChanged(boolean uuidChanged);
   void setAuthKeyUuidRecoveryDeclined(boolean declined);

   void resetAuthKeyState();

   /** Whether the app runs under a brand of its own. */
   default boolean isBranded() {
      return false;
   }
}
