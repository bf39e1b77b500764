/*
 * Shows the positions related to the current record's symbol as a table that does not scroll and
 * is sized to fit all its rows. When the view is created, it builds a RelatedPositionsTableAdapter
 * and hands that adapter's positions model to the nested subscription. The subscription binds the
 * model to the adapter, refreshes it when started and marks it as loading when stopped. Each
 * record update shows or hides the section, passes the symbol to the model, resizes the table and
 * sends the position count to the header view model shared through the parent fragment.
 */
package atws.activity.contractdetails4.section.related

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import atws.activity.base.BaseActivityDelegate
import atws.activity.contractdetails.BottomSheetToHeaderViewModel
import atws.activity.contractdetails.ContractDetailsModel
import atws.activity.contractdetails2.PositionsAdapter
import atws.activity.contractdetails2.PositionsModel
import atws.activity.contractdetails2.RelatedPositionsTableRow
import atws.activity.contractdetails4.ContractDetails4BaseFragment
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateDialogSubscription
import atws.shared.ui.table.ActivityHost
import atws.shared.ui.table.BaseLayoutManager
import atws.shared.ui.table.FixedColumnTableLayoutManager
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView
import atws.shared.util.BaseUIUtil
import app.contract3.ContractDetailsLauncher
import control.MktDataChangeSet
import control.Record
import app.activity.relatedpositions.RelatedPositionsTableAdapter
import app.resources.AndroidResources
import subscriptions.AsxSubscription
import utils.CommonUtils2
class ContractDetails4RelatedPositionsFragment : ContractDetails4BaseFragment<ContractDetails4RelatedPositionsFragment.RelatedPositionsSubscription>() {

    private var list: OneWayScrollPaceableRecyclerView? = null
    var adapter: PositionsAdapter? = null
    private var headerViewModel: BottomSheetToHeaderViewModel? = null
    private var sectionTitle: View? = null
    private var sectionDivider: View? = null
    /**
     * -1 means no height has been computed yet, so the first update always measures, even for a
     * count of 0. onDestroyViewGuarded resets it, so a recreated view is measured again.
     */
    private var lastPositionsNum = -1
    private var rootView: View? = null

    private fun handleVisibility() {
        val viewModel = headerViewModel ?: return
        val orders = viewModel.orderCounts.value
        // The title and divider are hidden only in related-positions mode when the order counts
        // are unknown (null) or show no open orders. For example, openCount 3 in that mode keeps
        // them visible.
        val visible = if (viewModel.isRelatedPositionsMode() && (orders == null || orders.openCount <= 0)) false else true
        BaseUIUtil.setVisible(sectionTitle, visible)
        BaseUIUtil.setVisible(sectionDivider, visible)
    }

