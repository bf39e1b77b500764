/*
 * A trade launchpad bottom sheet offering buy, sell, swap and options entry points, order, trade
 * and option counters, a recurring-investment section, a search field and a horizontal list of
 * recent records with company logos. Records from the subscription reach downloadIcons and
 * updateFromRecord, which share m_logoRequested so that each conidEx is prefetched once. Each
 * finished logo load redraws the recents adapter. initUI registers the logo listener and the
 * accessibility listener. onDestroyView removes the accessibility listener and onDestroy removes
 * the logo listener. Screen-reader state decides whether the recents list shows scroll arrows and
 * side margins.
 */
package atws.impact.dialogs.tradelaunchpad

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import atws.activity.portfolio.BaseTradeLaunchpadFragment
import atws.activity.portfolio.PortfolioDataSubscription
import atws.activity.portfolio.PortfolioRecordAdapter
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.RoRwSwitchLogic
import atws.shared.app.BackgroundWorker
import atws.shared.logos.CompanyLogoLoader
import atws.shared.orders.swap.SwapBottomSheetDialogFragment
import atws.shared.orderstrades.OrdersTradesPageType
import atws.shared.torvitec.TorviTecManager
import atws.shared.selectcontract.RedirectTarget
import atws.shared.util.AccessibilityUtils
import atws.shared.util.BaseUIUtil
import atws.shared.util.SelectContractIntents
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import control.AllowedFeatures
import control.Control
import control.Record
import app.launchpad.RecentLaunchpadAdapter
import app.launchpad.RecentsItemDecoration
import app.launchpad.TradeLaunchpadSubscription
import app.navigation.AppPlatformHolder
import app.contract3.SecType
import portfolio.RecentQuotesCounters
import ixrivik.IxriVik
import app.alerts.SsoAuthenticator
import ssoserver.SsoAction

class ImpactTradeLaunchpadBottomSheet : BaseTradeLaunchpadFragment<TradeLaunchpadSubscription>() {
    private var m_recentRecycler: RecyclerView? = null
    private var m_searchField: View? = null
    /**
     * Keys are conidEx values already sent for logo prefetch. Both the background worker and
     * updateFromRecord touch this map, so every access synchronizes on the map itself.
     */
    private val m_logoRequested = HashMap<String, Boolean>()
    /**
     * Fires for any loaded logo file and redraws the whole recents adapter, since the callback
     * does not pick out a row.
     */
    private val m_companyLogoCallback = IxriVik.FileLoadListener { listener, file ->
        m_recentsAdapter?.notifyDataSetChanged()
    }
    /**
     * Re-runs the whole scroll-button setup on every accessibility state change, whatever the
     * enabled value is.
     */
    private val m_accessibiilityListener =
        AccessibilityManager.AccessibilityStateChangeListener { enabled ->
            configureScrollButtons()
        }

