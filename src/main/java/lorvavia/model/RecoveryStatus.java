/*
 * Holds process-wide recovery eligibility state in static flags. checkRecoveryIfNeeded2 starts a
 * RecoveryCheckThread only when reporting is off and no check has finished, then blocks the caller
 * for at most three seconds on a shared lock. The thread's eligibility callback sets
 * recoveryChecked and recoveryPossible under that lock and notifies the waiter. isRecoveryPending
 * combines these flags, and resetRecoveryState clears them, for example during
 * ModelCache.deactivate.
 */
package lorvavia.model;

import AlvoVik.AlvoVikClient;
import AlvoVik.IPlatformAccessor;
import AlvoVik.KeyCallbackError;

import lorvavia.core.EligibilityCallback;

import host.AppContext;
import host.AppState;
import host.TagLogger;

import java.util.concurrent.TimeUnit;

public class RecoveryStatus {
  public static final TagLogger log = new TagLogger("KeyRMM");
  public static boolean checkEnabled = true;

  public static TagLogger getLog() {
    return log;
  }

  /**
   * Volatile because the check thread writes these flags while other threads read them.
   */
  public static volatile boolean recoveryChecked=false;
  public static volatile boolean recoveryPossible;

  public static boolean isRecoveryActive(){
    return shouldRecover();
  }

  public static boolean setRecoveryChecked(boolean recoveryChecked) {
    RecoveryStatus.recoveryChecked = recoveryChecked;
    return recoveryChecked;
  }

  public static boolean recoveryPossible() {
    return recoveryPossible;
  }

  public static boolean setRecoveryPossible(boolean recoveryPossible) {
    RecoveryStatus.recoveryPossible = recoveryPossible;
    return recoveryPossible;
  }

  /**
   * Returns true when a check thread was started, whether or not it finished within the wait; the
   * reason string only feeds the log line. Example: with slow-check simulation on, the thread
   * sleeps ten seconds and the wait times out after three. The reason keeps the timeout text, and
   * the flags are set later.
   */
  public static boolean checkRecoveryIfNeeded2() {
    String reason="";
    boolean startCheckEligibilityThread = false;

    if(shouldRecover()) {
      log.debug("checkRecoveryIfNeeded()");
    }

    if (LorvaViaModel.isReportingEnabled()) {
      reason = "lorvaViaActivated";
    } else if (recoveryChecked) {
      reason = "recoveryChecked";
    } else {
      reason = "checkRecoveryEligibility takes too much time - ignoring results for now";
      startCheckEligibilityThread = true;
    }

    if (startCheckEligibilityThread) {
      final Object lock = new Object();
      new RecoveryCheckThread(lock).start();
      synchronized (lock) {
        try {
          // wait at most three seconds for the eligibility check
          lock.wait(3000);
        } catch (InterruptedException e) {
          //it's ok
        }
        // Read again after the wait so a check that completed in time is logged as quick.
        reason = recoveryChecked?"checkRecoveryEligibility done quickly":reason;
      }
    }

    log.log("checkRecoveryIfNeeded - " + reason, true);
    return startCheckEligibilityThread;
  }

  /**
   * Works only while the uuidChanged flag is unset. Once an activated app reports an available
   * UUID, the flag is set and the declined flag reset, so later calls do nothing until something
   * clears it.
   */
  public static void detectUuidChange() {
    if (!getKeyState().isUuidChanged()) {
      // Check if the uuid storage changed
      final IPlatformAccessor platformAccessor = AppContext.getHost().getPlatformAccessor();
      final boolean debugLogging = LorvaViaModel.isDebugLogging();
      final boolean appActivated = AlvoVikClient.isAppActivatedLite2(debugLogging, platformAccessor);
      if (appActivated && LorvaViaModel.createApi(platformAccessor).isUuidAvailable(debugLogging)) {
        AppContext.getHost().log("detected UUID change", true);
        getKeyState().setUuidChanged(true);
        getKeyState().setAuthKeyUuidRecoveryDeclined(false);
      }
    }
  }

  /**
   * Example: not activated, checked and possible gives true; activation, or a check still
   * outstanding, gives false.
   */
  public static boolean isRecoveryPending(boolean lorvaViaActivated) {
    return !lorvaViaActivated && recoveryChecked && recoveryPossible;
  }

  public static boolean isRecoveryPendingNow() {
    return isRecoveryPending(LorvaViaModel.isReportingEnabled());
  }

  public static boolean isKeyReady(){
    return AppContext.getState().isUuidChanged();
  }

  public static AppState getKeyState() {
    return AppContext.getState();
  }

  public static void resetRecoveryState() {
    recoveryChecked = false;
    recoveryPossible = false;
  }

  /**
   * Sets both flags as if an eligibility check had succeeded.
   */
  public static void markRecoveryReady() {
    recoveryChecked = true;
    recoveryPossible = true;
  }

  public static boolean shouldRecover() {
    return AppContext.getHost().isDebug() || getKeyState().isExtendedLog();
  }

  /**
   * A background thread for checking Recovery eligibility
   */
  public static class RecoveryCheckThread extends Thread {

    public final Object lock;

    public RecoveryCheckThread(Object lock) {
      super("recovery check");
      this.lock = lock;
    }

    @Override
    public void run() {
      if (AppContext.getState().isAuthKeySimulateSlowRecoveryCheck()) {
        try {
          getLog().debug("simulating SlowRecoveryCheck");
          TimeUnit.SECONDS.sleep(10);
        } catch (InterruptedException e) {
        }
      }
      final AlvoVikClient api = LorvaViaModel.createDefaultApi();
      if (isRecoveryActive()) {
        getLog().debug("checkRecoveryIfNeeded - checkRecoveryEligibility ...");
      }
      // Both outcomes set recoveryChecked under the lock and notify, which ends the caller's wait;
      // an error counts as recovery not possible.
      api.checkRecoveryEligibility2(LorvaViaModel.isDebugLogging(), new EligibilityCallback() {
        @Override
        public void onError(final KeyCallbackError error) {
          getLog().log("***checkRecoveryEligibility.fail. (" + error.getCode() + ") " + error.getDescription(), true);
          synchronized (RecoveryCheckThread.this.lock) {
            setRecoveryChecked(true);
            setRecoveryPossible(false);
            RecoveryCheckThread.this.lock.notify();
          }
        }

        @Override
        public void onEligibilityResult(boolean result, boolean success) {
          getLog().log("***checkRecoveryEligibility.success() eligibility=" + result + ", from Standalone=" + success,
            true);
          synchronized (RecoveryCheckThread.this.lock) {
            setRecoveryChecked(true);
            setRecoveryPossible(result);
            RecoveryCheckThread.this.lock.notify();
          }
        }
      });
      getLog().log("checkRecoveryIfNeeded - DONE; s_recoveryPossible=" + recoveryPossible(), true);
    }
  }
}
