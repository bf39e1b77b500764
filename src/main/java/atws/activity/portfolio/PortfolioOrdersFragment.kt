/*
 * Shows the portfolio's live orders in a list and filters and sorts them on the device. The
 * presenter comes from getOrCreateSubscription and holds a view state: show-cancelled and
 * show-filled flags, local search mode, and one-shot events. render reads that state, handles and
 * consumes each pending event, builds a combined row predicate, applies it to the adapter and then
 * sets which panels are visible. The sort dialog, the config menu switches and the filter field
 * all report back to the presenter. The fragment never changes the rows itself.
 */
package atws.activity.portfolio

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import atws.activity.base.BaseActivity
import atws.activity.jaltavio.OrdersFragment
import atws.activity.portfolio.edit.PortfolioPagesEditActivity
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.configmenu.PageConfigContext
import atws.shared.orderstrades.OrdersTradesPageType
import atws.shared.persistent.TwsPersistentSettings
import atws.shared.persistent.UserPersistentStorage
import atws.shared.util.BaseUIUtil
import atws.shared.util.OrdersTradesIntentBuilder
import atws.ui.manageitems.ManageItemsActivity

import app.jaltavio.columns.JaltaVioSubscription
import app.jaltavio.columns.OrdersBundleUtils

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputLayout

import app.contract3.ComboContract

import app.orders.Contract

import java.util.Locale
import java.util.function.Predicate

import kotlinx.coroutines.launch

import app.jaltavio.ContractJaltaVioModel
import app.jaltavio.LiveOrderRow
import app.jaltavio.JaltaVioTableModel

import logic.ExtendedOrdersLogic

import orders.OrderStatusChecker
import orders.OrdersStatusFilter

import app.navigation.AppPlatformHolder

import contract.item.QuotePersistentItem

import app.resources.AndroidResources

import app.nav.FragmentSwitcher

import utils.CommonUtils2

import app.ui.AppUiUtil

import utils.TwsLocalBroadcastObserver

/**
 * Also acts as the sort dialog's listener: the dialog's toggle and show-all callbacks land in the
 * overrides further down.
 */
class PortfolioOrdersFragment : OrdersFragment(), PortfolioOrdersSortDialog.SortDialogListener {

    /**
     * Every view reference starts null and is set only by assignViewReferences once the view
     * exists. All uses go through safe calls, so a call made before the view exists does nothing.
     */
    private var etFilter: EditText? = null
    private var filterSortPanel: ViewGroup? = null
    private var placeholder: View? = null
    private var progressBar: ProgressBar? = null
    private var allTransactionsPill: TextView? = null
    private var noOrderAllTransactionsContainer: LinearLayout? = null
    private var tilFilter: TextInputLayout? = null
    private var filterPill: ImageView? = null
    private var sortPill: ViewGroup? = null
    private var sortText: TextView? = null
    private var listContainer: ViewGroup? = null
    /**
     * Set only when the parent is a PortfolioContainerFragment, so the app bar handling in render
     * is skipped anywhere else.
     */
    private var appBarLayout: AppBarLayout? = null

    // retrieves view state from the presenter
    private val currentState get() = presenter.getViewState()

    /**
     * Only ORDERS and TRADES open anything; any other page type is ignored. With no argument it
     * opens ORDERS, which is what the footer pill and the All Transactions menu item use.
     */
    private fun openTransactions(pageType: OrdersTradesPageType = OrdersTradesPageType.ORDERS) {
        if (pageType == OrdersTradesPageType.ORDERS || pageType == OrdersTradesPageType.TRADES) {
            val intent = OrdersTradesIntentBuilder(pageType)
                .setOpenInRoot(false)
                .setTransparent(false)
                .buildIntent(requireContext())

            // if MultiPageEnabled  needs to open in a FragmentSwitcher
            if (activity is FragmentSwitcher) {
                // A null storage instance counts as page switching being off, so the code falls
                // through to startActivity.
                val appSettings = UserPersistentStorage.getInstance()
                if (appSettings != null && appSettings.isPageSwitchingEnabled()) {
                    (activity as FragmentSwitcher).switchPage(AppPlatformHolder.getActivityRouter().portfolioPage(), intent.extras)
                    // Returning here stops the same transactions page from also being started as a
                    // separate activity.
                    return
                }
            }
            startActivity(intent)
        }
    }

