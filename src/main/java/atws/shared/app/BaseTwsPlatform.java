/*
 * Base class for the app's platform object: it holds a per-instance active flag and
 * PlatformContext, and static state shared by the whole process, namely the main-thread Handler,
 * the server hostname and the UpgradeState. Callers must run initHandler before post or
 * postDelayed; until then those calls drop the Runnable and only log an error. Subclasses supply
 * updateAllStates and isDataReady, and the updateState overloads funnel into updateAllStates with
 * default flags. It also offers startup helpers (initialize, installRowsHolder, shutdownServices),
 * a forced process exit, and a dump of ActivityManager process and task data to the Android log.
 */
package atws.shared.app;

import android.app.ActivityManager;
import android.app.ActivityManager.AppTask;
import android.app.ActivityManager.ProcessErrorStateInfo;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.table.UiThreadGuardedList;

import app.navigation.ApplicationHolder;
import app.navigation.AppPlatformHolder;

import common.BaseUtils;

import rows.RowsHolder;

import services.ServiceRegistry;


import java.util.Arrays;
import java.util.List;

import utils.CommonUtils2;
import utils.AppConfig;

public abstract class BaseTwsPlatform {

    /**
     * Log tag used for every line that logActivityManager writes.
     */
    private static final String APP_NAME = "aTws";

    /**
     * Starts true, so a new platform counts as active until deactivate is called; isPlatformActive
     * reads this flag through currentPlatform.
     */
    public boolean active = true;
    /**
     * Shared by every instance and bound to the main Looper, so Runnables passed to post and
     * postDelayed run on the UI thread; stays null until initHandler runs.
     */
    public static Handler mainHandler;

    /**
     * Static, so one value serves the whole process; matchesHostname compares against it.
     */
    public static String hostname;
    /**
     * Null until setUpgradeState is called; the UpgradeState helpers such as isNewUser read it
     * through getUpgradeState.
     */
    public static UpgradeState upgradeState;

    public final AutoLogoutMgr autoLogoutMgr = new AutoLogoutMgr();

    public PlatformContext platformContext;

    public BaseTwsPlatform(final PlatformContext platformContext) {
        this.platformContext = platformContext;
    }

    public AutoLogoutMgr getAutoLogoutMgr() {
        return autoLogoutMgr;
    }

    /**
     * Refreshes the device version first and then picks the RowsHolder factory from the app
     * config.
     */
    public static void initialize() {
        DeviceInfo.refreshVersion();
        installRowsHolder();
    }

    public static void installRowsHolder() {
        boolean isDataSafeAccessNeeded = AppConfig.getInstance().isDataSafeAccessNeeded();
        // A null factory leaves RowsHolder on its default lists, which is why the log line then
        // reports the default holder; otherwise rows go through UI-thread-guarded lists.
        RowsHolder.setFactory(isDataSafeAccessNeeded ? UiThreadGuardedList.createFactory() : null);
        CommonUtils2.logDebug(isDataSafeAccessNeeded ? "strict RowsHolder installed" : "default RowsHolder installed");
    }

    public static UpgradeState getUpgradeState() {
        return upgradeState;
    }

