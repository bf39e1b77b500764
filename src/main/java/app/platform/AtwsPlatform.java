/*
 * Owns the app-wide platform singleton. init creates one instance, registers a connectivity
 * receiver and runs the startup sequence in shutdownServices on a background thread; after that,
 * initialized is set and a ready broadcast is sent. A screen receiver then turns screen on/off and
 * per-minute time ticks into subscription pausing, resuming and auto-logout ticks. updateAllStates
 * tears things down, calling releaseResources only when initialized is true and exiting the
 * process when asked. The static initialized flag is shared between the init thread, isDataReady
 * and teardown.
 */
package app.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import atws.activity.base.PrivateHotKeyManager;
import atws.app.TwsApp;
import atws.shared.app.AppConnectLogic;
import atws.shared.app.BackgroundWorker;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.CrashHandler;
import atws.shared.app.DeviceInfo;
import atws.shared.app.MiscUrlChecker;
import atws.shared.app.NetworkStateReciever;
import atws.shared.persistent.AndroidSharedPersistentStorage;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.TempFileManager;
import atws.shared.ui.component.GuardedWebView;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PipUtil;

import browser.AdBrowser;

import app.colors.ArgbColor;

import app.layouts.TableColumnFactory;

import com.connection.connect.BaseConnectLogic;

import control.AllowedFeatures;
import control.Control;
import control.DisconnectParams;

import eventqueue.EventQueue;
import eventqueue.EventQueueMonitor;

import java.util.Objects;

import app.locale.LocalizedStrings;

import login.LoginCredentials;

import app.navigation.AppPlatformHolder;
import app.navigation.DialogFactory;

import app.promotion.PromotionPushManager;

import lorvavia.model.RecoveryStatus;

import startup.StartupTasks;


import utils.AppConfig;
import utils.CommonUtils2;
import utils.LogDispatcher;

import app.watchlist.sync.TimeoutHandler;
import app.watchlist.sync.WatchlistManager;

public class AtwsPlatform extends BaseTwsPlatform {
    /**
     * Created on the init thread and cleared in releaseResources; volatile so other threads see
     * the current receiver or null.
     */
    public volatile ScreenEventReceiver screenReceiver;
    /**
     * Written by the init thread and by releaseResources and read from other threads, hence
     * volatile; isDataReady returns it directly.
     */
    public static volatile boolean initialized = false;
    /**
     * Set once by init; getInstance returns null before that, while requireInstance fails instead.
     */
    public static AtwsPlatform instance = null;
    public final NetworkStateReciever networkReceiver = new NetworkStateReciever();
    /**
     * Fetched from AppPlatformHolder and cast when the platform object is constructed; it receives
     * the pause, resume and tick calls below.
     */
    public final SubscriptionManager screenStateTracker = (SubscriptionManager) AppPlatformHolder.getSubscriptionManager();

    /**
     * Registers itself for screen on, screen off and the per-minute TIME_TICK broadcast as soon as
     * it is constructed, so creating it starts delivery; unregister must be called before it is
     * dropped.
     */
    public class ScreenEventReceiver extends BroadcastReceiver {
        public ScreenEventReceiver() {
            IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_ON");
            filter.addAction("android.intent.action.SCREEN_OFF");
            filter.addAction("android.intent.action.TIME_TICK");
            AtwsPlatform.getApp().registerReceiver(this, filter);
        }

        public void unregister() {
            AtwsPlatform.getApp().unregisterReceiver(this);
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context ctx, Intent i) {
            // The three checks are independent ifs; each intent carries one action, so at most one
            // branch runs.
            String action = i.getAction();
            if (action.equals("android.intent.action.SCREEN_OFF")) {
                CommonUtils2.logMessageWithFlag("Screen is off", true);
                AtwsPlatform.this.onScreenOff();
            }
            if (action.equals("android.intent.action.SCREEN_ON")) {
                CommonUtils2.logMessageWithFlag("Screen is on", true);
                AtwsPlatform.this.onScreenOn();
            }
            if (action.equals("android.intent.action.TIME_TICK")) {
                CommonUtils2.logMessage("Tick");
                AtwsPlatform.handleTimeTick(AtwsPlatform.this);
            }
        }
    }