    /**
     * Predicate used to filter rows based on local text query (FilterText)
     */
    private val localSearchPredicate: Predicate<LiveOrderRow> = Predicate<LiveOrderRow> { row ->
        val queryText = etFilter?.text.toString()
        // Rows the helper does not treat as sortable, and every row while the query is empty,
        // always pass this predicate.
        val helper = PortfolioOrdersAdapter.Helper
        if (helper.isSortableRow(row) && queryText.isNotEmpty()) {
            val sortableDescription = helper
                .getSortableDescription(row)
                .lowercase(Locale.ROOT)
            // Both sides are lowercased with Locale.ROOT, so the match ignores case and does not
            // depend on the device's language rules.
            val query = queryText.lowercase(Locale.ROOT)
            // A row passes when its description starts with any one query word. Example: "aapl
            // buy" gives ["aapl","buy"], so a description starting with "aapl" passes. Runs of
            // spaces produce empty words, which are skipped; a query made only of spaces therefore
            // hides every sortable row.
            val words = query.split(" ")
            var result = false
            for (word in words) {
                if (word.isNotEmpty() && sortableDescription.startsWith(word)) {
                    result = true
                }
            }
            result
        } else {
            true
        }
    }

    /**
     * Predicate used to filter rows based on show/hide flag for Cancelled orders.
     */
    private val showCancelledOrdersPredicate: Predicate<LiveOrderRow> = Predicate<LiveOrderRow> { row ->
        if (currentState.showCancelledOrders) {
            true
        } else {
            val helper = PortfolioOrdersAdapter.Helper
            if (helper.isSortableRow(row)) {
                // This is an exact, case-sensitive match on the status text; any other spelling
                // keeps the row.
                row.status != "Cancelled"
            } else {
                true
            }
        }
    }

    /**
     * Predicate used to filter rows based on show/hide flag for Filled orders.
     */
    private val showFilledOrdersPredicate: Predicate<LiveOrderRow> = Predicate<LiveOrderRow> { row ->
        if (currentState.showFilledOrders) {
            true
        } else {
            val helper = PortfolioOrdersAdapter.Helper
            if (helper.isSortableRow(row)) {
                // Same rule as the cancelled predicate: only sortable rows whose status is exactly
                // "Filled" are dropped.
                row.status != "Filled"
            } else {
                true
            }
        }
    }

    private fun getCurrentPredicate(): Predicate<LiveOrderRow> {
        // The status predicates always apply. The text predicate is added only in local search
        // mode, so any text left in etFilter has no effect once search mode is off.
        var resultPredicate = showCancelledOrdersPredicate.and(showFilledOrdersPredicate)
        if (currentState.localSearchMode) {
            resultPredicate = localSearchPredicate.and(resultPredicate)
        }
        return resultPredicate
    }

    // applies the given predicate to the adapter and refreshes it
    private fun applyLocalSearch(pre: Predicate<LiveOrderRow>) {
        // The adapter can still be missing early in the lifecycle; the filter is then skipped
        // rather than stored.
        val adapter = adapter()
        if (adapter != null) {
            adapter.setFilter(pre)
            adapter.filterAndNotify()
        }
    }

    fun onExitFromSearch() {
        // Re-renders the state the presenter already holds, so visibility and filtering catch up
        // without waiting for a new state.
        render(currentState)
    }

    fun onOrdersTradesGlobalSearchEntered() {
        // Clearing the text triggers afterTextChanged, which reapplies the filter, before search
        // mode is turned off.
        etFilter?.setText("")
        presenter.setLocalSearchMode(false)
    }