    /**
     * The Handler is created only once; a second call keeps the first Handler and just logs an
     * error.
     */
    public static void initHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        } else {
            CommonUtils2.logErrorMessage("BaseTwsPlatform: Attempt to initialize shared Handler twice.");
        }
    }

    /**
     * Without an initialized Handler the Runnable is never run, and only an error message is
     * logged.
     */
    public static void post(Runnable runnable) {
        if (mainHandler != null) {
            mainHandler.post(runnable);
        } else {
            CommonUtils2.logErrorMessage("BaseTwsPlatform: Failed to BaseTwsPlatform since Handler isn't initialized");
        }
    }

    /**
     * The delay is passed to Handler.postDelayed unchanged, so it is in milliseconds; with no
     * Handler the Runnable is dropped as in post.
     */
    public static void postDelayed(Runnable runnable, long delay) {
        if (mainHandler != null) {
            mainHandler.postDelayed(runnable, delay);
        } else {
            CommonUtils2.logErrorMessage("BaseTwsPlatform: Failed to BaseTwsPlatform since Handler isn't initialized");
        }
    }

    /**
     * Does nothing when no Handler exists, since nothing could have been posted through it.
     */
    public static void removeCallbacks(Runnable runnable) {
        if (mainHandler != null) {
            mainHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Returns null when no application holder is registered yet, so callers must handle a missing
     * platform.
     */
    public static BaseTwsPlatform currentPlatform() {
        ApplicationHolder app = AppPlatformHolder.getApplicationHolder();
        if (app != null) {
            return app.getPlatform();
        } else {
            return null;
        }
    }

    /**
     * Whether the app talks to the server over a secure (SSL) socket: the client's active
     * connection says so. False while no client exists.
     */
    public static boolean isSecure() {
        BaseClient client = BaseClient.getInstance();
        com.connection.connect.ConnectionParams params = client != null ? client.getActiveConnection() : null;
        return params != null && params.isSecure();
    }

    /**
     * False both when no platform exists and when the current one has been deactivated.
     */
    public static boolean isPlatformActive() {
        BaseTwsPlatform platform = currentPlatform();
        return platform != null && platform.isActive();
    }

    /**
     * Writes to the log, in order, the running app processes with this process's pid, the
     * processes in error state, up to 600 running tasks, and the app's own tasks; each list that
     * comes back null gets an error line (except the error-state list) and the method moves on.
     */
    public static void logActivityManager(Context context) {
        int myPid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            if (processes != null) {
                Log.i(APP_NAME, "logActivityManager(): detected " + processes.size() +
                        " RunningAppProcesses; myPid=" + myPid);
                for (int i = 0; i < processes.size(); i++) {
                    RunningAppProcessInfo process = processes.get(i);
                    // Wraps the package array in a list so it prints its entries rather than an
                    // array reference.
                    List<String> packageList = Arrays.asList(process.pkgList);
                    Log.i(APP_NAME, " process[" + i + "]: name=" + process.processName + "; pid=" + process.pid + "; pkgList=" + packageList);
                }
            } else {
                Log.e(APP_NAME, "logActivityManager(): getRunningAppProcesses returns null");
            }

            List<ProcessErrorStateInfo> errors = activityManager.getProcessesInErrorState();
            if (errors != null) {
                Log.i(APP_NAME, "detected " + errors.size() +
                        " processesInErrorState");
                for (int i = 0; i < errors.size(); i++) {
                    ProcessErrorStateInfo error = errors.get(i);
                    Log.i(APP_NAME,
                            " processErrorStateInfo[" + i + "]: processName=" + error.processName + "; pid=" + error.pid + "; tag=" + error.tag +
                                    "; shortMsg=" + error.shortMsg + "; longMsg=" + error.longMsg + "; stackTrace=" + error.stackTrace);
                }
            }

            // 600 caps how many running tasks are asked for, and so how many lines are logged.
            List<RunningTaskInfo> tasks = activityManager.getRunningTasks(600);
            if (tasks != null) {
                Log.i(APP_NAME, "detected " +
                        tasks.size() + " RunningTasks");
                for (int i = 0; i < tasks.size(); i++) {
                    RunningTaskInfo task = tasks.get(i);
                    ComponentName baseActivity = task.baseActivity;
                    ComponentName topActivity = task.topActivity;
                    int id = task.id;
                    int numActivities = task.numActivities;
                    int numRunning = task.numRunning;
                    Log.i(APP_NAME,
                            " task[" + i + "]: baseActivity=" + baseActivity + "; topActivity=" + topActivity + "; id=" + id +
                                    "; numActivities=" + numActivities + "; numRunning=" + numRunning);
                }
            } else {
                Log.e(APP_NAME, "getRunningTasks returns null");
            }

            List<AppTask> appTasks = activityManager.getAppTasks();
            if (appTasks != null) {
                Log.i(APP_NAME, "detected " + appTasks.size() + " AppTasks");
                for (int i = 0; i < appTasks.size(); i++) {
                    AppTask appTask = appTasks.get(i);
                    if (appTask != null) {
                        // getTaskInfo throws IllegalArgumentException when the task can no longer
                        // be found; catching it logs that one task and lets the loop go on to the
                        // next.
                        try {
                            RecentTaskInfo recentTaskInfo = appTask.getTaskInfo();
                            if (recentTaskInfo != null) {
                                Log.i(APP_NAME,
                                        " recentTaskInfo[" + i + "]: id=" + recentTaskInfo.id +
                                                "; baseIntent=" + recentTaskInfo.baseIntent + "; origActivity=" + recentTaskInfo.origActivity +
                                                "; topActivity=" + recentTaskInfo.topActivity + "; description=" + recentTaskInfo.description +
                                                "; numActivities=" + recentTaskInfo.numActivities);
                            } else {
                                Log.d(APP_NAME, " null recentTaskInfo");
                            }
                        } catch (IllegalArgumentException e) {
                            Log.e(APP_NAME, " can't find the task", e);
                        }
                    } else {
                        Log.e(APP_NAME, " null appTask");
                    }
                }
            } else {
                Log.e(APP_NAME, "getAppTasks returns null");
            }
        } else {
            Log.e(APP_NAME, "logActivityManager(): error. null ActivityManager");
        }
    }

    /**
     * Same as updateStateWithFlag with isAsyncDbReadProhibited true, which in turn asks for a deep
     * update.
     */
    public void updateState(boolean isActiveScreen) {
        updateStateWithFlag(isActiveScreen, true);
    }

    /**
     * Always passes true as isDeepUpdate to updateAllStates.
     */
    public void updateStateWithFlag(boolean isActiveScreen, boolean isAsyncDbReadProhibited) {
        updateAllStates(isActiveScreen, isAsyncDbReadProhibited, true);
    }

    /**
     * Every updateState overload ends here; isDeepUpdate is true on the paths this class offers.
     */
    public abstract void updateAllStates(boolean isActiveScreen, boolean isAsyncDbReadProhibited, boolean isDeepUpdate);

    public boolean isActive() {
        return active;
    }

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }

    /**
     * Compares the given name with the shared static hostname through CommonUtils2.equalStrings.
     */
    public static boolean matchesHostname(String h) {
        return CommonUtils2.equalStrings(hostname, h);
    }

    public abstract boolean isDataReady();

    /**
     * Kills its own process by pid; System.exit with status 10 runs only if execution goes on past
     * killProcess.
     */
    public static void forceExit() {
        int pid = Process.myPid();
        Process.killProcess(pid);
        System.exit(10);
    }

    public PlatformContext getPlatformContext() {
        return platformContext;
    }

    public void setPlatformContext(final PlatformContext platformContext) {
        this.platformContext = platformContext;
    }

    /**
     * Despite its name it runs setup steps: stored-settings migrations first, then registration of
     * the inflater, number formats, connection factory and service registry.
     */
    public void shutdownServices() {
        TwsPersistentSettings.instance.applyStartupMigrations();
        InflatingStream.registerInflater();
        NumberFormatProvider.init();
        ConnectionWrapper.registerFactory();
        InflatingStream.registerInflater();
        ServiceRegistry.init();
    }

    /**
     * Each constant's displayName returns its own constant name as a string.
     */
    public enum PlatformContext {
        TwsApp {
            @Override public String displayName() { return "TwsApp"; }
        },
        RaltaRa {
            @Override public String displayName() { return "RaltaRa"; }
        };
        public abstract String displayName();
    }

    public enum UpgradeState {
        NEW_USER {
            @Override public String codeName() {
                return "NEW_USER";
            }
        },
        UPGRADE {
            @Override public String codeName() {
                return "UPGRADE";
            }
        },
        NORMAL {
            @Override public String codeName() {
                return "NORMAL";
            }
        };

        public abstract String codeName();

        /**
         * Returns the first constant whose codeName equals the argument, or null when none does;
         * for example "UPGRADE" yields UPGRADE.
         */
        public static UpgradeState getByCodeName(String codeName) {
            return Arrays.stream(values())
                    .filter(t -> BaseUtils.equalStrings(codeName, t.codeName())).findFirst().orElse(null);
        }

        /**
         * Compares code names of NEW_USER and the stored state; setUpgradeState must have stored a
         * non-null value first, because codeName is called on the stored state.
         */
        public static boolean isNewUser() {
            return NEW_USER.codeName().equals(getUpgradeState().codeName());
        }

        public static boolean isUpgrade() {
            return UPGRADE.codeName().equals(getUpgradeState().codeName());
        }

        /**
         * True for UPGRADE or NEW_USER, false for NORMAL; isUpgrade is checked first.
         */
        public static boolean isUpgradeOrNewUser() {
            return isUpgrade() || isNewUser();
        }
    }

    /**
     * Stores into the static field that every platform instance shares.
     */
    public static void setUpgradeState(UpgradeState upgradeState) {
        BaseTwsPlatform.upgradeState = upgradeState;
    }
}
