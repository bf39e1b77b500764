/*
 * Shows a portfolio summary ribbon whose layout is picked by LinkUtils.isSingleColumn. Every state
 * the presenter emits goes through render. In the single-column case, render fills a collapsed
 * panel (net liquidation, daily P&L, unrealized and realized values, funds on hold) and a
 * drop-down grid that opens and closes. Otherwise it fills a single-row horizontal grid. A
 * non-null event in the state makes render call clearSort, clearGroup or clearFilter on the
 * presenter. A saved manage-items broadcast and taps on the collapsed panel feed actions back to
 * the presenter.
 */
package atws.activity.account

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragment
import atws.activity.portfolio.PortfolioTotalsManager
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.ComplianceAnnotationBinder
import atws.shared.util.BaseUIUtil
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.json.JSONException
import utils.LinkUtils
import utils.TwsLocalBroadcastObserver

class PortfolioRibbonFragment : BaseFragment<PortfolioRibbonPresenter<*>>() {

    /**
     * Created in onViewCreatedGuarded and read by render through currentList, so render must not
     * run before the view is set up.
     */
    private lateinit var dropDownAdapter: RibbonAdapter
    private lateinit var rvRibbon: RecyclerView
    private var fohContainer: ViewGroup? = null
    private var tvFohValue: TextView? = null
    private var ivFohDetails: ImageView? = null
    private var nlvContainer: ViewGroup? = null
    private var tvNLV: TextView? = null
    private var ivNLVDetails: ImageView? = null
    private var tvDailyPnlAndPerc: TextView? = null
    private var tvUnrealizedValue: TextView? = null
    private var tvRealizedValue: TextView? = null
    private var ivDropDownArrow: ImageView? = null
    private var portraitAndNotTabletContainer: ViewGroup? = null
    private var collapsedPanel: ViewGroup? = null

    /**
     * Each nullable field is null when the inflated layout lacks that id. rvRibbon is non-null, so
     * every layout this fragment inflates needs an rvDropDown view.
     */
    private fun applyViewReferences(v: View) {
            fohContainer = v.findViewById<ViewGroup?>(R.id.fohContainer)
            tvFohValue = v.findViewById<TextView?>(R.id.tvFohValue)
            ivFohDetails = v.findViewById<ImageView?>(R.id.ivFohDetails)
            portraitAndNotTabletContainer = v.findViewById<ViewGroup?>(R.id.portraitAndNotTabletContainer)
            collapsedPanel = v.findViewById<ViewGroup?>(R.id.collapsedPanel)
            nlvContainer = v.findViewById<ViewGroup?>(R.id.nlvContainer)
            tvNLV = v.findViewById<TextView?>(R.id.tvNLV)
            ivNLVDetails = v.findViewById<ImageView?>(R.id.ivNLVDetails)
            tvDailyPnlAndPerc = v.findViewById<TextView?>(R.id.tvDailyPnlAndPerc)
            tvUnrealizedValue = v.findViewById<TextView?>(R.id.tvUnrealizedValue)
            tvRealizedValue = v.findViewById<TextView?>(R.id.tvRealizedValue)
            ivDropDownArrow = v.findViewById<ImageView?>(R.id.ivDropDownArrow)
            rvRibbon = v.findViewById(R.id.rvDropDown)
    }