    private fun  assignViewReferences() {
        // Does nothing while the fragment has no view, so the fields keep their previous values.
        view?.let { view ->
            listContainer = view.findViewById(R.id.list_container)
            etFilter = view.findViewById(R.id.etFilter)
            filterSortPanel = view.findViewById(R.id.filterSortPanel)
            filterPill = view.findViewById(R.id.ivFilter)
            tilFilter = view.findViewById(R.id.tilFilter)
            sortPill = view.findViewById(R.id.sortPill)
            sortText = view.findViewById(R.id.tvSortText)
            placeholder = view.findViewById(R.id.placeholder)
            progressBar = view.findViewById(R.id.progressBar)
            noOrderAllTransactionsContainer = view.findViewById(R.id.noOrdersAllTransactions)
            val parentFragment = parentFragment
            if (parentFragment is PortfolioContainerFragment) {
                appBarLayout = parentFragment.findViewById(R.id.appBarLayout) as AppBarLayout?
            }
        }
    }


    private fun addShowCancelledOrdersConfigItem(configItems: MutableList<PageConfigContext<*>>) {
        val ps = UserPersistentStorage.getInstance()
        // The switch starts from the persisted value and shows as on when the storage is
        // unavailable. Its callback closes the sort dialog before toggling, so a dialog that is
        // open does not keep a stale value.
        val isShowCancelled = ps?.isShowCancelledOrders ?: true
        val config = PageConfigContext(AndroidResources.getString(R.string.SHOW_CANCELLED_ORDERS),
            PageConfigContext.PageConfigType.SWITCH,
            { (activity as? Activity)?.removeDialog(ACTION_DIALOG_ID); presenter.toggleShowCancelledOrders() },
            isShowCancelled, "ShowCancelledOrders")
        configItems.add(config)

    }

    private fun addShowFilledOrdersConfigItem(configItems: MutableList<PageConfigContext<*>>) {
        val ps = UserPersistentStorage.getInstance()
        // Same as the cancelled switch, but reading and toggling the filled-orders flag.
        val isShowFilled = ps?.isShowFilledOrders ?: true
        val config = PageConfigContext(
            AndroidResources.getString(R.string.SHOW_FILLED_ORDERS),
            PageConfigContext.PageConfigType.SWITCH,
            { (activity as? Activity)?.removeDialog(ACTION_DIALOG_ID); presenter.toggleShowFilledOrders() },
            isShowFilled, "ShowFilledOrders"
        )
        configItems.add(config)
    }


    /**
     * Creates an adapter to show orders in logic
     */
    override fun createAdapter(contractJaltaVioModel: ContractJaltaVioModel): JaltaVioTableModel {
        // The model's status filter is set before the adapter wraps it. onShowAllSwitch can later
        // replace it with ALL.
        contractJaltaVioModel.model.setStatusFilter(OrdersStatusFilter.buildSpecificFilter())
        return PortfolioOrdersAdapter(this, contractJaltaVioModel)
    }

