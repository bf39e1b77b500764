/*
 * Base for contract-details sections rendered by a REST web app. onAttach creates
 * ContractDetails4SectionFragLogic from the fragment arguments, and the subscription key, the
 * subscription instance and the root view setup all come from it through fragmentLogic(), which
 * throws if called before attach. The nested WebappSubscription registers with the section's
 * subscription manager when it is constructed. When market data is enabled, it runs a
 * RecordFragmentBinder task that is subscribed on bind, detached on unbind, and unsubscribed on
 * unsubscribe or fragment destruction. A map shared by all subscriptions collects market-data
 * flags per security type.
 */
package atws.activity.contractdetails4.section

import android.content.Context
import android.os.Bundle
import android.view.View
import atws.activity.base.BaseActivityDelegate
import atws.activity.contractdetails.SubscriptionHost
import atws.activity.contractdetails4.RecordFragmentBinder
import atws.activity.contractdetails4.SectionDelegate
import atws.activity.contractdetails4.RecordFragment
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebRequestParams
import app.text.CommonUtils2
import app.contract3.ComboContract
import app.contract3.SecType
import control.Control
import control.MktDataChangeSet
import control.Record
import app.columnids.FlagSet
import app.columnids.MarketField
import org.json.JSONException
import melneno.WebAppType
import java.util.concurrent.ConcurrentHashMap

abstract class ContractDetails4BaseWebappFragment<SubsT : ContractDetails4BaseWebappFragment.WebappSubscription> : RestWebAppFragment<SubsT>(), SectionDelegate {

    private var fragLogic: ContractDetails4SectionFragLogic? = null

    /**
     * Appends conidExchange, so sections for different contracts get distinct keys; class name Foo
     * with conidExchange X gives Foo_X. This needs fragLogic, so it must run after onAttach.
     */
    override fun createSubscriptionKeyImpl(className: String, parentKey: BaseSubscription.SubscriptionKey?, activityCount: Int): BaseSubscription.SubscriptionKey {
        return super.createSubscriptionKeyImpl("${className}_${fragmentLogic().conidExchange}", parentKey, activityCount)
    }

    fun fragmentLogic(): ContractDetails4SectionFragLogic {
        return checkNotNull(fragLogic) { "Fragment logic was not initialized" }
    }

