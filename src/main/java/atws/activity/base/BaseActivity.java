/*
 * Base activity for the app's screens. It runs the Android lifecycle and forwards each stage to
 * overridable hooks: onCreateGuarded, onResumeGuarded, onSaveInstanceStateGuarded,
 * onNewIntentGuarded, onActivityResultGuarded and onDestroyGuarded. Most of the final lifecycle
 * methods first check allowedToShow or allowedToCreate, and they force-finish or skip the hook
 * when the check fails. onCreate builds a BaseActivityLogic, and setContentView uses it to wrap
 * the subclass layout in a root layout with toolbar and navigation menu. A subscription key
 * derived from the intent's request counter ties the instance to its data subscription.
 * Privacy-mode overrides survive saved state, and the static s_allowedToShow flag and instance
 * counter are shared by every instance.
 */
package atws.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import alerts.AlertDialogs;

import app.analytics.OptionalInfoSource;

import app.orders.Contract;

import app.platform.LoginSubscription;
import app.platform.AtwsPlatform;
import app.platform.SubscriptionManager;

import app.remote.CqeManager;
import app.remote.CqeMessage;

import app.resources.AndroidResources;

import app.ces.CesConfigManager;

import app.navigation.AppPlatformHolder;
import app.navigation.DialogFactory;

import app.settings.AppSettingsLogic;

import app.ui.AppUiUtil;
import app.ui.RootActivity;

import impact.ImpactFeature;

import debug.ping.NavigationListener;

import app.requests.KeyValue;
import app.requests.Notification2;

import update.UpdateListener;

import utils.StringUtils;

import atws.shared.util.BaseUIUtil;

import atws.activity.config.LoginOptionsActivity;
import atws.activity.lorvavia.SMSToLorvaViaBottomSheet;
import atws.activity.navmenu.NavMenuBase;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.navmenu.NavigationDrawerHelper;
import atws.activity.rating2.RatingBottomSheet;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.feedback.EmojIcon;
import atws.impact.feedback.FeedbackLogic;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.ActivityVisibilityListener;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.RoRwSwitchContext;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.activity.base.StateHolder;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.login.LoginState;
import atws.shared.app.Analytics;
import atws.shared.app.CrashHandler;
import atws.shared.app.DeviceInfo;
import atws.shared.app.FeatureIntroManager;
import atws.shared.app.FullscreenDialogHost;
import atws.shared.app.FyiCounterHandler;
import atws.shared.bulletin.BulletinsMessageHandler;
import atws.shared.fyi.BaseFyiListLogic;
import atws.shared.fyi.TwsNotificationButton;
import atws.shared.orderstrades.OrdersTradesPageType;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.CheckableImageView;
import atws.shared.ui.TwsCollapsingLayout;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.component.PrivacyModeAware;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.ui.component.VerticalEllipsisForConfig;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.util.ColorCache;
import atws.shared.util.OrdersTradesIntentBuilder;
import atws.shared.util.PermissionsManager;
import atws.shared.util.PipUtil;
import atws.shared.util.RequestCodes;
import atws.shared.util.SelectContractIntents;
import atws.shared.util.ThemeUtils;

import control.AllowedFeatures;
import control.Control;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import telemetry.TelemetryAppComponent;

import utils.CommonUtils2;

/**
 * T is the subscription type returned by locateSubscription, which casts whatever
 * SubscriptionManager holds under this activity's key.
 */
