/*
 * Shows the order book section through AlraFenView, which is built over the inflated layout and
 * the fragment's subscription; the fragment also acts as the OrderScreenHost for the book.
 * BookSubscription, keyed by the record's conidEx, registers with the section's subscription
 * manager when constructed. It refreshes the view's adapter when a book fragment binds, clears it
 * on unbind, and resets the book when the fragment is destroyed. It also listens to the default
 * account manager and clears the book when the resolved default account no longer matches the one
 * in its order rules.
 */
package atws.activity.contractdetails4.section

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import atws.activity.base.BaseActivityDelegate
import atws.activity.contractdetails.ContractDetailsModel
import atws.activity.contractdetails4.ContractDetails4BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.DefaultAccountManager
import app.fenvenia.AlraFenSubscription
import app.alrafen.AlraFenView
import app.alrafen.OrderScreenHost
import app.text.CommonUtils2
import org.json.JSONException
import utils.Optional2

class ContractDetails4BookFragment : ContractDetails4BaseFragment<ContractDetails4BookFragment.BookSubscription>(), OrderScreenHost {
    private var m_logic: AlraFenView? = null

    /**
     * Taken from the hosting activity; null while the fragment has no activity.
     */
    override fun getIntent(): Intent? = activity?.intent

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // m_logic is replaced on each view creation. The subscription is created first if absent,
        // because AlraFenView is built over it.
        return inflater.inflate(R.layout.alrafen_levels_new, container, false).also { view ->
            m_logic = AlraFenView(this, view, inflater, getOrCreateSubscription())
        }
    }

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        // The contract panel and its watermark sub-panel are not shown in this section
        view.findViewById<View?>(R.id.contract_panel)?.let { it.visibility = View.GONE }
        view.findViewById<View?>(R.id.watermark_sub_panel_id)?.let { it.visibility = View.GONE }
    }

    override fun recenterTable(lastLocation: Int) {
        // Does nothing when no view has been created yet.
        m_logic?.scrollToRow(lastLocation)
    }

    override fun startActivityRWMode(intent: Intent) {
        roRwSwitchLogic().startRoRwSwitch(intent)
    }

    override fun createSubscriptionImpl(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic,
                                        contractDetailsData: ContractDetailsModel, vararg extraData: Any?): BookSubscription {
        return BookSubscription(key, fragLogic, contractDetailsData.record.conidEx)
    }

    override fun openJaltaVio() = Unit

    /**
     * Opening that screen does nothing here, and errors do not close the screen.
     */
    override fun closeScreenWhenError() = false

    class BookSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic,
                           conidEx: String) : AlraFenSubscription<atws.activity.contractdetails4.ContractDetailsActivity4>(key, conidEx) {
        init {
            // When subscriptionManager is null, the elvis branch logs the error instead of
            // registering; otherwise the carousel index from the fragment logic is passed along.
            fragLogic.subscriptionManager?.registerSubscription(this, fragLogic.carouselIdx)
                    ?: logger.err(".constructor can't register subscription. CD subscription manager was not found")
        }

        private var m_accountListenerAdded = false

        /**
         * The bound fragment viewed as OrderScreenHost; the cast fails for a non-null fragment
         * that does not implement it.
         */
        override fun getScreen(): OrderScreenHost? = fragment as OrderScreenHost?

        override fun onFragmentDestroyed(fragment: BaseActivityDelegate<*>?) {
            super.onFragmentDestroyed(fragment)
            resetAlraFen()
        }

        override fun beforeSubscriptionBind(fragment: BaseActivityDelegate<*>) {
            super.beforeSubscriptionBind(fragment)

            // The listener is added once, on the first bind that finds the manager, and none is
            // removed on unbind.
            if (!m_accountListenerAdded) {
                // The flag is set only inside ifPresent, so if the manager is absent, the next
                // bind tries again.
                DefaultAccountManager.getInstance().ifPresent {
                    m_accountListenerAdded = true
                    it.addListener { m -> onDefaultAccountUpdate(this, m) }
                }
            }
            if (fragment is ContractDetails4BookFragment) {
                fragment.m_logic?.refreshAdapter()
            }
        }

        override fun onUnbindSubscription(fragment: BaseActivityDelegate<*>) {
            super.onUnbindSubscription(fragment)
            if (fragment is ContractDetails4BookFragment) {
                fragment.m_logic?.clearAdapter()
            }
        }

        override fun loggerName(): String = "ContractDetails4BookSubscription"

        companion object {
            /**
             * Ignores updates while unsubscribed. If the resolved default account is A and the
             * increment rule's default account is also A, it returns early. If they differ (A and
             * B), or nothing resolves (noDefaultAccount), clearAlraFen runs.
             */
            fun onDefaultAccountUpdate(subscription: BookSubscription, defaultAccountManager: DefaultAccountManager) {
                if (!subscription.isSubscribed) {
                    return
                }

                val response = subscription.orderRules
                val accountData = defaultAccountManager.resolveDefaultAccount(Optional2.ofNullable(response))
                if (accountData != DefaultAccountManager.noDefaultAccount) {
                    val defaultAccount = accountData.account
                    val defAccLocal = response?.incrementRule?.defaultAccountData

                    if (CommonUtils2.equalObjects(defaultAccount, defAccLocal)) {
                        return
                    }
                }

                subscription.clearAlraFen()
            }
        }
    }
}