    /**
     * Scroll arrows and list side margins show when a screen reader is active or alternative
     * branding is on. Otherwise both are hidden and the margins are zero, so toggling restores the
     * full-width list.
     */
    private fun configureScrollButtons() {
        val screenReaderActive = AccessibilityUtils.isScreenReaderActive(context) || AllowedFeatures.isAlternativeBranding()
        // In right-to-left layouts the scroll direction is mirrored
        val direction = if (BaseUIUtil.isRtl()) -1 else 1
        m_content.findViewById<View>(R.id.scroll_back)?.setOnClickListener {
            val list = m_content.findViewById<RecyclerView>(R.id.recents_list)
            // Each tap scrolls half the list width. With a 1000 px list in left-to-right layout,
            // back scrolls by -500 and forward by +500; in right-to-left layout the signs swap.
            list.smoothScrollBy(
                -direction * (list.width / 2),
                0
            )
        }
        m_content.findViewById<View>(R.id.scroll_forward)?.setOnClickListener {
            val list = m_content.findViewById<RecyclerView>(R.id.recents_list)
            list.smoothScrollBy(
                direction * (list.width / 2),
                0
            )
        }
        // The visibility and margin changes go through BaseUIUtil.runWhenReady, while the click
        // handlers above are set at once.
        BaseUIUtil.runWhenReady {
            m_content.findViewById<View>(R.id.scroll_back_container)?.setVisibility(if (screenReaderActive) View.VISIBLE else View.GONE)
            m_content.findViewById<View>(R.id.scroll_forward_container)?.setVisibility(if (screenReaderActive) View.VISIBLE else View.GONE)

            val list = m_content.findViewById<RecyclerView>(R.id.recents_list)
            list?.let {
                // The cast requires the recents list to sit inside a ConstraintLayout; any other
                // parent layout throws ClassCastException.
                val lp = it.layoutParams as ConstraintLayout.LayoutParams
                val sidePadding =
                    if (screenReaderActive) it.resources.getDimensionPixelSize(R.dimen.impact_xl) else 0;
                // Only the left and right margins change; the top and bottom margins are kept as
                // they were.
                lp.setMargins(sidePadding, lp.topMargin, sidePadding, lp.bottomMargin)
                it.layoutParams = lp
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): ImpactTradeLaunchpadBottomSheet = ImpactTradeLaunchpadBottomSheet()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume. It prefetches all records with a logo id and marks them, so later
        // updateFromRecord calls skip them.
        downloadIcons()
    }

    override fun layoutId(): Int {
        return R.layout.impact_trade_launchpad_bottom_sheet_dialog
    }

    /**
     * Contract details go through the subscription's cash deposit flow, which receives the base
     * behaviour as a lambda. With no subscription, nothing happens.
     */
    override fun openContractDetails(
        data: Record,
    ) {
        (subscription as TradeLaunchpadSubscription?)?.also { subs ->
            subs.openCashDepositFlow(data) { super.openContractDetails(data) }
        }
    }

    override fun showRecentPanel(pos: Int, show: Boolean) {
        super.showRecentPanel(pos, show)
        // Showing the recent panel at position 0 fully expands the sheet. This assumes the dialog
        // is a BottomSheetDialog, or the cast throws.
        if (show && pos == 0) {
            (dialog as BottomSheetDialog).findViewById<FrameLayout>(atws.app.R.id.design_bottom_sheet)
                ?.let<FrameLayout, Unit> {
                    BottomSheetBehavior.from(it).apply {
                        state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }
        }
    }

    private fun downloadIcons() {
        // Needs a subscription when called; a null subscription throws NullPointerException here.
        downloadIcons((subscription as PortfolioDataSubscription?)!!.getRecords())
    }

    private fun downloadIcons(list: List<Record>) {
        // If no BackgroundWorker instance exists, no prefetch is queued. Records with a null or
        // empty logo id are skipped.
        BackgroundWorker.getInstance()?.enqueue {
            list.filterNot { it.companyLogoId().isNullOrEmpty() }
                .forEach {
                    // Marks the logo as requested so updateFromRecord skips it later; this runs on
                    // the background worker queue, not the caller's thread.
                    synchronized(m_logoRequested) { m_logoRequested[it.conidEx] = true }
                    CompanyLogoLoader.getInstance().prefetchLogo(it, RECENT_COMPANY_LOGO_TYPE)
                }
        }
    }


    private fun setButtonDrawable(btn: MaterialButton, iconId: Int) {
        btn.setIconResource(iconId)
    }

    private fun setContainerBackground(container: View?, last: Boolean) {
        // Passing true gives the end-cornered card, which rounds off the last visible item of the
        // counter row.
        container?.setBackgroundResource(if (last) R.drawable.impact_card_small_end_cornered else R.drawable.impact_card_rectangle_background)
    }

    override fun initUI() {
        super.initUI();
        m_content.findViewById<MaterialButton>(R.id.btn_buy)?.let {
            setButtonDrawable(it,
                if (AllowedFeatures.isAlternativeBranding()) R.drawable.ic_impact_order_buy_inverse else R.drawable.btn_impact_order_buy)
            it.setText(R.string.BUY)
            // The buy button passes 'B' and the sell button passes 'S' to the same search entry
            // point.
            it.setOnClickListener { startSearchScreenForOrder('B') }
        }
        m_content.findViewById<MaterialButton>(R.id.btn_sell)?.let {
            setButtonDrawable(it,
                if (AllowedFeatures.isAlternativeBranding()) R.drawable.ic_impact_order_sell_inverse else R.drawable.btn_impact_order_sell)
            it.setText(R.string.SELL)
            it.setOnClickListener { startSearchScreenForOrder('S') }
        }
        m_content.findViewById<MaterialButton>(R.id.btn_swap)?.let {
            it.setVisibility(if (AllowedFeatures.isSwapAllowed()) View.VISIBLE else View.GONE)
            setButtonDrawable(it,
                if (AllowedFeatures.isAlternativeBranding()) R.drawable.ic_impact_order_buy_sell else R.drawable.btn_impact_order_swap)
            it.setText(R.string.IMPACT_SWAP)
            it.setOnClickListener {
                // In a read-only session the tap asks for an upgrade instead. The handler from
                // createRoRwSwitchLogic then opens the swap order.
                if (Control.getInstance().isReadOnly()) {
                    roRwSwitchLogic().sendRoRwUpgrade(null)
                } else {
                    openSwapOrder()
                }
            }
        }

        val optionButton = m_content.findViewById<MaterialButton>(R.id.btn_options)
        optionButton?.let {
            // Visible only when options are allowed and not disabled. The same condition is
            // computed again below for the option counter.
            val isOptionsVisible = !(Control.getInstance().allowedFeatures.isOptionsDisabled()) && AllowedFeatures.isOptionsAllowed()
            it.setVisibility(if (isOptionsVisible) View.VISIBLE else View.GONE)
            setButtonDrawable(it,
                if (AllowedFeatures.isAlternativeBranding()) R.drawable.ic_impact_order_options else R.drawable.btn_impact_order_options)
            it.setText(R.string.OPTIONS)
            it.setOnClickListener {
                startActivity(SelectContractIntents.createDerivativeIntent(
                    it.context, RedirectTarget.OPTIONS, SecType.OPTIONS))
                dismiss()
            }
        }
        m_content.findViewById<Button>(R.id.btn_fund_account)?.let {
            it.setOnClickListener {
                SsoAuthenticator.launchSsoDefault(it.context, SsoAction.taFundAccount)
            }
        }

        val ordersContainer: View? = m_content.findViewById(R.id.orders_count_container)
        ordersContainer?.setOnClickListener {
            ordersAndTradesClickProcessing(OrdersTradesPageType.ORDERS)
        }
        AccessibilityUtils.postButtonDelegate(ordersContainer)

        val tradesContainer: View? = m_content.findViewById(R.id.trades_count_container)
        tradesContainer?.setOnClickListener {
            ordersAndTradesClickProcessing(OrdersTradesPageType.TRADES)
        }
        AccessibilityUtils.postButtonDelegate(tradesContainer)

        val optionContainer = m_content.findViewById<View>(R.id.option_count_container)
        AccessibilityUtils.postButtonDelegate(optionContainer)
        val isOptionsAvailable =
            AllowedFeatures.isOptionsAllowed() && !Control.getInstance().getAllowedFeatures().isOptionsDisabled()

        // When options are unavailable, the counter and its divider are both hidden rather than
        // left without a click handler.
        if (isOptionsAvailable) {
            optionContainer?.setOnClickListener {
                // If the fragment has no activity, the tap only logs an error and the sheet stays
                // open.
                activity?.let {

                    it.startActivity(
                        Intent(it, AppPlatformHolder.getActivityRouter().optionExpirationListActivity()))
                    dismiss()
                } ?: run {
                    logger().err("Impact Option expiration list cannot be started since activity is null.")
                }
            }
        } else {
            optionContainer?.setVisibility(View.GONE)
            m_content.findViewById<View>(R.id.option_count_container_divider)
                ?.setVisibility(View.GONE)
        }

        val torviTecContainer =
            m_content.findViewById<View>(R.id.recurring_investment_container)
        AccessibilityUtils.postButtonDelegate(torviTecContainer)
        // The recurring section needs both the feature flag and at least one account reported by
        // TorviTecManager.
        val showTorviTecSection =
            AllowedFeatures.isRecurringInvestments() && TorviTecManager.getInstance()
                .hasAccounts()
        if (showTorviTecSection) {
            torviTecContainer?.setOnClickListener {
                recurringClickProcessing()
            }
            updateTorviTecData()
        } else {
            torviTecContainer.setVisibility(View.GONE)
            m_content.findViewById<View>(R.id.recurring_investment_container_divider)
                ?.setVisibility(View.GONE)
        }

        // Only the last visible counter gets rounded end corners. With options shown and recurring
        // hidden, trades gets a rectangle and options gets the cornered card. With both hidden,
        // trades is last.
        setContainerBackground(tradesContainer, !isOptionsAvailable && !showTorviTecSection)
        setContainerBackground(optionContainer, !showTorviTecSection)

        m_searchField = m_content.findViewById(R.id.search_symbols_click)
        m_searchField?.setOnClickListener {
            startSearchScreenForContractDetails()
        }
        m_recentRecycler = m_content.findViewById(R.id.recents_list)
        m_recentRecycler?.addItemDecoration(RecentsItemDecoration())

        // Paired with removal in onDestroy, while the accessibility listener below is paired with
        // onDestroyView.
        CompanyLogoLoader.getInstance().addListener(m_companyLogoCallback)
        configureScrollButtons()
        AccessibilityUtils.addStateListener(requireContext(), m_accessibiilityListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        CompanyLogoLoader.getInstance().removeListener(m_companyLogoCallback)
    }

    override fun onDestroyView() {
        // Undoes the registration made at the end of initUI.
        AccessibilityUtils.removeStateListener(requireContext(), m_accessibiilityListener)
        super.onDestroyView()
    }

    private fun openSwapOrder() {
        // Dismisses the sheet first, then shows the swap dialog through the parent fragment
        // manager.
        dismiss()
        SwapBottomSheetDialogFragment.showDialog(parentFragmentManager)
    }

    override fun createRoRwSwitchLogic(): RoRwSwitchLogic {
        return object : RoRwSwitchLogic(this) {
            override fun handleRoRwUpgradeIntent(
                context: Activity,
                intent: Intent?,
            ): Boolean {
                // Once the read-only upgrade intent arrives, the swap order opens and true reports
                // the intent as handled.
                openSwapOrder()
                return true
            }
        }
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey): TradeLaunchpadSubscription {
        return TradeLaunchpadSubscription(key)
    }

    override fun updateFromRecord(record: Record) {
        // put returns the previous value. The first record for a conidEx gets null back and is
        // prefetched; later ones, or ones already marked by downloadIcons, get true back and are
        // skipped. Records without a logo id are never marked.
        if (!record.companyLogoId().isNullOrEmpty() && synchronized(m_logoRequested) { m_logoRequested.put(record.conidEx, true) != true }) {
            CompanyLogoLoader.getInstance().prefetchLogo(record, RECENT_COMPANY_LOGO_TYPE)
        }
        super.updateFromRecord(record)
    }

    // Another JVM name than the override below, whose bridge has this erased signature.
    @JvmName("createRecentAdapterOfSubscription")
    fun createRecentAdapter(
        recentList: List<Record>,
        context: Context,
        dataSubscription: PortfolioDataSubscription,
    ): PortfolioRecordAdapter<*> {
        // Forwards to the override taking TradeLaunchpadSubscription. Any other subscription type
        // throws ClassCastException.
        return createRecentAdapter(
            recentList,
            context,
            dataSubscription as TradeLaunchpadSubscription
        );
    }

    override fun getCounterCallback(): PortfolioDataSubscription.CounterCallback {
        // A null counters value leaves the labels unchanged. Trades shows exchange and orders
        // shows symbol, and the option label joins period and currency with null as empty. For
        // example, period "3" with null currency shows "3 / ".
        return PortfolioDataSubscription.CounterCallback { counters: RecentQuotesCounters.CounterValues? ->
            counters?.let {
                m_content.findViewById<TextView>(R.id.trades_count)
                    ?.setText(it.exchange)
                m_content.findViewById<TextView>(R.id.orders_count)
                    ?.setText(it.symbol)
                m_content.findViewById<TextView>(R.id.option_pos_item_count)
                    ?.setText((it.period ?: "") + " / " + (it.currency ?: ""))
            }
        }
    }

    /**
     * A count of zero hides the number and shows the plus icon. A count of 3 shows "3" and hides
     * the icon.
     */
    override fun updateTorviTecData() {
        val itemCount = TorviTecManager.getInstance().investmentCount
        m_content.findViewById<TextView?>(R.id.recurring_investment_item_count)?.let {
            it.setVisibility(if (itemCount == 0) View.GONE else View.VISIBLE)
            it.setText(itemCount.toString())
        }
        m_content.findViewById<View?>(R.id.recurring_investment_plus_icon)?.let {
            it.setVisibility(if (itemCount == 0) View.VISIBLE else View.GONE)
        }
    }

    /**
     * Swaps the counters and trading buttons for the fund-account panel; no method of this class
     * switches them back.
     */
    fun updateOnFundAccount() {
        m_content.findViewById<View>(R.id.orders_trades_count_container)?.visibility = View.GONE
        m_content.findViewById<View>(R.id.trading_buttons)?.visibility = View.GONE
        m_content.findViewById<View>(R.id.fund_account_container)?.visibility = View.VISIBLE
    }

    override fun createRecentAdapter(
        recentList: List<Record>,
        context: Context,
        subs: TradeLaunchpadSubscription,
    ): RecentLaunchpadAdapter {
        // The adapter is built from the subscription and context alone.
        return RecentLaunchpadAdapter(subs, context)
    }

    override fun locateSubscription(): TradeLaunchpadSubscription? {
        // Returns the base class field cast to this subscription type, or null when none exists.
        return m_subscription as TradeLaunchpadSubscription?
    }

    override fun startSearchScreenForContractDetails() {
        // Opens the plain contract search and closes the sheet.
        startActivity(SelectContractIntents.baseIntent(requireActivity()))
        dismiss()
    }
}