    // Measures every row so the list gets its full height instead of scrolling on its own
    private fun updateTableHeight() {
        val list = this.list ?: return
        val adapter = this.adapter?: return
        val size = adapter.itemCount
        // Rows are measured again only when the item count changes, for example from 2 to 3. If
        // the content changes but the count stays the same, the old height is kept.
        if (size != lastPositionsNum) {
            lastPositionsNum = size
            val layoutParams = list.layoutParams
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            val viewWidth = View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.AT_MOST)
            var height = 0
            for (i in 0 until size) {
                // Each row gets a fresh holder for its view type, and the holder is not bound, so
                // the measured height is that of the row layout as inflated.
                val holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(i))
                val itemView = holder.itemView
                // The width is capped at the list's current width. A height spec of 0 is
                // UNSPECIFIED, so each row takes its natural height.
                itemView.measure(viewWidth, 0)
                height += itemView.measuredHeight
            }
            // The summed row heights become the list height; for example, three 40px rows give
            // 120px.
            layoutParams.height = height
            list.layoutParams = layoutParams
            list.requestLayout()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        this.list?.apply {
            // The layout manager is replaced with a new one, so the columns are laid out again for
            // the new configuration.
            layoutManager = fixedColumnTableLayoutManager()
        }
    }

    private fun fixedColumnTableLayoutManager(): FixedColumnTableLayoutManager {
        return FixedColumnTableLayoutManager(context, 0, 0)
    }

    override fun loggerName() = "ContractDetails4RelatedPositionsFragment"

    override fun createSubscriptionImpl(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, contractDetailsData: ContractDetailsModel, vararg extraData: Any?) = RelatedPositionsSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor)

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.contract_details_4_related_positions, container, false).also { rootView = it }
        // The view model is scoped to the parent fragment, so it is the same instance that other
        // children of that parent get the same way.
        headerViewModel = ViewModelProvider(requireParentFragment()).get(BottomSheetToHeaderViewModel::class.java)
        val relatedPositionsSubscription = getOrCreateSubscription()
        val adapter = RelatedPositionsTableAdapter(ActivityHost.FragmentHost(this), null, relatedPositionsSubscription.positionsModel,
                R.layout.cd_4_related_positions_row, AndroidResources.getDimensionPixels(R.dimen.general_gap), BaseLayoutManager.getRelatedPositionsCd4Layout()).also { adapter ->
            this.adapter = adapter
        }
        // The subscription keeps the adapter's own model, so beforeSubscriptionBind and
        // onSubscriptionStarted act on the instance the table displays.
        relatedPositionsSubscription.positionsModel = adapter.positionsModel
        list = rootView.findViewById<OneWayScrollPaceableRecyclerView>(R.id.related_positions_list).apply {
            layoutManager = fixedColumnTableLayoutManager()
            setHasFixedSize(true)
            // With nested scrolling off and the height set by updateTableHeight, the list grows
            // inside its parent instead of scrolling by itself.
            isNestedScrollingEnabled = false
            itemAnimator = null
            setAdapter(adapter)
            addItemDecoration(DividerItemDecoration(this@ContractDetails4RelatedPositionsFragment.context, DividerItemDecoration.VERTICAL))
            // A row click goes to the subscription, which finds the row by its index and opens
            // contract details for it.
            setOnRowClickListener { index, _ -> relatedPositionsSubscription.openRecordAt(index) }
        }
        // The section starts hidden. updateFromRecordUi shows it once a record with a non-blank
        // symbol arrives while the adapter has a model.
        rootView.visibility = View.GONE
        sectionTitle = rootView.findViewById(R.id.section_title)
        sectionDivider = rootView.findViewById(R.id.section_divider)
        headerViewModel?.run {
            titleMode.observe(viewLifecycleOwner) {
                handleVisibility()
            }
            orderCounts.observe(viewLifecycleOwner) {
                handleVisibility()
            }
        }
        return rootView
    }

    override fun onDestroyViewGuarded() {
        // Clears the model's loading flag before the adapter is dropped. onSubscriptionStopped
        // sets it back to true.
        adapter?.positionsModel?.setLoading(false)
        lastPositionsNum = -1

        list?.apply {
            setAdapter(null)
        }

        adapter = null
        super.onDestroyViewGuarded()
    }

    override fun updateFromRecordUi(record: Record, mkt: MktDataChangeSet?) {
        val positionsModel = adapter?.positionsModel
        val symbol = record.symbol
        val rootView = rootView ?: return
        val headerViewModel = headerViewModel ?: return
        // A blank symbol, or no model (for example after the view is destroyed and the adapter is
        // nulled), hides the section and reports zero related positions to the header.
        if (!CommonUtils2.isNotBlank(symbol) || positionsModel == null) {
            rootView.visibility = View.GONE
            headerViewModel.relatedPositionsCount.setValue(0)
        } else {
            rootView.visibility = View.VISIBLE
            getSubscription()?.run {
                // A refresh is requested only while subscribed and when the symbol differs from
                // lastSymbol, which onSubscriptionStopped clears.
                val needRefresh = isSubscribed() && !CommonUtils2.equalStrings(symbol, lastSymbol)
                lastSymbol = symbol
                positionsModel.setSymbols(symbol, needRefresh)
            }
            updateTableHeight()
            // The count is read after setSymbols, so the header receives the model's positionCount
            // for the current symbol.
            headerViewModel.relatedPositionsCount.setValue(positionsModel.positionCount)
        }
    }

    class RelatedPositionsSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, cdData: ContractDetailsModel,
                                       sectionDescriptor: ContractDetails4SectionDescriptor) : AsxSubscription(key, fragLogic, cdData, sectionDescriptor) {

        var lastSymbol: String? = null
        var positionsModel: PositionsModel? = null

        /**
         * Looks up the adapter through the delegate's fragment. It yields null when there is no
         * delegate or the view has no adapter.
         */
        fun getTableAdapter(fragment: BaseActivityDelegate<*>?) = (fragment?.fragment as ContractDetails4RelatedPositionsFragment?)?.adapter

        override fun onUnbindSubscription(fragment: BaseActivityDelegate<*>) {
            getTableAdapter(fragment)?.hideProgress()
            super.onUnbindSubscription(fragment)
        }

        override fun beforeSubscriptionBind(fragment: BaseActivityDelegate<*>) {
            super.beforeSubscriptionBind(fragment)
            val adapter = getTableAdapter(fragment)
            // The model is attached to the adapter and made visible before the rows are
            // invalidated, so the redraw reads from the model.
            positionsModel?.run {
                setTableModel(adapter)
                setVisible(true)
            }
            adapter?.invalidateRows()
        }

        override fun onSubscriptionStarted() {
            // Starting always forces setSymbols with a refresh and then refreshData, whereas
            // record updates refresh only when the symbol changes.
            val symbol = contractDetailsData.record.symbol
            val positionsModel = positionsModel
            if (CommonUtils2.isNotBlank(symbol) && positionsModel != null) {
                positionsModel.setSymbols(symbol, true)
                positionsModel.refreshData()
            }
        }

        override fun onSubscriptionStopped() {
            // Clearing lastSymbol makes the next update compare against no previous symbol. The
            // model stays marked as loading until the next start or until the view is destroyed.
            lastSymbol = null
            positionsModel?.setLoading(true)
        }

        override fun loggerName() = "ContractDetails4RelatedPositionsSubscription"

        fun openRecordAt(index: Int) {
            val adapter = getTableAdapter(fragment)
            // The click is ignored when the row is missing, is not a RelatedPositionsTableRow or
            // has no record, and also when there is no activity.
            val row = adapter?.getRow(index) as? RelatedPositionsTableRow
            val data = row?.record() ?: return
            val activity = fragment?.activity as FragmentActivity? ?: return
            // Opens contract details for the row's contract, identified by its conidEx and
            // secType.
            ContractDetailsLauncher().open(ActionProgressState(), activity, data.conidEx, data.secType)
        }
    }
}
