/*
 * Runs a debug ping loop that measures heartbeat round-trip time and feeds the results to the
 * debug screen. PingThread sends a heartbeat each interval while its active flag is set, and each
 * reply folds the elapsed time into a new PingStats snapshot. Status text and stats go through
 * postStatusToUi and postStatsToUi, which hop to the UI thread and drop updates when no activity
 * is bound. The last status and stats are kept so onActivityBound can repost them.
 */
package debug.ping;

import app.handler.MessageListener;
import app.connection.logic.HeartbeatMessage;
import app.message.MessageProxy;
import app.platform.SubscriptionManager;
import atws.activity.debug.DebugActivity;
import atws.activity.debug.DebugPingFragment;
import atws.shared.activity.base.BaseSubscription;
import control.Control;
import utils.CommonUtils2;

import java.util.concurrent.atomic.AtomicBoolean;

public class DebugPingSubscription extends BaseSubscription<DebugActivity> {
   public PingThread pingThread;

   public DebugPingSubscription() {
      super(SubscriptionManager.debugKey);
      this.pingThread = new PingThread();
      SubscriptionManager.setSubscription(this);
   }

   /**
    * Nothing is queued when no activity is bound; the fragment is looked up again inside the
    * runnable, so an update is dropped if the fragment is gone by then.
    */
   public final void postStatsToUi(final PingStats stats) {
      final DebugActivity activity = this.activity();
      if (activity != null) {
         activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               DebugPingFragment fragment = activity.debugPingFragment();
               if (fragment != null) {
                  fragment.statsUpdated(stats);
               }
            }
         });
      }

   }

   public final void postStatusToUi(final String status) {
      final DebugActivity activity = this.activity();
      if (activity != null) {
         activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               DebugPingFragment fragment = activity.debugPingFragment();
               if (fragment != null) {
                  fragment.status(status);
               }
            }
         });
      }

   }

   @Override
   public void onActivityBound(DebugActivity activity) {
      this.pingThread.postLastStats();
   }

   @Override
   public void onActivityUnbound(DebugActivity activity) {
   }

   @Override
   public void onSubscribe() {
   }

   @Override
   public void onUnsubscribe() {
      // An interrupt during sleep only sets the status to Interrupted and the loop keeps running;
      // pausing pings goes through stopPing instead.
      this.pingThread.interrupt();
   }

   public void startPing(long interval) {
      this.pingThread.startWithInterval(interval);
   }

   public void stopPing() {
      this.pingThread.stopPinging();
   }

   public static class PingStats {
      public double average;
      public int count;
      public long latency;
      public long maxLatency;
      public long minLatency;

      public PingStats() {
      }

      public PingStats(int count, long latency, double average, long maxLatency, long minLatency) {
         this.count = count;
         this.latency = latency;
         this.average = average;
         this.maxLatency = maxLatency;
         this.minLatency = minLatency;
      }

      // Returns a new snapshot including one more sample; this instance stays unchanged
      public final PingStats recordLatency(long startTime) {
         long elapsed = System.currentTimeMillis() - startTime;
         int previousCount = this.count;
         int newCount = previousCount + 1;
         // The average is recomputed from the old one and rounded to three decimals: count 2,
         // average 100.0 and elapsed 101 give (200 + 101) / 3 = 100.333..., stored as 100.333.
         double newAverage = (double)Math.round((previousCount * this.average + elapsed) / newCount * 1000.0D) / 1000.0D;
         long min = this.minLatency;
         // A stored zero means no sample yet, so the first reply sets both min and max; after that
         // min only drops and max only rises, e.g. min 90 stays 90 for elapsed 120.
         long newMin = elapsed >= min && min != 0L ? min : elapsed;
         long max = this.maxLatency;
         long newMax = elapsed <= max && max != 0L ? max : elapsed;
         CommonUtils2.logMessage("Processing:" + elapsed + " avg:" + newAverage + " msgr:" + newCount);
         return new PingStats(newCount, elapsed, newAverage, newMax, newMin);
      }

      public double getAverage() {
         return this.average;
      }

      public int getCount() {
         return this.count;
      }

      public long getLatency() {
         return this.latency;
      }

      public long getMaxLatency() {
         return this.maxLatency;
      }

      public long getMinLatency() {
         return this.minLatency;
      }
   }

   public class PingThread extends Thread {
      /**
       * Shared between the loop and startWithInterval/stopPinging; the loop reads it once per
       * cycle, so a stop takes effect at the next wake-up.
       */
      public AtomicBoolean active;
      public long interval;
      public PingStats lastStats;
      public String lastStatus;

      public PingThread() {
         super("Debug Ping thread");
         this.active = new AtomicBoolean(false);
      }

      public final void postLastStats() {
         PingStats stats = this.lastStats;
         if (stats != null) {
            DebugPingSubscription.this.postStatsToUi(stats);
            DebugPingSubscription.this.postStatusToUi(this.lastStatus);
         }

      }

      public final void setStatus(String status) {
         this.lastStatus = status;
         DebugPingSubscription.this.postStatusToUi(status);
      }

      @Override
      public void run() {
         // Each cycle either sends one heartbeat or reports Inactive, then sleeps for interval
         // milliseconds, so an inactive thread keeps waking at the last interval.
         while(true) {
            while(true) {
               if (this.active.get()) {
                  StringBuilder status = new StringBuilder();
                  status.append("Ping with ");
                  status.append((double)this.interval / 1000.0D);
                  status.append(" seconds interval");
                  this.setStatus(status.toString());
                  final long startTime = System.currentTimeMillis();
                  HeartbeatMessage heartbeat = HeartbeatMessage.createHeartbeat();
                  Control.getInstance().sendMessage(heartbeat, new commands.Command() {
                     @Override
                     public void onMessage(MessageProxy message) {
                        // startTime is captured per send, so each reply measures its own round
                        // trip; the new snapshot replaces lastStats rather than changing it.
                        PingThread.this.lastStats = PingThread.this.lastStats.recordLatency(startTime);
                        DebugPingSubscription.this.postStatsToUi(PingThread.this.lastStats);
                     }
                  });
               } else {
                  this.setStatus("Inactive");
               }

               try {
                  Thread.sleep(this.interval);
               } catch (InterruptedException e) {
                  this.setStatus("Interrupted");
               }
            }
         }
      }

      public void startWithInterval(long interval) {
         this.setStatus("Starting");
         // A fresh empty snapshot restarts count, average and extremes for each run.
         this.lastStats = new PingStats();
         this.interval = interval;
         this.active.getAndSet(true);
         // A Thread can be started only once, so a later start after stopPinging just re-enables
         // the flag and the running loop resumes sending with the new interval.
         if (!this.isAlive() && !this.isInterrupted()) {
            this.start();
         }

      }

      public void stopPinging() {
         this.setStatus("Stopping");
         this.active.getAndSet(false);
      }
   }
}
