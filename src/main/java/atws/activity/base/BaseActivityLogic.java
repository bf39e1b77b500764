package atws.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import alerts.AlertDialogs;

import app.navigation.DialogFactory;
import app.platform.AtwsPlatform;
import app.platform.ClientController;
import app.platform.LoginSubscription;
import app.platform.SubscriptionManager;

import atws.activity.navmenu.NavMenuBase;
import atws.activity.navmenu.NavigationDrawerLayout;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;

import control.Control;

/**
 * Logic shared by every {@link BaseActivity}: binds the subscription of the activity through its
 * lifecycle, holds the navigation menu, the activity dialogs, the hot keys and the disclaimers shown
 * after login.
 * <p>
 * The activity calls: onResume - {@link #onResume()}, onPostResume - {@link #onResumeCheck()},
 * onPause - {@link #onDestroy()}, onSaveInstanceState - {@link #onStop()}, onDestroy - {@link #onHostPause()}.
 */
public abstract class BaseActivityLogic {

    private static final int PAPER_DISCLAIMER_DIALOG = 93;
    private static final int HALTED_DIALOG = 36;
    private static boolean s_paperDisclaimerShown;

    private final ActivityHost m_host;
    private final ServiceReadyDeferrer m_serviceHelper;
    private NavMenuBase m_navMenu;
    private DrawerLayout m_drawer;
    private boolean m_setupDone;
    private AlertDialog m_haltedDialog;

    /**
     * What the logic needs from its activity.
     */
    public interface ActivityHost {
        boolean supportsTheming();

        BaseActivity baseActivity();

        boolean transparent();

        boolean subscribeOnResumeEvent();

        Activity getActivity();

        BaseSubscription<?> getSubscription();

        /**
         * Whether the open and close of the screen are sent as telemetry events.
         */
        default boolean notifiesTelemetry() {
            return true;
        }

        /**
         * Called once, after the first resume has set the screen up.
         */
        default void onHostInitialized() {
        }
    }

    public BaseActivityLogic(ActivityHost host) {
        m_host = host;
        m_serviceHelper = new ServiceReadyDeferrer(host.getActivity());
    }

    public AtwsPlatform service() {
        return AtwsPlatform.getInstance();
    }

    public ServiceReadyDeferrer serviceHelper() {
        return m_serviceHelper;
    }

    /**
     * Runs once, on the first resume: shows the disclaimers that wait for the screen.
     */
    public void onSetup() {
        m_host.baseActivity().showPaperAccountDisclaimerDialogIfNeeded();
    }

    /**
     * Whether the resumed activity is reported as the top screen, so that the other screens stop
     * their data.
     */
    public boolean canReportResume() {
        return m_host.baseActivity().reportResumeToPlatform();
    }

    /**
     * Binds the activity to its subscription.
     */
    public void onResume() {
        BaseSubscription subscription = m_host.getSubscription();
        if (subscription != null) {
            subscription.bindActivity(m_host.getActivity());
            if (m_host.subscribeOnResumeEvent()) {
                subscription.setSubscribed(true);
            }
        }
        LoginSubscription login = loginSubscription();
        if (login != null) {
            login.bindActivity(m_host.getActivity());
        }
        if (!m_setupDone) {
            m_setupDone = true;
            onSetup();
            m_host.onHostInitialized();
        }
        Control.getInstance().getTelemetryManager().trackActivityOpen(m_host.getActivity(), m_host.notifiesTelemetry(),
                m_host.baseActivity().getTelemetryAppComponent());
    }

    /**
     * After resume: the activity becomes the top screen of the platform.
     */
    public void onResumeCheck() {
        if (canReportResume()) {
            BaseSubscription<?> top = m_host.getSubscription();
            SubscriptionManager.unbindAll(top);
            SubscriptionManager.unsubscribeAll(top);
        }
    }

    /**
     * Called on pause: the activity leaves its subscription.
     */
    public void onDestroy() {
        Control.getInstance().getTelemetryManager().trackActivityClose(m_host.getActivity(), m_host.notifiesTelemetry(),
                m_host.baseActivity().getTelemetryAppComponent());
        detachSubscription(m_host);
        LoginSubscription login = loginSubscription();
        if (login != null) {
            login.unbindActivity(m_host.getActivity());
        }
    }

    /** The login's states (progress, errors, its finish) run on the shown screen that takes them. */
    private LoginSubscription loginSubscription() {
        ClientController client = ClientController.getInstance();
        return client != null && m_host.baseActivity().bindToLoginSubscription() ? client.getLoginSubscription() : null;
    }

    public void detachSubscription(ActivityHost host) {
        BaseSubscription subscription = host.getSubscription();
        if (subscription != null) {
            subscription.unbindActivity(host.getActivity());
        }
    }

    /**
     * Called when the state of the activity is saved: keeps the subscription for the recreated activity.
     */
    public void onStop() {
        BaseSubscription subscription = m_host.getSubscription();
        if (subscription != null) {
            subscription.saveActivity(m_host.getActivity());
        }
    }