    public AtwsPlatform(BaseTwsPlatform.PlatformContext context) {
        super(context);
    }

    public static AtwsPlatform getInstance() {
        return instance;
    }

    public static AtwsPlatform requireInstance() {
        AtwsPlatform current = AtwsPlatform.instance;
        Objects.requireNonNull(current);
        return current;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static TwsApp getApp() {
        return getTwsApp();
    }

    public static TwsApp getTwsApp() {
        return TwsApp.getInstance();
    }

    public static Context getAppContext() {
        return getTwsApp().getApplicationContext();
    }

    /**
     * A second call is logged and ignored, keeping the first instance; the nested block locks the
     * same class monitor as the synchronized method.
     */
    public static synchronized void init(BaseTwsPlatform.PlatformContext context) {
        synchronized (AtwsPlatform.class) {
            if (instance != null) {
                Log.e("aTws", "Duplicate platform init call!");
                CommonUtils2.logErrorMessage("Duplicate platform init call!");
                return;
            }
            instance = new AtwsPlatform(context);
            instance.startPlatformInit();
        }
    }

    public final void startPlatformInit() {
        Log.i("aTws", "******* PLATFORM INIT**********");
        CrashHandler.setPlatform(this);
        // Registered on the calling thread before the init thread starts; updateAllStates
        // unregisters it.
        getTwsApp().registerReceiver(this.networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        new Thread("Platform init") {
            @Override // java.lang.Thread, java.lang.Runnable
            public void run() {
                // Any exception is logged and rethrown on this thread, leaving initialized false
                // and sending no ready broadcast.
                try {
                    AtwsPlatform.this.shutdownServices();
                    AtwsPlatform.this.screenReceiver = new ScreenEventReceiver();
                    // Set only after shutdownServices and the screen receiver finish, so
                    // isDataReady turns true once startup is complete.
                    AtwsPlatform.initialized = true;
                    CommonUtils2.logMessageWithFlag("******* PLATFORM DONE**********", true);
                    AtwsPlatform.getApp().sendBroadcast(new Intent("atws.app.service.PLATFORM_READY"));
                } catch (Exception e) {
                    CommonUtils2.logErrorWithCause("Platform init error: " + e, e);
                    throw new RuntimeException(e);
                }
            }
        }.start();
    }

    @Override // atws.shared.app.BaseTwsPlatform
    public void updateAllStates(boolean unconditional, boolean killVM, boolean sendClientLogout) {
        // Logs only while a basic logger exists.
        if (LogDispatcher.getBasicLogger() != null) {
            CommonUtils2.logMessageWithFlag(String.format("TwsPlatform.destroyApp(unconditional=%s, killVM=%s, sendClientLogout=%s, initialized=%s) called", Boolean.valueOf(unconditional), Boolean.valueOf(killVM), Boolean.valueOf(sendClientLogout), Boolean.valueOf(initialized)), true);
        }
        TwsApp app2 = getTwsApp();
        app2.unregisterReceiver(this.networkReceiver);
        app2.stopRaltaRaService();
        eventqueue.EventQueueMonitor.deactivate();
        // Resources are released only if startup finished, but forceExit below runs whenever
        // killVM is set.
        if (initialized) {
            CommonUtils2.logMessageWithFlag("TwsPlatform.onDestroy called on running app", true);
            releaseResources(sendClientLogout);
        }
        if (killVM) {
            forceExit();
        }
    }

    public final void releaseResources(boolean sendLogout) {
        // The null check and reset keep a second call from unregistering the receiver twice.
        if (this.screenReceiver != null) {
            this.screenReceiver.unregister();
            this.screenReceiver = null;
        }
        BaseConnectLogic.getCurrentLogic().stopThreads();
        AdBrowser.reset();
        if (sendLogout) {
            ClientController session = ClientController.getInstance();
            // When sendLogout is true the session is disconnected with the logout message turned
            // on. The competition flag is cleared, then the session is refreshed.
            session.disconnect(new DisconnectParams().setSendLogoutMsg(true).setCleanCompetitionFlag(true));
            session.refreshSession();
        }
        BackgroundWorker.shutdown();
        LogDispatcher.getInstance().close();
        LogDispatcher.shutdown();
        SharedPersistentStorage.destroyInstance();
        // Cleared last, after services are shut down, so isDataReady reports false from here on.
        initialized = false;
    }

    @Override // atws.shared.app.BaseTwsPlatform
    public boolean isDataReady() {
        return initialized;
    }

    @Override // atws.shared.app.BaseTwsPlatform
    public void activate() {
        super.activate();
        // While picture-in-picture is active the tracker and auto-logout manager are not paused;
        // the event queue monitor is paused in every case.
        if (!PipUtil.isPipActive()) {
            this.screenStateTracker.onPause();
            getAutoLogoutMgr().onPause();
        }
        eventqueue.EventQueueMonitor.onPause();
    }

    @Override // atws.shared.app.BaseTwsPlatform
    public void deactivate() {
        super.deactivate();
        // Unlike activate, this resumes all three without checking picture-in-picture.
        this.screenStateTracker.onResume();
        getAutoLogoutMgr().onResume();
        eventqueue.EventQueueMonitor.onResume();
    }

    /**
     * Runs the full startup sequence on the init thread despite its name. Colors and the
     * background worker are set up before the base class runs and startup tasks after it, then
     * settings, connection, logging and SSL setup follow in a fixed order.
     */
    @Override // atws.shared.app.BaseTwsPlatform
    public void shutdownServices() {
        ArgbColor.createInstance();
        BackgroundWorker.init();
        super.shutdownServices();
        StartupTasks.run();
        Context appCtx = getAppContext();
        float density = appCtx.getResources().getDisplayMetrics().density;
        BaseUIUtil.setTextScale(density);
        TableColumnFactory.install();
        // Read before setBuildId below overwrites it, so resolveUpgradeState compares against the
        // build from the previous run.
        String previousBuildId = PersistentSettings.instance.getBuildId();
        PersistentSettings.instance.setOsVersion(Build.VERSION.RELEASE);
        AppConfig config = AppConfig.getInstance();
        PersistentSettings.instance.setBuildId(config.getBuildId());
        PersistentSettings.instance.setVersion("8.4.772");
        PersistentSettings.instance.setBuildDate("05/03/2024 09:03 AM");
        PersistentSettings.instance.setBuildBranch("build_1762_renav34_release_support");
        // Clears any current login credentials at every startup.
        LoginCredentials.setCurrent(null);
        BaseTwsPlatform.setUpgradeState(resolveUpgradeState(previousBuildId, config.getReleaseId()));
        CommonUtils2.logDebug("upgradeState=" + BaseTwsPlatform.getUpgradeState());
        // Only a NEW_USER or UPGRADE state is recorded as the last upgrade state; a NORMAL start
        // leaves the stored value unchanged.
        if (BaseTwsPlatform.getUpgradeState() != BaseTwsPlatform.UpgradeState.NORMAL) {
            PersistentSettings.instance.setLastUpgradeState(BaseTwsPlatform.getUpgradeState().codeName());
        }
        GuardedWebView.setAcceptFileSchemeCookies();
        PrivateHotKeyManager.initialize();
        AndroidSharedPersistentStorage.initialize(appCtx);
        AppConnectLogic.startConnectLogic();
        // Buffered log output is flushed before this thread is registered with the dispatcher.
        LogDispatcher.getInstance().flush();
        LogDispatcher.getInstance().registerThread();
        DeviceInfo.logDeviceInfo();
        BaseConnectLogic.getCurrentLogic().resolveHosts();
        LoginSslInitializer.installSslInitializer();
        MiscUrlChecker.checkConmanSslWithHelper(null, true, null);
        BaseTwsPlatform.installRowsHolder();
        if (AppConfig.getInstance().shouldCheckResources()) {
            LocalizedStrings.checkResourceKeys();
        }
        TempFileManager.deleteNewsTempFiles(appCtx);
        BaseClient client = BaseClient.getInstance();
        // Skipped when no client instance exists yet.
        if (client != null) {
            client.initializeWithContext(appCtx);
        }
        // Applied after all other setup, using the state computed earlier in this method.
        PersistentSettings.instance.applyUpgradeState(BaseTwsPlatform.getUpgradeState());
        TooltipFactory.getInstance();
    }

    /**
     * An empty previous id gives NEW_USER; otherwise equal ids give NORMAL and different ones give
     * UPGRADE. For example, previous "A" with current "A" is NORMAL, and "A" with "B" is UPGRADE.
     */
    public static UpgradeState resolveUpgradeState(String previousBuildId, String currentBuildId) {
        return CommonUtils2.isEmpty(previousBuildId) ? UpgradeState.NEW_USER : CommonUtils2.equalObjects(previousBuildId, currentBuildId) ? UpgradeState.NORMAL : UpgradeState.UPGRADE;
    }

    /**
     * Uses the stored state when one is set; before shutdownServices stores it, a value is
     * computed from the persisted build id without being saved.
     */
    public static UpgradeState getUpgradeState2() {
        return BaseTwsPlatform.getUpgradeState() == null ? resolveUpgradeState(PersistentSettings.instance.getBuildId(), AppConfig.getInstance().getReleaseId()) : BaseTwsPlatform.getUpgradeState();
    }

    public void postInit() {
        CommonUtils2.logMessageWithFlag("platformPostInit()", true);
        // Recovery checks run only when that feature is allowed, with the UUID change check first.
        if (AllowedFeatures.isRecoveryCheckEnabled()) {
            RecoveryStatus.detectUuidChange();
            RecoveryStatus.checkRecoveryIfNeeded2();
        }
        TwsApp.getInstance().startOrStopRaltaRaService(null);
        PromotionPushManager.registerForPushIfNeeded();
        // The monitor gets a queue that posts through BaseTwsPlatform.post and always reports
        // itself enabled and idle.
        EventQueueMonitor.activate(new EventQueue() {
            @Override // eventqueue.EventQueue
            public void post(Runnable run) {
                BaseTwsPlatform.post(run);
            }

            @Override // eventqueue.EventQueue
            public boolean isEnabled() {
                return true;
            }

            @Override // eventqueue.EventQueue
            public boolean isIdle() {
                return true;
            }
        });
        CommonUtils2.logMessageWithFlag("platformPostInit() FINISHED", true);
    }

    public void onScreenOff() {
        // Stops login subscription requests and detaches their listener, then deactivates and
        // unbinds all subscriptions. It then calls activate, which pauses the tracker and
        // auto-logout unless picture-in-picture is active.
        LoginSubscription loginSubscription = ClientController.getInstance().getLoginSubscription();
        loginSubscription.propagateSubscribeRequest(false);
        loginSubscription.setListener(null);
        SubscriptionManager.setAllActive(false);
        SubscriptionManager.unbindAll(null);
        activate();
    }

    public void onScreenOn() {
        ClientController.getInstance().getLoginSubscription().propagateSubscribeRequest(true);
        SubscriptionManager.setAllActive(true);
        // Subscriptions are re-enabled in all cases, but the tracker and auto-logout manager
        // resume only when an activity is in the foreground.
        if (DialogFactory.getCurrentActivity() != null) {
            this.screenStateTracker.onResume();
            getAutoLogoutMgr().onResume();
            return;
        }
        CommonUtils2.logMessage("Screen is turned on but aTws is in background");
    }

    public final void refreshAfterTick() {
        this.screenStateTracker.onTick();
        // When connected, the auto-logout tick runs at once; otherwise a watchlist refresh starts
        // and the tick runs from its timeout or cancel callback.
        if (Control.getInstance().getAllowedFeatures().isConnected()) {
            getAutoLogoutMgr().onTick();
        } else {
            WatchlistManager.refresh(true, new TimeoutHandler() {
                @Override // app.watchlist.sync.TimeoutHandler
                public void onTimeout() {
                    AtwsPlatform.this.getAutoLogoutMgr().onTick();
                }

                @Override // app.watchlist.sync.TimeoutHandler
                public void onCancelled() {
                    AtwsPlatform.this.getAutoLogoutMgr().onTick();
                }
            });
        }
    }

    /**
     * Static bridge used by the screen receiver's tick branch.
     */
    public static void handleTimeTick(AtwsPlatform x0) {
        x0.refreshAfterTick();
    }
}