    /**
     * Decides visibility, then runs the single-column panel updates, then swaps the grid list.
     * Take a single-column state with the drop-down closed: rvRibbon becomes GONE. In the other
     * layout it is always VISIBLE. The whole fragment view is shown only while
     * PortfolioTotalsManager.isVisible holds true.
     */
    fun render(state: PortfolioRibbonViewState) {
        val revEvent = state.ribbonVisibilityChangedEvent
        if (revEvent != null) {
            getOrCreateSubscription().clearSort()
        }

        val isPortraitAndNotTablet = state.isPortraitAndNotTablet
        val isDropDownOpened = state.isDropDownListOpened
        val isScrollToTop = !isPortraitAndNotTablet || isDropDownOpened
        rvRibbon.visibility = if (!isScrollToTop) View.GONE else View.VISIBLE
        val isTotalValueVisible = PortfolioTotalsManager.isVisible.get()
        view?.visibility = if (isTotalValueVisible) View.VISIBLE else View.GONE

        if (isPortraitAndNotTablet) {
            val ctx = context
            val isDropDownToggled = state.toggleDropDownEvent != null
            if (isDropDownToggled) {
                if (ctx != null) {
                    // The broadcast is skipped while the fragment has no context, but clearGroup
                    // still runs.
                    TwsLocalBroadcastObserver.sendLocalBroadcast(ctx, "atws.PORTFOLIO_RIBBON_DROP_DOWN_TOGGLED")
                }
                getOrCreateSubscription().clearGroup()
            }

            // Rotate arrow
            val ivDropDownArrow = this.ivDropDownArrow
            if (ivDropDownArrow != null) {
                // The arrow points at 180 degrees when open and 0 when closed. A toggle event
                // animates to the negated angle, while any other state change jumps straight to
                // the target. Nothing is done if the angle already matches.
                val newAngle = if (state.isDropDownListOpened) 180f else 0f
                val oldAngle = ivDropDownArrow.rotation
                if (oldAngle != newAngle) {
                    if (isDropDownToggled) {
                        ivDropDownArrow.animate().rotation(-newAngle)
                    } else {
                        ivDropDownArrow.rotation = newAngle
                    }
                }
            }

            // A key missing from the map gives null through the nullable cast, which hides the
            // funds-on-hold container.
            val fohElem = state.staticPortraitElementMap[PortfolioRibbonData.FUNDS_ON_HOLD.id] as RegularRibbonElement?
            renderFundsOnHold(fohElem)
            val netLiqValue = state.staticPortraitElementMap[PortfolioRibbonData.NET_LIQUIDATION.id] as RegularRibbonElement?
            val dailyPnlElem = state.staticPortraitElementMap[PortfolioRibbonData.DAILY_PNL.id] as RegularRibbonElement?
            val dailyPnlPctElem = state.staticPortraitElementMap[PortfolioRibbonData.DAILY_PNL_PCT.id] as RegularRibbonElement?
            val unrealElem = state.staticPortraitElementMap[PortfolioRibbonData.UNREALIZED_PNL.id] as RegularRibbonElement?
            val realElem = state.staticPortraitElementMap[PortfolioRibbonData.REALIZED_PNL.id] as RegularRibbonElement?

            renderCollapsedPanel(netLiqValue, dailyPnlElem, dailyPnlPctElem, unrealElem, realElem)
        }

        // "Visibility changed" means only that the item count differs from what the adapter shows.
        // With 5 items shown and 7 incoming it is true. With 5 shown and 5 incoming, even
        // different ones, it is false.
        val (newList, isVisibilityChanged) = if (isPortraitAndNotTablet) {
            state.portraitDropDownList to (state.portraitDropDownList.size != dropDownAdapter.currentList.size)
        } else {
            state.landScapeTabletList to (state.landScapeTabletList.size != dropDownAdapter.currentList.size)
        }

        // The first fill from an empty adapter never scrolls, because the current size is 0. A
        // reorder event forces the scroll in any case.
        var moveToTop = isVisibilityChanged && dropDownAdapter.currentList.size != 0
        if (state.ribbonElementsReorderedEvent != null) {
            getOrCreateSubscription().clearFilter()
            moveToTop = true
        }
        val rvLayoutManager = rvRibbon.layoutManager
        // The grid is rebuilt on the first render and on every single-column count change. Span
        // count means rows here, since the grid is horizontal. Four items give 1 row, five give 2,
        // and the landscape layout always gets 1.
        if (rvLayoutManager == null || (isPortraitAndNotTablet && isVisibilityChanged)) {
            val spanCount = when {
                !isPortraitAndNotTablet -> LANDSCAPE_ROW_COUNT
                newList.size <= PORTRAIT_MAX_ITEMS_PER_ROW -> PORTRAIT_ROW_COUNT_MIN
                else -> PORTRAIT_ROW_COUNT_MAX
            }
            rvRibbon.layoutManager = GridLayoutManager(context, spanCount, GridLayoutManager.HORIZONTAL, false)
        }
        dropDownAdapter.submitList(newList)
        if (moveToTop) {
            rvRibbon.smoothScrollToPosition(-10)
        }
    }

