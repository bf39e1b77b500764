/*
 * Measures event-queue latency from a background thread. activate creates one static instance, and
 * its constructor starts the thread only when the queue is enabled; onPause and onResume toggle a
 * flag that stops new markers, and deactivate interrupts the thread. The thread posts a marker
 * when the queue is idle, waits on a lock that the marker notifies when it runs, and logs slow or
 * missing deliveries.
 */
package eventqueue;

import app.threads.DumpableThread;
import app.threads.ThreadDumper;
import atws.shared.app.DeviceInfo;
import utils.CommonUtils2;

/**
 * Watchdog thread that regularly posts delivery markers to an event queue and logs
 * how long the markers wait for delivery.
 */
public class EventQueueMonitor {
  public static EventQueueMonitor instance;

  public final EventQueue queue;

  public boolean paused;
  public EventQueueThread monitorThread;

  /**
   * deactivate does not clear the instance, so a later activate call logs a duplicate error and
   * keeps the old monitor.
   */
  public static void activate(EventQueue queue) {
    if (instance == null) {
      instance = new EventQueueMonitor(queue);
    } else {
      CommonUtils2.logErrorMessage("Duplicate EventQueueMonitor activation call!");
    }
  }

  public static void deactivate() {
    if (instance == null) {
      CommonUtils2.logErrorMessage("EventQueueMonitor is not activated!");
      return;
    }
    instance.stopThread();
  }

  public static void onPause() {
    if (instance == null) {
      CommonUtils2.logErrorMessage("onPause: EventQueueMonitor is not activated!");
      return;
    }
    instance.markPaused();
  }

  public static void onResume() {
    if (instance == null) {
      CommonUtils2.logErrorMessage("onResume: EventQueueMonitor is not activated!");
      return;
    }
    instance.markResumed();
  }

  public final void stopThread() {
    if (monitorThread != null && monitorThread.isAlive()) {
      try {
        monitorThread.interrupt();
      } catch (Throwable t) {
        CommonUtils2.logErrorWithCause("Error on EventQueue thread cleanup!", t);
      }
      if (CommonUtils2.isExtLogEnabled()) {
        CommonUtils2.logMessage("EventQueueMonitor stopped.");
      }
    }
  }

  public EventQueueMonitor(EventQueue queue) {
    this.queue = queue;
    // This runs before the enabled check, so the thread dumper limit is set even when no thread
    // starts.
    if (DeviceInfo.isSimulatorFlagged()) {
      ThreadDumper.getInstance().setMaxThreads((byte)15);
    }
    // A disabled queue leaves monitorThread null, so stopThread does nothing.
    if (!queue.isEnabled()) {
      return;
    }
    monitorThread = new EventQueueThread();
    monitorThread.start();
    if (CommonUtils2.isExtLogEnabled()) {
      CommonUtils2.logMessage("EventQueueMonitor started.");
    }
  }

  public final void markPaused() {
    paused = true;
  }

  public final void markResumed() {
    paused = false;
  }

  /**
   * Posts a marker when the queue is idle and waits for it to be delivered.
   */
  public class EventQueueThread extends DumpableThread {
    public final Object lock = new Object();

    public EventQueueThread() {
      super("EQM");
    }

    @Override
    public void runTarget() {
      // The lock is held for the whole loop; lock.wait releases it so the marker's run can enter
      // and notify.
      synchronized (lock) {
        DeliveryMarkerR marker = null;
        while (isAlive() && isRunning()) {
          if (!paused &&
              marker == null &&
              queue.isIdle()) {
            // only allow one marker for a time
            marker = new DeliveryMarkerR(System.currentTimeMillis());
            queue.post(marker);
          }
          try {
            // Returns early once the marker is delivered and otherwise after two seconds; without
            // a marker this is just the polling interval.
            lock.wait(2000);
          } catch (InterruptedException e) {
            break;
          }
          if (marker == null) {
            continue;
          }

          long deliveryTime = System.currentTimeMillis() - marker.postedAt;
          logDelivery(marker, deliveryTime);

          // Keeps each cycle at about two seconds: a marker delivered in 300 ms is followed by a
          // 1700 ms sleep.
          if (deliveryTime < 2000) {
            try {
              Thread.sleep(2000 - deliveryTime);
            } catch (InterruptedException e) {
              break;
            }
          }

          // An undelivered marker is kept, so no new marker is posted, and each later pass logs
          // the growing wait as not delivered until it arrives.
          if (marker.isDelivered()) {
            // reset marker for the next push
            marker = null;
          }
        }
      }
    }

    public final void logDelivery(DeliveryMarkerR marker, long deliveryTime) {
      // Only undelivered markers and deliveries taking 500 ms or more are logged.
      if (!marker.isDelivered() || deliveryTime >= 500) {
        StringBuilder msg = new StringBuilder()
          .append("....Event ")
          .append(marker.isDelivered() ? "" : "NOT")
          .append(" delivered ")
          .append(" in ")
          .append(deliveryTime)
          .append(" ms....");
        if (paused) {
          msg.append(" paused");
        }
        CommonUtils2.logMessageWithFlag(msg.toString(), true);
      }
    }

    public class DeliveryMarkerR implements Runnable {
      final public long postedAt;
      public boolean delivered;

      public DeliveryMarkerR(long postedAt) {
        this.postedAt = postedAt;
      }

      @Override
      public void run() {
        // Runs when the queue executes the posted marker; setting the flag under the lock and
        // notifying wakes the monitor thread from lock.wait.
        synchronized (lock) {
          delivered = true;
          lock.notifyAll();
        }
      }

      public boolean isDelivered() {
        return delivered;
      }
    }
  }
}
