/*
 * Defers Runnables until AtwsPlatform is initialized. If the platform is already up at
 * construction, appSystem is set and runWhenReady runs tasks at once on the caller's thread.
 * Otherwise a broadcast receiver on the application waits for the PLATFORM_READY action, then sets
 * appSystem, posts the queued tasks in order to the activity's UI thread and unregisters itself.
 * resumeTask and releaseTask activate or deactivate the platform through the same path.
 */
package atws.activity.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import atws.app.TwsApp;

import app.platform.AtwsPlatform;

import java.util.LinkedList;
import java.util.List;

import utils.CommonUtils2;

/**
 * Block execution of a task till AtwsPlatform is initialized.
 */
public class ServiceReadyDeferrer {
    public final Activity activity;
    public AtwsPlatform appSystem;
    /**
     * List of Runnable tasks which was added by {@link #runWhenReady(Runnable)} and not executed yet.
     */
    public volatile List<Runnable> pendingTasks = new LinkedList<Runnable>();

    public ServiceReadyDeferrer(Activity activity) {
        this.activity = activity;

        if (AtwsPlatform.isInitialized()) {
            appSystem = AtwsPlatform.getInstance();
        } else {
            Log.i("aTws", "********* Starting activity before system init done********");
            TwsApp.getInstance().registerReceiver(platformReadyReceiver, new IntentFilter("atws.app.service.PLATFORM_READY"));
        }
    }

    public void runWhenReady(Runnable task) {
        // A ready platform runs the task synchronously on the calling thread, while queued tasks
        // run later through runOnUiThread.
        if (appSystem != null) {
            task.run();
        } else {
            pendingTasks.add(task);
        }
    }

    public AtwsPlatform getAppSystem() {
        return appSystem;
    }

    public BroadcastReceiver platformReadyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                appSystem = AtwsPlatform.getInstance();
                if ("atws.app.service.PLATFORM_READY".equals(intent.getAction())) {
                    // schedule to UI thread.
                    for (Runnable task : pendingTasks) {
                        activity.runOnUiThread(task);
                    }
                    pendingTasks.clear();
                    CommonUtils2.logMessageWithFlag(activity.getClass().getSimpleName() + " on service ready received", true);
                }
            } catch (Exception e) {
                CommonUtils2.logErrorWithCause("Error while processing on onBind task", e);
            } finally {
                // The finally block unregisters after the first delivery, even if posting failed,
                // so the receiver handles at most one broadcast.
                TwsApp.getInstance().unregisterReceiver(platformReadyReceiver);
            }
        }
    };

    public final Runnable releaseTask = new Runnable() {
        @Override
        public void run() {
            // Dereferences appSystem, so this relies on being run through runWhenReady, which runs
            // or posts it only once appSystem is set.
            appSystem.deactivate();
        }
    };

    public final Runnable resumeTask = new Runnable() {
        @Override
        public void run() {
            appSystem.activate();
        }
    };

    public void runResumeTask() {
        runWhenReady(resumeTask);
    }

    public void runReleaseTask() {
        runWhenReady(releaseTask);
    }
}
