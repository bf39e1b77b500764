/*
 * Tracks a root activity class, cached in the static current and persisted under "ROOT_ACTIVITY"
 * as the class name. Activities implementing Describable supply a root when resumed or finished:
 * NONE clears the stored value, and any other root is saved. Every static entry point except clear
 * does nothing until the platform is initialized.
 */
package app.ui;

import android.app.Activity;

import atws.activity.base.Describable;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.navmenu.NavigationDrawerHelper;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;


import app.keyvalue.StringEncoder;
import app.keyvalue.StringLoader;

import app.platform.AtwsPlatform;

import utils.CommonUtils2;

public class RootActivity<T extends Activity> implements StringEncoder, StringLoader {

    public Class<T> activityClass;
    /**
     * NONE and DEFAULT both have a null class and differ only by identity, which applyRoot checks
     * with ==.
     */
    public static RootActivity NONE = new RootActivity<>((Class) null);
    /**
     * A root with no class that is saved rather than cleared: the stored root is then empty, so the
     * navigation falls back to its default root.
     */
    public static RootActivity DEFAULT = new RootActivity<>((Class) null);

    /**
     * The current root activity.
     */
    public static RootActivity current = null;

    public static void onActivityResumed(Activity _activity) {
        if (!isEnabled()) return;

        if (_activity instanceof Describable) {
            applyRoot(_activity);
        }
        // Separately from the root, the last activity shown with a navigation drawer is recorded,
        // leaving out the blank menu activity.
        AppSettings appSettings = UserPersistentStorage.getInstance();
        if (appSettings != null) {
            //to store root activity class which is root in navigation drawer
            if (NavigationDrawerHelper.hasNavigationDrawer(_activity) && !(_activity instanceof NavMenuBlankActivity)) {
                appSettings.setLastActiveActivity(_activity.getClass());
            }
        }
    }

    public static boolean onFinish(Activity _activity) {
        if (!isEnabled()) return true;

        if (_activity instanceof Describable) {
            applyRoot(_activity);
        } else {
            // Other activities leave the root as it is: the loaded value is saved back into
            // current and settings.
            final RootActivity<Activity> root = load();
            if (root != null) {
                RootActivity.save(root);
            }
        }
        return true;
    }

    public static void applyRoot(Activity _activity) {
        final RootActivity root = ((Describable) _activity).description();
        if (root == NONE) {
            RootActivity.clear();
        } else {
            RootActivity.save(root);
        }
    }

    public static void clear() {
        current = null;
        PersistentSettings.instance.setString("ROOT_ACTIVITY", "");
        log("cleared");
    }

    /**
     * Does the same as restore: reloads the cached or stored root and saves it back.
     */
    public static void restoreOnLaunch() {
        if (!isEnabled()) return;

        RootActivity<Activity> root = load();
        if (root != null) {
            save(root);
        }
    }

    public static void restore() {
        if (!isEnabled()) return;

        RootActivity<Activity> root = load();
        if (root != null) {
            save(root);
        }
    }

    public static boolean isEnabled() {
        return AtwsPlatform.isInitialized();
    }

    /**
     * Settings are read only while current is null; an empty stored string leaves current null, so
     * the next call reads settings again.
     */
    public static RootActivity<Activity> load() {
        if (current == null) {
            String encodedActivity = PersistentSettings.instance.getString("ROOT_ACTIVITY");
            current = CommonUtils2.isNotEmpty(encodedActivity) ? new RootActivity(encodedActivity) : null;
        }
        return current;
    }

    public static void save(RootActivity _root) {
        current = _root;
        // A null root stores an empty string, which load later treats as no root.
        PersistentSettings.instance.setString("ROOT_ACTIVITY", _root != null ? _root.encode() : "");
    }

    public RootActivity(String _encodedActivity) {
        load(_encodedActivity);
    }

    public RootActivity(Class<T> _activityClass) {
        this.activityClass = _activityClass;
    }

    @Override
    public String encode() {
        // A null class encodes to an empty string, which is how DEFAULT ends up stored as empty.
        String rv = activityClass != null ? activityClass.getName() : "";
        log("encoded:" + rv);
        return rv;
    }

    @Override
    public void load(String _values) {
        try {
            if (CommonUtils2.isNotEmpty(_values)) {
                // An unknown class name is logged and leaves activityClass null, so such a root
                // encodes back to an empty string.
                activityClass = (Class<T>) Class.forName(_values);
            }
        } catch (ClassNotFoundException e) {
            CommonUtils2.logErrorMessage("Unable to locate root activity class:" + _values);
        }
    }

    public static void log(String _message) {
        if (CommonUtils2.isDebugEnabled()) {
            CommonUtils2.logDebug("RootActivity: " + _message);
        }
    }

}
