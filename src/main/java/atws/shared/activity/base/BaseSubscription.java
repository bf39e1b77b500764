/*
 * Tracks one data subscription and keeps its lifecycle in step with the activity or fragment it is
 * bound to. Bind, save, unbind, collapse and destroy calls update the bound host and the saved and
 * destroyed flags, call the overridable hooks, then repeat on the delegates in the list.
 * setSubscribed runs onSubscribe and onUnsubscribe, subscribing this subscription before its
 * delegates and unsubscribing delegates before it. Saving a bound host registers the subscription
 * with the platform subscription manager so it can outlive the host, and the default destroy hooks
 * remove it again. A SubscriptionKey identifies each subscription, and ProcessPriority orders
 * unsubscription.
 */
package atws.shared.activity.base;

import android.app.Activity;

import account.AllocationAccount;

import app.lifecycle.LoggerNameProvider;

import app.navigation.AppPlatformHolder;

import atws.activity.base.BaseActivityDelegate;
import atws.shared.app.BaseTwsPlatform;

import control.Control;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.text.CommonUtils2;
import utils.Logger;
import utils.StringUtils;


/**
 * Subscription to a generic data source, bound either to an activity or to a fragment.
 *
 * Delegate subscriptions follow the subscribe, bind, save, collapse and destroy
 * calls of the subscription that owns them.
 */
public abstract class BaseSubscription<T extends Activity> implements LoggerNameProvider {

    /**
     * Identity of a subscription, made of name, counter and priority. A counter of
     * Integer.MAX_VALUE means the key carries no counter, and toString prints that case as empty.
     */
    public static class SubscriptionKey {

        /**
         * Shared key of NULL_SUBSCRIPTION, named after this class.
         */
        public static SubscriptionKey NULL_KEY = new SubscriptionKey(SubscriptionKey.class.getName());

        public final int counter;
        /**
         * The parent is mutable and is not part of equals or hashCode, so two keys that differ
         * only in parent are equal and hash alike.
         */
        public SubscriptionKey parent;
        public final String name;
        public final ProcessPriority priority;

        public SubscriptionKey(String name) {
            this(name, Integer.MAX_VALUE);
        }

        public SubscriptionKey(String name, int counter) {
            this(name, null, counter);
        }

        public SubscriptionKey(String name, SubscriptionKey parent) {
            this(name, parent, Integer.MAX_VALUE);
        }

        public SubscriptionKey(String name, SubscriptionKey parent, int counter) {
            this(name, parent, counter, ProcessPriority.NORMAL);
        }

        /**
         * Copies all four fields; the parent key object is shared with the copy, not duplicated.
         */
        public SubscriptionKey(SubscriptionKey copy) {
            this.name = copy.name;
            this.parent = copy.parent;
            this.counter = copy.counter;
            this.priority = copy.priority;
        }

        public SubscriptionKey(String name, SubscriptionKey parent, int counter, ProcessPriority priority) {
            this.name = name;
            this.parent = parent;
            this.counter = counter;
            this.priority = priority;
        }

        public int getCounter() {
            return counter;
        }

        public String getName() {
            return name;
        }

        public SubscriptionKey getParent() {
            return parent;
        }

        public SubscriptionKey setParent(SubscriptionKey parent) {
            this.parent = parent;
            return this;
        }

        public ProcessPriority getPriority() {
            return priority;
        }

        /**
         * Compares counter, name (through CommonUtils2.equalStrings) and priority, and ignores
         * parent, so findDelegate matches delegates regardless of their parent key.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SubscriptionKey that = (SubscriptionKey) o;

            return counter == that.counter && CommonUtils2.equalStrings(name, that.name) && priority == that.priority;
        }

        @Override
        public int hashCode() {
            // Mixes the same three fields that equals compares, so equal keys produce the same
            // hash.
            int result = 31 + counter;
            result = 31 * result + name.hashCode();
            result = 31 * result + priority.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "Hash:" + hashCode() + " Key:" + name + " : " + (counter == Integer.MAX_VALUE ? "" : counter)
                    + " Parent key: " + parent;
        }
    }

    /**
     * Processing priority of a subscription; prioInt ranks the constants -10, 0 and 10 for
     * ordering.
     */
    public enum ProcessPriority {
        NORMAL {
            @Override
            public int prioInt() {
                return 0;
            }
        },
        SUBCRIBE_FIRST_UNSUBSCRIBE_LAST {
            @Override
            public int prioInt() {
                return -10;
            }
        },
        SUBSCRIBE_LAST_UNSUBSCRIBE_FIRST {
            @Override
            public int prioInt() {
                return 10;
            }
        };

