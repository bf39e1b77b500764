/*
 * Keeps the portfolio ribbon's view state in a StateFlow and rebuilds it from portfolio partition
 * data. PortfolioTotalsManager reports a new partition or a visibility change, and each report is
 * posted through BaseTwsPlatform. A loaded partition's attributes are cached in allocation. From
 * them the presenter builds one of two lists: the expandable metrics dropdown with its
 * static-element map, or the simple ribbon headed by the NLV/PnL element. The choice depends on
 * isPortraitAndNotTablet. The ribbon order and visibility come from a persisted config, and
 * reloadRibbon reads them again.
 */
package atws.activity.account

import account.AccountNotice
import androidx.fragment.app.FragmentActivity
import atws.activity.portfolio.PortfolioTotalsManager
import atws.shared.activity.base.BaseActivityLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.BaseTwsPlatform
import atws.shared.persistent.UserPersistentStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import portfolio.AccountValues
import portfolio.Partition

class PortfolioRibbonPresenter<T : FragmentActivity>(
    key: BaseSubscription.SubscriptionKey
) : BaseActivityLogic<T>(key),
    PortfolioTotalsManager.TotalsListener, RibbonAdapter.RibbonListener {

    /**
     * Attributes of the most recent partition, or null until one arrives; while null, both
     * builders publish empty lists.
     */
    private var allocation: AccountValues? = null

    /**
     * The dropdown-open flag starts from persisted storage and is false when no storage instance
     * exists.
     */
    private val state: MutableStateFlow<PortfolioRibbonViewState> = MutableStateFlow(
        PortfolioRibbonViewState(
            UserPersistentStorage.getInstance()?.isPortfolioRibbonDropdownOpened ?: false,
            emptyList(),
            emptyMap(),
            emptyList(),
            true,
            null,
            null,
            null
        )
    )

    /**
     * Dynamic items only, in the user's configured order.
     */
    private var ribbonData: List<PortfolioRibbonData> = loadRibbonData()

    /**
     * Static items are kept apart and built into a map keyed by id, never into the ordered
     * dropdown list.
     */
    private var staticRibbonData: List<PortfolioRibbonData> = PortfolioRibbonData.all().filter { it.isStatic }

    fun getState(): StateFlow<PortfolioRibbonViewState> = state

    override fun onVisibilityChanged2(isVisible: Boolean) {
        // Deferred through BaseTwsPlatform.post rather than run inline in the listener callback.
        BaseTwsPlatform.post { refreshState() }
    }

    override fun onPartitionChanged2(partition: Partition) {
        BaseTwsPlatform.post { onPartitionLoaded(partition) }
    }

    override fun onSubscribe() {
        // Asks for every data flag the ribbon items expose, skipping items with no flag, plus the
        // extra attribute "af".
        val attributes = PortfolioRibbonData.all()
            .map { it.partitionAllocationDataAdapter.flag() }
            .filterNotNull()

        PortfolioTotalsManager.addListener(this, attributes + "af")
    }

    override fun onUnsubscribe() {
        PortfolioTotalsManager.removeListener(this)
    }

    override fun onToggleRequested() {
        // Toggling from a cell tap only has an effect in the metrics (dropdown) layout.
        if (state.value.isPortraitAndNotTablet) {
            toggleNlvVisibility()
        }
    }

    private fun refreshState() {
        // Each call sets a new event object, so consecutive visibility changes still replace the
        // state value.
        state.value = state.value.copy(ribbonVisibilityChangedEvent = RibbonVisibilityChangedEvent())
    }

    private fun onPartitionLoaded(partition: Partition) {
        allocation = partition.attributes
        when {
            state.value.isPortraitAndNotTablet -> buildMetricsState()
            else -> buildSimpleRibbon()
        }
    }

    private fun loadRibbonData(): List<PortfolioRibbonData> {
        // Returns an empty list when storage or the stored config is missing. Example:
        // visibleItemIdList [C, A] gives order {C:0, A:1}, so C sorts before A. If an id is
        // repeated, associate keeps its last index.
        return UserPersistentStorage.getInstance()?.getManageableItemConfig(
            "PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY"
        )?.let { config ->
            val visibleItems = PortfolioRibbonData
                .all()
                .filter { !it.isStatic && it.id in config.visibleItemIdList }
            val order = config.visibleItemIdList.withIndex()
                .associate { it.value to it.index }
            // Every kept item is in config.visibleItemIdList, so the -1 default is never used here.
            visibleItems.sortedBy { order[it.id] ?: -1 }
        } ?: emptyList()
    }

    fun clearFilter() {
        // These clear helpers change the current state object in place instead of assigning a new
        // value to the flow.
        state.value.ribbonElementsReorderedEvent = null
    }

    fun clearSort() {
        state.value.ribbonVisibilityChangedEvent = null
    }

    fun clearGroup() {
        state.value.toggleDropDownEvent = null
    }

    /**
     * Reads the order again, then switches the subscription off and back on around the reorder
     * event.
     */
    fun reloadRibbon() {
        ribbonData = loadRibbonData()
        setSubscribed(false)
        state.value.ribbonElementsReorderedEvent = RibbonElementsReorderedEvent()
        setSubscribed(true)
    }

    fun toggleNlvVisibility() {
        // The new value is saved before it is published, so a recreated presenter opens the
        // dropdown the same way.
        val isVisible = state.value.isDropDownListOpened.not()
        UserPersistentStorage.getInstance()?.isPortfolioRibbonDropdownOpened = isVisible
        state.value = state.value.copy(
            isDropDownListOpened = isVisible,
            toggleDropDownEvent = ToggleDropDownEvent()
        )
    }

    fun buildMetricsState() {

        val elements = mutableListOf<IRibbonElement>()
        val metricsString = mutableMapOf<String, RegularRibbonElement>()

        allocation?.let { accountValues ->

            staticRibbonData.forEach {
                val value = it.partitionAllocationDataAdapter.data(accountValues).orEmpty()

                // A blank value hides the item unless it asks to be shown when empty.
                if (value.trim().isNotEmpty() || it.visibleWhenValueIsEmpty()) {
                    val accInfo =
                        accountValues.accountBalances[it.partitionAllocationDataAdapter.flag()] as AccountNotice?
                    metricsString[it.id] = RegularRibbonElement(it, value, accInfo, false)
                }
            }

            var previous: RegularRibbonElement? = null

            // previous always ends as the last element added, which the padding step copies.
            ribbonData.forEach {
                val value = it.partitionAllocationDataAdapter.data(accountValues).orEmpty()

                if (value.trim().isNotEmpty() || it.visibleWhenValueIsEmpty()) {
                    val accInfo =
                        accountValues.accountBalances[it.partitionAllocationDataAdapter.flag()] as AccountNotice?

                    val currentElement = RegularRibbonElement(it, value, accInfo, false)
                    elements.add(currentElement)
                    previous = currentElement
                }
            }

            // Pad an odd-sized list with an invisible copy of the last element
            if (elements.size > 4 && elements.size % 2 == 1) {
                previous?.let {
                    elements.add(it.copy(isPlaceHolder = true))
                }
            }
        }

        state.value = state.value.copy(
            portraitDropDownList = elements,
            staticPortraitElementMap = metricsString
        )
    }

    fun setMetricsExpanded(expanded: Boolean) {

        // Nothing is rebuilt when the mode is already the requested one.
        if (state.value.isPortraitAndNotTablet == expanded) {
            return
        }

        // The flag is changed on the current state object and then read again by the branch below.
        state.value.isPortraitAndNotTablet = expanded

        when {
            state.value.isPortraitAndNotTablet -> buildMetricsState()
            else -> buildSimpleRibbon()
        }
    }

    fun buildSimpleRibbon() {

        val elements = mutableListOf<IRibbonElement>()

        allocation?.let { accountValues ->

            val nlvValue = PortfolioRibbonData.UNFORMATTED_NET_LIQUIDATION
                .partitionAllocationDataAdapter
                .data(accountValues)
                .orEmpty()

            // The value comes from the unformatted NLV item, but the account notice is looked up
            // by the formatted NET_LIQUIDATION flag.
            val nlvAccountInfo = accountValues
                .accountBalances[
                    PortfolioRibbonData.NET_LIQUIDATION
                        .partitionAllocationDataAdapter
                        .flag()
                ] as AccountNotice?

            val dailyPnl = PortfolioRibbonData.DAILY_PNL
                .partitionAllocationDataAdapter
                .data(accountValues)
                .orEmpty()

            val dailyPnlPerc = PortfolioRibbonData.DAILY_PNL_PCT
                .partitionAllocationDataAdapter
                .data(accountValues)
                .orEmpty()

            val realizedPnl = PortfolioRibbonData.REALIZED_PNL
                .partitionAllocationDataAdapter
                .data(accountValues)
                .orEmpty()

            val unrealized =
                PortfolioRibbonData.UNREALIZED_PNL
                    .partitionAllocationDataAdapter
                    .data(accountValues)
                    .orEmpty()

            val nlvElement = NlvAndPnlMetricsRibbonElement(
                nlvValue,
                nlvAccountInfo,
                dailyPnl,
                dailyPnlPerc,
                realizedPnl,
                unrealized
            )

            val fundsOnHoldData = PortfolioRibbonData.FUNDS_ON_HOLD

            val fundsValue = fundsOnHoldData.partitionAllocationDataAdapter
                .data(accountValues)
                .orEmpty()

            // Uses the same blank-or-visible-when-empty rule as the regular items; otherwise no
            // funds-on-hold cell is added.
            val fundsOnHoldElement =
                if (fundsValue.trim().isNotEmpty() || fundsOnHoldData.visibleWhenValueIsEmpty()) {
                    val accInfo =
                        accountValues.accountBalances[
                            fundsOnHoldData
                                .partitionAllocationDataAdapter
                                .flag()
                        ] as AccountNotice?
                    FundsOnHoldRibbonElement(fundsOnHoldData, fundsValue, accInfo)
                } else null

            val regular = mutableListOf<IRibbonElement>()

            ribbonData.forEach {
                val value = it.partitionAllocationDataAdapter.data(accountValues).orEmpty()

                if (value.trim().isNotEmpty() || it.visibleWhenValueIsEmpty()) {

                    val accInfo =
                        accountValues.accountBalances[it.partitionAllocationDataAdapter.flag()] as AccountNotice?

                    regular.add(RegularRibbonElement(it, value, accInfo, false))
                }
            }

            // The order is fixed: NLV/PnL element first, then funds on hold if present, then the
            // configured items.
            elements.add(nlvElement)

            fundsOnHoldElement?.let { elements.add(fundsOnHoldElement) }

            elements.addAll(regular)
        }

        state.value = state.value.copy(landScapeTabletList = elements)
    }
}
