/*
 * Holds the per-section state shared by the contract details section fragments, read from the
 * fragment's argument bundle. On construction it looks up or creates the market-data Record for
 * the conid-exchange argument and resolves the section descriptor by code name; the contract
 * details model is built on first access and cached. When the fragment asks for refresh notices, a
 * local broadcast receiver forwards the counter-specific refresh action to onTabRefresh. That
 * receiver is registered in setupRootView and removed by unregisterRefreshReceiver, and after
 * detachFragment subscriptionManager returns null and broadcasts are ignored.
 */
package atws.activity.contractdetails4.section

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import atws.activity.contractdetails.ContractDetailsModel
import atws.activity.contractdetails.SubscriptionHost
import atws.activity.contractdetails4.SectionDelegate
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.app.TwsApp
import atws.shared.util.PortfolioUtils
import control.Control
import control.Record
import app.contract3.ComboContract

class ContractDetails4SectionFragLogic(private val arguments: Bundle?, var fragment: SectionDelegate?) {
    private var foundRecord: Record? = null
    private var cachedContractDetailsData: ContractDetailsModel? = null

    /**
     * Decided once at construction from notifyRefresh(); the receiver reads fragment on every
     * broadcast, so it goes quiet after detachFragment.
     */
    val refreshReceiver = if (fragment?.notifyRefresh() == true) object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == getRefreshAction()) {
                fragment?.onTabRefresh()
            }
        }
    } else null

    fun detachFragment() {
        fragment = null
    }

    fun unregisterRefreshReceiver() {
        refreshReceiver?.let {
            LocalBroadcastManager.getInstance(TwsApp.getInstance().applicationContext)
                    .unregisterReceiver(it)
        }
    }

    /**
     * Throws without a bundle; with one, the first read builds the model and later reads return
     * that same instance.
     */
    val contractDetailsData: ContractDetailsModel
        get() {
            cachedContractDetailsData?.let { return it }
            val arguments = arguments ?: throw IllegalArgumentException("ContractDetailsData object can't be created. Fragment has no arguments")
            return ContractDetailsModel(arguments).also { cachedContractDetailsData = it }
        }

    val conidExchange = arguments?.getString("atws.activity.conidExchange")
    /**
     * Int.MAX_VALUE both when the key is absent and when there is no bundle at all.
     */
    val counter = arguments?.getInt("atws.intent.counter", Int.MAX_VALUE) ?: Int.MAX_VALUE
    val carouselIdx = arguments?.getInt("atws.activity.contractdetails4.carousel_idx", Int.MAX_VALUE) ?: Int.MAX_VALUE
    private val descriptor: ContractDetails4SectionDescriptor? = arguments?.getString("contract_detail4_section_name")?.let { ContractDetails4SectionDescriptor.byCodeName(it) }

    val record: Record
        get() = foundRecord ?: throw IllegalStateException("Record was not found")

    val legsPosition = arguments?.getString("atws.activity.legs.position")
    /**
     * Null only without a bundle: Bundle.getInt returns 0 for a missing key.
     */
    val boxedCounter = arguments?.getInt("atws.intent.counter")

    init {
        // Property initializers run in declaration order, so conidExchange and legsPosition are
        // set here; without conidExchange foundRecord stays null and record throws.
        foundRecord = conidExchange?.let { Control.getInstance().getMarketDataManager().getOrCreateRecord(ComboContract(it), null, legsPosition) }
    }

    val sectionDescriptor: ContractDetails4SectionDescriptor
        get() = descriptor ?: throw IllegalStateException("Section descriptor was not found")
    /**
     * E.g. counter 7 gives "cd4_tabs_refresh7"; a bundle lacking the counter gives
     * "cd4_tabs_refresh0", and only without a bundle is the suffix dropped.
     */
    fun getRefreshAction() = if (boxedCounter != null) "cd4_tabs_refresh" + boxedCounter else "cd4_tabs_refresh"
    /**
     * Null once the fragment is detached or when its context is not a SubscriptionHost.
     */
    val subscriptionManager: SubscriptionHost?
        get() = fragment?.context as? SubscriptionHost

    val sectionPosition
        get() = ContractDetails4SectionDescriptor.SectionPosition.byCodeName(arguments?.getString("CD4_FRAGMENT_UI_POSITION"))
    /**
     * Margins apply only when a descriptor was resolved; the receiver is registered for this
     * section's refresh action only when one was built.
     */
    fun setupRootView(rootView: View) {
        descriptor?.let {
            PortfolioUtils.applyMargins(rootView, it.sideMargins(), it.topBottomMargins())
        }
        refreshReceiver?.let { LocalBroadcastManager.getInstance(TwsApp.getInstance().applicationContext).registerReceiver(it, IntentFilter(getRefreshAction())) }
    }

}