        public abstract int prioInt();

        /**
         * Sorts by prioInt in descending order because the ascending compare is negated:
         * SUBSCRIBE_LAST_UNSUBSCRIBE_FIRST (10) comes first, then NORMAL (0), then
         * SUBCRIBE_FIRST_UNSUBSCRIBE_LAST (-10).
         */
        public static final Comparator<BaseSubscription> unSubscribePriorityComparator  = (s1, s2) -> Integer
                .compare(keyOf(s1).getPriority().prioInt(), keyOf(s2).getPriority().prioInt()) * -1;
    }

    /**
     * One-shot flag: while it is set, the next setSubscribed(true) is dropped and the flag is
     * cleared.
     */
    public boolean subscribeRequested;
    public final SubscriptionKey key;
    /**
     * Subscription whose delegates list holds this one; addDelegate sets it and destroyForFragment
     * clears it.
     */
    public BaseSubscription<T> owner;
    /**
     * Copy-on-write list, so the loops below iterate a snapshot, and a delegate removing itself
     * from this list in destroyForFragment does not disturb a loop in progress.
     */
    public final List<BaseSubscription<T>> delegates = new CopyOnWriteArrayList<>();

    /**
     * True for null and for the shared no-op NULL_SUBSCRIPTION.
     */
    public static boolean isNullSubscription(BaseSubscription subscription) {
        return subscription == null || subscription == NULL_SUBSCRIPTION;
    }

    public static SubscriptionKey keyOf(BaseSubscription subscription) {
        return subscription.key;
    }

    /**
     * Builds the key from the activity's class name and the integer intent extra
     * "atws.intent.counter". When the extra is absent, the default -1 yields a key with no counter
     * (Integer.MAX_VALUE).
     */
    public static SubscriptionKey createKey(Activity activity) {
        int counter = activity.getIntent().getIntExtra("atws.intent.counter", -1);

        String name = activity.getClass().getName();

        return counter == -1 ? new SubscriptionKey(name) : new SubscriptionKey(name, counter);
    }

    public List<BaseSubscription<T>> getDelegates() {
        return delegates;
    }

    /**
     * What subscription should be done for.
     */
    public enum SurvivalLevel {
        /**
         * KEEP_FOREVER is the only level for which every allow* check below returns false.
         */
        KEEP_FOREVER,
        UNSUBSCRIBE_ON_DISCONNECT,
        NORMAL;

        private boolean isNormalOrDisconnect() {
            return this == NORMAL || this == UNSUBSCRIBE_ON_DISCONNECT;
        }

        public boolean allowToHide() {
            return isNormalOrDisconnect();
        }

        public boolean allowToBind() {
            return isNormalOrDisconnect();
        }

        public boolean allowToResubscribe() {
            return isNormalOrDisconnect();
        }

        public boolean allowToCleanup() {
            return this == NORMAL || this == UNSUBSCRIBE_ON_DISCONNECT;
        }
    }

    public BaseSubscription(Activity activity) {
        this(createKey(activity));
    }

    public BaseSubscription(SubscriptionKey key) {
        this(key, false);
    }

    /**
     * When register is true, the subscription is added to the subscription manager during
     * construction. The logger is created last and is named from loggerName() and this object's
     * hash code.
     */
    public BaseSubscription(SubscriptionKey key, boolean register) {
        this.key = key;
        if (register) {
            AppPlatformHolder.getSubscriptionManager().addSubscription(this);
        }
        logger = new utils.Logger(loggerName() + "@" + hashCode());
    }