    /**
     * Called when the activity is destroyed: destroys the subscription unless it was saved.
     */
    public void onHostPause() {
        BaseSubscription subscription = m_host.getSubscription();
        if (subscription != null) {
            subscription.destroyIfNeededForActivity(m_host.getActivity());
        }
        m_navMenu = null;
        m_drawer = null;
        m_haltedDialog = null;
    }

    /**
     * Puts the content into a drawer layout whose drawer holds the navigation menu.
     */
    public View attachNavMenu(View content, BaseActivity activity) {
        NavigationDrawerLayout drawer = new NavigationDrawerLayout(activity);
        drawer.addView(content, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout menuParent = new FrameLayout(activity);
        drawer.addView(menuParent, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        m_drawer = drawer;
        m_navMenu = createNavMenu(menuParent, activity);
        return drawer;
    }

    public abstract NavMenuBase createNavMenu(View menuParent, BaseActivity activity);

    public NavMenuBase getNavMenu() {
        return m_navMenu;
    }

    public boolean isSidebarOpen() {
        return m_drawer != null && m_drawer.isDrawerOpen(GravityCompat.START);
    }

    /**
     * The navigation button was pressed: closes the open menu, else opens it.
     */
    public void onNavMenuClosed() {
        if (m_drawer == null) {
            return;
        }
        if (isSidebarOpen()) {
            m_drawer.closeDrawer(GravityCompat.START);
        } else {
            m_drawer.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Dialogs of the fragments first, then the halted alert and the common dialogs.
     */
    public Dialog createDialogWithArgs(int id, Bundle args) {
        Activity activity = m_host.getActivity();
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof BaseActivityDelegate) {
                    Dialog dialog = ((BaseActivityDelegate) fragment).onCreateDialog(id, args, activity);
                    if (dialog != null) {
                        return dialog;
                    }
                }
            }
        }
        if (id == HALTED_DIALOG) {
            m_haltedDialog = BaseUIUtil.createAlertBuilder(activity).setMessage(haltedText())
                    .setPositiveButton(android.R.string.ok, null).create();
            return m_haltedDialog;
        }
        return new DialogFactory().createDialog(id, args, activity);
    }

    public void onDialogPrepared(int id, Dialog dialog, Bundle args) {
        Activity activity = m_host.getActivity();
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof BaseActivityDelegate && ((BaseActivityDelegate) fragment).onPrepareDialog(id, dialog, args)) {
                    return;
                }
            }
        }
    }

    /**
     * Shows the messages that arrived since the halted alert was made.
     */
    public void refreshHaltedDialog() {
        if (m_haltedDialog != null && m_haltedDialog.isShowing()) {
            m_haltedDialog.setMessage(haltedText());
        }
    }

    private static String haltedText() {
        List<String> messages = ClientController.haltedMessagesOf(ClientController.getInstance());
        return TextUtils.join("\n", messages);
    }

    public void handleHotKey(KeyEvent event) {
        int c = event.getUnicodeChar();
        if (c != 0 && !BaseUIUtil.initialized) {
            HotKeyHandler.getInstance().handleKeyChar((char) c, m_host.getActivity());
        }
    }

    /**
     * Shows the paper account disclaimer once in the process, for a paper account.
     *
     * @return true when the disclaimer is shown
     */
    public boolean showLoginIfNeeded(Activity activity) {
        if (!s_paperDisclaimerShown && Control.getInstance().isLoggedIn() && Control.getInstance().getAllowedFeatures().isPaperAccount()) {
            s_paperDisclaimerShown = true;
            activity.showDialog(PAPER_DISCLAIMER_DIALOG);
            return true;
        }
        return false;
    }

    public void handleFeatureIntro(Activity activity) {
        if (activity instanceof AlertDialogs.FeatureIntroHost && ((AlertDialogs.FeatureIntroHost) activity).allowFeatureIntro()) {
            showFeatureIntro(activity);
        }
    }

    public void showFeatureIntro(Activity activity) {
        if (activity instanceof AlertDialogs.FeatureIntroHost) {
            ((AlertDialogs.FeatureIntroHost) activity).checkFeatureIntro();
        }
    }

    /**
     * The user declined the watchlist import: the disclaimers it stood for are shown.
     */
    public void handleImportRejected(BaseActivity activity) {
        handleFeatureIntro(activity);
    }

    /**
     * While the app logs in or is blocked no other screen is opened.
     */
    public boolean isAppBusy() {
        return Control.getInstance().isWaitingForLogin() || Control.getInstance().isBlocked();
    }

    public void onLoginFinished() {
        BaseSubscription subscription = m_host.getSubscription();
        if (subscription != null && m_host.subscribeOnResumeEvent()) {
            subscription.setSubscribed(true);
        }
        updateImpactUserInfo();
    }

    public void updateImpactUserInfo() {
        if (m_navMenu != null) {
            m_navMenu.refreshElements();
        }
    }

    public void syncPageConfigMenu() {
        m_host.baseActivity().applyConfigIconVisibility();
    }
}
