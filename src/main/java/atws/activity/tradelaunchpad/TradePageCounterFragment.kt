/*
 * Shows a row of counters for orders, trades and, when present, in-the-money options and recurring
 * investments, and opens the matching screen when one is tapped. The view model is built in
 * onCreateGuarded. onViewCreatedGuarded then creates the adapter and collects the view model's
 * state while the view is resumed, so both lateinit fields are set before render first runs. Each
 * state emission is rebuilt by render into a full column list for the adapter. Taps come back from
 * the adapter through TradePageCounterListener into onTradePageCounterClicked, which picks an
 * in-place page switch, a new activity or an SSO launch.
 */
package atws.activity.tradelaunchpad

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragment
import atws.activity.portfolio.PortfolioContainerFragment
import atws.activity.portfolio.PortfolioPages
import atws.activity.tradelaunchpad.TradePageCounterType.ITM_OPTIONS
import atws.activity.tradelaunchpad.TradePageCounterType.ORDERS
import atws.activity.tradelaunchpad.TradePageCounterType.RECURRING
import atws.activity.tradelaunchpad.TradePageCounterType.TRADES
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.orderstrades.OrdersTradesPageType
import atws.shared.persistent.UserPersistentStorage
import atws.shared.torvitec.TorviTecManager
import atws.shared.util.BaseUIUtil
import atws.shared.util.OrdersTradesIntentBuilder
import app.alerts.SsoAuthenticator
import app.nav.FragmentSwitcher
import app.navigation.AppPlatformHolder
import app.resources.AndroidResources
import app.text.CommonUtils2
import control.Control
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class TradePageCounterFragment : BaseFragment<BaseSubscription<*>>(), TradePageCounterListener {

    override fun allowGlobalSearch() = false
    override fun loggerName() = "TradePageCounterFragment"
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription<*> {
        // The counts come from the view model, so the fragment returns the shared null
        // subscription instead of creating its own.
        return BaseSubscription.NULL_SUBSCRIPTION
    }

    /**
     * Assigned in onCreateGuarded; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var m_viewModel: TradePageCounterViewModel
    /**
     * Assigned in onViewCreatedGuarded before state collection starts, which is the only place
     * render is called from.
     */
    private lateinit var m_tradePageCounterColumnAdapter: TradePageCounterAdapter

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.trade_page_counter_fragment, container, false)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // The fragment's arguments are passed as defaults so the view model's saved state can see
        // them. Scoping to this fragment keeps the same instance across configuration changes.
        m_viewModel = ViewModelProvider(this, SavedStateViewModelFactory(requireActivity().application, this, arguments))[TradePageCounterViewModel::class.java]

    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // When the fragment has no activity, the error is logged and the account reload is
        // skipped.
        val activity: Activity? = activity ?: run {
            logger().err("FragmentActivity was null inside ${loggerName()}")
            null
        }
        activity?.let {
            // Accounts are reloaded on every resume, not only the first one.
            TorviTecManager.getInstance().reloadAccounts(it)
        }
    }

    override fun onTradePageCounterClicked(type: TradePageCounterType) {
        when (type) {
            ORDERS -> openTransactionsScreen(OrdersTradesPageType.ORDERS)
            TRADES -> openTransactionsScreen(OrdersTradesPageType.TRADES)
            ITM_OPTIONS -> {
                PortfolioPages.OPTIONS.let { optionsPage ->
                    if (Control.getInstance().allowedFeatures.isOptionsPageAllowed() && PortfolioPages.pageEnabled(optionsPage)) {
                        (activity as? BaseActivity<*>)?.navigationDrawer()?.openScreen(
                            PortfolioContainerFragment::class.java, Intent().apply {
                                putExtras(Bundle().apply {
                                    // These extras open the portfolio container at its root and
                                    // pick the tab by the options page's symbol.
                                    putBoolean("open_in_root", true)
                                    putString("atws.activity.tabbed.page.name", optionsPage.symbol())
                                })
                            }
                        )
                    } else {
                        Intent(activity, AppPlatformHolder.getActivityRouter().optionExpirationListActivity()).apply {
                            putExtra("open_in_root", false)
                        }.let { activity?.startActivity(it) }
                    }
                }
            }

            RECURRING -> {
                // With no investments yet, an SSO flow is started with a TorviTec request instead
                // of showing an empty recurring list.
                if (TorviTecManager.getInstance().getInvestmentCount() == 0) {
                    // If no safe activity is available, the tap does nothing.
                    getActivityIfSafe()?.let {
                        SsoAuthenticator.launchSsoDefault(it, TorviTecManager.createRequest())
                    }
                } else {
                    openTransactionsScreen(OrdersTradesPageType.RECURRING)
                }
            }
            else -> {}
        }
    }

    internal fun render(state: TradePageCounterFragmentViewState) {
        val items = mutableListOf<TradePageCounterColumn>()
        // Columns are laid out inline in landscape, on tablets, or when at most two of the four
        // strings are non-empty. Example: a portrait phone with orders "3", trades "5", ITM "1"
        // and recurring null has three non-empty strings, so isLastColumn is false.
        val isLastColumn = !BaseUIUtil.isPortrait(activity) || BaseUIUtil.isTablet() || listOf(
            !CommonUtils2.isEmptyText(state.tradeCountStr),
            !CommonUtils2.isEmptyText(state.orderCountStr),
            !CommonUtils2.isEmptyText(state.itmOptionCountStr),
            !CommonUtils2.isEmptyText(state.torviTecCountStr)
        ).filter { it }.size <= 2

        // Orders and trades columns are always added, even when their count strings are empty.
        items.add(
            TradePageCounter(
                countStr = state.orderCountStr,
                name = AndroidResources.getString(R.string.ORDERS) + getArrow(),
                tradePageCounterType = ORDERS,
                isInline = isLastColumn
            )
        )
        // Each separator gets a distinct number (1, 2, 3), so no two separators in one list are
        // built with the same arguments.
        items.add(SeparatorColumn(1, isLastColumn))
        items.add(
            TradePageCounter(
                countStr = state.tradeCountStr,
                name = AndroidResources.getString(R.string.TRADES) + getArrow(),
                tradePageCounterType = TRADES,
                isInline = isLastColumn
            )
        )
        // The ITM column and the separator before it are added only for a non-null string. An
        // empty but non-null string still adds the column, although it does not count toward the
        // inline test above.
        state.itmOptionCountStr?.let {
            items.add(SeparatorColumn(2, isLastColumn))
            items.add(
                TradePageCounter(
                    countStr = it,
                    name = AndroidResources.getString(R.string.OPTIONS_ITM) + getArrow(),
                    tradePageCounterType = ITM_OPTIONS,
                    isInline = isLastColumn
                )
            )
        }
        state.torviTecCountStr?.let {
            items.add(SeparatorColumn(3, isLastColumn))
            items.add(
                TradePageCounter(
                    countStr = it,
                    name = AndroidResources.getString(R.string.RECURRING) + getArrow(),
                    tradePageCounterType = RECURRING,
                    isInline = isLastColumn
                )
            )
        }

        // The whole list is resubmitted on every state emission.
        m_tradePageCounterColumnAdapter.submitList(items)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        m_tradePageCounterColumnAdapter = TradePageCounterAdapter(listener = this)

        view.findViewById<RecyclerView>(R.id.rvTradePageCounter)
            .adapter = m_tradePageCounterColumnAdapter

        viewLifecycleOwner
            .lifecycleScope
            .launch {
                // Collection starts at each resume and is cancelled on pause. collectLatest drops
                // a render that is still running when a newer state arrives.
                viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    m_viewModel.getState().collectLatest { render(it) }
                }
            }
    }

    /**
     * In RTL layouts the up-left arrow is used, so it points along the reading direction.
     */
    private fun getArrow() = if (BaseUIUtil.isRtl()) ARROW_RTL else ARROW

    private fun openTransactionsScreen(type: OrdersTradesPageType) {
        // Without an activity, nothing opens and only an error is logged.
        val activity: Activity? = activity ?: run {
            logger().err("FragmentActivity was null inside ${loggerName()}")
            null
        }
        activity?.let {
            // The intent is always built. In the page-switch branch only its extras are passed on.
            val intent = OrdersTradesIntentBuilder(type).setTransparent(true).buildIntent(it)
            // Hosts that can switch pages show the transactions in place instead of starting a new activity
            if (it is FragmentSwitcher && UserPersistentStorage.getInstance()?.isPageSwitchingEnabled() == true) {
                it.switchPage(AppPlatformHolder.getActivityRouter().ordersTradesPage(), intent.extras)
            } else {
                it.startActivity(intent)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * The leading space separates the arrow from the label it is appended to.
         */
        const val ARROW = " \u2197"
        const val ARROW_RTL = " \u2196"
    }
}
