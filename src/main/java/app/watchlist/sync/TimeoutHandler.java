package app.watchlist.sync;

import java.util.Timer;
import java.util.TimerTask;

import utils.CommonUtils2;

/**
 * Utility class posting delayed tasks to a timer. When the
 * operation completes, {@link #cancel()} stops the timer
 * preventing {@link #onTimeout()} from being invoked.
 */
public abstract class TimeoutHandler {

  /**
   * Static timer with a single thread shared by every handler; onTimeout runs on that thread.
   */
  public static final Timer TIMER = new Timer("WlistExportTimer");
  public volatile TimerTask timeoutTask;

  /**
   * Starts the 10 second timeout for the operation.
   */
  public TimeoutHandler() {
    // Scheduled in the constructor, so the 10000 ms timeout starts when the handler is created.
    final TimerTask task = new TimerTask() {
      @Override
      public void run() {
        CommonUtils2.logWarning("Result operation timed out, handler canceled");

        onTimeout();
        timeoutTask = null;
      }
    };
    TIMER.schedule(task, 10000L);
    timeoutTask = task;
  }

  /**
   * Attempts to cancel the timer.
   *
   * @return true if the timer was cancelled.
   */
  public final boolean cancel() {
    final TimerTask task = timeoutTask;
    // TimerTask.cancel is false once run has started, so exactly one of onCancelled or onTimeout
    // runs, whichever path wins.
    boolean cancelled = task != null && task.cancel();

    if (cancelled) {
      timeoutTask = null;
    }

    return cancelled;
  }

  /**
   * Attempts to cancel the timer. If canceling succeeds,
   * {@link #onCancelled()} is called.
   */
  public final void handleServerResult() {
    if (cancel()) {
      onCancelled();
    }
  }

  /**
   * Attempts to cancel the timer. If canceling succeeds,
   * {@link #onTimeout()} is called right away.
   */
  public final void forceTimeout() {
    if (cancel()) {
      onTimeout();
    }
  }

  /**
   * Called when the timeout is successfully cancelled.
   */
  public abstract void onCancelled();

  /**
   * Called if the timeout occurs.
   */
  public abstract void onTimeout();
}