    override fun onCreateDialog(dialogId: Int, data: Bundle?, activity: Activity): Dialog? {
        // Only ACTION_DIALOG_ID builds the sort dialog; every other id goes to the parent class.
        if (dialogId == ACTION_DIALOG_ID) {
            val dialog: Dialog = PortfolioOrdersSortDialog(this, activity, true)
            // On dismissal the presenter is asked for a sort update, so render applies the
            // persisted sort type. Removing the dialog id means the next showDialog builds a new
            // dialog.
            dialog.setOnDismissListener {
                presenter.requestSortUpdate()
                activity.removeDialog(ACTION_DIALOG_ID)
            }
            return dialog
        }

        return super.onCreateDialog(dialogId, data, activity)
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View {
        return inflater.inflate(R.layout.portfolio_orders_fragment, null)
    }

    // binds views and wires up their listeners
    override fun onViewCreatedGuarded(view: View, bundle: Bundle?) {
        // The parent's setup runs first, then the view references are bound before any listener
        // uses them.
        super.onViewCreatedGuarded(view, bundle)
        assignViewReferences()

        viewLifecycleOwner.lifecycleScope.launch {
            // The subscriber block runs each time the view lifecycle reaches STARTED and is
            // cancelled when it drops below. Because it is tied to viewLifecycleOwner, it ends
            // when the view is destroyed.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED, PortfolioOrdersSubscriber(this@PortfolioOrdersFragment))
        }

        // The keyboard is hidden and the filter loses focus before the sort dialog opens, so the
        // dialog is not covered.
        sortPill?.setOnClickListener {
            val fragmentActivity = activity ?: run {
                logger().err("FragmentActivity was null inside ${loggerName()}")
                null
            }
            BaseUIUtil.hideKeyboard(fragmentActivity); etFilter?.clearFocus(); showDialog(ACTION_DIALOG_ID)}
        // The label starts from the persisted sort type. After that, render updates it only when
        // the adapter reports an index reset.
        sortText?.text = TwsPersistentSettings.instance.portfolioOrdersSortType.displayName()
        // The observer is bound to the view lifecycle, so the scroll request reaches the list only
        // while this view is alive.
        viewLifecycleOwner.lifecycle.addObserver(
            TwsLocalBroadcastObserver(listOf("atws.SCROLL_UP_ACTION"), { _, _ ->
                list?.smoothScrollToPosition(-10)
            }))

        // The footer pill and the placeholder pill are set up only under
        // PortfolioContainerFragment. Anywhere else allTransactionsPill stays null and render
        // skips it.
        if (parentFragment is PortfolioContainerFragment) {
            val containerWithTextView = layoutInflater.inflate(R.layout.portfolio_orders_all_transactions_pill, null)

            // the footer's container, disabled below
            val transactionsPillContainer = containerWithTextView.findViewById<LinearLayout>(R.id.background)
            // get textview inside our container by id
            allTransactionsPill = containerWithTextView.findViewById(R.id.portfolio_orders_all_transactions_pill)
            allTransactionsPill?.setOnClickListener {
                openTransactions()
            }

            // If the list is not available, the footer is never attached, although the pill field
            // still holds its view.
            list?.addFooterView(containerWithTextView)
            // disable touches on the footer itself
            transactionsPillContainer.isEnabled = false

            // The empty-state pill opens TRADES, while the footer pill opens the default ORDERS
            // page.
            noOrderAllTransactionsContainer?.let { container ->
                val secondContainerTextview = container.findViewById<TextView>(R.id.portfolio_orders_all_transactions_pill)
                if (secondContainerTextview != null) {
                    secondContainerTextview.visibility = View.VISIBLE
                    secondContainerTextview.setOnClickListener {
                        openTransactions(OrdersTradesPageType.TRADES)
                    }
                }
            }
        }

        tilFilter?.run {
            // The end icon both clears the text and leaves search mode. The start icon only hides
            // the keyboard and keeps search mode on.
            setEndIconOnClickListener {
                etFilter?.setText("")
                presenter.setLocalSearchMode(false)
            }
            setStartIconOnClickListener {
                val fragmentActivity = activity ?: run {
                    logger().err("FragmentActivity was null inside ${loggerName()}")
                    null
                }
                BaseUIUtil.hideKeyboard(fragmentActivity)
                etFilter?.clearFocus()
            }
        }

        etFilter?.run {
            // Returning true for the search action stops the keyboard's default handling; every
            // other action is passed on.
            setOnEditorActionListener { _, actionId, _ ->
                when (actionId) {
                    EditorInfo.IME_ACTION_SEARCH -> {
                        val fragmentActivity = activity ?: run {
                            logger().err("FragmentActivity was null inside ${loggerName()}")
                            null
                        }
                        BaseUIUtil.hideKeyboard(fragmentActivity)
                        etFilter?.clearFocus()
                        true
                    }
                    else -> false
                }
            }

            this.addTextChangedListener(object : TextWatcher {
                /** applies the current predicate when etFilter changes text
                 * and notifies the presenter about the filter text change
                 */
                override fun afterTextChanged(s: Editable?) {
                    // Each edit reapplies the filter at once. The presenter is notified only
                    // afterwards, and render consumes that event without other effect.
                    applyLocalSearch(getCurrentPredicate())
                    presenter.requestFilterTextChange()
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            })
        }

        // Only enters search mode. render then collapses the app bar, focuses the field and shows
        // the keyboard.
        filterPill?.setOnClickListener { (getOrCreateSubscription() as PortfolioOrdersPresenter<*>).setLocalSearchMode(true) }
    }

    // refreshes the sort and the show-order flags on resume
    override fun onResumeGuarded() {
        // The sort type and the show flags are read again on each resume, so changes made while
        // paused appear.
        super.onResumeGuarded()
        presenter.requestSortUpdate()
        presenter.reloadShowOrderFlags()
    }

    // hides the keyboard and drops the filter focus when paused
    override fun onPauseGuarded() {
        super.onPauseGuarded()
        // Keeps the soft keyboard from staying open over the next screen.
        BaseUIUtil.hideKeyboard(activity)
        etFilter?.clearFocus()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Called by the sort dialog's switch. The dialog is removed before the presenter toggles the
     * flag, the same order the config menu switch uses.
     */
    override fun onShowFilledToggled() {
        (activity as? Activity)?.removeDialog(ACTION_DIALOG_ID)
        presenter.toggleShowFilledOrders()
    }

    override fun onShowCancelledToggled() {
        (activity as? Activity)?.removeDialog(ACTION_DIALOG_ID)
        presenter.toggleShowCancelledOrders()
    }

    override fun onShowAllSwitch(done: Boolean) {
        // Switches the model from the specific status filter set in createAdapter to ALL. It
        // subscribes again only when done is true; a null model leaves everything unchanged.
        val logic = (getOrCreateSubscription() as JaltaVioSubscription).tableModel.model as ExtendedOrdersLogic?
        if (logic != null) {
            logic.setStatusFilter(OrdersStatusFilter.ALL)
            if (done) {
                logic.subscribe()
            }
        }
    }

    override fun onItemClickInternal(view: View?, row: LiveOrderRow?) {
        if (view != null && row != null) {
            // Only rows with a crypto status open the trades page here. Each required field is
            // checked in turn, and any missing one ends the click silently with no fallback.
            if (OrderStatusChecker.isCryptoStatus(row.status)) {
                val context = context ?: return
                val orderRecord = row.orderRecord ?: return
                val conidex = orderRecord.conidex ?: return
                val symbol = orderRecord.symbol ?: return
                val secType = orderRecord.securityType ?: return
                // The row's order id is converted to a Long for the intent builder; a null id also
                // ends the click.
                val orderId = row.orderId()?.toLong() ?: return
                val isCached = orderRecord.isMfundBuyLeg
                val intent = OrdersTradesIntentBuilder(OrdersTradesPageType.TRADES)
                    .setConidExchange(conidex)
                    .setSymbol(symbol)
                    .setSecType(secType)
                    .setOrderId(orderId)
                    .setContractDetails(Contract(QuotePersistentItem.Builder(ComboContract(conidex))
                        .setTradingClass(symbol)
                        .setSecType(secType)
                        .setDescriptions(orderRecord.description1Text,
                            orderRecord.description2Text,
                            orderRecord.description3Text,
                            orderRecord.description4Text)
                        .setCached(isCached)
                        .build()))
                    .setTransparent(false)
                    .buildIntent(context)
                val fragmentActivity = activity ?: run {
                    logger().err("FragmentActivity was null inside ${loggerName()}")
                    null
                }
                fragmentActivity?.startActivity(intent)
            } else {
                // Every non-crypto row gets the parent's click handling.
                super.onItemClickInternal(view, row)
            }
        }
    }
    // assembles config actions available in menu
    override fun configItemsList(): List<PageConfigContext<*>>? {
        // The filled switch always comes before the cancelled switch. When searching by conidex,
        // the menu holds only cancel-all and these two switches.
        val items = mutableListOf<PageConfigContext<*>>()

        if (isSearchByConIdEx()) {
            addCancelAllOrdersConfigItem(items)
            addShowFilledOrdersConfigItem(items)
            addShowCancelledOrdersConfigItem(items)

        } else {
            val isContainerParent = parentFragment is PortfolioContainerFragment
            if (isContainerParent) {
                // All Transactions appears only under the container parent and opens the default
                // ORDERS page.
                items.add(PageConfigContext<Any?>(R.string.ALL_TRANSACTION, PageConfigContext.PageConfigType.ACTION, { openTransactions() }, null, "TransactionHistory", R.drawable.ic_transactions))
            }

            // Cancel-all is left out when the arguments carry local search text.
            if (!OrdersBundleUtils.hasLocalSearchText(arguments)) {
                addCancelAllOrdersConfigItem(items)
            }

            if (isContainerParent) {
                // The first separator is both kept open and selected; the later one is only kept
                // open.
                PageConfigContext<Any?>(PageConfigContext.PageConfigType.SEPARATOR).also { it.isKeepOpen = true; it.isSelected = true; items.add(it) }
                items.add(PageConfigContext<Any?>(R.string.RIBBON_MANAGE_METRICS, PageConfigContext.PageConfigType.ACTION, {
                    // Uses the platform's current activity rather than this fragment's, and closes
                    // the config dialog only when one is available.
                    val activity = AppPlatformHolder.getCurrentActivity()
                    if (activity != null) {
                        ManageItemsActivity.start(activity, "PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY", true)
                        dismissPageConfigurationDialog()
                    }
                }, null, "ManageMetrics", R.drawable.ic_settings))
                items.add(PageConfigContext<Any?>(R.string.MANAGE_TABS, PageConfigContext.PageConfigType.ACTION, {
                    val fragmentActivity = activity ?: run {
                        logger().err("FragmentActivity was null inside ${loggerName()}")
                        null
                    }
                    if (fragmentActivity != null) {
                        startActivity(PortfolioPagesEditActivity.createStartIntent(fragmentActivity))
                    }
                }, null, "ManageTabs", R.drawable.ic_manage_tabs))
                activity?.let { AppUiUtil.addPrivacyConfig(it as BaseActivity<*>, items) }
            }

            // Adds a separator only when something was placed above it, that is, under the
            // container parent or when cancel-all was added.
            if ((isContainerParent) || (!OrdersBundleUtils.hasLocalSearchText(arguments))) {
                PageConfigContext<Any?>(PageConfigContext.PageConfigType.SEPARATOR).also{ it.isKeepOpen = true; items.add(it)}
            }

            addShowFilledOrdersConfigItem(items)
            addShowCancelledOrdersConfigItem(items)
        }
        return items
    }

    override fun configItemsPresent(): Boolean = true

    /**
     * Each access resolves the subscription again and casts it, so currentState always reads the
     * live presenter's state.
     */
    internal val presenter: PortfolioOrdersPresenter<*>
        get() = getOrCreateSubscription() as PortfolioOrdersPresenter<*>

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): PortfolioOrdersPresenter<*> {
        // The contract is built only from a non-blank conidExchange argument; with no such
        // argument the presenter gets a null contract.
        val conidEx = getArguments()?.getString("atws.activity.conidExchange")
        var contract: ComboContract? = null
        if (CommonUtils2.isNotBlank(conidEx)) {
            contract = ComboContract(conidEx!!)
        }
        return PortfolioOrdersPresenter<androidx.fragment.app.FragmentActivity>(contract, key)
    }

    // 'render' the changes to a view
    fun render(newViewState: PortfolioOrdersViewState) {
        // Each one-shot event is acted on and then consumed through the presenter, so it is
        // handled once.
        if (newViewState.localSearchModeSetEvent != null) {
            // expanding AppBar for PortfolioContainerFragment
            appBarLayout?.setExpanded(!newViewState.localSearchMode, true)

            if (newViewState.localSearchMode) {
                etFilter?.requestFocus()
                BaseUIUtil.showSoftKeyboard(etFilter)
            } else {
                val fragmentActivity = activity ?: run {
                    logger().err("FragmentActivity was null inside ${loggerName()}")
                    null
                }
                BaseUIUtil.hideKeyboard(fragmentActivity)
                etFilter?.clearFocus()
            }

            presenter.consumeLocalSearchModeSetEvent()
        }

        if (newViewState.extraListenerEmitEvent != null) {
            presenter.consumeExtraListenerEmitEvent()
        }

        // set when the "Filter" text changes
        if (newViewState.filterTextChangedEvent != null) {
            presenter.consumeFilterTextChangedEvent()
        }

        // react to sort by event
        if (newViewState.updateSortEvent != null) {
            val adapter = adapter() as? PortfolioOrdersAdapter
            // nothing to sort without the orders adapter
            if (adapter == null) {
                // Returns without consuming the sort event, so it stays pending until the orders
                // adapter exists.
                return
            }

            val sortType = TwsPersistentSettings.instance.portfolioOrdersSortType
            // The label is updated and the list scrolled to the top only when the adapter reports
            // that its index was reset.
            val isIndexReset = adapter.setSortType(sortType)
            // if adapter has reset it's index - update sort tv in the view
            if (isIndexReset) {
                sortText?.text = sortType.displayName()
                list?.smoothScrollToPosition(0)
            }

            presenter.consumeUpdateSortEvent()
            // A sort event ends this render early, so filtering and visibility are not refreshed
            // in the same pass.
            return
        }

        // The predicate is applied before the rows are read, so the counts below follow the
        // current filter flags.
        applyLocalSearch(getCurrentPredicate())

        // Rows come from the presenter's table model; a null list is treated as empty.
        val visibleRows = presenter.tableModel.rows ?: emptyList<Any>()

        val visibleLiveRows = visibleRows
            .filterIsInstance<LiveOrderRow>()
            .toMutableList()

        val visibleSortableRows =  visibleLiveRows
            .filter { PortfolioOrdersAdapter.Helper.isSortableRow(it) }
            .toMutableList()


        // Counts as all hidden when the model has no sortable live rows or the adapter's
        // sortedRows contain none.
        val isAllRowsHidden = (visibleSortableRows.isEmpty() ||
                            adapter().sortedRows.none { PortfolioOrdersAdapter.Helper.isSortableRow(it) })
        // Example: before orders arrive, zero rows still leave ordersReceived false, so the
        // progress bar shows and the empty placeholder does not.
        val isEmptyVisible = newViewState.ordersReceived && isAllRowsHidden
        // The sort and filter panel is hidden when every visible sortable row has a hidden status,
        // and also when there are none.
        val hideFilter = shouldHideSortAndFilter(visibleSortableRows)

        listContainer?.visibility = if (isEmptyVisible) View.GONE else View.VISIBLE
        placeholder?.visibility = if (isEmptyVisible) View.VISIBLE else View.GONE
        filterSortPanel?.visibility = if (!hideFilter) View.VISIBLE else View.GONE
        progressBar?.visibility = if (newViewState.ordersReceived) View.GONE else View.VISIBLE
        // The progress bar and the footer pill always have opposite visibility, both driven by
        // ordersReceived.
        allTransactionsPill?.visibility = if (newViewState.ordersReceived) View.VISIBLE else View.GONE
        // The filter field and the filter pill are never both visible, and both stay hidden when
        // searching by conidex or when the arguments carry local search text.
        tilFilter?.visibility = if (shouldShowFilterField()) View.VISIBLE else View.GONE
        filterPill?.visibility = if (shouldShowFilterPill()) View.VISIBLE else View.GONE
    }

    // a predicate for displaying filterPill
    private  fun shouldShowFilterPill(): Boolean {
        return !currentState.localSearchMode && !isSearchByConIdEx() && !OrdersBundleUtils.hasLocalSearchText(arguments)
    }


    // a predicate for displaying tilFilter
    private fun shouldShowFilterField(): Boolean {
        return currentState.localSearchMode && !isSearchByConIdEx() && !OrdersBundleUtils.hasLocalSearchText(arguments)
    }

    private fun shouldHideSortAndFilter(
        sortableVisibleRows: MutableList<LiveOrderRow>
    ): Boolean {
        // Example: cancelled hidden and filled shown gives ["Cancelled"]. Rows [Cancelled,
        // Cancelled] return true, so the panel is hidden; rows [Cancelled, Filled] return false.
        val hiddenStatuses = mutableListOf<String>()
        if (!currentState.showCancelledOrders) hiddenStatuses.add("Cancelled")
        if (!currentState.showFilledOrders) hiddenStatuses.add("Filled")
        return sortableVisibleRows.all { it.status in hiddenStatuses }
    }


    companion object {
        /**
         * Shared id that links showDialog, onCreateDialog and every removeDialog call in this
         * fragment.
         */
        private const val ACTION_DIALOG_ID = 205
    }
}
