/*
 * Shows a list of TorviTec investment rows fed by a TorviTecSubscription, while subclasses supply
 * the row layout, the divider choice and the placeholder icon. onViewCreatedGuarded creates the
 * subscription, adapter and views. Each onResumeGuarded then reloads the adapter, asks
 * TorviTecManager to reload accounts, and applies or clears a contract filter taken from the
 * fragment arguments. Record and data-set callbacks reach the adapter through runOnUiThread. The
 * scroll position is written both to the saved-state bundle and to the arguments, so it can be
 * restored on recreation and on resume.
 */
package atws.activity.recurringinvesttment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.torvitec.TorviTecManager
import atws.shared.ui.table.Layout2
import atws.shared.util.BaseUIUtil
import atws.shared.util.ScrollPositionHolder
import app.platform.SubscriptionManager
import app.text.CommonUtils2
import app.model.BaseRow
import app.alerts.SsoAuthenticator
import control.AllowedFeatures
import control.Record
import logic.NormalizedKey
import torvitec.ConidExKey
import torvitec.TorviTecItem
import torvitec.TorviTecListAdapter
import torvitec.TorviTecSubscription

abstract class BaseTorviTecFragment : BaseFragment<TorviTecSubscription>() {

    /**
     * Created in onViewCreatedGuarded; until then the safe-call uses make record, reload and click
     * handling do nothing.
     */
    private var adapter: TorviTecListAdapter? = null
    override fun createSubscriptionKey(): BaseSubscription.SubscriptionKey = SubscriptionManager.torviTecKey

    /**
     * The lateinit views below are assigned in onViewCreatedGuarded, so showHidePlaceholder or
     * onResumeGuarded before that would throw.
     */
    private lateinit var torviTecList: ListView
    private lateinit var viewPortRestoreLogic: ScrollPositionHolder

    private lateinit var transactionsContainer: View
    private lateinit var placeholderContainer: View

    fun filter(): NormalizedKey? {
        return getOrCreateSubscription().filter
    }

    /**
     * Returns whatever the subscription's applyFilter reports, with expand passed through
     * unchanged.
     */
    fun filter(key: NormalizedKey?, expand: Boolean): Boolean {
        return getOrCreateSubscription().applyFilter(key, expand)
    }

    override fun onSaveInstanceGuarded(outState: Bundle) {
        viewPortRestoreLogic.saveState(outState)
        // Also writing into the arguments gives onResumeGuarded a position to restore when no
        // saved-state bundle is delivered.
        viewPortRestoreLogic.saveState(arguments)
        super.onSaveInstanceGuarded(outState)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {

        getOrCreateSubscription()

        adapter = TorviTecListAdapter(this, rowLayoutRes(), rowLayout())
        torviTecList = view.findViewById(R.id.transactions_list)
        transactionsContainer = view.findViewById(R.id.transactions_container)
        placeholderContainer = view.findViewById(R.id.placeholder_container)

        // savedInstanceState is null on first creation, so a restore happens only after
        // recreation.
        viewPortRestoreLogic = ScrollPositionHolder(torviTecList).also { it.restoreState(savedInstanceState) }

        // Rows that are not a TorviTecItem, or have no investment, are ignored on
        // click; otherwise the investment's id and account are requested.
        torviTecList.setOnItemClickListener { _, clickedView, position, _ ->
            (adapter?.getItem(position) as TorviTecItem?)?.getInvestment()?.also {
                TorviTecManager.sendInvestmentIdRequest(clickedView.context, it.investmentId, it.accountId)
            }
        }

        if (removeDivider()) BaseUIUtil.removeDivider(torviTecList)

        BaseUIUtil.setupEmptyView(view, torviTecList, adapter)
        view.findViewById<View>(R.id.learn_more).apply {
            // Learn-more is hidden under one AllowedFeatures check; otherwise a click starts SSO
            // with a TorviTecManager request.
            visibility = if (AllowedFeatures.isHsbcGlobalTraderOnly()) View.GONE else View.VISIBLE
            setOnClickListener { SsoAuthenticator.launchSsoDefault(it.context, TorviTecManager.createRequest()) }
        }

        view.findViewById<ImageView>(R.id.placeholder_image).setImageResource(placeHolderIconRes())
    }

    fun onRecordChanged(record: Record) {
        // Adapter updates are routed through runOnUiThread so the list is only changed on the UI
        // thread.
        runOnUiThread { adapter?.updateRecord(record) }
    }

    fun onDataSetChanged() {
        runOnUiThread { adapter?.reload() }
    }

    /**
     * hide=true hides the transactions list and shows the placeholder; false does the reverse.
     */
    fun showHidePlaceholder(hide: Boolean) {
        transactionsContainer.visibility = if (hide) View.GONE else View.VISIBLE
        placeholderContainer.visibility = if (hide) View.VISIBLE else View.GONE
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()

        // Posting defers the restore until after the reload on the next line, so it applies to the
        // reloaded rows.
        torviTecList.post { viewPortRestoreLogic.restoreState(arguments) }
        adapter?.reload()
        TorviTecManager.getInstance().reloadAccounts(requireContext())

        // A contract passed in the arguments narrows the list; otherwise a leftover contract filter is cleared
        val filterTicker = arguments?.getString("atws.activity.conidExchange")
        // With "atws.activity.conidExchange" set, the list is narrowed to that ConidExKey without
        // expanding; when it is empty, only a ConidExKey filter is cleared and any other filter
        // type is kept.
        if (CommonUtils2.isNotEmpty(filterTicker)) {
            getOrCreateSubscription().applyFilter(ConidExKey(filterTicker!!), false)
        } else if (filter() is ConidExKey) {
            getOrCreateSubscription().applyFilter(null, false)
        }
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey,
                                    vararg extraData: Any?
    ): TorviTecSubscription = TorviTecSubscription(key)

    override fun onCreateViewGuarded(inflater: LayoutInflater,
                                     container: ViewGroup?,
                                     savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.recurring_investment_fragment, null)

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    abstract fun rowLayoutRes(): Int

    abstract fun rowLayout(): Layout2<BaseRow<*, *>>

    abstract fun removeDivider(): Boolean

    abstract fun placeHolderIconRes(): Int

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
