/*
 * Receives transfer callbacks from a cloud download and turns each one into a PendingAction that
 * runs on the attached import view's UI thread, or is held when no usable view is attached. Only
 * one deferred action is kept, so a later callback replaces an earlier one that was never shown,
 * and setView replays it when a view attaches. Once the task reports finished, any held action is
 * dropped.
 */
package app.watchlist.sync;

import app.cloud.CloudStorage;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import utils.CommonUtils2;

/**
 * Singleton task posting watchlist remote operation.
 */
public class WatchlistDownloader extends CloudStorage.TransferTask {

  /**
   * Singleton instance.
   */
  public static WatchlistDownloader INSTANCE = new WatchlistDownloader();
  /**
   * The single deferred action; it is written directly and also swapped atomically through
   * PENDING.
   */
  public volatile PendingAction pendingAction;
  private static final AtomicReferenceFieldUpdater<WatchlistDownloader, PendingAction> PENDING =
      AtomicReferenceFieldUpdater.newUpdater(WatchlistDownloader.class, PendingAction.class, "pendingAction");
  public WatchlistImportView view;

  public abstract class PendingAction implements Runnable {

    @Override
    public final void run() {
      if (view != null) {
        execute(view);
      } else {
        // The view can be detached between posting and running, so the action stores itself to be
        // replayed by the next setView.
        pendingAction = this;
      }
    }

    public abstract void execute(WatchlistImportView view);
  }

  public static WatchlistDownloader getInstance() {
    return INSTANCE;
  }

  public final void runOrDefer(PendingAction action) {
    final WatchlistImportView v = this.view;

    if (v != null && !v.isFinishing() && !isFinished()) {
      v.runOnUiThread(action);
    } else {
      pendingAction = action;
    }

    // A finished task falls into the defer branch above, and this clears what that branch just
    // stored.
    if (isFinished()) {
      pendingAction = null;
    }
  }

  @Override
  public final void onError(String message) {
    runOrDefer(new DismissAction(this));
    CommonUtils2.logErrorMessage("Watchlist download failed: " + message);
  }

  @Override
  public final void onProgress(int value) {
    runOrDefer(new ProgressAction(this, value));
  }

  @Override
  public final void onData(byte[] data) {
    runOrDefer(new ParseAction(this, data));

    CommonUtils2.logMessage("Watchlist download completed");
  }

  @Override
  public void onFinish() {
    runOrDefer(new NotFoundAction(this));
    CommonUtils2.logMessage("Remote watchlist file not found");
  }

  /**
   * Attaching a view takes and clears the deferred action, then replays it on the caller thread,
   * not through runOnUiThread.
   */
  public void setView(WatchlistImportView view) {
    this.view = view;
    if (view != null) {
      final PendingAction action = PENDING.getAndSet(this, null);

      if (action != null && !isFinished()) {
        action.run();
      }
    }
  }
}