    private fun renderCollapsedPanel(nlv: RegularRibbonElement?, dailyPnL: RegularRibbonElement?, dailyPnLPercent: RegularRibbonElement?, unRealized: RegularRibbonElement?, realized: RegularRibbonElement?) {
        // Returns early when detached. A null element leaves its previous text on screen.
        val ctx = context ?: return
        if (nlv != null) {
            tvNLV?.text = nlv.value
            LinkUtils.bindAccountAnnotate(ivNLVDetails, nlvContainer, nlv.accountAnnotateData)
        }

        // Always rebuilt, even when both elements are null, so the pair builder gets nulls in that
        // case.
        tvDailyPnlAndPerc?.text = LinkUtils.buildColoredPair(ctx, dailyPnL?.value, dailyPnLPercent?.value)

        if (unRealized != null) {
            tvUnrealizedValue?.let {
                it.text = unRealized.value
                // Colour follows the sign of the value text through BaseUIUtil.getSignColor, and
                // the same holds for the realized value.
                it.setTextColor(BaseUIUtil.getSignColor(unRealized.value, ctx))
            }
        }

        if (realized != null) {
            tvRealizedValue?.let {
                it.text = realized.value
                it.setTextColor(BaseUIUtil.getSignColor(realized.value, ctx))
            }
        }
    }

    /**
     * A null element hides the container and keeps the old text. Otherwise it sets the value and
     * binds the compliance annotation to the details icon.
     */
    private fun renderFundsOnHold(elem: RegularRibbonElement?) {
        fohContainer?.visibility = if (elem == null) View.GONE else View.VISIBLE
        if (elem != null) {
            tvFohValue?.text = elem.value
            ivFohDetails?.let { ComplianceAnnotationBinder.bindAnnotationText(elem.accountAnnotateData, it, it, "Portfolio", null) }
        }
    }

    /**
     * extraData is ignored. The presenter is built only from the subscription key.
     */
    override fun createSubscription(subscriptionKey: BaseSubscription.SubscriptionKey, vararg extraData: Any?): PortfolioRibbonPresenter<*> {
        return PortfolioRibbonPresenter<androidx.fragment.app.FragmentActivity>(subscriptionKey)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {}

    /**
     * The same single-column test picks the layout here and the touch wiring in
     * onViewCreatedGuarded, so both must stay in agreement.
     */
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val portrait = LinkUtils.isSingleColumn(inflater.context)
        val layoutId = if (portrait) R.layout.portfolio_ribbon else R.layout.portfolio_ribbon_tablet_landscape
        return inflater.inflate(layoutId, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        applyViewReferences(view)
        val ctx = context ?: return
        val isSingleColumn = LinkUtils.isSingleColumn(ctx)
        getOrCreateSubscription().setMetricsExpanded(isSingleColumn)
        dropDownAdapter = RibbonAdapter(ctx, getOrCreateSubscription())
        rvRibbon.adapter = dropDownAdapter
        rvRibbon.itemAnimator = null
        // Collection runs only while the view lifecycle is at least STARTED. It restarts from the
        // current flow state each time the view returns to STARTED.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                getOrCreateSubscription().getState().collectLatest { render(it) }
            }
        }
        // The observer is tied to the view lifecycle. Only a save carrying this ribbon's storage
        // key reloads it, and broadcasts without extras are ignored.
        viewLifecycleOwner.lifecycle.addObserver(TwsLocalBroadcastObserver(listOf("atws.MANAGE_ITEMS_SAVED")) { _, i ->
            val arguments = i.extras
            if (arguments != null) {
                val storageKey = arguments.getString("MANAGE_ITEMS_SAVED_STORAGE_KEY")
                if (storageKey == "PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY") {
                        getOrCreateSubscription().reloadRibbon()
                }
            }
        })

        if (isSingleColumn) {
            // Returning true consumes every touch on the panel, so its children get none. The
            // toggle fires once per gesture, on ACTION_UP.
            collapsedPanel?.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    getOrCreateSubscription().toggleNlvVisibility()
                }
                true
            }
            // Clicks on the outer container toggle the same NLV visibility as the panel touch.
            portraitAndNotTabletContainer?.setOnClickListener { getOrCreateSubscription().toggleNlvVisibility() }
        }
        if (!isSingleColumn) {
            // Only the landscape or tablet grid is reset to its first item when the view is
            // created.
            rvRibbon.scrollToPosition(0)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * PORTRAIT_MAX_ITEMS_PER_ROW is the item count up to which the single-column grid keeps one
     * row. Above it the grid gets PORTRAIT_ROW_COUNT_MAX rows.
     */
    companion object {
        private const val PORTRAIT_ROW_COUNT_MIN = 1
        private const val PORTRAIT_ROW_COUNT_MAX = 2
        const val PORTRAIT_MAX_ITEMS_PER_ROW = 4
        private const val LANDSCAPE_ROW_COUNT = 1
    }
}