    override fun onAttach(context: Context) {
        // Set before super.onAttach runs, so fragmentLogic() already works for any call made from
        // there on.
        fragLogic  = ContractDetails4SectionFragLogic(arguments, this)
        super.onAttach(context)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        getOrCreateSubscription().let {
            if (savedInstanceState == null && it.isSubscribed) {
                // Not restored from saved state: clear the subscribed flag left on the subscription.
                it.setSubscribed(false)
            }
        }
    }

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        fragmentLogic().setupRootView(view)
    }

    override fun subscriptionManager(): SubscriptionHost? {
        // Returns the activity only when it implements SubscriptionHost. A null activity passes
        // through the nullable cast as null, and any other activity also gives null.
        return if (activity == null || activity is SubscriptionHost) {
            activity as SubscriptionHost?
        } else {
            null
        }
    }

    override fun webappType(): WebAppType {
        return WebAppType.RestApi_SSO
    }

    override fun isWebViewVScrollVisible(): Boolean = false

    override fun isWebViewHScrollVisible(): Boolean = false

    abstract fun createSubscriptionInstance(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, sectionDescriptor: ContractDetails4SectionDescriptor, rec: Record, isMktDataEnabled: Boolean): SubsT

    final override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, requestParams: WebRequestParams?): SubsT {
        val fragLogic = fragmentLogic()
        val record = fragLogic.record
        // The market-data switch comes from the record's security type: it is true when
        // SecType.fromCode reports a derivative or the type is BAG, and false otherwise.
        return createSubscriptionInstance(key,
                fragLogic,
                fragLogic.sectionDescriptor,
                record, SecType.fromCode(record.secType).let { it.isDerivative || it == SecType.BAG })
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    override fun getWebDrivenLayout(): Int {
        return R.layout.web_driven_layout_webview_in_nestedscrollview
    }

    override fun supportsAccountChange(): Boolean {
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The web app's data holder is taken from the descriptor for this record, so the descriptor
     * decides what the page receives.
     */
    abstract class WebappSubscription(key: BaseSubscription.SubscriptionKey, val sectionDescriptor: ContractDetails4SectionDescriptor,
                                      val record: Record, fragLogic: ContractDetails4SectionFragLogic, val isMktDataEnabled: Boolean) : RestWebAppSubscription(key, sectionDescriptor.restWebAppDataHolder(record)) {
        /**
         * This init block precedes the property initializers below, so registration is the first
         * step of construction. Without a manager, the subscription is only logged as
         * unregistered.
         */
        init {
            val manager = fragLogic.subscriptionManager
            if (manager != null) {
                manager.registerSubscription(this, fragLogic.carouselIdx)
            } else {
                logger.err(".constructor can't register subscription. CD subscription manager was not found")
            }
        }

        private val cdData = fragLogic.contractDetailsData
        private val positionContext = fragLogic.legsPosition
        /**
         * Declared after cdData because createMktDataTask reads it, and Kotlin initializes
         * properties in declaration order.
         */
        private val m_mktDataTask: RecordFragmentBinder? = createMktDataTask()

        override fun canSubscribe(): Boolean {
            // With market data enabled, subscribing waits until the record has a non-empty
            // preferred display name; otherwise the base rule decides.
            if (isMktDataEnabled && CommonUtils2.isEmptyText(record.preferredDisplayName)) {
                return false
            }
            return super.canSubscribe()
        }

        /**
         * Defaults to false, so the binder task forwards no updates to the fragment unless a
         * subclass overrides this.
         */
        open fun isMktDataAllowed(): Boolean = false

        override fun onFragmentDestroyed(fragment: BaseActivityDelegate<*>?) {
            m_mktDataTask?.unsubscribe()
            super.onFragmentDestroyed(fragment)
        }

        override fun getRecordForConid(conidExStr: String): Record {
            // The record is fetched or created by the market-data manager, keyed by a
            // ComboContract built from the conid/exchange string, together with the legs position
            // context from the fragment logic.
            return Control.getInstance().getMarketDataManager().getOrCreateRecord(ComboContract(conidExStr), null, positionContext)
        }

        /**
         * The first record of a security type stores a new FlagSet built from flagsHolder in the
         * shared map; later records of that type merge their flags into the stored set.
         */
        override fun applyRecordParams(record: Record, flagsHolder: FlagSet) {
            with(SecType.fromCode(record.secType)) {
                val flags = flagsBySecType[this]
                if (flags == null) {
                    flagsBySecType[this] = FlagSet(flagsHolder)
                } else {
                    flags.merge(flagsHolder)
                }
            }
        }

        fun createMktDataTask(): RecordFragmentBinder? {
            // Null when market data is disabled, so every m_mktDataTask?. call in this class does
            // nothing; otherwise the task tracks the record with the flags the descriptor picks
            // for this contract's data.
            if (!isMktDataEnabled) {
                return null
            }
            return ContractDetails4MktDataFlagsTask(record, sectionDescriptor.sectionMktDataFlags(cdData))
        }

        override fun beforeSubscriptionBind(fragment: BaseActivityDelegate<*>) {
            super.beforeSubscriptionBind(fragment)

            m_mktDataTask?.let {
                // The cast requires the bound fragment to implement SectionDelegate, as this base
                // fragment does. The fragment is attached before subscribe is called.
                it.attachFragment(fragment as SectionDelegate)
                it.subscribe()
            }
        }

        override fun onUnbindSubscription(fragment: BaseActivityDelegate<*>) {
            // Unbinding only detaches the fragment; the task keeps its market-data subscription
            // until onUnsubscribe or fragment destruction.
            m_mktDataTask?.clearFragment()
            super.onUnbindSubscription(fragment)
        }

        override fun onUnsubscribe() {
            m_mktDataTask?.unsubscribe()
            super.onUnsubscribe()
        }

        inner class ContractDetails4MktDataFlagsTask(record: Record, flags: FlagSet) : RecordFragmentBinder(record, flags) {

            override fun updateFragment(fragment: RecordFragment, record: Record, mktDataChangeSet: MktDataChangeSet?) {
                // The task's first update marks this subscription as subscribed. The update
                // reaches the fragment only when isMktDataAllowed returns true.
                if (this@WebappSubscription.isMktDataEnabled && !isSubscribed) {
                    setSubscribed(true)
                }
                if (isMktDataAllowed()) {
                    super.updateFragment(fragment, record, mktDataChangeSet)
                }
            }
        }

        companion object {
            @JvmField
            val DEFAULT_FLAGS = FlagSet(MarketField.FIELD_3, MarketField.FIELD_4)

            /**
             * Shared by all subscriptions of every subclass. A ConcurrentHashMap lets the map
             * itself be read and written from several threads.
             */
            private val flagsBySecType = ConcurrentHashMap<SecType, FlagSet>()

            init {
                with(flagsBySecType) {
                    // STOCK starts with DEFAULT_FLAGS; merges for STOCK in applyRecordParams modify
                    // that same DEFAULT_FLAGS instance.
                    put(SecType.STOCK, DEFAULT_FLAGS)
                }
            }

            /**
             * Returns the live map rather than a snapshot, so callers see later merges.
             */
            fun getFlagsMap(): ConcurrentHashMap<SecType, FlagSet> = flagsBySecType
        }
    }
}
