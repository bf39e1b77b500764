package atws.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.jaltavio.columns.TradeLaunchpadClickHandler;
import app.nav.FragmentSwitcher;
import app.navigation.AppPlatformHolder;
import app.navmenu.impact.ImpactNavMenuController;

import atws.activity.base.BaseActivityDelegate;
import atws.activity.base.BaseActivityLogic;
import atws.activity.base.BaseFragmentActivity;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.NavigationRootable;
import atws.activity.crypto.IHomePageNavigationActivity;
import atws.activity.homepage.HomepageFragment;
import atws.activity.navmenu.BottomNavMenu;
import atws.activity.navmenu.NavigationDrawerHelper;
import atws.app.R;
import atws.shared.orderstrades.OrdersTradesPageType;

import control.AllowedFeatures;

import debug.ping.NavigationListener;

import java.io.Serializable;

import utils.CommonUtils2;

/**
 * Main container of the app: shows the root fragment named by the "atws.root.fragment" extra (a
 * fragment class or its name) and, when enabled, the bottom navigation menu below it.
 */
public class RootContainerActivity extends BaseSingleFragmentActivity<BaseActivityDelegate> implements NavigationRootable, NavigationListener, TradeLaunchpadClickHandler, FragmentSwitcher, IHomePageNavigationActivity {
    private static final String ROOT_FRAGMENT_EXTRA = "atws.root.fragment";

    /**
     * Bottom navigation of this screen; null while the bottom navigation feature is off.
     */
    NavigationDrawerHelper m_bottomNavigationAdapter;

    /**
     * A fragment that can be the root screen of this container.
     */
    public interface RootFragment {
        default boolean isNavigationRoot() {
            return true;
        }

        default boolean isPrivacyModeToggleEnabled() {
            return true;
        }

        /**
         * @return true when the fragment consumed the back press
         */
        default boolean onBackPressed() {
            return false;
        }

        /**
         * @return TRUE to leave the page as on back, FALSE when not handled (the container acts as
         * usual), null when the click was handled inside the page
         */
        default Boolean onNavMenuClick(View view) {
            return Boolean.FALSE;
        }

        /**
         * @return true when the fragment handled the order submit snackbar action itself
         */
        default boolean orderSubmitSnackbarAction() {
            return false;
        }

        /**
         * Called before the three-dot menu opens, so the page can close its own popups first;
         * a page without popups has nothing to do.
         */
        default void beforeThreeDotMenuAction() {
        }

        /**
         * @return true when the fragment consumed the key
         */
        default boolean onKeyDown(int keyCode, KeyEvent event) {
            return false;
        }

        /**
         * @return true when the fragment took over the navigation (it runs the action itself when
         * allowed); false lets the container run the action
         */
        default boolean navigateAway(Runnable action) {
            return false;
        }

        default String getTitle() {
            return "";
        }

        /**
         * @return true when the page started its own search; false lets the container open the
         * contract search
         */
        default boolean startSearch(Activity activity) {
            return false;
        }

        /**
         * @return how the toolbar reacts to the page's scrolling; DISABLED keeps the current behavior
         */
        default BaseFragmentActivity.ToolbarBehavior toolbarBehavior() {
            return BaseFragmentActivity.ToolbarBehavior.DISABLED;
        }

        /**
         * @return whether the toolbar starts expanded; null leaves it as it is
         */
        default Boolean toolbarExpanded() {
            return null;
        }

        /**
         * @return the screen name sent with a feedback; null uses the container's name
         */
        default String screenNameForFeedback() {
            return null;
        }

        /**
         * @return title layout handed to ToolbarHost.setTitle; 0 keeps the toolbar's current title view
         */
        default int getTitleView() {
            return 0;
        }

        /**
         * @return true when the fragment refreshed itself for the new FYIs
         */
        default boolean onFyisUpdated() {
            return false;
        }

        default void onWindowFocusChanged(boolean hasFocus) {
        }

        /**
         * @return true when the page showed its import dialog
         */
        default boolean displayImportDialog() {
            return false;
        }

        /**
         * @return false to hide the trade launchpad button while this page is shown
         */
        default boolean enableImpactTradeLaunchpad() {
            return true;
        }

        /**
         * @return true when the page handled the trade launchpad click itself
         */
        default boolean processTradeLaunchpadClick(OrdersTradesPageType type) {
            return false;
        }

        default boolean containsPartitions() {
            return false;
        }

        /**
         * @return false when the page subscribes by itself rather than on each resume of the container
         */
        default boolean subscribeOnActivityResume() {
            return true;
        }

