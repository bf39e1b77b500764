package host;

/**
 * Runtime state
 */

public interface AppState {

   int getStatus();

   boolean isActive();

   boolean isEnabled();
   boolean isLocked();

   boolean isPaused();

   boolean isConnected();

   void setVisible(boolean visible);
   void setEnabled(boolean enabled);

   void reset();
}
