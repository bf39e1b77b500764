package host;

/**
 * Runtime state
 */

public interface AppState {

   int getAuthKeySleep();

   boolean isAuthKeySimulateSlowRecoveryCheck();

   boolean isAuthKeyQaMode();

   /** The key server's URL set in the login options, in place of the environment's; null when none. */
   default String getAuthKeyUrl() {
      return null;
   }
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
