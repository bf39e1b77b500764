/*
 * Base fragment that shows a contract's live orders in whichever list view the layout puts under
 * listId(), a ListView or a RecyclerView. initOrdersList builds the OrdersTable adapter once,
 * gives it to the orders model, attaches it to the list and binds it. Row clicks pass through
 * onLiveOrderClick to the subclass's openOrderEditActivity. updateOrdersTableHeight resizes the
 * list to its rows and shows the orders label only when rows exist. onDestroyViewGuarded drops
 * every view and adapter reference, so a recreated view is looked up and bound again from scratch.
 */
package atws.shared.activity.orders

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.activity.base.SharedBaseFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.torvitec.TorviTecManager
import atws.shared.ui.table.FixedColumnTableModelAdapter
import atws.shared.ui.table.BaseTableAdapter
import atws.shared.ui.table.TableAdapter2
import atws.shared.ui.table.TableCallbacks
import atws.shared.util.BaseUIUtil
import app.jaltavio.BaseOrdersModel
import app.jaltavio.LiveOrderRow
import app.jaltavio.TorviTecRow
import orders.OrderRecord
import orders.OrderStatusChecker
import app.snapshot.OrdersTable
import app.resources.AndroidResources
import common.BaseUtils

/**
 * 1. create and initialize orders table part
 * 2. updateOrdersTableHeight() changes height of list with orders
 */
abstract class ContractOrdersFragment<T : BaseSubscription<*>> : SharedBaseFragment<T>(), ContactOrdersListener {
    // depending on the layout the orders are shown either in a ListView or in a RecyclerView
    private var m_list: ListView? = null
    private var m_ordersAdapter: OrdersTable? = null
    private var m_ordersLabel: View? = null
    private var m_recyclerView: RecyclerView? = null

    /**
     * The row is cast to LiveOrderRow, and the adapter must already exist; initOrdersList creates
     * it before installing this listener.
     */
    private val m_ordersListItemClick = AdapterView.OnItemClickListener { _, _, position, _ ->
        val row = m_ordersAdapter!!.getItem(position) as LiveOrderRow
        onLiveOrderClick(row)
    }

    /**
     * Generic get of table adapter.
     */
    fun adapter(): TableAdapter2<*>? = m_ordersAdapter

    fun bindTable() {
        // The ListView is preferred; the RecyclerView is bound only when no ListView was found.
        m_list?.let { bindTable(it, adapter()) } ?: run { m_recyclerView?.let { bindTable(it, adapter()) } }
    }

    open fun createOrdersAdapter(ordersModel: BaseOrdersModel<*>): OrdersTable {
        return OrdersTable(activity, ordersModel, this)
    }

    /**
     * The view is looked up lazily on first use. This returns null when the listId() view is a
     * RecyclerView, so callers that need a ListView depend on the layout.
     */
    fun getList(): ListView? {
        if (m_list == null && m_recyclerView == null) {
            initList()
        }

        return m_list
    }

    fun getRecyclerView(): RecyclerView? {
        if (m_list == null && m_recyclerView == null) {
            initList()
        }

        return m_recyclerView
    }

    /**
     * Treated as zero orders while no adapter exists yet.
     */
    fun hasChildOrders() = (m_ordersAdapter?.count ?: 0) > 0

    abstract fun listId(): Int

    open fun initList() {
        val view = findViewById(listId())

        // Only a ListView or a RecyclerView is kept. A missing id or any other view type leaves
        // both fields null, so each later getter call repeats the lookup.
        when {
            view != null && view is ListView -> {
                if (removeDivider()) BaseUIUtil.removeDivider(view) // @todo find way how to remove divider in case of ReyclerView
                m_list = view
            }

            view != null && view is RecyclerView -> m_recyclerView = view
        }
    }

    fun initOrders() {
        if (m_ordersLabel == null) {
            m_ordersLabel = findViewById(R.id.orders_label)
        }
    }

    open fun initOrdersList(ordersModel: BaseOrdersModel<*>) {
        // The null check makes setup happen once per view lifetime. The getList()!! calls require
        // listId() to resolve to a ListView.
        if (m_ordersAdapter == null) {
            m_ordersAdapter = createOrdersAdapter(ordersModel)
            ordersModel.setTableModel(m_ordersAdapter)
            getList()!!.adapter = m_ordersAdapter
            getList()!!.onItemClickListener = m_ordersListItemClick
            // After the refresh, bindTable sets the same adapter again and invalidates its rows.
            m_ordersAdapter!!.notifyDataSetChanged()
            bindTable()
        }
    }

    override fun onDestroyViewGuarded() {
        // Views are cleared before super so no destroyed view is kept. The adapter is cleared too,
        // so the next initOrdersList builds a new one.
        m_list = null
        m_recyclerView = null
        m_ordersLabel = null
        m_ordersAdapter = null
        super.onDestroyViewGuarded()
    }

    /**
     * Recurring investment rows request their investment; other rows open the order editor
     * when the order has a conidExch and its status allows it.
     */
    open fun onLiveOrderClick(row: LiveOrderRow) {
        // Recurring-investment rows only send a request for their investment and never open the
        // editor. Nothing is sent while the fragment has no activity.
        if (row is TorviTecRow) {
            activity?.let {
                TorviTecManager.sendInvestmentIdRequest(it, row.investment.conId, row.investment.accountId)
            }
            return
        }

        val order = row.orderRecord
        // An order without a conidex cannot be edited; this is logged and the user sees a short
        // toast.
        if (BaseUtils.isNull(order?.conidex)) {
            logger().err(".onLiveOrderClick Click on order without conidExch: $order")
            Toast.makeText(
                activity,
                AndroidResources.getString(R.string.ORDER_NOT_AVAILABLE),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // The editor opens only for an active order; otherwise the click does nothing.
        order?.takeIf { OrderStatusChecker.isActive(it.orderStatusSymbol) }?.let {
            openOrderEditActivity(it, null)
        }
    }

    abstract fun openOrderEditActivity(order: OrderRecord, price: Double?)

    open fun removeDivider() = true

    /**
     * Only the label is resolved here; the list itself is resolved lazily by getList or
     * getRecyclerView.
     */
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        initOrders()
    }

    fun ordersLabel(): View? {
        return m_ordersLabel
    }

    fun unbindTable() {
        unbindTable(adapter())
    }

    fun updateOrdersTableHeight() {
        // The height is fitted to the adapter's rows first. The label then follows the row count,
        // so zero rows hides it.
        BaseUIUtil.updateListHeight(m_ordersAdapter, getList(), true)

        val hasOrders = hasChildOrders()
        BaseUIUtil.setVisible(m_ordersLabel, hasOrders)
    }

    abstract fun childNavigation(enabled: Boolean)

    fun unbindTable(tableAdapter: TableCallbacks<*>?) {
        // Unbinding only hides the adapter's progress indicator; the adapter stays attached to its
        // view.
        tableAdapter?.hideProgress()
    }

    fun bindTable(view: ListView?, tableAdapter: TableCallbacks<*>?) {
        // The adapter must be non-null and a BaseTableAdapter for the ListView path. The
        // RecyclerView overload below requires a FixedColumnTableModelAdapter.
        view?.adapter = tableAdapter as BaseTableAdapter<*>
        tableAdapter!!.invalidateRows()
    }

    fun bindTable(view: RecyclerView?, tableAdapter: TableCallbacks<*>?) {
        view?.adapter = tableAdapter as FixedColumnTableModelAdapter<*>
        tableAdapter!!.invalidateRows()
    }

    abstract override fun updateContactOrders()
}
