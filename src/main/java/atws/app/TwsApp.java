package atws.app;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.util.Log;

import java.io.File;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.CrashHandler;
import atws.shared.app.CrashUploadHandler;
import atws.shared.log.AppLogger;
import app.resources.AndroidResources;
import atws.shared.persistent.TwsPersistentSettings;

import com.raltara.service.PushJobSchedulerService;

import utils.AppConfig;
import utils.AppSession;
import utils.CommonUtils2;

import app.message.ErrorHandlerRegistry;
import app.navigation.AppPlatformHolder;
import app.platform.AppServicesBridge;
import app.platform.ClientController;

import host.AppContext;
import host.TwsAppHost;

/**
 * The application: it keeps the app-wide objects (settings, config, services bridge, client) that
 * the screens expect to exist, and remembers an error of its start so that the launcher can show
 * it instead of going on. The broker's platform itself is started later, by the startup screen.
 */
public class TwsApp extends Application {
    /** Job id of the RaltaRa push service in the job scheduler. */
    private static final int RALTARA_JOB_ID = 1001;

    private static TwsApp s_instance;

    private volatile boolean m_initialized;
    private volatile Throwable m_initError;

    /**
     * Thrown when the app's own storage can't be used (no files dir, or not writable): the
     * launcher shows a storage hint instead of the crash upload prompt.
     */
    public static class InvalidDataStateException extends RuntimeException {
        public InvalidDataStateException(String message) {
            super(message);
        }
    }

    public static TwsApp getInstance() {
        return s_instance;
    }

    /** True once the launcher has passed on to the startup screens. */
    public static boolean isInitialized() {
        TwsApp app = s_instance;
        return app != null && app.m_initialized;
    }

    public void setInitialized(boolean initialized) {
        m_initialized = initialized;
    }

    public Throwable getInitError() {
        return m_initError;
    }

    public void setInitError(Throwable initError) {
        m_initError = initError;
    }

    /**
     * Any error of the start is kept as the init error rather than thrown, so that the launcher
     * can still come up and report it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        s_instance = this;
        AndroidResources.initInstance(this);
        AppPlatformHolder.setPlatform(new TwsPlatform(this));
        try {
            BaseTwsPlatform.initHandler();
            checkDataState();
            TwsPersistentSettings.initialize(this);
            AppContext.setState(TwsPersistentSettings.instance);
            if (TwsPersistentSettings.instance.isCrashOnInit()) {
                throw new RuntimeException("Simulated crash on application init");
            }
            AppConfig.setInstance(new TwsAppConfig(this));
            AppLogger.init();
            AppContext.setHost(new TwsAppHost(this));
            CrashHandler.getInstance();
            ErrorHandlerRegistry.setHandler(new CrashUploadHandler());
            AppSession.setDelegate(new AppServicesBridge());
            ClientController.getInstance().initializeWithContext(this);
        } catch (Throwable t) {
            Log.e("aTws", "TwsApp.onCreate() error", t);
            m_initError = t;
        }
    }

    private void checkDataState() {
        File filesDir = getFilesDir();
        if (filesDir == null || !filesDir.canWrite()) {
            throw new InvalidDataStateException("Application data dir is not writable: " + filesDir);
        }
    }

    /**
     * Schedules the RaltaRa push service while push is enabled and not suppressed, else cancels it.
     * The extras, if any, are handed to the service's job.
     */
    public void startOrStopRaltaRaService(PersistableBundle extras) {
        TwsPersistentSettings settings = TwsPersistentSettings.instance;
        boolean run = settings != null && settings.isEnablePush() && settings.getPushSuppressTime() < System.currentTimeMillis();
        if (!run) {
            stopRaltaRaService();
            return;
        }
        JobInfo.Builder job = new JobInfo.Builder(RALTARA_JOB_ID, new ComponentName(this, PushJobSchedulerService.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        if (extras != null) {
            job.setExtras(extras);
        }
        int result = jobScheduler().schedule(job.build());
        CommonUtils2.logMessageWithFlag("RaltaRa service scheduled: " + (result == JobScheduler.RESULT_SUCCESS), true);
    }

    public void stopRaltaRaService() {
        jobScheduler().cancel(RALTARA_JOB_ID);
    }

    private JobScheduler jobScheduler() {
        return (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }
}
