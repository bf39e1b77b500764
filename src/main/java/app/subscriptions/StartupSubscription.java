/*
 * Drives the startup screen through states 0, 1 and 2: construction sets 1, and 2 follows the
 * platform's post-initialisation. That step waits for two flags. unregistered is set when the
 * platform is already initialised or its ready broadcast arrives, and loaded is set by a task
 * posted two seconds after construction. Each of these calls checkPostLoading, which runs postInit
 * on the background worker once both flags hold, then posts the state change back through the
 * handler to any bound activity.
 */
package app.subscriptions;

import static utils.CommonUtils2.logWarning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import atws.activity.image.BaseStartupActivity;
import atws.app.TwsApp;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.BackgroundWorker;

import app.platform.AtwsPlatform;

public class StartupSubscription extends BaseSubscription<BaseStartupActivity> {

   public int state = 0;
   public boolean loaded;
   public boolean unregistered;
   public Handler handler;

   public StartupSubscription(SubscriptionKey key) {
      super(key);
      // When the platform is already initialised the receiver is never registered. It is nulled
      // first so that unregisterPlatformReceiver only sets the flag and skips the unregister call.
      if (AtwsPlatform.isInitialized()) {
         platformReadyReceiver = null;
         unregisterPlatformReceiver();
      } else {
         TwsApp.getInstance().registerReceiver(platformReadyReceiver, new IntentFilter("atws.app.service.PLATFORM_READY"));
      }
      // The handler is created on the constructing thread, so the delayed load task and the final
      // state update run on that thread's looper.
      handler = new Handler();
      handler.postDelayed(delayedLoadTask, 2 * 1000);
      state = 1;
   }

   @Override
   public SurvivalLevel getSurvivalLevel() {
      return SurvivalLevel.KEEP_FOREVER;
   }

   @Override
   public void onActivityBound(BaseStartupActivity activity) {
   }

   @Override
   public void onActivityUnbound(BaseStartupActivity activity) {
   }

   public final void notifyActivityState() {
      BaseStartupActivity aLocal = activity();
      if (aLocal != null) {
         aLocal.onStateChange(state);
      }
   }

   @Override
   public void onSubscribe() {
   }

   @Override
   public void onUnsubscribe() {
   }

   public final Runnable delayedLoadTask = new Runnable() {
      @Override
      public void run() {
         loaded = true;
         checkPostLoading();
      }
   };

   public final void unregisterPlatformReceiver() {
      unregistered = true;
      if (platformReadyReceiver != null) {
         TwsApp.getInstance().unregisterReceiver(platformReadyReceiver);
      }
   }

   public BroadcastReceiver platformReadyReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         if ("atws.app.service.PLATFORM_READY".equals(intent.getAction())) {
            unregisterPlatformReceiver();
            checkPostLoading();
         }
      }
   };

   public final void checkPostLoading() {
      // Both flags are required. If the broadcast comes after the two-second delay, the delayed
      // task does nothing here and the receiver's call starts the work.
      if (unregistered && loaded) {
         BackgroundWorker worker = BackgroundWorker.getInstance();
         if (worker != null) {
            worker.enqueue(new Runnable() {
               @Override
               public void run() {
                  AtwsPlatform.requireInstance().postInit();
                  // postInit runs on the worker thread, but the state change and the activity
                  // callback are posted back to the handler's thread.
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        state = 2;
                        notifyActivityState();
                     }
                  });
               }
            });
         } else {
            logWarning("StartupSubscription.performPostLoading-> worker is null");
         }
      }
   }

   public int getState() {
      return state;
   }
}