        /**
         * Called when the container finishes because the app was not started the regular way.
         */
        default void finishedOnIncorrectStartup() {
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Fragment> rootFragmentClass(Intent intent) {
        Serializable extra = intent != null ? intent.getSerializableExtra(ROOT_FRAGMENT_EXTRA) : null;
        if (extra instanceof Class) {
            return (Class<? extends Fragment>) extra;
        }
        if (extra instanceof String) {
            try {
                return (Class<? extends Fragment>) Class.forName((String) extra);
            } catch (ClassNotFoundException e) {
                CommonUtils2.logErrorMessage("RootContainerActivity: unknown root fragment " + extra);
            }
        }
        return AppPlatformHolder.getActivityRouter().getDefaultFragmentClass();
    }

    private RootFragment rootFragment() {
        BaseActivityDelegate fragment = fragment();
        return fragment instanceof RootFragment ? (RootFragment) fragment : null;
    }

    @Override
    public void beforeThreeDotMenuAction() {
        super.beforeThreeDotMenuAction();
        RootFragment root = rootFragment();
        if (root != null) {
            root.beforeThreeDotMenuAction();
        }
    }

    @Override
    public BaseActivityDelegate createFragment() {
        Class<? extends Fragment> fragmentClass = rootFragmentClass(getIntent());
        try {
            Fragment fragment = fragmentClass.newInstance();
            fragment.setArguments(getIntent().getExtras());
            return (BaseActivityDelegate) fragment;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't create root fragment " + fragmentClass, e);
        }
    }

    @Override
    public int layout() {
        return isFeatureBottomNavMenu() ? R.layout.root_container : super.layout();
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_root_container;
    }

    @Override
    public BaseActivityLogic.ActivityHost createActivityInterface() {
        return new RootContainerActivity$BottomNavNotifier(this);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        if (!isFinishing() && isFeatureBottomNavMenu()) {
            View contentView = findViewById(android.R.id.content);
            m_bottomNavigationAdapter = AllowedFeatures.isImpact()
                    ? new ImpactNavMenuController(contentView, this)
                    : new BottomNavMenu(contentView, this);
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        if (m_bottomNavigationAdapter != null) {
            m_bottomNavigationAdapter.onResume();
        }
    }

    @Override
    public void onNewIntentGuarded(Intent intent) {
        super.onNewIntentGuarded(intent);
        setIntent(intent);
        if (intent.hasExtra(ROOT_FRAGMENT_EXTRA)) {
            changeFragment(rootFragmentClass(intent), intent.getExtras());
        } else {
            onReconfigure(intent);
        }
    }

    @Override
    public void setupHeader() {
        super.setupHeader();
        RootFragment fragment = rootFragment();
        if (fragment != null) {
            setBehaviors(fragment.toolbarBehavior(), true, fragment.toolbarExpanded());
        }
    }

    @Override
    public void startSearch() {
        RootFragment fragment = rootFragment();
        if (fragment == null || !fragment.startSearch(this)) {
            super.startSearch();
        }
    }

    @Override
    public String screenNameForFeedback() {
        RootFragment fragment = rootFragment();
        String name = fragment != null ? fragment.screenNameForFeedback() : null;
        return name != null ? name : super.screenNameForFeedback();
    }

    @Override
    public void onFragmentResumed(BaseActivityDelegate fragment) {
        super.onFragmentResumed(fragment);
        if (fragment instanceof RootFragment) {
            setupPrivacyMode(((RootFragment) fragment).isPrivacyModeToggleEnabled());
        }
        refreshBottomNavMenuIfNeeded();
    }

    @Override
    public void refreshBottomNavMenuIfNeeded() {
        if (m_bottomNavigationAdapter != null) {
            m_bottomNavigationAdapter.refreshMenu();
        }
    }

    @Override
    public boolean isNavigationRoot() {
        RootFragment fragment = rootFragment();
        return fragment == null || fragment.isNavigationRoot();
    }

    @Override
    public void onBackPressed() {
        RootFragment fragment = rootFragment();
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onNavMenuClick(View view) {
        RootFragment fragment = rootFragment();
        Boolean leave = fragment != null ? fragment.onNavMenuClick(view) : Boolean.FALSE;
        if (leave == null) {
            return;
        }
        if (leave) {
            onBackPressed();
        } else {
            super.onNavMenuClick(view);
        }
    }

    @Override
    public void orderSubmitSnackbarAction() {
        RootFragment fragment = rootFragment();
        if (fragment == null || !fragment.orderSubmitSnackbarAction()) {
            super.orderSubmitSnackbarAction();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        RootFragment fragment = rootFragment();
        return (fragment != null && fragment.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        RootFragment fragment = rootFragment();
        if (fragment != null) {
            fragment.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        RootFragment fragment = rootFragment();
        return super.enableImpactTradeLaunchpad() && (fragment == null || fragment.enableImpactTradeLaunchpad());
    }

    @Override
    public boolean processTradeLaunchpadClick(OrdersTradesPageType pageType) {
        RootFragment fragment = rootFragment();
        return fragment != null && fragment.processTradeLaunchpadClick(pageType);
    }

    @Override
    public void finishedOnIncorrectStartup() {
        super.finishedOnIncorrectStartup();
        RootFragment fragment = rootFragment();
        if (fragment != null) {
            fragment.finishedOnIncorrectStartup();
        }
    }

    @Override
    public void navigateAway(Runnable action) {
        RootFragment fragment = rootFragment();
        if (fragment == null || !fragment.navigateAway(action)) {
            action.run();
        }
    }

    /**
     * Shows the page in place, as a new intent naming a root fragment does.
     */
    @Override
    public void switchPage(Class<? extends Fragment> fragment, Bundle args) {
        changeFragment(fragment, args);
    }

    /**
     * Remembers the current page and shows the home page; switchFragmentBack returns to it.
     */
    @Override
    public void switchFragmentToHomePage() {
        switchFragment(AppPlatformHolder.getActivityRouter().getHomeFragmentClass(), null);
    }

    @Override
    public void scrollToHomePageSection(HomepageSection section) {
        BaseActivityDelegate fragment = fragment();
        if (fragment instanceof HomepageFragment) {
            ((HomepageFragment<?>) fragment).scrollToSection(section);
        }
    }
}