    public SubscriptionKey getKey() {
        return key;
    }

    /**
     * Returns NORMAL by default; subclasses override it to change which allow* checks pass.
     */
    public SurvivalLevel getSurvivalLevel() {
        return SurvivalLevel.NORMAL;
    }

    public final Logger getLogger() {
        return logger;
    }

    /**
     * Unsubscribes first, which also unsubscribes delegates that were subscribed, then calls the
     * destroy hook and sets destroyed. Destruction is then offered to each delegate, which goes
     * ahead only for delegates that are neither saved nor bound to an activity.
     */
    public void destroyForActivity(T activity) {
        if (logger.logAll()) {
            logger.debug(".destroy(" + "activity = " + activity + ")" + " on " + this);
        }

        setSubscribed(false);

        onActivityDestroyed(activity);

        destroyed = true;

        logger.log(" Subscription: destroyed " + this);

        for (BaseSubscription<T> subscription : delegates) {
            subscription.destroyIfNeededForActivity(activity);
        }
    }

    public boolean canSubscribe() {
        return true;
    }

    /**
     * The default fragment and activity destroy hooks drop this subscription from the subscription
     * manager, undoing the registration made when saving.
     */
    public void onFragmentDestroyed(BaseActivityDelegate fragment) {
        AppPlatformHolder.getSubscriptionManager().removeSubscription(this);
    }

    public void onActivityDestroyed(T activity) {
        AppPlatformHolder.getSubscriptionManager().removeSubscription(this);
    }

    /**
     * Follows the same sequence as destroyForActivity, but delegates also unbind their fragment
     * first. Afterwards this subscription detaches from its owner, so the owner's delegate list no
     * longer reaches it.
     */
    public final void destroyForFragment(BaseActivityDelegate fragment) {
        setSubscribed(false);

        onFragmentDestroyed(fragment);

        destroyed = true;

        logger.log(" Subscription: destroyed " + this);

        for (BaseSubscription<T> subscription : delegates) {
            subscription.destroyIfNeededForFragment(fragment);
        }

        if (owner != null) {
            owner.removeDelegate(this);
            owner = null;
        }
    }

    /**
     * Destroys only when the subscription is not saved and no activity is bound, so a saved
     * subscription survives the destruction of its host. collapse calls this with null.
     */
    public final void destroyIfNeededForActivity(T activity) {
        if (logger.logAll()) {
            logger.debug(".destroyIfNeeded(" + "activity = " + activity + ") m_saved=" + m_saved + "; m_fragment=" + m_fragment + " on " + this);
        }

        if (!m_saved && m_activity == null) {
            destroyForActivity(activity);
        }
    }

