package atws.activity.navmenu;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;

import atws.activity.base.BaseActivity;
import atws.activity.base.CollapseManager;
import atws.activity.base.NavigationRootable;
import atws.activity.main.RootContainerActivity;

import utils.CommonUtils2;
import utils.Logger;

/**
 * Navigation of the app's root screens: opens menu items, leaves navigation roots and routes the
 * back key through the navigation drawer. Subclasses show the menu (bottom navigation bars).
 */
public abstract class NavigationDrawerHelper {
    protected final AppCompatActivity m_activity;
    private final boolean m_bottomNavigation;
    private final Logger m_logger;

    public NavigationDrawerHelper(AppCompatActivity activity, boolean bottomNavigation) {
        m_activity = activity;
        m_bottomNavigation = bottomNavigation;
        m_logger = new Logger(getClass().getSimpleName() + ": ");
    }

    public Logger getLogger() {
        return m_logger;
    }

    /**
     * Rebuilds the shown menu from the currently available items.
     */
    public abstract void refreshMenu();

    /**
     * The navigation icon of the toolbars depends on whether the resumed screen is a root.
     */
    public void onResume() {
        BaseActivity.updateToolbarNavigationView(m_activity);
    }

    /**
     * Opens the screen of the menu item: its action, its single sign-on (its SSO option), its
     * fragment in the root container (with its intent's extras), or its intent; an item with a
     * request code is started for result.
     */
    public static void openMenuItem(Activity activity, NavMenuItemDescriptor item) {
        Runnable action = item.getAction();
        if (action != null) {
            action.run();
            return;
        }
        if (item.getSsoOption() != null) {
            app.alerts.SsoAuthenticator.launchSsoDefault(activity, item.getSsoOption());
            return;
        }
        Intent intent = item.getIntent();
        if (item.getFragmentClass() != null) {
            Intent root = new Intent(activity, RootContainerActivity.class);
            if (intent != null && intent.getExtras() != null) {
                root.putExtras(intent.getExtras());
            }
            root.putExtra("atws.root.fragment", item.getFragmentClass());
            intent = root;
        }
        if (intent == null) {
            CommonUtils2.logErrorMessage("NavigationDrawerHelper.openMenuItem() menu item has no target: " + item.getKey());
            return;
        }
        // Impact's Send feedback item carries only the FEEDBACK flag: the screen's feedback starts
        if (intent.getBooleanExtra("FEEDBACK", false) && activity instanceof BaseActivity) {
            ((BaseActivity<?>) activity).getOrCreateFeedbackLogic().startFeedback(null, "Navigation Menu");
            return;
        }
        Integer requestCode = item.getRequestCode();
        if (requestCode != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            navigate(activity, intent);
        }
    }

    public static boolean isNavigationRoot(Object activity) {
        return activity instanceof NavigationRootable && ((NavigationRootable) activity).isNavigationRoot();
    }

    public static boolean hasNavigationDrawer(Activity activity) {
        return activity instanceof BaseActivity && ((BaseActivity<?>) activity).navigationDrawer() != null;
    }

    /**
     * The bottom navigation is shown on the root screens of the root container.
     */
    public static boolean isBottomNavEnabled(Activity activity) {
        return activity instanceof RootContainerActivity && isNavigationRoot(activity);
    }

    /**
     * Opens the target as the top of the navigation: screens above an existing instance are
     * cleared and the instance receives the intent.
     */
    public static void navigate(Activity activity, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    public static void openNavigationDrawer(Activity activity, NavMenuBase navMenu) {
        if (navMenu != null) {
            navMenu.drawerLayout().openDrawer(GravityCompat.START);
        } else {
            navigate(activity, CollapseManager.createRootIntent(activity));
        }
    }

    /**
     * Opens the item at the given position of the navigation menu.
     */
    public static void openMenuItem(int position, Activity activity, NavMenuBase navMenu) {
        if (navMenu != null) {
            navMenu.openMenuItem(position);
        } else {
            navigate(activity, CollapseManager.createRootIntent(activity));
        }
    }

    /**
     * @return true when the open navigation drawer consumed the back key (it is closed)
     */
    public static boolean handleBackKey(int keyCode, Activity activity, NavMenuBase navMenu) {
        if (keyCode == KeyEvent.KEYCODE_BACK && navMenu != null && navMenu.drawerLayout().isDrawerOpen(GravityCompat.START)) {
            navMenu.closeDrawer();
            return true;
        }
        return false;
    }

    /**
     * Acts as a user back press: the open drawer is closed first, else the activity goes back.
     */
    public static void sendBackPress(Activity activity, NavMenuBase navMenu) {
        if (!handleBackKey(KeyEvent.KEYCODE_BACK, activity, navMenu)) {
            activity.onBackPressed();
        }
    }

    /**
     * A navigation root has no parent screen: leaving it returns to the app's root screen.
     */
    public static void finishNavigationRoot(Activity activity, NavMenuBase navMenu) {
        handleBackKey(KeyEvent.KEYCODE_BACK, activity, navMenu);
        navigate(activity, CollapseManager.createRootIntent(activity));
        if (!(activity instanceof RootContainerActivity)) {
            activity.finish();
        }
    }
}
