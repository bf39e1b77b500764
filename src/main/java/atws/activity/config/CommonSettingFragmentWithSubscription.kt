/*
 * Gives a settings fragment one subscription of type T. It is found through the subscription
 * manager, or else built by the subclass, under a key made from the class name, a counter and the
 * host activity's key. The key is built lazily on first use and then cached. A FragmentLogic is
 * attached only if the activity was created and not yet finished at onCreate, and the lifecycle
 * callbacks pass through to it only when it exists.
 */
package atws.activity.config

import android.os.Bundle
import atws.activity.base.AsyncActivityHost
import atws.activity.base.BaseActivity
import atws.activity.base.FragmentLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.BaseSubscription.ProcessPriority
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import app.navigation.AppPlatformHolder

abstract class CommonSettingFragmentWithSubscription<T : BaseSubscription<*>> :
    BaseCommonSettingFragment() {
    private var subscription: T? = null
    private var subscriptionKey: SubscriptionKey? = null
    private var logic: FragmentLogic? = null


    private fun createActivitySubscriptionKey(): SubscriptionKey? =
        (activity as? AsyncActivityHost)?.createSubscriptionKey()

    /**
     * Gives false when there is no activity or the host is not a BaseActivity.
     */
    private fun isActivityCreatedNotFinished(): Boolean =
        (activity as? BaseActivity<*>)?.states()?.let {
            it.isCreated() && !it.isFinished()
        } ?: false

    /**
     * Builds the key once and caches it. With no activity, the error is logged, the counter keeps
     * its arguments value or -1, and the parent key is null.
     */
    private fun subscriptionKey(): SubscriptionKey {
        if (subscriptionKey == null) {
            // The counter comes from the fragment arguments, else from the activity intent
            var c = arguments?.getInt("atws.intent.counter", -1) ?: -1
            activity?.let { activity ->
                if (c == -1) {
                    c = activity.intent.getIntExtra("atws.intent.counter", -1)
                }
            } ?: logger().err(
                IllegalStateException(
                    "MOBILEPLAT-8158: No activity for fragment key creation. Fragment: $this"
                )
            )
            subscriptionKey = createSubscriptionKeyImpl(
                className = javaClass.name,
                parent = createActivitySubscriptionKey(),
                counter = c
            )

        }
        // The branch above always assigns the key, so this cannot be null here.
        return subscriptionKey!!
    }

    /**
     * A counter of -1, meaning none was found, becomes Int.MAX_VALUE, while a counter of 3 stays
     * 3. Subclasses may override this to change the key.
     */
    open fun createSubscriptionKeyImpl(className: String, parent: SubscriptionKey?, counter: Int): SubscriptionKey =
        SubscriptionKey(
            className,
            parent,
            if (counter == -1) Int.MAX_VALUE else counter,
            ProcessPriority.NORMAL
        )

    /**
     * Tries the manager first and falls back to the subclass factory, then caches the result.
     * Later calls return the cached value. The cast to T is unchecked.
     */
    fun getOrCreateSubscription(): T = subscription ?: let {
        val result = (locateSubscription() ?: createSubscription(subscriptionKey())) as T
        subscription = result
        result
    }

    /**
     * Returns only the cached value, which is null until getOrCreateSubscription has run in
     * onCreate.
     */
    override fun getSubscription(): BaseSubscription<*>? {
        return subscription
    }

    override fun locateSubscription(): BaseSubscription<*>? {
        // Asks the manager using this fragment's key. A null result here makes
        // getOrCreateSubscription use createSubscription instead.
        return AppPlatformHolder.getSubscriptionManager().createSubscription(subscriptionKey())
    }

    abstract fun createSubscription(key: SubscriptionKey): T

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isActivityCreatedNotFinished()) {
            logic = FragmentLogic(this)
        }
        // The subscription is set up even when no FragmentLogic was attached.
        getOrCreateSubscription()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The logic is notified before super here and in pause, stop, detach and destroy, but
        // after super in onResume.
        logic?.onSaveState()
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        logic?.onFragmentPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        logic?.onFragmentResume()
    }

    override fun onStop() {
        logic?.onFragmentStop()
        super.onStop()
    }

    override fun onDetach() {
        logic?.onFragmentDetach()
        super.onDetach()
    }

    override fun onDestroy() {
        logic?.onFragmentDestroy()
        super.onDestroy()
    }
}