    public final void destroyIfNeededForFragment(BaseActivityDelegate fragment) {
        if (logger.logAll()) {
            logger.debug(".destroyIfNeeded(" + "fragment = " + fragment + ") m_saved=" + m_saved + "; m_activity=" + m_activity + " on " + this);
        }

        // The bound fragment is unbound first, whatever the saved flag says, so a saved
        // subscription is kept but no longer holds the fragment.
        if (m_fragment != null) {
            unbindFragment(m_fragment);
        }

        if (!m_saved) {
            destroyForFragment(fragment);
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Binding clears the saved flag, so a subscription saved with an earlier host counts as live
     * again once it is rebound.
     */
    public final void bindActivity(T activity) {
        if (logger.logAll()) {
            logger.debug(".doBind(" + "activity = " + activity + ")" + " on " + this);
        }

        m_saved = false;

        m_activity = activity;

        onActivityBound(activity);

        for (BaseSubscription<T> subscription : delegates) {
            subscription.bindActivity(activity);
        }
    }

    public final void bindFragment(BaseActivityDelegate fragment) {
        if (logger.logAll()) {
            logger.debug(".doBind(" + "fragment = " + fragment + ")" + " on " + this);
        }

        m_saved = false;

        m_fragment = fragment;

        onFragmentBound(fragment);

        for (BaseSubscription<T> subscription : delegates) {
            subscription.bindFragment(fragment);
        }
    }

    public abstract void onActivityBound(T activity);

    public void onFragmentBound(BaseActivityDelegate fragment) {
        // do nothing
    }

    /**
     * Acts only on the activity currently bound; for any other activity it returns without
     * touching delegates. Delegated subscriptions are not registered with the manager themselves,
     * only the top-level owner is. A destroyed subscription is neither registered nor marked
     * saved.
     */
    public final void saveActivity(T activity) {
        if (logger.logAll()) {
            logger.debug(".doSave(" + "activity = " + activity + ")" + " on " + this);
        }
        if (m_activity == activity) {
            if (!delegated && !destroyed) {
                AppPlatformHolder.getSubscriptionManager().addSubscription(this);
            }
            m_saved = !destroyed;
        } else {
            return;
        }

        for (BaseSubscription<T> subscription : delegates) {
            subscription.saveActivity(activity);
        }
    }

    public final void saveFragment(BaseActivityDelegate fragment) {
        if (logger.logAll()) {
            logger.debug(".doSave(" + "fragment = " + fragment + ")" + " on " + this);
        }
        // Unlike saveActivity, this also proceeds when no fragment is bound, for example after
        // destroyIfNeededForFragment has unbound it.
        if (m_fragment == fragment || m_fragment == null) {
            if (!delegated && !destroyed) {
                AppPlatformHolder.getSubscriptionManager().addSubscription(this);
            }
            m_saved = !destroyed;
        } else {
            return;
        }

        for (BaseSubscription<T> subscription : delegates) {
            subscription.saveFragment(fragment);
        }
    }

    public abstract void onSubscribe();

    public abstract void onUnsubscribe();

    /**
     * An activity binding takes precedence; the fragment is unbound only when no activity is
     * bound.
     */
    public final void unbind() {
        if (m_activity != null) {
            unbindActivity(m_activity);
        } else if (m_fragment != null) {
            unbindFragment(m_fragment);
        }
    }

    public final void unbindActivity(T activity) {
        if (logger.logAll()) {
            logger.debug(".doUnbind(" + "activity = " + activity + ")" + " on " + this);
        }

        // A null argument means the currently bound activity. An activity that does not match the
        // bound one is ignored, so unbinding a stale host leaves the current binding in place.
        if (activity == null) {
            activity = m_activity;
        }

        if (m_activity == activity && activity != null) {
            m_activity = null;
            onActivityUnbound(activity);

            for (BaseSubscription<T> subscription : delegates) {
                subscription.unbindActivity(activity);
            }
        }
    }

    public final void unbindFragment(BaseActivityDelegate fragment) {
        if (logger.logAll()) {
            logger.debug(".doUnbind(" + "fragment = " + fragment + ")" + " on " + this);
        }

        // Null means the current fragment. Unlike unbindActivity, this does not pass the unbind on
        // to delegates.
        if (fragment == null) {
            fragment = m_fragment;
        }

        if (m_fragment == fragment && fragment != null) {
            m_fragment = null;
            onFragmentUnbound(fragment);
        }
    }

    public abstract void onActivityUnbound(T activity);

    public void onFragmentUnbound(BaseActivityDelegate fragment) {
        // do nothing
    }

    /**
     * Linear search by key equality, so parent keys are ignored; returns null when no delegate
     * matches.
     */
    public final BaseSubscription<T> findDelegate(SubscriptionKey key) {
        for (BaseSubscription<T> subscription : delegates) {
            if (subscription.key.equals(key)) {
                return subscription;
            }
        }
        return null;
    }

    public BaseActivityDelegate getFragment() {
        return m_fragment;
    }

    /**
     * Only forwards the request down the delegate tree; the base version does not change this
     * subscription's own subscribeRequested flag.
     */
    public void propagateSubscribeRequest(boolean isSubscribeRequested) {
        for (BaseSubscription delegate : delegates) {
            delegate.propagateSubscribeRequest(isSubscribeRequested);
        }
    }

    public void requestSubscribe() {
        setSubscribeRequested(true);
    }

    public void setSubscribeRequested(boolean isSubscribeRequested) {
        subscribeRequested = isSubscribeRequested;
    }

    public boolean isSubscribed() {
        return m_subscribed;
    }

    /**
     * Clears the saved flag so the subscription no longer survives its host. With
     * cleanupImmediately and a bound fragment, the fragment is unbound and the subscription
     * destroyed. With no fragment, it is destroyed only if no activity is bound either. Delegates
     * are then collapsed the same way.
     */
    public final void collapse(boolean cleanupImmediately) {
        if (logger.logAll()) {
            logger.debug(".onCollapse(" + "cleanupImmediately = " + cleanupImmediately + ")" + " on " + this);
        }

        m_saved = false;

        if (cleanupImmediately) {
            if (m_fragment == null) {
                destroyIfNeededForActivity(null);
            } else {
                destroyIfNeededForFragment(null);
            }
        }

        collapseDelegates(cleanupImmediately);
    }

    /**
     * Forces onUnsubscribe and then onSubscribe. If subscribeRequested is set, the second call is
     * consumed by that flag and the subscription stays unsubscribed.
     */
    public void reloadData() {
        setSubscribed(false);
        setSubscribed(true);
    }

    public void onHide() {
        for (BaseSubscription<T> subscription : delegates) {
            subscription.onHide();
        }
    }

    public final void removeDelegate(BaseSubscription<T> delegate) {
        if (logger.logAll()) {
            logger.debug(".removeDelegate for " + this + " delegate=" + delegate);
        }
        delegates.remove(delegate);
    }

    public void onSubscribedChanged(boolean justSubscribed) {
        // do nothing
    }

    /**
     * Prefers the bound activity, otherwise the bound fragment's host activity through an
     * unchecked cast to T; returns null when neither is bound.
     */
    public T activity() {
        T activity = m_activity != null
                ? m_activity
                : m_fragment != null ? (T) m_fragment.getActivity() : null;
        return activity;
    }

    /**
     * Runs the task inline on the UI thread. Otherwise it posts to the fragment's activity when
     * getActivityIfSafe returns one, then to the bound activity, and finally to the platform when
     * no host is available.
     */
    public final void runOnUi(Runnable task) {
        if (atws.shared.util.BaseUIUtil.isUiThread()) {
            task.run();
        } else {
            Activity activity = m_fragment != null ? m_fragment.getActivityIfSafe() : null;
            if (activity == null) {
                activity = m_activity;
            }
            if (activity != null) {
                activity.runOnUiThread(task);
            } else {
                BaseTwsPlatform.post(task);
            }
        }
    }

    /**
     * A zero delay goes through runOnUi and may run inline; any other delay is posted through the
     * platform, even from the UI thread.
     */
    public final void runDelayed(Runnable task, long delay) {
        if (delay == 0) {
            runOnUi(task);
        } else {
            BaseTwsPlatform.postDelayed(task, delay);
        }
    }

    public boolean isSaved() {
        return m_saved;
    }

    /**
     * @param subscribe true if we should subscribe
     */
    public final void setSubscribed(boolean subscribe) {
        if (logger.logAll()) {
            logger.debug(".setSubscribed(subscribe=" + subscribe + ") on " + this);
        }
        // A pending subscribe request swallows this one subscribe call and is then cleared;
        // unsubscribe calls are not affected by it.
        if (subscribe && subscribeRequested) {
            logger.log("ignored SubscribeRequest for " + this, true);
            subscribeRequested = false;
            return;
        }

        // No subscribe while the app isn't logged in
        if (subscribe
                && !Control.getInstance().isLoggedIn()
                && !isLoggedIn()) {
            // When neither Control nor isLoggedIn() reports a login, the flag is set and delegates
            // are passed the request, but onSubscribe is not called.
            m_subscribed = subscribe;
            setDelegatesSubscribed(subscribe);
            logger.log(String.format(".setSubscribed: \"%s\" ignored subscribe since app isn't logged in", this));
            return;
        }

        // The previous state decides the order of delegate calls and the change callback below.
        boolean wasSubscribed = m_subscribed;

        if (!subscribe && wasSubscribed) {
            // delegates are unsubscribed before this subscription
            setDelegatesSubscribed(subscribe);
        }

        // When canSubscribe() returns false, m_subscribed stays false, yet delegates are still
        // subscribed below and onSubscribedChanged(true) still fires. Both depend on wasSubscribed
        // and the requested state, not on whether this subscription succeeded.
        if (subscribe && !m_subscribed && canSubscribe()) {
            m_subscribed = true;
            if (logger.logAll()) {
                logger.debug(".onSubscribe for " + this);
            }
            onSubscribe();
        } else if (!subscribe && m_subscribed) {
            if (logger.logAll()) {
                logger.debug(".onUnsubscribe for " + this);
            }
            onUnsubscribe();
            m_subscribed = false;
        }

        // Trace: from unsubscribed, setSubscribed(true) calls onSubscribe, then the delegates,
        // then onSubscribedChanged(true). From subscribed, setSubscribed(false) unsubscribes the
        // delegates, then calls onUnsubscribe, then onSubscribedChanged(false).
        if (!wasSubscribed & subscribe) {
            // delegates are subscribed after this subscription
            setDelegatesSubscribed(subscribe);
        }

        if (subscribe != wasSubscribed) {
            onSubscribedChanged(subscribe & !wasSubscribed);
        }
    }

    public final void setDelegatesSubscribed(boolean subscribe) {
        for (BaseSubscription<T> subscription : delegates) {
            subscription.setSubscribed(subscribe);
        }
    }

    public final void collapseDelegates(boolean cleanupImmediately) {
        for (BaseSubscription<T> subscription : delegates) {
            subscription.collapse(cleanupImmediately);
        }
    }

    /**
     * The owner link and delegated flag are set even when the delegate is already present; the
     * list itself never receives a duplicate.
     */
    public final void addDelegate(BaseSubscription delegate) {
        if (logger.logAll()) {
            logger.debug(".addDelegate for " + this + " delegate=" + delegate);
        }
        delegate.delegated = true;
        delegate.owner = this;
        if (!delegates.contains(delegate)) {
            delegates.add(delegate);
        } else {
            if (logger.logAll()) {
                logger.warning(".addDelegate for " + this + " delegate=" + delegate + " already added!");
            }
        }
    }

    /**
     * Second login check, consulted by setSubscribed only when Control reports no login; returning
     * true here lets subscribing go ahead.
     */
    public boolean isLoggedIn() {
        return true;
    }

    /**
     * Display activity dialog if needed
     */
    public void showDialogIfNeeded(AllocationAccount alocAcct) {
        // Shows the activity's managed dialog with this id at most once per subscription, and only
        // while a host is reachable and the allocation account is loading.
        T activity = activity();
        if (activity != null && !m_dialogShown && AllocationAccount.isLoading(alocAcct)) {
            activity.showDialog(163);
            m_dialogShown = true;
        }
    }

    @Override
    public String toString() {
        return key + " " + super.toString();
    }

    public final Logger logger;

    /**
     * m_saved marks a subscription kept alive past its host; destroyed and delegated decide
     * whether saveActivity and saveFragment register it with the manager.
     */
    public boolean m_subscribed;
    public T m_activity;
    public BaseActivityDelegate<T> m_fragment;
    public boolean m_saved;
    public boolean m_dialogShown;
    public boolean destroyed = false;
    public boolean delegated = false;

    /**
     * Shared no-op subscription whose hooks do nothing; isNullSubscription treats it like null.
     */
    public static final BaseSubscription<Activity> NULL_SUBSCRIPTION = new BaseSubscription<Activity>(SubscriptionKey.NULL_KEY) {
        @Override
        public void onSubscribe() {
        }

        @Override
        public void onUnsubscribe() {
        }

        @Override
        public void onActivityBound(Activity activity) {
        }

        @Override
        public void onActivityUnbound(Activity activity) {
        }

        @Override
        public String loggerName() {
            return "NULL subscription";
        }

        @Override
        public String toString() {
            return "NULL subscription";
        }
    };

}