public abstract class BaseActivity<T extends BaseSubscription<?>> extends AppCompatActivity
        implements PaperDisclaimerHost,
                StateHolder,
                FifthClickHost,
                ColorCache,
                UpdateListener,
                BaseLogicHost,
                AsyncActivityHost,
                PrivacyModeAware,
                RoRwSwitchContext,
                SubscriptionHolder,
                MessageHost,
                AlertDialogs.FeatureIntroHost,
                OptionalInfoSource,
                FullscreenDialogHost {

    /**
     * Chooses the root layout inflated by inflateTwsContentView. Each value has a normal layout
     * and a max-width layout, and the max-width one is used on large tablets when
     * supportsWideScreen is false.
     */
    public enum ContainerType {
        LINEAR_LAYOUT,
        COORDINATOR_LAYOUT,
        IMPACT
    }

    private static LifecycleListener s_lifecycleListener;
    /**
     * Prefix for logState lines, which read like "ActivityState:(<activity toString>).onResume()".
     */
    private static final String ACTIVITY_STATE_PREFIX = "ActivityState:";
    /**
     * Bundle key for the per-screen privacy override; it is written only when m_privacyMode is
     * non-null.
     */
    private static final String PRIVACY_MODE = "PrivacyMode";
    /**
     * Bundle key for the persistent privacy setting as it was when state was saved. onCreate
     * compares it with the current setting to decide whether the saved override still applies.
     */
    private static final String PRIVACY_MODE_FROM_CONFIG = "PrivacyModeConfig";
    /**
     * Root view built by either setContentView overload, taken before the nav menu wrapping, so it
     * may be the inflated root layout or a layout-transition wrapper. It stays null until
     * setContentView runs, and findViewByIdFromContentRoot and contentView depend on it.
     */
    private View m_contentView;
    /**
     * Result extra read in onActivityResult when an ORDER_SUBMIT request returns RESULT_OK; its
     * value becomes the snackbar's detail line.
     */
    public static final String ORDER_SUBMIT_EXTRA = "order_submit_extra";

    /**
     * Read only inside inflateTwsContentView, so setRootContainerType must be called before
     * setContentView to take effect.
     */
    private ContainerType m_rootContainerType = ContainerType.LINEAR_LAYOUT;

    /**
     * Holds the dialog that onCreateDialog built for id 93, so hidePaperDisclaimerDialogIfNeeded
     * can dismiss it later.
     */
    private Dialog m_paperAccountDisclaimerDialog;

    /**
     * Live-instance count per activity component. onCreate increments it and finalize decrements
     * it; finalize runs on the garbage collector's finalizer thread, hence the concurrent map.
     */
    private static Map<ComponentName, Integer> s_map = new ConcurrentHashMap<>();

    /**
     * Built lazily by createSubscriptionKey and then reused. onDestroyLogic removes the
     * subscription under this key when the activity finishes.
     */
    private BaseSubscription.SubscriptionKey m_subscriptionKey;

    /**
     * Contract rebuilt from the launch extras when they contain "atws.contractdetails.data";
     * otherwise it stays null. getOptionalInfo returns it.
     */
    private Contract m_csParcelable;

    /**
     * Puts one fixed string pair into the saved-state bundle so it always holds at least one
     * entry; a null bundle is ignored.
     */
    public static void addFakeValue(Bundle outState) {
        if (outState != null) {
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        }
    }

    /**
     * Collapses the subscription only when CollapseManager reports that a collapse is heading to
     * this activity.
     */
    private void cleanUpOnCollapseIfNeeded(boolean isCleanUpForResumed) {
        if (collapsingToActivity()) {
            cleanUpOnCollapse(isCleanUpForResumed);
        }
    }

    /**
     * With the toolbar or nav menu enabled, this inflates the root layout, sets up its header,
     * then inflates the screen layout into the root's content stub. Otherwise it inflates the
     * screen layout alone with no parent, so that layout's own root layout params are dropped.
     * Screens that support tooltips get a layout-transition wrapper in both cases.
     */
    private View createTwsContentView(int resource) {
        View v;
        if (canShowBottomOrInsertTitleNavMenu()) {
            v = inflateTwsContentView();
            initializeTwsToolbar(v, m_featureWindowTitleInsertion);
            inflateContentView(resource, v);
        } else {
            LayoutInflater inflater = getLayoutInflater();
            v = inflater.inflate(resource, null);
        }
        if (supportsTooltips()) {
            v = BaseUIUtil.wrapWithLayoutTransition(this, v);
        }
        return v;
    }

    /**
     * Example: COORDINATOR_LAYOUT on a large tablet with supportsWideScreen false gives
     * tws_root_max_width_coordinatorlayout. LINEAR_LAYOUT on a phone with isImpact true gives
     * tws_root_impact. In the linear branch the max-width layout wins over the Impact check.
     */
    private View inflateTwsContentView() {
        int layoutId;
        boolean isImpact = AllowedFeatures.isImpact();

        switch (m_rootContainerType) {
            case COORDINATOR_LAYOUT:
                layoutId = useNarrowScreen()
                        ? R.layout.tws_root_max_width_coordinatorlayout
                        : R.layout.tws_root_coordinatorlayout;
                break;
            case IMPACT:
                layoutId = useNarrowScreen()
                        ? R.layout.impact_root_layout_max_width
                        : R.layout.impact_root_layout;
                break;
            case LINEAR_LAYOUT:
            default:
                // The default label shares the linear branch, so any value it catches gets the
                // linear layout after the error is logged.
                if (m_rootContainerType != ContainerType.LINEAR_LAYOUT) {
                    CommonUtils2.logErrorMessage(String.format("Unknown root container type (%s) is in use. Using LinearLayout for fallback.", m_rootContainerType));
                }

                if (useNarrowScreen()) {
                    layoutId = R.layout.tws_root_max_width;
                } else {
                    layoutId = isImpact ? R.layout.tws_root_impact : R.layout.tws_root;
                }
                break;
        }

        return getLayoutInflater().inflate(layoutId, null);
    }

    /**
     * With a window title, the header stub is filled with customTitleLayoutId and the toolbars are
     * collected. A collapsing header adds both its source and target toolbars, so m_twsToolbar can
     * hold two entries. A plain TwsToolbar root adds one, and any other view adds none. Without a
     * title, the stub is removed from the root. A missing stub is only logged, and the toolbar
     * list is left as it was.
     */
    private void initializeTwsToolbar(View v, boolean displayWindowTitle) {
        ViewStub headerViewStub = v.findViewById(R.id.headerViewStub);
        if (headerViewStub != null) {
            if (displayWindowTitle) {
                headerViewStub.setLayoutResource(customTitleLayoutId());
                View windowTitle = headerViewStub.inflate();
                // Clearing first keeps a second setContentView call from leaving toolbars of an
                // earlier layout in the list.
                m_twsToolbar.clear();
                // find the collapsing toolbar if it exists
                View collapsingHeader = windowTitle.findViewById(R.id.collapsingHeader);
                if (collapsingHeader != null) {
                    int[] toolbarIds = new int[]{R.id.source, R.id.target};
                    for (int i = 0; i < toolbarIds.length; i++) {
                        TwsToolbar toolbar = windowTitle.findViewById(toolbarIds[i]);
                        if (toolbar != null) {
                            m_twsToolbar.add(toolbar);
                        }
                    }
                    m_twsToolbarCollapser = (TwsCollapsingLayout) collapsingHeader;
                } else if (windowTitle instanceof TwsToolbar) {
                    m_twsToolbar.add((TwsToolbar) windowTitle);
                } else {
                    CommonUtils2.logDebug("Custom window title is not a TwsToolbar.");
                }
            } else {
                // removeView detaches the stub only when it is a direct child of the root; a root
                // that is not a ViewGroup makes this cast throw.
                ViewGroup parent = (ViewGroup) v;
                parent.removeView(headerViewStub);
            }
        } else {
            CommonUtils2.logErrorMessage("HeaderViewStub wasn't find in twsContentView in initializeTwsToolbar(...).");
        }
    }

    /**
     * Returns false when the key must be swallowed; onKeyDown then reports it consumed. Keys other
     * than back are always allowed. Back is refused once onSaveInstanceState has run, and also
     * when NavigationDrawerHelper handles it itself.
     */
    public static boolean isKeyDownAllowed(int keyCode,
            StateHolder stateHolder,
            Activity activity,
            NavMenuBase navMenuBase) {
        boolean res = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (stateHolder.states().isSaveInstanceState()) {
                CommonUtils2.logErrorMessage("KEYCODE_BACK for '" + stateHolder.getClass().getName() + "' was ignored since 'saveInstanceState' was already processed.");
                res = false;
            } else {
                res = !NavigationDrawerHelper.handleBackKey(keyCode, activity, navMenuBase);
            }
        }
        return res;
    }

    public static LifecycleListener lifecycleListener() {
        return s_lifecycleListener;
    }

    public static void lifecycleListener(LifecycleListener lifecycleListener) {
    }

    public static void notifyOnData() {
        lifecycleListener();
    }

    /**
     * Idempotent. The flag is set before any work, so the second caller (onPause when finishing,
     * then onDestroy) returns at once, and a failure is never retried. Teardown order: the
     * onDestroyGuarded hook and logic pause (only when logic exists), the RO/RW switch release,
     * the subscription collapse, and finally removal from SubscriptionManager when finishing. Any
     * Throwable is logged so the rest of destruction proceeds.
     */
    private void onDestroyLogic() {
        if (m_logicDestroyed) {
            return;
        }
        m_logicDestroyed = true;

        logState("onDestroyLogic()");

        try {
            if (m_logic != null) {
                onDestroyGuarded();
                m_logic.onHostPause();
            }

            if (m_roRwSwitchLogic != null) {
                m_roRwSwitchLogic.release();
            }

            // After onSaveInstanceState the collapse is skipped, leaving the subscription under
            // the same key intact for a recreated instance.
            if (!m_states.isSaveInstanceState()) {
                cleanUpOnCollapse(true);
            }

            // The subscription is removed only on a real finish; a configuration-change destroy
            // keeps it registered.
            if (isFinishing() && m_subscriptionKey != null) {
                SubscriptionManager.removeSubscription(m_subscriptionKey);
            }
        } catch (Throwable t) {
            CommonUtils2.logErrorWithCause("Error in onDestroyLogic() on " + this + " : " + t, t);
        }
    }

    /**
     * Inflates with no parent, so the layout's root params are ignored. The layout root must be a
     * ViewGroup, or the cast throws.
     */
    public ViewGroup inflate(int resId) {
        LayoutInflater i = getLayoutInflater();
        return (ViewGroup) i.inflate(resId, null);
    }

    /**
     * Requires a contentViewStub inside v; without one, vs is null and the next call fails.
     */
    public void inflateContentView(int resId, View v) {
        ViewStub vs = v.findViewById(R.id.contentViewStub);
        vs.setLayoutResource(resId);
        vs.inflate();
    }

    /**
     * Runs before every start. It stamps a fresh request counter unless the intent already has
     * one; the new activity turns that counter into its subscription key. It also attaches the FYI
     * log id. An intent no activity can resolve is reported as a non-fatal exception and returns
     * false, so the caller skips the start silently. The intent is changed even when it is
     * rejected.
     */
    private boolean preStartActivityCheck(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null || bundle.get("atws.intent.counter") == null) {
            intent.putExtra("atws.intent.counter", AsyncActivityHost.nextRequestId());
        }
        BaseFyiListLogic.putLogId(BaseActivity.this, intent);
        if (BaseUIUtil.canResolveIntent(intent)) {
            return true;
        } else {
            Analytics.logException(Analytics.Event.EXCEPTION, new IllegalArgumentException("Non-fatal can not open intent"), intent.toString());
            return false;
        }
    }

    /**
     * Fullscreen screens already requested FEATURE_NO_TITLE in setFeatureFullscreen, so it is not
     * requested twice.
     */
    private void requestWindowFeatureNoTitle() {
        if (!m_featureFullscreen) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    /**
     * Autofill is turned off for the whole decor view unless a subclass returns true from
     * supportsAutofill.
     */
    private void setupImportanceForAutofill() {
        if (!supportsAutofill()) {
            BaseUIUtil.disableAutofill(getWindow().getDecorView());
        }
    }

    /**
     * Wires the search view of each toolbar to getSearchClickListener. In MINI search mode the
     * title view opens search as well. Null toolbar entries are skipped.
     */
    private void setupSearchClickListener() {
        for (TwsToolbar v : m_twsToolbar) {
            if (v == null) {
                continue;
            }
            View searchView = v.getSearchView();
            if (searchView != null) {
                View.OnClickListener listener = getSearchClickListener();
                searchView.setOnClickListener(listener);
                if (v.getSearchMode() == TwsToolbar.SearchDefault.MINI) {
                    v.getTitleView().setOnClickListener(listener);
                }
            }
        }
    }

    /**
     * Opens LoginOptionsActivity unless the given activity already is one, so it is never stacked
     * on itself.
     */
    public static void showBackdoorScreen(Activity activity) {
        if (!(activity instanceof LoginOptionsActivity)) {
            Intent i = new Intent(activity, LoginOptionsActivity.class);
            activity.startActivity(i);
        }
    }

    /**
     * False for activities that are not BaseLogicHost; otherwise the host decides.
     */
    private static boolean showHeaderFyiButton(Activity activity) {
        return activity instanceof BaseLogicHost && ((BaseLogicHost) activity).showHeaderFyiButton();
    }

    /**
     * False for activities that are not FeedbackHost; otherwise the host decides.
     */
    private static boolean showFeedbackButton(Activity activity) {
        return activity instanceof FeedbackHost && ((FeedbackHost) activity).showFeedbackButton();
    }

    /**
     * The snackbar shows ORDER_SUBMITTED with the given extra as a smaller detail line. Its VIEW
     * action calls orderSubmitSnackbarAction.
     */
    private void showOrderSubmitSnackbar(String orderSubmitExtra) {
        showSnackBar(AndroidResources.getString(R.string.ORDER_SUBMITTED), orderSubmitExtra,
                new Pair<>(AndroidResources.getString(R.string.VIEW),
                        (BiConsumer<Snackbar, View>) (snackbar, v) -> orderSubmitSnackbarAction()));
    }

    /**
     * merge with Integer::sum starts a new component at 1, so the fourth live instance gives 4,
     * which is above 3 and gets logged. The decrement touches only components already present and
     * never goes below 0.
     */
    private void updateCounterAndLog(boolean increment) {
        ComponentName key = getComponentName();
        if (increment) {
            Integer count = s_map.merge(key, 1, Integer::sum);
            if (count > 3) {
                CommonUtils2.logMessage(key + " has " + count + " instances");
            }
        } else {
            s_map.computeIfPresent(key, (k, c) -> c > 0 ? c - 1 : c);
        }
    }

    /**
     * Works for any Activity. A BaseActivity supplies its toolbar list, which is never null, so
     * the lookup of twsToolbar0 runs only for other activities. When no toolbar is found, a
     * BaseActivity updates its views outside the toolbar; any other activity only logs a warning.
     * Each toolbar's FYI and feedback icons are shown or hidden next. Feedback listeners are
     * attached when feedback is visible, and the drawer and navigation icon are refreshed.
     */
    public static void updateIconsVisibility(final Activity activity) {
        Runnable updateIconsTask = () -> {
            BaseActivity<?> ba = activity instanceof BaseActivity
                    ? (BaseActivity<?>) activity
                    : null;
            List<TwsToolbar> tbs = ba == null
                    ? null
                    : ba.getTwsToolbars();
            if (tbs == null) {  // not a BaseActivity: look up the toolbar directly
                tbs = new ArrayList<>();
                TwsToolbar tb = activity.findViewById(R.id.twsToolbar0);
                if (tb != null) {
                    tbs.add(tb);
                }
            }
            final boolean feedbackVisible = showFeedbackButton(activity);
            // Views outside the toolbar are used only when there is no toolbar at all.
            if (tbs.isEmpty()) {
                if (ba != null) {
                    for (View iv : ba.notificationViewsOutsideToolbar()) {
                        AppUiUtil.setVisible(iv, showHeaderFyiButton(activity));
                        ((TwsNotificationButton) iv).updateNotificationButton();
                    }
                    for (View fb : ba.feedbackViewsOutsideToolbar()) {
                        AppUiUtil.setVisible(fb, feedbackVisible);
                    }
                } else {
                    CommonUtils2.logWarning("Unable update IconsVisibility - no twsToolbar for " + activity);
                }
            }
            for (TwsToolbar tb : tbs) {
                // FYI View
                final View fyiButton = tb.getNotificationView();
                if (fyiButton != null) {
                    AppUiUtil.setVisible(fyiButton, showHeaderFyiButton(activity));
                    ((TwsNotificationButton) fyiButton).updateNotificationButton();
                }
                // Feedback View
                final View fbView = tb.getFeedbackView();
                if (fbView != null) {
                    AppUiUtil.setVisible(fbView, feedbackVisible);
                }
            }
            if (feedbackVisible && ba != null) {
                ba.setupFeedbackListeners();
            }
            updateNavigationDrawerElements(activity);
            updateToolbarNavigationView(activity);
        };
        // Called off the UI thread, the task is posted with runOnUiThread. The throw-and-catch
        // only serves to log the caller's stack trace first.
        if (BaseUIUtil.isUiThread()) {
            updateIconsTask.run();
        } else {
            try {
                throw new IllegalStateException("UI thread expected");
            } catch (Exception e) {
                CommonUtils2.logErrorWithCause("BaseActivity.updateIconsVisibility MOBILEPLAT-20765", e);
                activity.runOnUiThread(updateIconsTask);
            }
        }
    }

    /**
     * Refreshes the nav menu held by the host's BaseActivityLogic, if it has one.
     */
    private static void updateNavigationDrawerElements(Activity activity) {
        if (activity instanceof BaseLogicHost) {
            BaseActivityLogic baseActivityLogic = ((BaseLogicHost) activity).baseLogic();
            NavMenuBase navMenu = baseActivityLogic.getNavMenu();
            if (navMenu != null) {
                navMenu.refreshElements();
            }
        }
    }

    /**
     * Has no effect on activities that are not BaseActivity; each toolbar re-reads its navigation
     * type.
     */
    public static void updateToolbarNavigationView(Activity activity) {
        if (activity instanceof BaseActivity<?>) {
            List<TwsToolbar> twsToolbars = ((BaseActivity<?>) activity).getTwsToolbars();
            for (TwsToolbar twsToolbar : twsToolbars) {
                twsToolbar.refreshNavigationType();
            }
        }
    }

    /**
     * Run either immediately or by a NavigationListener once it navigates away; see
     * onNavMenuClick. The null check covers clicks before onCreate created the logic, or after
     * creation was refused.
     */
    private final Runnable m_navMenuTask = new Runnable() {
        @Override
        public void run() {
            if (m_logic != null) {
                m_logic.onNavMenuClosed();
            }
        }
    };

    /**
     * Colors cached through ColorCache. setTheme clears them because values resolved under the
     * previous theme would no longer match.
     */
    private final Map<Integer, Integer> m_colorMap = new ConcurrentHashMap<>();
    /**
     * Theme id recorded in onCreate; onResume compares it with getThemeId to decide whether to
     * recreate.
     */
    private int m_lastSetTheme;
    /**
     * Legacy-menu setting recorded in onCreate; onResume recreates the screen when it has changed.
     */
    private boolean m_lastShowLegacyMenu;
    /**
     * Per-screen privacy override. Null means privacyMode falls back to the persistent setting.
     */
    private Boolean m_privacyMode;
    private String m_lastSetThemeOverlays = "";
    /**
     * Snapshot of the persistent privacy setting. When the setting differs from it, onCreate and
     * onResume replace the override with the new setting.
     */
    private boolean m_privacyModeFromConfig;
    private RoRwSwitchLogic m_roRwSwitchLogic;

    /**
     * Both flags come from the launch extras "open_in_root" and "atws.activity.transparent" and
     * default to false.
     */
    private boolean m_openInRoot;
    private boolean m_transparent;

    private BaseActivityLogic m_logic;
    private boolean m_logicDestroyed;
    /**
     * Guards onActivityResult against a nested call while a result is being processed.
     */
    private boolean m_onActivityResultEntered;
    private FeedbackLogic m_feedbackLogic;
    /**
     * Read by canShowBottomOrInsertTitleNavMenu, so this flag and m_featureWindowTitleInsertion
     * must be set before setContentView.
     */
    private boolean m_featureFullscreen = false;
    private boolean m_featureWindowTitleInsertion = true;
    private TwsCollapsingLayout m_twsToolbarCollapser;
    /**
     * Filled by initializeTwsToolbar with zero, one or two toolbars. The first entry is the one
     * getTwsToolbar returns.
     */
    private final ArrayList<TwsToolbar> m_twsToolbar = new ArrayList<>(); // Top toolbar

    /**
     * Toggles registered through setupPrivacyMode that are not in any toolbar. togglePrivacyMode
     * keeps their checked state in step with the toolbar toggles.
     */
    private ArrayList<CheckableImageView> m_privacyModeExtraToggles = new ArrayList<>();

    /**
     * Consulted only by the three-argument startActivityForResult, and only while
     * debounceActivityIntents returns true.
     */
    private final DebouncedIntentManager m_intentManager = new DebouncedIntentManager();

    /**
     * Set in onStop and cleared in onResumeGuarded. When picture-in-picture ends, it tells a
     * dismiss (already stopped) from an expand.
     */
    private boolean m_PiPmodeClosed;
    private final ActivityStateMask m_states = new ActivityStateMask(this);
    /**
     * Shared by every instance through allowedToShow. onCreate and onResume set it back to true
     * after their own checks, so a false value only affects checks made before that reset.
     */
    public static boolean s_allowedToShow = true;

    public static class LifecycleListener {
    }

    @Override
    public void finalize() throws Throwable {
        // Pairs with the increment at the end of onCreate to keep s_map's count of live instances.
        updateCounterAndLog(false);
        super.finalize();
    }

    public boolean isPausedOrDestroyed() {
        return states().isPaused() || states().isDestroyed();
    }

    /**
     * Returns null before setContentView; the search covers only the content root, not the nav
     * menu wrapper.
     */
    public View findViewByIdFromContentRoot(int id) {
        View v;
        if (m_contentView == null) {
            v = null;
        } else {
            v = m_contentView.findViewById(id);
        }
        return v;
    }

    @Override
    public void finish() {
        logState("finish()");
        // The state mask is marked finished before super.finish runs.
        m_states.setFinished();
        super.finish();
    }

    @Override
    public Integer getColorFromCache(int id) {
        return m_colorMap.get(id);
    }

    @Override
    public Contract getOptionalInfo() {
        return m_csParcelable;
    }

    /**
     * Created on first use. onDestroy drops it, so a call after destroy builds a fresh instance.
     */
    public FeedbackLogic getOrCreateFeedbackLogic() {
        if (m_feedbackLogic == null) {
            m_feedbackLogic = createFeedbackLogic();
        }
        return m_feedbackLogic;
    }

    public View.OnClickListener getSearchClickListener() {
        return (v) -> startSearch();
    }

    @Override
    public BaseSubscription<? extends Activity> getSubscription() {
        // Default placeholder subscription; ActivityInterface forwards this value to the logic.
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    public TelemetryAppComponent getTelemetryAppComponent() {
        return TelemetryAppComponent.Empty;
    }

    public int getThemeId() {
        return ThemeUtils.resolveThemeResId(this);
    }

    public TwsToolbar getTwsToolbar() {
        // With a collapsing header this is the source toolbar; null when no toolbar was found.
        return m_twsToolbar.isEmpty() ? null : m_twsToolbar.get(0);
    }

    public TwsCollapsingLayout getTwsToolbarCollapser() {
        return m_twsToolbarCollapser;
    }

    public List<TwsToolbar> getTwsToolbars() {
        return m_twsToolbar;
    }

    public boolean hasBulletins() {
        // False when no logic exists; otherwise reports whether the logic's sidebar is open.
        return m_logic == null ? false : m_logic.isSidebarOpen();
    }

    public void hidePaperDisclaimerDialogIfNeeded() {
        // Dismisses only a dialog that is showing while a secondary login is pending, then forgets
        // it.
        if (m_paperAccountDisclaimerDialog != null
                && m_paperAccountDisclaimerDialog.isShowing()
                && control.Control.getInstance().isSecondaryLoginPending()) {

            m_paperAccountDisclaimerDialog.dismiss();
            m_paperAccountDisclaimerDialog = null;
        }
    }

    /**
     * Calls requestSubscribe on the subscription under this activity's key; does nothing when none
     * is found.
     */
    public void ignoreSubscribeRequest() {
        T subscription = locateSubscription();
        if (subscription != null) {
            subscription.requestSubscribe();
        }
    }

    public void cleanUpOnCollapse(boolean isCleanUpForResumed) {
        T subscription = locateSubscription();
        if (subscription != null) {
            subscription.collapse(isCleanUpForResumed);
        }
    }

    public boolean collapsingToActivity() {
        return CollapseManager.getInstance().isCollapsingTo(this);
    }

    public boolean inPortraitNow() {
        Configuration configuration = getResources().getConfiguration();
        return configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public boolean installFifthClick() {
        return TwsPersistentSettings.instance != null && TwsPersistentSettings.instance.isDebugKeys();
    }

    public boolean isSmsToLorvaViaBottomSheetDisplaying(Runnable onCloseCallback) {
        return SMSToLorvaViaBottomSheet.Companion.isDisplaying(getSupportFragmentManager(), onCloseCallback);
    }

    @Override
    public boolean isCollapsing() {
        return CollapseManager.getInstance().isCollapsing();
    }

    public boolean isFeatureBottomNavMenu() {
        return NavigationDrawerHelper.isBottomNavEnabled(this);
    }

    public void isFeatureWindowTitle(boolean displayWindowTitle) {
        m_featureWindowTitleInsertion = displayWindowTitle;
    }

    public boolean isTransparent() {
        return m_transparent;
    }

    /**
     * The key is built on first use, so this works before onCreate reads the intent counter. It
     * returns whatever SubscriptionManager holds, cast to T.
     */
    public T locateSubscription() {
        if (m_subscriptionKey == null) {
            m_subscriptionKey = createSubscriptionKey();
        }
        return locateSubscription(m_subscriptionKey);
    }

    /**
     * Called on pause and resume. The memory line is always logged, but the toast appears only
     * once DeviceInfo is initialized.
     */
    public void logMemory(String text) {
        String msg = DeviceInfo.logMemory(text);
        if (DeviceInfo.initialized) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public void logState(String msg) {
        String s = ACTIVITY_STATE_PREFIX + "(" + this + ")." + msg;
        // The app logger is used once TwsApp is initialized; earlier messages go to Android's log
        // under the tag "aTws".
        if (TwsApp.isInitialized()) {
            CommonUtils2.logMessageWithFlag(s, true);
        } else {
            Log.i("aTws", s);
        }
    }

    public void moveVideoTaskToFrontIfNeeded() {
        Intent intent = getIntent();
        // Only launches carrying the video-task extra bring the picture-in-picture task to the
        // front.
        boolean startedFromVideo = intent.getBooleanExtra("atws.activity.video.extra_started_from_video_task", false);
        if (startedFromVideo) {
            PipUtil.bringPipTaskToFront();
        }
    }

    public NavMenuBase navigationDrawer() {
        // Null before onCreate creates the logic, or when creation was refused.
        return m_logic != null ? m_logic.getNavMenu() : null;
    }

    public List<View> notificationViewsOutsideToolbar() {
        // Default is empty. updateIconsVisibility uses these views only when the screen has no
        // toolbar.
        return new ArrayList<>();
    }

    public void notifyOrderSubmit(String str) {
        showOrderSubmitSnackbar(str);
    }

    // do not override - override onActivityResultGuarded()
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A nested call while the flag is set is logged and ignored. The built-in cases run first:
        // order-submit snackbar or bottom-nav refresh. Then the guarded hook runs, then super, and
        // the flag is cleared last.
        if (m_onActivityResultEntered) {
            CommonUtils2.logWarning("invalid onActivityResult() call - children of BaseActivity should override onActivityResultGuarded() only");
            return;
        }
        m_onActivityResultEntered = true;
        logState("onActivityResult()");

        if (requestCode == RequestCodes.ORDER_SUBMIT && resultCode == Activity.RESULT_OK) {
            // RESULT_OK for ORDER_SUBMIT is expected to carry a data intent; a null one would fail
            // here.
            showOrderSubmitSnackbar(data.getStringExtra(ORDER_SUBMIT_EXTRA));
        } else if (requestCode == RequestCodes.BOTTOM_NAVIGATION_EDITOR && resultCode == Activity.RESULT_OK) {
            refreshBottomNavMenuIfNeeded();
        }

        onActivityResultGuarded(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        m_onActivityResultEntered = false;
    }

    /**
     * Overrides should call super so feedback results still reach FeedbackLogic.
     */
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        getOrCreateFeedbackLogic().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        logState("onAttachFragment() " + fragment);
        super.onAttachFragment(fragment);
    }

    @Override
    public void onAttachedToWindow() {
        logState("onAttachedToWindow()");
        super.onAttachedToWindow();
    }

    @Override
    public void onBulletinsUpdated(BulletinsMessageHandler bulletinsHandler) {
        updateIconsVisibility(this);
    }

    /**
     * Registers a one-shot layout listener that removes itself on first call. onLayoutChanged
     * therefore fires once, after the first layout following the change, and only when
     * allowOnLayoutChanged is true and a content view exists.
     */
    public void onConfigurationChangeGuarded(Configuration newConfig) {
        if (allowOnLayoutChanged()) {
            final View v = contentView();
            if (v != null) {
                v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        v.removeOnLayoutChangeListener(this);
                        onLayoutChanged(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                    }
                });
            }
        }
    }

    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
        logState("onConfigurationChanged()");

        // super runs first in every case; only the subclass hook is skipped when showing is not
        // allowed.
        super.onConfigurationChanged(newConfig);

        if (allowedToShow()) {
            onConfigurationChangeGuarded(newConfig);
        } else {
            CommonUtils2.logMessageWithFlag("onConfiguartionChanged is ignored since allowedToShow() is false", true);
        }
    }

    /**
     * Theme and manifest title are applied before super.onCreate. The create checks follow:
     * allowedToCreate(true), then RootActivity.onFinish. Both passing leads to creating the logic
     * and calling onCreateGuarded. A refusal by RootActivity shows the screens-limit toast and
     * finishes. A refusal by allowedToCreate finishes, restarting the app when allowed and this is
     * the login root. An InflateException shows a low-memory alert and finishes. Any other
     * Throwable is only logged. The instance counter is bumped in every case.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        LoginState.prepare(this);
        PackageManager pm = getPackageManager();
        try {
            ActivityInfo ai = pm.getActivityInfo(getComponentName(), 0);
            // A labelRes of 0 means the manifest gives no label resource, and the default title is
            // kept. No toolbar exists yet, so only the window title changes here.
            if (ai.labelRes != 0) {
                setTitle(ai.labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            CommonUtils2.logErrorWithCause("Activity title resolution failed.", e);
        }
        // The theme must be set before super.onCreate, since views and fragments restored there
        // are inflated with it.
        if (supportsTheming()) {
            m_lastSetTheme = getThemeId();
            m_lastSetThemeOverlays = ThemeUtils.getOverlayCode();
            setTheme(m_lastSetTheme);
        }

        // save for later use in onResume()
        m_lastShowLegacyMenu = TwsPersistentSettings.instance.isShowLegacyMenu();

        logState("onCreate(" + (savedInstanceState == null ? "null" : "savedInstanceState") + ")");
        try {
            preOnCreateGuarded(savedInstanceState);

            Bundle data = getIntent().getExtras();
            if (data != null && data.containsKey("atws.contractdetails.data")) {
                m_csParcelable = Contract.fromBundle(data);
            }

            final boolean allowedToCreate = allowedToCreate(true);
            boolean rootAllowed = false;
            if (allowedToCreate) {
                // Evaluated only when creation is allowed; a false result leads to the
                // screens-limit branch below.
                rootAllowed = RootActivity.onFinish(this);
            }
            if (allowedToCreate && rootAllowed) {
                m_states.onCreate();
            }

            // super.onCreate runs in every branch, because Android requires it even for an
            // activity that finishes at once.
            super.onCreate(savedInstanceState);

            if (allowedToCreate) {
                if (rootAllowed) {
                    Intent intent = getIntent();
                    Bundle launchBundle = (intent != null) ? intent.getExtras() : null;
                    if (launchBundle != null) {
                        m_transparent = launchBundle.getBoolean("atws.activity.transparent", false);
                        m_openInRoot = launchBundle.getBoolean("open_in_root", false);
                    }
                    // Logic is created before onCreateGuarded because setContentView, called from
                    // that hook, needs it to attach the nav menu in wrapContentPanelIfNeeded.
                    m_logic = createBaseActivityLogic(createActivityInterface());
                    m_roRwSwitchLogic = createRoRwSwitchLogic();

                    logState("onCreateGuarded()");
                    onCreateGuarded(savedInstanceState);

                    // These steps follow onCreateGuarded because the toolbars and navigation views
                    // exist only after setContentView.
                    setupImportanceForAutofill();
                    setupNavigationViewClickListener();
                    initImpactTradeLaunchpadFAB(R.id.tradeLaunchpadFAB);
                    // Registration is tried while BaseUIUtil.initialized is false. A failure sets
                    // it true, so neither this nor onFifthClick retries.
                    if (!BaseUIUtil.initialized) {
                        try {
                            PrivateHotKeyManager.register(this);
                        } catch (Exception e) {
                            // don't initialize again
                            BaseUIUtil.initialized = true;
                            CommonUtils2.logErrorWithCause("PrivateHotKeyManager access error: " + e, e);
                        }
                    }

                    // Example: saved config true while the current setting is false; they differ,
                    // so the saved override is dropped and both fields become false. When they
                    // match, the saved PRIVACY_MODE override is restored, falling back to the
                    // setting.
                    if (savedInstanceState != null) {
                        m_privacyModeFromConfig = savedInstanceState.getBoolean(PRIVACY_MODE_FROM_CONFIG, TwsPersistentSettings.instance.isPrivacyMode());
                        if (m_privacyModeFromConfig != TwsPersistentSettings.instance.isPrivacyMode()) {
                            m_privacyMode = TwsPersistentSettings.instance.isPrivacyMode();
                            m_privacyModeFromConfig = m_privacyMode;
                        } else {
                            m_privacyMode = savedInstanceState.getBoolean(PRIVACY_MODE, TwsPersistentSettings.instance.isPrivacyMode());
                        }
                    } else {
                        m_privacyModeFromConfig = TwsPersistentSettings.instance.isPrivacyMode();
                        m_privacyMode = m_privacyModeFromConfig;
                    }
                    // The survey is offered only on a fresh create, not when the screen is
                    // recreated from saved state.
                    if (savedInstanceState == null && canShowNavigationCes()) {
                        CesConfigManager.INSTANCE.showSurveyIfEligible(getSupportFragmentManager());
                    }
                } else {
                    showScreensLimitReached();
                    finish();
                }
            } else {
                if (!isCollapsing()) {
                    CommonUtils2.logWarning("onCreate: not allowed to create: " + this);
                }
                // When restarting is allowed, the activity finishes and, if it is the login root,
                // restarts the app; otherwise the finishedOnIncorrectStartup hook runs. When
                // restarting is not allowed, any pending collapse is cleaned up and the activity
                // is force-finished.
                if (CrashHandler.isRestartAllowed()) {
                    finish();
                    // on a startup (first activity) - restart the app
                    if (CollapseManager.isRootActivity(this, LoginSubscription.loginActivityClass())) {
                        CrashHandler.restartApp(true);
                    } else {
                        finishedOnIncorrectStartup();
                    }
                } else {
                    cleanUpOnCollapseIfNeeded(true);
                    AppUiUtil.finishForced(this);
                }
            }
            s_allowedToShow = true;

            // A CLEAR_TOP launch removes the other subscriptions that SubscriptionManager treats
            // as related to this key.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                CommonUtils2.logMessageWithFlag("BaseActivity.onCreate with FLAG_ACTIVITY_CLEAR_TOP. destroying all other SameClassSubscriptions on " + this, true);
                SubscriptionManager.removeRelated(createSubscriptionKey());
            }
        } catch (InflateException e) {
            Log.e("aTws", "Low memory : " + e, e);
            BaseUIUtil.createAlertBuilder(this)
                    .setTitle("Error")
                    .setMessage("Low memory. Please restart application.")
                    .create()
                    .show();
            finish();
        } catch (Throwable t) {
            Log.e("aTws", "Error in onCreate() on " + this + " : " + t, t);
        }

        // Runs after the try block, so it counts instances whose creation failed or was refused
        // too, matching the decrement in finalize.
        updateCounterAndLog(true);
    }

    /**
     * Subclasses set their layout here through setContentView; m_logic already exists at this
     * point.
     */
    public abstract void onCreateGuarded(Bundle savedInstanceState);

    public void preOnCreateGuarded(Bundle savedInstanceState) {
        //stub
    }

    /**
     * The logic builds the dialog first. The id-93 result is remembered even when null. Id 82
     * falls back to a page configuration dialog with a dark or light bottom-sheet style, but only
     * for ConfigMenuHost screens. Anything still unbuilt goes to super.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        Dialog result = null;
        if (m_logic != null) {
            result = m_logic.createDialogWithArgs(id, args);
            // paper account disclaimer dialog
            if (id == 93) {
                m_paperAccountDisclaimerDialog = result;
            }
        }
        // page configuration dialog
        if (result == null && id == 82 && this instanceof ConfigMenuHost) {
            result = new g0.PageConfigDialog(this, (ConfigMenuHost) this, ((ConfigMenuHost) this).supportsBottomSheetConfigMenu(),
                    ThemeUtils.isDarkMode(this) ? R.style.TwsBottomSheetConfigDialogDark : R.style.TwsBottomSheetConfigDialog);
        }
        return result == null ? super.onCreateDialog(id, args) : result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Config-menu screens open dialog 82 instead of an options menu; returning false tells
        // Android not to show a menu.
        if (this instanceof ConfigMenuHost) {
            // page configuration dialog
            showDialog(82);
            return false;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    /**
     * super runs first. The state mask is then marked destroyed, the logic is torn down (a no-op
     * if onPause already did it), the feedback logic is dropped and EditText cursors in the
     * content view are disabled.
     */
    @Override
    public void onDestroy() {
        logState("onDestroy()");
        super.onDestroy();
        m_states.onDestroy();
        onDestroyLogic();
        m_feedbackLogic = null;
        if (m_contentView != null) {
            BaseUIUtil.disableEditTextCursor(m_contentView);
        }
    }

    @Override
    public void onFifthClick() {
        // Opens the hotkey manager only while BaseUIUtil.initialized is false; any failure sets it
        // true so later clicks do nothing.
        if (!BaseUIUtil.initialized) {
            try {
                PrivateHotKeyManager.open(this);
            } catch (Exception e) {
                // don't initialize again
                BaseUIUtil.initialized = true;
                CommonUtils2.logErrorWithCause("PrivateHotKeyManager access error: " + e, e);
            }
        }
    }

    @Override
    public void onFyisUpdated() {
        updateIconsVisibility(this);
    }

    @Override
    public void onInNutshellFyiCountUpdated() {
        // Update navigation drawer and toolbar navigation view
        runOnUiThread(() -> {
            updateNavigationDrawerElements(BaseActivity.this);
            updateToolbarNavigationView(BaseActivity.this);
        });
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        // Returning true marks the key consumed, so super never sees a refused back press.
        if (!isKeyDownAllowed(keyCode, this, this, navigationDrawer())) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, KeyEvent event) {
        // Every key-up goes to the logic's hotkey handling before normal dispatch.
        if (m_logic != null) {
            m_logic.handleHotKey(event);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onLowMemory() {
        logState("onLowMemory()");
        super.onLowMemory();
    }

    public void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // STUB
    }

    /**
     * A NavigationListener screen receives the task and runs it when it navigates away; any other
     * screen runs it at once, which calls the logic's onNavMenuClosed.
     */
    public void onNavMenuClick(View currentActiveNavMenuButton) {
        if (this instanceof NavigationListener) {
            ((NavigationListener) this).navigateAway(m_navMenuTask);
        } else {
            m_navMenuTask.run();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        logState("onNewIntent()");
        // super.onNewIntent always runs; only the subclass hook depends on allowedToShow.
        super.onNewIntent(intent);
        if (allowedToShow()) {
            onNewIntentGuarded(intent);
        } else {
            CommonUtils2.logMessageWithFlag("onNewIntent is ignored since allowedToShow() is false", true);
        }
    }

    public void onNewIntentGuarded(Intent intent) {
        // STUB
    }

    /**
     * Default path when no paper-account disclaimer is shown: the logic moves on to the feature
     * intro.
     */
    public void onNoPaperAccountDisclaimerDialogNeeded(BaseActivityLogic logic) {
        logic.handleFeatureIntro(this);
    }

    @Override
    public void onPageConfigMenuClick(View v) {
        // The hook runs before dialog 82 opens.
        beforeThreeDotMenuAction();
        showDialog(82);
    }

    /**
     * While FLAG_SECURE is set, Android keeps the window out of screenshots and the recent-apps
     * preview. The logic's onDestroy runs on every pause. A non-finishing pause saves state into a
     * throwaway bundle, so the save hooks and the logic's onStop run even if the system never
     * calls onSaveInstanceState. A finishing pause tears the logic down at once instead of waiting
     * for onDestroy.
     */
    @Override
    public void onPause() {
        // FLAG_SECURE is set while paused and cleared again in onResume
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        logState("onPause(isFinishing=" + isFinishing() + ")");
        m_states.onPause();
        if (m_logic != null) {
            m_logic.onDestroy();
        }
        if (!isFinishing()) {
            saveInstanceStateInt(new Bundle());
        }

        RootActivity.restore();

        super.onPause();

        logMemory("pause");

        if (isFinishing()) {
            onDestroyLogic();
        }

    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        // Entering picture-in-picture does nothing here. Leaving it after onStop counts as a
        // dismiss; leaving it before counts as an expand.
        if (m_PiPmodeClosed && !isInPictureInPictureMode) {
            onPipModeCloseWithDismiss();
        } else if (!m_PiPmodeClosed && !isInPictureInPictureMode) {
            onPipModeCloseWithExpand();
        }
    }

    public void onPipModeCloseWithDismiss() {
        // stub
    }

    public void onPipModeCloseWithExpand() {
        // stub
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // The logic checks run after the resume has fully completed, and any feedback queued
        // earlier is sent then.
        if (m_logic != null) {
            m_logic.onResumeCheck();
        }
        getOrCreateFeedbackLogic().sendPendingFeedback();
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        if (m_logic != null) {
            m_logic.onDialogPrepared(id, dialog, args);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the storage request is handled here. A denial resets the rationale flag and shows a
        // toast, and the subclass hook gets the result either way. Other codes go to super.
        if (requestCode == PermissionsManager.STORAGE_DIALOG_REQUEST_CODE) {
            boolean permsGranted = PermissionsManager.areStoragePermissionsGranted(permissions, grantResults);
            if (!permsGranted) {
                PermissionsManager.setStorageRationaleAccepted(false);
                Toast.makeText(this,
                        AndroidResources.getString(R.string.PERMISSIONS_WERE_NOT_GRANTED),
                        Toast.LENGTH_LONG).show();
            }
            onStoragePermissionsChanged(permsGranted);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onStoragePermissionsChanged(boolean permsGranted) {
        //stub
    }

    @Override
    public final void onRestoreInstanceState(Bundle instance) {
        logState("onRestoreInstanceState()");
        super.onRestoreInstanceState(instance);
        // super always restores the views; the guarded hook runs only when allowedToCreate(false)
        // passes.
        if (allowedToCreate(false)) {
            onRestoreInstanceStateGuarded(instance);
        } else {
            if (!isCollapsing()) {
                CommonUtils2.logWarning("restoreInstanceStateInt: not allowed to create: " + this);
            }
        }
    }

    /**
     * Overrides should call super so the feedback UI state is restored.
     */
    public void onRestoreInstanceStateGuarded(Bundle state) {
        getOrCreateFeedbackLogic().restoreFeedbackUi(state);
    }

    /**
     * Layout direction comes from LoginState, and the secure flag set in onPause is cleared.
     * Example: the theme or overlay code differs from the values saved in onCreate, so the theme
     * preference is applied and the screen recreated; NavMenuBlankActivity is excluded. A changed
     * legacy-menu setting also recreates it. recreate does not return early, so the checks below
     * still run. If showing is not allowed, the screen is collapsed and force-finished.
     */
    @Override
    public final void onResume() {
        this.getWindow().getDecorView().setLayoutDirection(LoginState.layoutDirection());

        // FLAG_SECURE was set in onPause
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

        m_states.onResume();
        logState("onResume()");
        // log memory with toasted message
        logMemory("resume");
        super.onResume();

        if (supportsTheming() && (m_lastSetTheme != getThemeId()
                || !m_lastSetThemeOverlays.equals(ThemeUtils.getOverlayCode()))
                && !(this instanceof NavMenuBlankActivity)) {
            AppSettingsLogic.applyThemePreference(this);
            recreate();
        } else if (m_lastShowLegacyMenu != TwsPersistentSettings.instance.isShowLegacyMenu()) {
            recreate();
        }

        if (allowedToShow()) {
            onResumeGuarded();
            RootActivity.onActivityResumed(this);
        } else {
            if (!isCollapsing()) {
                CommonUtils2.logWarning("onResume: not allowed to show: " + this);
            }
            cleanUpOnCollapseIfNeeded(false);
            AppUiUtil.finishForced(this);
        }

        s_allowedToShow = true;
        // A persistent privacy setting changed elsewhere replaces this screen's override, and the
        // toggles and privacy-aware text views are then refreshed.
        if (m_privacyModeFromConfig != TwsPersistentSettings.instance.isPrivacyMode()) {
            m_privacyModeFromConfig = TwsPersistentSettings.instance.isPrivacyMode();
            m_privacyMode = m_privacyModeFromConfig;
        }
        setupPrivacyMode();
        PrivacyModeTextView.sendBroadcast(this);
    }

    public void onResumeGuarded() {
        if (m_logic != null) {
            m_logic.onResume();
        }
        // Clearing the flag here means a picture-in-picture exit before the next onStop is treated
        // as an expand.
        m_PiPmodeClosed = false;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // The state mask is marked first, so a later back press and onDestroyLogic both see that
        // state was saved.
        m_states.onSaveInstanceState();
        logState("onSaveInstanceState()");
        saveInstanceStateInt(outState);
        addFakeValue(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Overrides should call super so the feedback state is saved.
     */
    public void onSaveInstanceStateGuarded(Bundle outState) {
        getOrCreateFeedbackLogic().saveFeedbackState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle, PersistableBundle outPersistentState) {
        logState("onSaveInstanceState()");
        super.onSaveInstanceState(outBundle, outPersistentState);
    }

    @Override
    public void onStart() {
        logState("onStart()");
        super.onStart();
        // Runs on every start, so toolbars rebuilt since the last start get their search
        // listeners.
        setupSearchClickListener();
        getOrCreateFeedbackLogic().scheduleFeedbackPrompt();
    }

    @Override
    public void onStop() {
        logState("onStop() saved=" + states().isSaveInstanceState());
        // Marks the activity stopped for the picture-in-picture check in
        // onPictureInPictureModeChanged.
        m_PiPmodeClosed = true;
        super.onStop();
    }

    @Override
    public void onTrimMemory(int level) {
        logState("onTrimMemory(level=" + level + ") states=" + states());
        super.onTrimMemory(level);
    }

    @Override
    public void onTwsPushUpdated() {
        updateIconsVisibility(this);
    }

    @Override
    public void onUserLeaveHint() {
        logState("onUserLeaveHint()");
        super.onUserLeaveHint();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (supportsCQEPendingTasks() && hasFocus) {
            showCqeBottomSheet();
        }
    }

    public void onConfigMenuDismissed() {
        // STUB for callback
    }

    public boolean openInRoot() {
        return m_openInRoot;
    }

    /**
     * Goes through the overridden startActivity, so the intent gets a request counter. setFlags
     * replaces any flags the builder set with CLEAR_TOP alone.
     */
    public void orderSubmitSnackbarAction() {
        Intent portfolioIntent = new OrdersTradesIntentBuilder(OrdersTradesPageType.ORDERS).setOpenInRoot(false).setSecondaryOption(false).buildIntent(this);
        portfolioIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(portfolioIntent);
    }

    public void passActivityResult(final CollapseManager.CollapseTarget collapseTarget) {
        throw null;
    }

    @Override
    public boolean privacyMode() {
        return CommonUtils2.booleanOrDefault(m_privacyMode, TwsPersistentSettings.instance.isPrivacyMode());
    }

    @Override
    public void privacyMode(boolean enabled) {
        m_privacyMode = enabled;
    }

    public void privacyModeFromConfig(boolean config) {
        m_privacyModeFromConfig = config;
    }

    /**
     * Builds a new list on each call from the toolbars' privacy toggles, skipping null toolbars
     * and toggles.
     */
    public List<CheckableImageView> privacyModeToggles() {
        List<CheckableImageView> privacyModeToggles = new ArrayList<>();
        for (TwsToolbar toolbar : m_twsToolbar) {
            if (toolbar != null) {
                CheckableImageView pipToggle = toolbar.getPrivacyModeToggleView();
                if (pipToggle != null) {
                    privacyModeToggles.add(pipToggle);
                }
            }
        }
        return privacyModeToggles;
    }

    /**
     * Removes every added fragment in one transaction; commit schedules it rather than running it
     * at once.
     */
    public void removeAllFragments() {
        FragmentManager fm = getSupportFragmentManager();

        List<Fragment> fragments = fm.getFragments();
        if (fragments == null) {
            return;
        }

        FragmentTransaction transaction = fm.beginTransaction();
        for (Fragment f : fragments) {
            if (f != null && f.isAdded()) {
                CommonUtils2.logMessage(" removing fragment: " + f);
                transaction.remove(f);
            }
        }
        transaction.commit();
    }

    /**
     * A fresh counter gives the new instance a different subscription key from the finishing one.
     * Because the counter is already present, the startActivity override keeps it.
     */
    public void restartActivity() {
        Intent intent = getIntent();
        // re-create new request counter
        intent.putExtra("atws.intent.counter", AsyncActivityHost.nextRequestId());
        finish();
        startActivity(intent);
    }

    @Override
    public void saveColorToCache(int id, int color) {
        m_colorMap.put(id, color);
    }

    /**
     * Called from onSaveInstanceState and from non-finishing pauses. The order is: root restore,
     * guarded save hook, logic onStop, then privacy values. PRIVACY_MODE is written only for a
     * non-null override, so a restore without it falls back to the persistent setting.
     */
    public void saveInstanceStateInt(Bundle outState) {
        if (allowedToCreate(false)) {
            RootActivity.restoreOnLaunch();
            onSaveInstanceStateGuarded(outState);
            if (m_logic != null) {
                m_logic.onStop();
            }
            outState.putBoolean(PRIVACY_MODE_FROM_CONFIG, m_privacyModeFromConfig);
            if (m_privacyMode != null) {
                outState.putBoolean(PRIVACY_MODE, m_privacyMode);
            }
        } else {
            if (!isCollapsing()) {
                CommonUtils2.logWarning("saveInstanceStateInt: not allowed to create: " + this);
            }
        }
    }

    @Override
    public AtwsPlatform service() {
        // Falls back to the platform singleton when no logic exists.
        return m_logic != null ? m_logic.service() : AtwsPlatform.getInstance();
    }

    public ServiceReadyDeferrer serviceHelper() {
        return m_logic != null ? m_logic.serviceHelper() : null;
    }

    /**
     * Impact screens show feedback whenever allowFeedback allows it. Other screens also hide it
     * when page config items exist and the config icon is in the decor view, so the two icons
     * never show together.
     */
    @Override
    public boolean showFeedbackButton() {
        if (AllowedFeatures.isImpact()) {
            return allowFeedback();
        } else {
            boolean hasConfigItem = DialogFactory.hasConfigItems(this) && VerticalEllipsisForConfig.getConfigIcon(getWindow().getDecorView()) != null;
            return allowFeedback() && !hasConfigItem;
        }
    }

    @Override
    public void showFullscreenDialog(AppCompatDialogFragment fragment) {
        // The fragment is placed over android.R.id.content and added to the back stack, so back
        // removes it.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(android.R.id.content, fragment).addToBackStack(null).commit();
    }

    @Override
    public void showPaperAccountDisclaimerDialogIfNeeded() {
        // Nothing happens without logic. When showLoginIfNeeded returns false, control passes to
        // onNoPaperAccountDisclaimerDialogNeeded.
        if (m_logic != null && !m_logic.showLoginIfNeeded(this)) {
            onNoPaperAccountDisclaimerDialogNeeded(m_logic);
        }
    }

    public void showSMSToLorvaViaBottomSheetIfNeeded(Runnable onCloseCallback) {
        SMSToLorvaViaBottomSheet.Companion.showIfNeeded(getSupportFragmentManager(), onCloseCallback);
    }

    public void showScreensLimitReached() {
        Toast.makeText(this, R.string.MAX_SCREENS_REACHED, Toast.LENGTH_LONG).show();
    }

    private boolean useNarrowScreen() {
        // True only on a large tablet for a screen that does not support wide layouts; it selects
        // the max-width root layouts.
        return !supportsWideScreen() && BaseUIUtil.isLargeTablet(this);
    }

    public boolean allowOnLayoutChanged() {
        return false;
    }

    @Override
    public void checkFeatureIntro() {
        // The FYI check comes first; the feature intro appears only when no FYI was shown.
        boolean shown = displayIBotIfNeeded();
        if (!shown) {
            FeatureIntroManager.instance.showIntroIfNeeded(this, getIntent());
        }
    }

    public void collapseTo(final Class activityClass) {
        collapseTo(activityClass, null);
    }

    public void collapseTo(final Class activityClass, ActivityVisibilityListener activityListener) {
        // The listener, which may be null, is passed to CollapseManager for the collapse to this
        // activity class.
        CollapseManager.getInstance().collapseToActivityWithCallback(this, activityClass, activityListener);
    }

    public void onDestroyGuarded() {
        //stub
    }

    public void applyConfigIconVisibility() {
        // The config icon shows only for ConfigMenuHost screens that report config items.
        boolean show = this instanceof ConfigMenuHost && ((ConfigMenuHost) this).configItemsPresent();
        VerticalEllipsisForConfig.showHidePageConfigurationIcon(getWindow().getDecorView(), show);
    }

    public boolean bindToLoginSubscription() {
        return true;
    }

    public boolean canShowBottomOrInsertTitleNavMenu() {
        // Example: fullscreen always gives false. Window title off with bottom nav on gives true,
        // so the root layout is still inflated.
        return !m_featureFullscreen && (m_featureWindowTitleInsertion || isFeatureBottomNavMenu());
    }

    // this method - base creator of RoRwSwitchLogic. Inherit and override it in child,
    // if you want to implement custom switch
    public RoRwSwitchLogic createRoRwSwitchLogic() {
        return new RoRwSwitchLogic(this);
    }

    /**
     * Creates the subscription key from the class name and the intent's request counter.
     */
    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        // The counter is -1 when the intent carries none. Example: an activity started through
        // startActivity with counter 7 gets a key of its class name and 7; one launched without a
        // counter gets the class-name-only key. The key is cached, so a later setIntent does not
        // change it.
        if (m_subscriptionKey == null) {
            int requestCounter = getIntent().getIntExtra("atws.intent.counter", -1);
            String key = getClass().getName();
            if (requestCounter == -1) {
                m_subscriptionKey = new BaseSubscription.SubscriptionKey(key);
            } else {
                m_subscriptionKey = new BaseSubscription.SubscriptionKey(key, requestCounter);
            }
        }

        return m_subscriptionKey;
    }

    public View contentView() {
        return m_contentView;
    }

    @Override
    public Activity activity() {
        return this;
    }

    /**
     * The default ignores the flag. onCreate passes true, while restore and save pass false, so
     * overrides can treat the two cases differently.
     */
    public boolean allowedToCreate(boolean acceptSavedInstanceState) {
        return allowedToShow();
    }

    public boolean allowedToShow() {
        // Needs both the shared flag and no collapse-all block for this activity.
        return s_allowedToShow && !AppUiUtil.isCollapseAllBlocked(this);
    }

    public boolean allowShowNavMenu() {
        // The nav menu is attached in wrapContentPanelIfNeeded only on Impact or when the legacy
        // menu is on.
        return AllowedFeatures.isImpact() || TwsPersistentSettings.instance.isShowLegacyMenu();
    }

    public boolean allowSmsToLorvaViaAds() {
        return true;
    }

    public void beforeThreeDotMenuAction() {
        // Stub
    }

    public boolean canShowNavigationCes() {
        return true;
    }

    public int customTitleLayoutId() {
        return R.layout.window_title_default;
    }

    public boolean debounceActivityIntents() {
        return true;
    }

    public void dismissPageConfigurationDialog() {
        removeDialog(82);
    }

    public boolean displayIBotIfNeeded() {
        // True only when an FYI handler exists and its checkFyi shows something for this screen.
        FyiCounterHandler fyiCounterHandler = AppPlatformHolder.getSessionController().getConfigManager().getDialogHost().getFyiHandler();
        return fyiCounterHandler != null && fyiCounterHandler.checkFyi(this);
    }

    public List<View> feedbackViewsOutsideToolbar() {
        return new ArrayList<>();
    }

    @Override
    public View fifthClickView() {
        return null;
    }

    public void finishedOnIncorrectStartup() {
        //stub
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    public List<View> getFeedbackViews() {
        // Collects each toolbar's feedback view, skipping toolbars that have none.
        final List<View> fbViews = new ArrayList<>();
        for (TwsToolbar tb : getTwsToolbars()) {
            View v = tb.getFeedbackView();
            if (v != null) {
                fbViews.add(v);
            }
        }
        return fbViews;
    }

    public void initImpactTradeLaunchpadFAB(int resId) {
        //stub
    }

    @Override
    public BaseActivityLogic baseLogic() {
        return m_logic;
    }

    @Override
    public RoRwSwitchLogic roRwSwitchLogic() {
        // Throws until onCreate has created the logic; screens whose creation was refused never
        // get one.
        if (m_roRwSwitchLogic == null) {
            throw new IllegalStateException("RoRw switch logic was not initialized");
        }

        return m_roRwSwitchLogic;
    }

    public BaseActivityLogic.ActivityHost createActivityInterface() {
        return new ActivityInterface();
    }

    public BaseActivityLogic createBaseActivityLogic(BaseActivityLogic.ActivityHost activityHost) {
        // Impact builds get ImpactFeature; other builds get DefaultActivityHelper. Both take the
        // host returned by createActivityInterface.
        return AllowedFeatures.isImpact() ? new ImpactFeature(activityHost) : new DefaultActivityHelper(activityHost);
    }

    public boolean reportResumeToPlatform() {
        return true;
    }

    public void refreshBottomNavMenuIfNeeded() {
        //stub
    }

    public String screenNameForFeedback() {
        return null;
    }

    @Override
    public boolean allowFeatureIntro() {
        return true;
    }

    @Override
    public boolean showHeaderFyiButton() {
        return true;
    }

    public void setDarkTheme() {
        // Goes through the overridden setTheme, so the color cache is cleared and overlays are
        // reapplied.
        setTheme(R.style.Theme_AppCompat_NoActionBar);
    }

    /** Make the Activity fill the whole screen.
      * Should be called before setContentView() to put the Activity into fullscreen mode
      */
    public void setFeatureFullscreen() {
        // With the flag set, canShowBottomOrInsertTitleNavMenu returns false, so content is set
        // without the root layout or toolbar.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        m_featureFullscreen = true;
    }

    @Override
    public void setContentView(int resource) {
        // The window feature request must come before content is set, or Android rejects it.
        requestWindowFeatureNoTitle();
        m_contentView = createTwsContentView(resource);
        setContentViewDrawer(m_contentView);
    }

    // sets up the view in drawer
    public void setContentViewDrawer(View v) {
        // The wrapper, nav menu included, becomes the window content while m_contentView keeps the
        // unwrapped view.
        View contentView = wrapContentPanelIfNeeded(v);
        super.setContentView(contentView);
    }

    public void setRootContainerType(ContainerType containerType) {
        m_rootContainerType = containerType;
    }

    @Deprecated
    public void setFullscreen() {
        setFeatureFullscreen();
    }

    public Drawable setWindowBackground(int resId) {
        return setWindowBackground(resId, false);
    }

    /**
     * The image is decoded sampled to the screen size, then cropped to its aspect ratio; a
     * 1080x1920 screen gives about 0.5625. The original is recycled only when cropping returned a
     * new bitmap, because the drawable still uses the returned one. The white filter applies only
     * outside dark mode.
     */
    public Drawable setWindowBackground(int resId, boolean applyFilter) {
        // Before attempting to load bitmaps, make sure we know what size to scale it to
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        Bitmap bitmap = BaseUIUtil.decodeResourceSampled(getResources(), resId, dm.widthPixels, dm.heightPixels);

        // Make sure we have the correct aspect ratio for this screen
        Bitmap finalBitmap = BaseUIUtil.cropBitmapToRatio(bitmap, (double) dm.widthPixels / (double) dm.heightPixels);
        if (bitmap != finalBitmap) {
            bitmap.recycle();
        }
        BitmapDrawable drawable = new BitmapDrawable(getResources(), finalBitmap);
        if (applyFilter && !ThemeUtils.isDarkMode(this)) {
            drawable.setColorFilter(AndroidResources.getColor(R.color.lorvavia_white_bg_filter), PorterDuff.Mode.SRC_OVER);
        }
        getWindow().setBackgroundDrawable(drawable);
        return drawable;
    }

    @Override
    public void setupFeedbackListeners() {
        getOrCreateFeedbackLogic().attachFeedbackClickListeners();
    }

    public void setupNavigationViewClickListener() {
        for (TwsToolbar toolbar : m_twsToolbar) {
            if (toolbar == null) {
                continue;
            }
            View navigationView = toolbar.getNavigationView();
            // Listeners already set by the subclass are kept; only bare navigation views get
            // onNavMenuClick.
            if (navigationView != null && !navigationView.hasOnClickListeners()) {
                navigationView.setOnClickListener(this::onNavMenuClick);
            }
        }
    }

    public void setupPrivacyMode() {
        setupPrivacyMode(true);
    }

    /**
     * Applies the toggle setup to each toolbar toggle collected by privacyModeToggles.
     */
    public void setupPrivacyMode(boolean toggleBtnAvailable) {
        for (CheckableImageView toggle : privacyModeToggles()) {
            setupPrivacyMode(toggleBtnAvailable, toggle);
        }
    }

    /**
     * A toggle outside the toolbars is remembered once, so togglePrivacyMode updates it too.
     * Toggles show only when the persistent privacy feature is on and the caller allows the
     * button; the checked state follows this screen's effective privacy mode.
     */
    public void setupPrivacyMode(boolean toggleBtnAvailable, CheckableImageView toggle) {
        if (toggle != null) {
            if (!privacyModeToggles().contains(toggle) && !m_privacyModeExtraToggles.contains(toggle)) {
                m_privacyModeExtraToggles.add(toggle);
            }
            if (TwsPersistentSettings.instance.isPrivacyMode() && toggleBtnAvailable) {
                toggle.setChecked(privacyMode());
                toggle.setOnClickListener((v) -> togglePrivacyMode());
                toggle.setVisibility(View.VISIBLE);
            } else {
                toggle.setVisibility(View.GONE);
            }
        }
    }

    public void showCqeBottomSheet() {
        // Waits 500 ms, then checks focus and visibility again before showing any pending message.
        new Handler().postDelayed(() -> {
            if (hasWindowFocus() && states().isVisible()) {
                CqeMessage message = CqeManager.getInstance().getPendingMessage();
                if (message != null) {
                    showBottomSheet(message);
                }
            }
        }, 500L);
    }

    // displays tooltip when contentView is done layouting
    public void showTooltip(final Tooltip tooltip, final View anchor) {
        // The anchor must be non-null and the content view a FrameLayout. An anchor not yet laid
        // out gets a one-shot layout listener that shows the tooltip 500 ms after its first
        // layout.
        if (!supportsTooltips()) {
            CommonUtils2.logErrorMessage("Tooltips are not supported by screen");
        } else if (tooltip != null && anchor != null) {
            if (anchor.isLaidOut()) {
                tooltip.display((FrameLayout) contentView(), anchor);
            } else {
                final Handler handler = new Handler();

                anchor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    private void displayTooltip(Tooltip tooltip, View anchor) {
                        tooltip.display((FrameLayout) contentView(), anchor);
                    }

                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        handler.postDelayed(() -> displayTooltip(tooltip, anchor), 500L);
                        anchor.removeOnLayoutChangeListener(this);
                    }
                });
            }
        }
    }

    @Override
    public void showSnackBar(String messageId, String messageDetails, Pair<String, BiConsumer<Snackbar, View>> action) {
        ViewGroup snackBarView = snackBarView();

        // Without a content view nothing is shown. The action callback receives the snackbar
        // itself, so it can dismiss it.
        if (snackBarView != null) {
            // The detail line is appended only when StringUtils.isNotEmpty(messageDetails) returns
            // true; the span then covers everything after messageId, drawing that tail at 90%
            // size. With no tail the span is empty.
            String text = messageId + (StringUtils.isNotEmpty(messageDetails) ? ("\n" + messageDetails) : "");
            SpannableString spannable = new SpannableString(text);
            spannable.setSpan(new RelativeSizeSpan(0.9f),
                    messageId.length(),
                    spannable.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            Snackbar snackBar = Snackbar.make(snackBarView, spannable, Snackbar.LENGTH_LONG);

            if (action != null) {
                snackBar.setAction(action.first, v -> action.second.accept(snackBar, v));
            }

            snackBar.show();
        }
    }

    public ViewGroup snackBarView() {
        // Snackbars attach to the activity's content frame unless a subclass returns another
        // container.
        return findViewById(android.R.id.content);
    }

    @Override
    public void startActivity(Intent intent) {
        // An intent rejected by preStartActivityCheck is dropped without any error to the caller.
        if (preStartActivityCheck(intent)) {
            super.startActivity(intent);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (preStartActivityCheck(intent)) {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (preStartActivityCheck(intent)) {
            // A repeat of a recent intent is logged and skipped when debouncing is enabled.
            if (debounceActivityIntents() && m_intentManager.isDebounced(intent)) {
                CommonUtils2.logWarning("Skip startActivityForResult due to debounced intent for " + this + " and " + intent);
            } else {
                super.startActivityForResult(intent, requestCode, options);
            }
        }
    }

    public void startFeedbackForm(EmojIcon icon) {
        // The screen name may be null; the default returns null.
        getOrCreateFeedbackLogic().startFeedback(icon, screenNameForFeedback());
    }

    public void startSearch() {
        // Goes through the overridden startActivity, so the search intent gets a request counter.
        startActivity(SelectContractIntents.baseIntent(BaseActivity.this));
    }

    /**
     * Override this method in your activity to create FeedbackLogic instance
     */
    public FeedbackLogic createFeedbackLogic() {
        return new FeedbackLogic(this);
    }

    @Override
    public ActivityStateMask states() {
        return m_states;
    }

    public boolean subscribeOnResumeEvent() {
        return true;
    }

    public void tintStatusBar(int color, boolean lightStatusBar) {
        Window window = getWindow();

        // setStatusBarColor takes effect only with system bar backgrounds drawn and the
        // translucent status flag cleared.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        window.setStatusBarColor(color);

        View decorView = window.getDecorView();
        int statusBarVisibility = decorView.getSystemUiVisibility();
        // Light status bar adds the flag so icons turn dark; otherwise it is masked out and other
        // visibility bits are kept.
        if (lightStatusBar) {
            statusBarVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            statusBarVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(statusBarVisibility);
    }

    /**
     * Example: with no override and the setting true, the effective mode is true, so it becomes
     * false. All toolbar and extra toggles are unchecked, the override is stored and privacy-aware
     * text views are notified.
     */
    public void togglePrivacyMode() {
        boolean newValue = !privacyMode();
        for (CheckableImageView v : privacyModeToggles()) {
            v.setChecked(newValue);
        }
        for (CheckableImageView v : m_privacyModeExtraToggles) {
            v.setChecked(newValue);
        }
        privacyMode(newValue);
        PrivacyModeTextView.sendBroadcast(this);
    }

    public void updateHaltedAlertIfNeeded() {
        if (m_logic != null) {
            // No-op without logic.
            m_logic.refreshHaltedDialog();
        }
    }

    public View wrapContentPanelIfNeeded(View v) {
        View r = v;
        // The nav menu is attached only when allowed and the logic exists, which is why onCreate
        // creates the logic before onCreateGuarded.
        if (allowShowNavMenu() && m_logic != null) {
            r = m_logic.attachNavMenu(v, this);
        }
        return r;
    }

    public boolean supportsAutofill() {
        return false;
    }

    public T locateSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        // Unchecked cast; a subscription of another type fails only where the result is used as T.
        return (T) SubscriptionManager.getSubscription(subscriptionKey);
    }

    public boolean supportsTheming() {
        return false;
    }

    public boolean supportsTooltips() {
        return false;
    }

    /* If false, custom layouts would be narrower
     */
    public boolean supportsWideScreen() {
        return false;
    }

    @Override
    public void setContentView(View contentView) {
        setContentView(contentView, null);
    }

    @Override
    public void setContentView(View contentView, ViewGroup.LayoutParams params) {
        // Same order as the resource overload: window feature first, then wrap, then the drawer.
        requestWindowFeatureNoTitle();
        m_contentView = createTwsContentView(contentView, params);
        setContentViewDrawer(m_contentView);
    }

    /**
     * The parent is the root, or on narrow screens its content child. The stub's layout params are
     * used when none are given. Impact removes the stub's wrapper, other builds remove the stub
     * itself. The view is appended as the parent's last child rather than at the stub's position.
     */
    private View createTwsContentView(View contentView, ViewGroup.LayoutParams params) {
        View v = contentView;
        if (canShowBottomOrInsertTitleNavMenu()) {
            View root = inflateTwsContentView();
            initializeTwsToolbar(root, m_featureWindowTitleInsertion);
            ViewStub contentStub = root.findViewById(R.id.contentViewStub);
            ViewGroup parent = (ViewGroup) (useNarrowScreen() ? root.findViewById(R.id.content) : root);
            if (params == null) {
                params = contentStub.getLayoutParams();
            }
            if (AllowedFeatures.isImpact()) {
                parent.removeView((View) contentStub.getParent());
            } else {
                parent.removeView(contentStub);
            }
            if (params != null) {
                parent.addView(contentView, params);
            } else {
                parent.addView(contentView);
            }
            v = root;
        }
        return supportsTooltips() ? BaseUIUtil.wrapWithLayoutTransition(this, v) : v;
    }

    @Override
    public void setTheme(int resid) {
        // Cleared before the new theme applies so stale colors are not reused; overlays go on top
        // afterwards.
        m_colorMap.clear();
        super.setTheme(resid);
        ThemeUtils.applyOverlays(this.getTheme());
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // A null title updates only the window title. Toolbars that do not exist yet, as during
        // onCreate, miss it.
        if (title == null) return;
        for (TwsToolbar toolbar : m_twsToolbar) {
            if (toolbar != null) {
                toolbar.setTitleText(title.toString());
            }
        }
    }

    @Override
    public void showAsyncToastSnackbar(Notification2 message) {
        BulletinDisplayHelper.showMessage(this, message);
    }

    @Override
    public void showAsyncWizard(KeyValue message) {
        // Only the "RATING_WIZARD" key is handled; other keys are ignored.
        if (StringUtils.equalStrings(message.getKey(), "RATING_WIZARD")) {
            RatingBottomSheet.showRatingWizardIfNeeded(getSupportFragmentManager(), message.getValue());
        }
    }

    @Override
    public void showBottomSheet(Notification2 message) {
        // Pending-task messages are shown only when allowToShowBottomSheet accepts them.
        if (allowToShowBottomSheet(message)) {
            BulletinDisplayHelper.showPendingTasks(this, message);
        }
    }

    public boolean supportsCQEPendingTasks() {
        return true;
    }

    public final boolean showSmsToLorvaViaBottomSheet() {
        // Throws, through roRwSwitchLogic, when the switch logic was never created.
        return allowSmsToLorvaViaAds() && !roRwSwitchLogic().isHandled();
    }

    /**
     * Forwards each call to the outer activity when it is made, so subclass overrides of these
     * methods reach BaseActivityLogic.
     */
    public class ActivityInterface implements BaseActivityLogic.ActivityHost {
        @Override
        public boolean supportsTheming() {
            return BaseActivity.this.supportsTheming();
        }

        @Override
        public BaseActivity baseActivity() {
            return BaseActivity.this;
        }

        @Override
        public boolean transparent() {
            return BaseActivity.this.isTransparent();
        }

        @Override
        public boolean subscribeOnResumeEvent() {
            return BaseActivity.this.subscribeOnResumeEvent();
        }

        @Override
        public Activity getActivity() {
            return BaseActivity.this;
        }

        @Override
        public BaseSubscription<?> getSubscription() {
            return BaseActivity.this.getSubscription();
        }
    }
}
