/*
 * Finds and manipulates the app's own tasks for picture-in-picture video. Every task lookup goes
 * through findAppTask, which returns nothing when picture-in-picture is unsupported and otherwise
 * the first task from ActivityManager that a filter accepts; the callers then finish or front that
 * task. Tasks are matched by whether the base activity's short name contains a class name, with
 * the picture-in-picture class supplied by the activity router. A static flag records whether
 * picture-in-picture is active, set and read without synchronization.
 */
package atws.shared.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import app.navigation.AppPlatformHolder;

import atws.shared.ui.table.Filter2;

import java.util.List;

import utils.ErrorReporter;

public class PipUtil {

    public static final ErrorReporter pipLogger = new ErrorReporter("Video PIP");
    public static boolean pipActive;

    /**
     * Requires both the system picture-in-picture feature and the reporter's isEnabled(true) check
     * to pass.
     */
    public static boolean isPipSupported() {
        Context context = AppPlatformHolder.getApplicationHolder().getApplication();
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) && pipLogger.isEnabled(true);
    }

    public static boolean isCurrentActivity(Context context) {
        // Compares full class names exactly, unlike the substring matching used for tasks below.
        return AppPlatformHolder.getActivityRouter().getPipActivityClass().getName().equals(context.getClass().getName());
    }

    public static boolean isPipActive() {
        return pipActive;
    }

    /**
     * Only the first matching task is finished, because findAppTask stops at the first match.
     */
    public static void finishTasksOfClass(final Class activityClass) {
        ActivityManager.AppTask appTask = findAppTask(new Filter2<ActivityManager.AppTask>() {
            @Override
            public boolean accept(ActivityManager.AppTask appTask) {
                final ComponentName baseActivity = appTask.getTaskInfo().baseActivity;
                // Tasks with no base activity never match.
                return baseActivity != null && baseActivity.toShortString().contains(activityClass.getName());
            }
        });
        if (appTask != null) {
            appTask.finishAndRemoveTask();
        }
    }

    public static boolean isPipTask(ActivityManager.AppTask task) {
        final ComponentName baseActivity = task.getTaskInfo().baseActivity;
        return (baseActivity != null && baseActivity.toShortString().contains(AppPlatformHolder.getActivityRouter().getPipActivityClass().getName()));
    }

    public static ActivityManager.AppTask findAppTask(Filter2<ActivityManager.AppTask> predicate) {
        if (!isPipSupported()) {
            return null;
        }
        ActivityManager.AppTask appTask = null;
        Context context = AppPlatformHolder.getApplicationHolder().getApplication();
        final ActivityManager activityManager = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        final List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
        // Returns the first accepted task in the order getAppTasks lists them, or null when none
        // matches.
        for (int i = 0; i < appTasks.size(); i++) {
            ActivityManager.AppTask task = appTasks.get(i);
            if (predicate.accept(task)) {
                appTask = task;
                break;
            }
        }
        return appTask;
    }

    /**
     * Fronts the first task whose base activity does not contain the given class name.
     */
    public static void bringOtherTasksToFront(final Class activityClass) {
        ActivityManager.AppTask appTask = findAppTask(new Filter2<ActivityManager.AppTask>() {
            @Override
            public boolean accept(ActivityManager.AppTask appTask) {
                final ComponentName baseActivity = appTask.getTaskInfo().baseActivity;
                return baseActivity != null && !baseActivity.toShortString().contains(activityClass.getName());
            }
        });
        if (appTask != null) {
            appTask.moveToFront();
        }
    }

    public static void bringPipTaskToFront() {
        ActivityManager.AppTask appTask = findAppTask(PipUtil::isPipTask);
        if (appTask != null) {
            appTask.moveToFront();
        }
    }

    public static void setPipActive(boolean active) {
        pipActive = active;
    }
}
