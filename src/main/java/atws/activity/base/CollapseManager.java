/*
 * Collapses the back stack by finishing the current activity and then letting each activity that
 * calls tryCollapse learn whether to keep collapsing or stop as the target. startCollapse stores
 * the shared state on the singleton: the criteria predicate, an optional visibility callback and
 * target data, while reset clears the criteria and callback. The criteria match either an exact
 * class or a predicate, and the callback's own visibility check also counts as reaching the
 * target. On arrival, finishCollapse tells the callback and the activity whether it is visible,
 * and a BaseActivity that is not visible skips its subscribe request. A login activity is never
 * finished; when one is reached mid-collapse, the root container is started instead.
 */
package atws.activity.base;

import android.app.Activity;
import android.content.Intent;

import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavigationDrawerHelper;
import atws.shared.activity.base.ActivityVisibilityListener;

import app.navigation.AppPlatformHolder;

import app.platform.LoginSubscription;

import utils.StringUtils;

import utils.CommonUtils2;
import utils.Predicate2;

/**
 * Finishes activities one by one until an activity matching the collapse criteria,
 * or reported visible by the callback, is reached.
 */
public class CollapseManager {

    /**
     * Non-null exactly while a collapse is in progress; isCollapsing reads it directly.
     */
    public Predicate2 collapseCriteria;

    /**
     * One shared instance, so collapse state spans all activities.
     */
    public static CollapseManager instance = new CollapseManager();

    public ActivityVisibilityListener watchlistCallback;

    /**
     * Read only in the login error message in this class; reset does not clear it.
     */
    public CollapseTarget collapseData;

    public static CollapseManager getInstance() {
        return instance;
    }

    /**
     * Acts only on a BaseActivity that is not visible; a visible target subscribes as usual.
     */
    public static void skipSubscribeIfNotReached(final Activity activity, boolean isVisible) {
        if (!isVisible && activity instanceof BaseActivity) {
            CommonUtils2.logMessageWithFlag("collapse is done; final target is not yet reached; skip subscribe for " + activity, true);
            ((BaseActivity) activity).ignoreSubscribeRequest();
        }
    }

    /**
     * The root fragment name comes from the activity router.
     */
    public static Intent createRootIntent(Activity activity) {
        Intent intent = new Intent(activity, RootContainerActivity.class);
        intent.putExtra("atws.root.fragment", AppPlatformHolder.getActivityRouter().getRootFragment());
        return intent;
    }

    /**
     * Compares class names, so a null activity never matches.
     */
    public static boolean isActivityOfClass(Activity activity, Class theClass) {
        return isActivityNamed(activity, theClass == null ? null : theClass.getName());
    }

    public static boolean isActivityNamed(Activity activity, String theClassName) {
        return activity != null && StringUtils.equalStrings(activity.getClass().getName(), theClassName);
    }

    public final void reset() {
        watchlistCallback = null;
        collapseCriteria = null;
    }

    /**
     * Collapse to a SPECIFIC Activity type
     */
    public void collapseToActivity(final Activity activity, final Class theClass) {
        startCollapse(activity, theClass, null, null, null);
    }

    /**
     * A callback will be notified when entering the criteria state.
     */
    public void collapseToActivityWithCallback(final Activity activity, final Class theClass, final ActivityVisibilityListener onDone) {
        startCollapse(activity, theClass, onDone, null, null);
    }

    /**
     * Expects either theClass or collapseTo. When theClass is null, collapseTo must be non-null,
     * or the predicate throws when it is evaluated.
     */
    public final void startCollapse(final Activity activity, final Class theClass, final ActivityVisibilityListener onDone, final CollapseTarget collapseTarget, final Predicate2<Activity> collapseTo) {
        // Any collapse already running is abandoned first.
        reset();

        Predicate2<Activity> collapseToLocal = new Predicate2<Activity>() {
            @Override
            public boolean accept(Activity object) {
                // A given class takes priority over the predicate, and the match is exact class
                // equality, so subclasses don't match.
                return theClass != null ? object.getClass().equals(theClass) : collapseTo.accept(object);
            }

            @Override
            public String toString() {
                return "CollapseToActivity:" + theClass + " targetCriteria:" + collapseTo;
            }
        };

        CommonUtils2.logMessageWithFlag(collapseToLocal.toString(), true);

        // If the starting activity already matches, nothing is finished, no state is stored, and
        // any callback is told at once.
        if (collapseToLocal.accept(activity)) {
            CommonUtils2.logMessageWithFlag(collapseToLocal + " click ignored due to already collapsed", true);
            if (onDone != null) {
                finishCollapse(onDone, activity);
            }
            return;
        }
        watchlistCallback = onDone;
        collapseCriteria = collapseToLocal;
        collapseData = collapseTarget;

        // The collapse state stays set, but the login activity itself is not finished.
        if (isActivityOfClass(activity, LoginSubscription.loginActivityClass())) {
            CommonUtils2.logErrorMessage("Attempt to collapse Login Activity!!!");
        } else {
            activity.finish();
        }
    }

    public void collapseToCriteria(Activity activity, Predicate2<Activity> targetCriteria, ActivityVisibilityListener onDone) {
        startCollapse(activity, null, onDone, null, targetCriteria);
    }

    /**
     * A callback will be notified when NavRoot state is visible.
     *
     * @param source
     * @param onDone
     */
    public void collapseToNavigationRoot(final Activity source, final ActivityVisibilityListener onDone) {
        startCollapse(source, null, onDone, null, new Predicate2<Activity>() {
            @Override
            public boolean accept(Activity object) {
                return NavigationDrawerHelper.isNavigationRoot(object);
            }

            @Override
            public String toString() {
                return "Collapse to Navigation root";
            }
        });
    }

    /**
     * Checks the activity against the collapse criteria and notifies the callback once the target is reached.
     *
     * @return true while collapsing is still in progress for this activity
     */
    public boolean tryCollapse(final Activity activity) {
        boolean collapseEnabled = collapseCriteria != null;
        // an activity in saved instance state ignores the collapsing checks
        boolean inInitialState = collapseEnabled && activity instanceof BaseActivity && ((BaseActivity) activity).states().isSaveInstanceState();
        if (collapseEnabled && inInitialState) {
            CommonUtils2.logMessageWithFlag("activity in saved state - ignore collapsing checks " + activity, true);
            collapseEnabled = false;
        }

        boolean criteriaMatched = collapseEnabled && collapseCriteria.accept(activity);
        boolean watchlistMatched = watchlistCallback != null && watchlistCallback.isActivityVisible(activity);
        // Callback visibility counts only while criteria are active.
        boolean isTarget = collapseEnabled && (criteriaMatched || watchlistMatched);

        if (collapseEnabled && !isTarget) {
            // the login activity must never be collapsed; go to root instead
            if (StringUtils.objectsEqual(LoginSubscription.loginActivityClass(), activity.getClass())) {
                CommonUtils2.logErrorMessage("Attempt to collapse Login Activity!!!" +
                        " collapseTo:" + collapseCriteria +
                        " onDone:" + watchlistCallback +
                        " data:" + collapseData +
                        "\nFalling back to watchlist");
                reset();

                // Opens the root container with open_in_root and reports collapsing as over, so
                // the login activity stays.
                Intent i = createRootIntent(activity);
                i.putExtra("open_in_root", true);
                activity.startActivity(i);
                collapseEnabled = false;
            }
        }

        // On arrival the callback is told and all collapse state is cleared, so later activities
        // get false.
        if (collapseEnabled && isTarget) {
            if (watchlistCallback != null) {
                finishCollapse(watchlistCallback, activity);
            }
            reset();
        }

        // Example: while collapsing to class X, a non-login activity of class Y gets true, and an
        // X activity gets false and clears the state. With no collapse running, the result is
        // always false.
        return collapseEnabled && !isTarget;
    }

    public boolean isCollapsing() {
        return collapseCriteria != null;
    }

    /**
     * True while a collapse is in progress and the activity is its target.
     */
    public boolean isCollapsingTo(Activity activity) {
        return collapseCriteria != null && collapseCriteria.accept(activity);
    }

    /**
     * True when the activity is the first one of its task and of the given class.
     */
    public static boolean isRootActivity(Activity activity, Class theClass) {
        return isActivityOfClass(activity, theClass) && activity.isTaskRoot();
    }

    /**
     * Visibility is read once from the callback and passed both to an activity that is a
     * StateChangeListener and back to the callback.
     */
    public final void finishCollapse(final ActivityVisibilityListener onDone, final Activity activity) {
        boolean visibleNow = onDone.isActivityVisible(activity);
        if (activity instanceof StateChangeListener) {
            ((StateChangeListener) activity).onStateChanged(visibleNow);
        }
        onDone.setActivityVisible(activity, visibleNow);

        skipSubscribeIfNotReached(activity, visibleNow);
    }

    /**
     * Empty carrier type stored in collapseData.
     */
    public static class CollapseTarget {
    }
}
