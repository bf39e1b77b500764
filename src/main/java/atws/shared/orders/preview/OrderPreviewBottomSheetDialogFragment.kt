/*
 * Shows an order preview in a bottom sheet and lets the user submit the order from it. Creation
 * arguments are copied into an OrderEntryActivity subscription in onCreate, and onViewCreated
 * binds the views. Each time the subscription has preview data, onOrderPreview redraws every
 * section on the UI thread. The sheet switches between loading, error and preview screens, and the
 * submit button only appears once a preview succeeds. Submitting goes through Control.placeOrder,
 * and onOrderDone then dismisses the sheet and either shows a status sheet, starts the order
 * activity or finishes the host. A swap-order mode, set by an argument flag, changes the button
 * text, the links and the balances shown.
 */
package atws.shared.orders.preview

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import atws.activity.base.AsyncActivityHost
import atws.activity.base.BaseActivityDelegate
import atws.activity.base.FragmentLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.orders.OrderDataParcelable
import atws.shared.activity.orders.OrderPreviewSectionViews
import atws.shared.app.BaseTwsPlatform
import atws.shared.app.CounterMgr
import atws.shared.orders.swap.SwapLegalDisclosuresBottomSheetFragment
import atws.shared.orders.swap.SwapOrderLinksView
import atws.shared.persistent.TwsPersistentSettings
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.ui.component.LinkTextView
import atws.shared.util.BaseUIUtil
import atws.shared.util.LinksUtils

import app.resources.AndroidResources
import app.ids.ResourceIds
import app.ids.LayoutIds2
import app.ids.StringIds
import app.ids.ViewIds
import app.navigation.AppPlatformHolder

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import control.AllowedFeatures
import control.Control
import control.OrderSide

import feedback.state.OrderPreview

import messages.InvalidDataException

import orders.OrderRulesResponse
import orders.TimedToken

import orders2.OrderEntryActivity


import utils.CommonUtils2

/**
 * Acts as both a bottom sheet and a BaseActivityDelegate, so the subscription can call back into
 * it for dialogs, UI posting and lifecycle state through m_logic.
 */
class OrderPreviewBottomSheetDialogFragment : TwsBottomSheetDialogFragment(), BaseActivityDelegate<FragmentActivity> {
    private lateinit var m_loadingScreen: View
    private var m_scrollView: NestedScrollView? = null
    private var m_crossCurrencyDislosure: LinkTextView? = null
    /**
     * Cached subscription, created lazily by getSubscription and cleared in onDestroy;
     * onOrderPreview checks this field directly so it never recreates a destroyed subscription.
     */
    private var m_subscription: OrderEntryActivity? = null
    /**
     * Cached key from subscriptionKey(), cleared in onDestroy together with m_subscription.
     */
    private var m_subscriptionKey: BaseSubscription.SubscriptionKey? = null
    private lateinit var m_impactSection: OrderPreviewSectionViews

    private lateinit var m_content: View

    private lateinit var m_belreLiaText: TextView
    private lateinit var m_nonTaxableContainer: View
    private lateinit var m_submitOrder: Button

    /**
     * Both flags are read from the arguments in onCreate and then only read, so they keep their
     * values for the whole life of the view.
     */
    private var m_openedFromSwapOrder = false
    private var m_isMFundExchange = false

    private lateinit var m_balancesDivider: View

    // swap positions fund balances section.
    private lateinit var m_swapBalancesSection: View
    private lateinit var m_currentCash: TextView
    private lateinit var m_currentCashMargin: TextView
    private lateinit var m_postTradeCash: TextView
    private lateinit var m_postTradeCashMargin: TextView

    // order balances section.
    private lateinit var m_orderBalancesSection: View
    private lateinit var m_currentEquityWithLoan: TextView
    private lateinit var m_currentInitialMargin: TextView
    private lateinit var m_currentMaintenance: TextView
    private lateinit var m_postTradeEquityWithLoan: TextView
    private lateinit var m_postTradeInitialMargin: TextView
    private lateinit var m_postTradeMaintenance: TextView

    // failed preview label and message
    private lateinit var m_previewErrorScreen: View
    private lateinit var m_closeButton: Button
    private lateinit var m_previewErrorMessage: TextView

    // Order preview details.
    private lateinit var m_orderPreviewScreen: View
    private lateinit var m_orderDetail: OrderPreviewDetailView
    private lateinit var m_orderClarification: TextView

    /**
     * Forwards lifecycle events, state saving and UI posting to FragmentLogic; shouldSaveState
     * returning true means onSaveState takes part in saving instead of being skipped.
     */
    private val m_logic = object : FragmentLogic(this) {
        override fun shouldSaveState() = true
    }

    companion object {
        /**
         * Create a new instance of this fragment with the given arguments.
         */
        @JvmStatic
        fun newOrderPreviewInstance(bundle: Bundle): OrderPreviewBottomSheetDialogFragment {
            // The bundle must carry the conidExchange, orderData and orderRules keys, because
            // onCreate reads them with !! and throws if any is missing.
            return OrderPreviewBottomSheetDialogFragment().apply {
                arguments = bundle
            }
        }

        /**
         * Create a new instance of this in swap order mode
         */
        @JvmStatic
        fun newSwapOrderPreviewInstance(conidEx: String,
                                        targetConidEx: String,
                                        symbol: String,
                                        orderData: OrderDataParcelable,
                                        orderRules: OrderRulesResponse,
                                        side: Char,
                                        isExchange: Boolean
        ): OrderPreviewBottomSheetDialogFragment {
            // Builds the argument bundle that onCreate reads back; the swap flag set to true
            // switches the sheet into swap mode.
            val fragment = OrderPreviewBottomSheetDialogFragment()
            val args = Bundle().apply {
                putString("atws.activity.conidExchange", conidEx)
                putString("atws.activity.impact.preview.target_conidex", targetConidEx)
                putString("atws.activity.symbol", symbol)
                putBoolean("atws.act.contractdetails.orderClose", false)
                putBoolean("atws.activity.impact.preview.opened_from_swap_order", true)
                putBoolean("atws.mfund.exchange.disclosure.isexchange", isExchange)
                putParcelable("atws.act.order.orderData", orderData)
                // Only the account id and timestamp of the rules are stored, as a TimedToken, and
                // onCreate rebuilds the rules with OrderRulesResponse.fromRulesWithTime.
                putParcelable(
                    "atws.act.order.orderRules",
                    TimedToken(orderRules.getAccountId(), orderRules.getTimestampMillis())
                )
                putChar("atws.act.contractdetails.orderSide", side)
                putString("atws.act.contractdetails.orderOrigin", "SwapPositions")
            }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Looks only inside the inflated sheet content, so this works only after onCreateViewGuarded
     * has assigned m_content.
     */
    override fun findViewById(id: Int): View? = m_content.findViewById(id)

    override fun getActivityIfSafe() = m_logic.hostActivity

    override fun getFragment() = this

    /**
     * Both inherited show overloads throw so that the sheet is shown only through show(manager),
     * which always uses the fixed tag below.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        throw UnsupportedOperationException("Call show(manager: FragmentManager) instead.")
    }
    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        throw UnsupportedOperationException("Call show(manager: FragmentManager) instead.")
    }

    fun show(manager: FragmentManager) {
        // Calls the superclass method directly, so the throwing override above is bypassed.
        super.show(manager, "OrderPreviewBottomSheetDialogFragment")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Hooks FragmentLogic to the parent subscription as soon as the fragment has a context,
        // before onCreate touches the subscription.
        m_logic.attachToParentSubscription()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reading the property runs getSubscription, which creates and caches the subscription and
        // its key from the arguments before they are copied into it below.
        subscription
        arguments?.let { args ->
            m_openedFromSwapOrder = args.getBoolean("atws.activity.impact.preview.opened_from_swap_order", false)
            m_isMFundExchange = args.getBoolean("atws.mfund.exchange.disclosure.isexchange", false)
            subscription.conidExchange = args.getString("atws.activity.conidExchange")!!
            // The symbol argument is stored as price, and showNonTaxableTooltip later formats it
            // into the tooltip text.
            subscription.price = args.getString("atws.activity.symbol")
            subscription.side = args.getChar("atws.act.contractdetails.orderSide")
            subscription.targetConidEx = args.getString("atws.activity.impact.preview.target_conidex")
            // For swap instances this is always false, because newSwapOrderPreviewInstance puts
            // false under this key.
            subscription.isSubmitting = args.getBoolean("atws.act.contractdetails.orderClose")

            subscription.orderData = args.getParcelable<OrderDataParcelable>("atws.act.order.orderData")!!
            // On API 33 and higher the typed getParcelable overload is used; older versions fall
            // back to the untyped generic call. Both throw through !! if the rules token is
            // absent.
            if (Build.VERSION.SDK_INT >= 33) {
                subscription.rules = OrderRulesResponse.fromRulesWithTime(args.getParcelable("atws.act.order.orderRules", TimedToken::class.java)!!)
            }else {
                subscription.rules = OrderRulesResponse.fromRulesWithTime(args.getParcelable<TimedToken>("atws.act.order.orderRules")!!)
            }
            // The swap factory never puts this key, so in swap mode preset stays null;
            // updatePreviewDetails reads preset only on the non-swap path.
            subscription.preset = args.getParcelable("atws.activity.impact.preview.order_preview_header_params")
            subscription.memo = args.getString("atws.act.contractdetails.orderOrigin")
        }
    }

    fun warningDialog(): Dialog? = subscription.warningDialog

    fun confirmationDialog(): Dialog? = subscription.orderMessageDialog

    /**
     * Maps dialog id 16 to the subscription's warning dialog and 13 to its order message dialog;
     * any other id gives null, and onPrepareDialog reports that nothing was prepared.
     */
    override fun onCreateDialog(id: Int, args: Bundle?, activity: Activity): Dialog? {
        return when (id) {
            16 -> warningDialog()
            13 -> confirmationDialog()
            else -> null
        }
    }

    override fun onPrepareDialog(id: Int, dialog: Dialog?, args: Bundle?) = false

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        m_content = inflater.inflate(
            LayoutIds2.order_preview_bottom_sheet_dialog,
            container,
            false
        )
        // Only when this argument is true does the ViewStub get the cross-currency layout;
        // otherwise the disclosure views are absent and the nullable fields below stay null.
        if (arguments?.getBoolean("shared.activity.oe.cross.currency.available_cash_estimated") == true) {
            val vs = m_content.findViewById<ViewStub>(ViewIds.cross_currency_stub)
            vs.layoutResource = LayoutIds2.cross_currency_available_cash_estimated
            vs.inflate()
        }
        return m_content
    }

    override fun onDestroy() {
        super.onDestroy()
        m_subscriptionKey = null
        m_subscription = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // FragmentLogic is told about destruction when the view goes, while the cached
        // subscription and key are released only later in onDestroy.
        m_logic.onFragmentDestroy()
    }

    /**
     * Runs on the submit button click. When logged in, it marks the subscription as subscribed and
     * places the order built from it, with submitCallback as the result handler.
     */
    private fun transmitOrder() {
        val control = Control.getInstance()
        if (control.isLoggedIn) {
            subscription.setSubscribed(true)
            val orderProcessor = subscription.submitCallback
            try {
                control.placeOrder(subscription.buildOrderRequest(), orderProcessor)
            } catch (e: InvalidDataException) {
                // An InvalidDataException from building or placing the request goes to the same
                // callback, so the failure is reported the same way as a rejected order.
                orderProcessor.failWithMessage(e.message)
            }
        } else {
            // When logged out, no request is built; the submit flag is only reset to false.
            subscription.submitFlag.set(false)
        }
    }

    /**
     * Handles a submitted order: dismisses the sheet, then shows the order status
     * or finishes the host activity.
     *
     * @param conidExchange - contract of the submitted order.
     * @param orderId - id of the submitted order.
     * @param side - side of the submitted order.
     */
    fun onOrderDone(conidExchange: String, orderId: Long, side: Char) {
        // The sheet is dismissed first; requireArguments still returns the bundle afterwards, and
        // the order id, side and contract are written into it so that the next screen receives
        // them.
        dismiss()
        requireArguments().apply {
            putLong("atws.act.order.orderId", orderId)
            putChar("atws.act.contractdetails.orderSide", side)
            putString("atws.activity.conidExchange", conidExchange)
        }
        // Three outcomes: swap mode shows a status sheet only if the post-order status setting is
        // on, and otherwise stays on the current screen. Non-swap mode either opens the order
        // activity with these arguments and finishes the host, or counts the submission and
        // finishes the host.
        if (m_openedFromSwapOrder) {
            if (TwsPersistentSettings.instance.isPostOrderStatusScreen) {
                val orderStatusBottomSheet = AppPlatformHolder.getSheetFactory().createSheet(requireArguments())
                orderStatusBottomSheet.show(parentFragmentManager, "")
            }
        } else if (TwsPersistentSettings.instance.isPostOrderStatusScreen) {
            val intent = Intent(context, AppPlatformHolder.getActivityRouter().orderActivityClass)
            intent.putExtras(requireArguments())
            requireContext().startActivity(intent)
            activity?.finish()
        } else {
            CounterMgr.increase(CounterMgr.CounterType.ORDER_SUBMIT)
            activity?.finish()
        }
    }

    /**
     * Refreshes the preview screens from the subscription data on the UI thread.
     */
    fun onOrderPreview() {
        // Everything runs in a posted block so the views are touched on the UI thread. The block
        // reads lateinit views, so it depends on onViewCreated having bound them.
        BaseTwsPlatform.post {
            val currentSubscription = m_subscription
            if (currentSubscription == null) {
                CommonUtils2.logMessage("OrderPreviewBottomSheetDialogFragment.onOrderPreview:skipp since subscription is missing or destroyed")
            } else {
                currentSubscription.isDestroyed
                // Visibility is sampled before the updates so the block can detect when the
                // preview screen has just changed state.
                val visibility = m_orderPreviewScreen.visibility
                updateCashData()
                updatePreviewDetails()
                updateClarificationText()
                updateNonTaxableContainer()
                m_impactSection.updateVisibility(m_subscription?.previewData)
                // updateFailState fills the error text before updateScreensVisibility decides
                // whether the error screen is shown.
                updateFailState()
                updateScreensVisibility()
                updateCrossCurrencyDisclosureMarginsIfNeeded()
                m_crossCurrencyDislosure?.let {
                    // Scrolls only when the disclosure exists and the preview screen has just
                    // turned visible, for example going from GONE while loading to VISIBLE after a
                    // successful preview; the 200 ms delay lets the sheet settle before scrolling
                    // to the captured window position.
                    if (visibility != m_orderPreviewScreen.visibility) {
                        if (m_orderPreviewScreen.visibility == View.VISIBLE) { // scroll to disclosure when preview becomes available.
                            val pos = IntArray(2)
                            it.getLocationInWindow(pos)
                            BaseTwsPlatform.postDelayed({
                                m_scrollView?.scrollTo(pos[0], pos[1])
                            }, 200)
                        }
                    }
                }
            }
        }
    }

    /**
     * Delegates to FragmentLogic, which decides whether the task is posted; its boolean result is
     * passed back unchanged.
     */
    fun runOnUiThread(task: Runnable): Boolean = m_logic.postToUiThread(task)

    override fun onPause() {
        super.onPause()
        m_logic.onFragmentPause()
    }

    override fun onResume() {
        super.onResume()
        m_logic.onFragmentResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        m_logic.onSaveState()
    }

    override fun onStop() {
        super.onStop()
        m_logic.onFragmentStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Swap-mode sheets get a fully dimmed background.
        if (m_openedFromSwapOrder) BaseUIUtil.setDimAmountFull(dialog)
        m_crossCurrencyDislosure = view.findViewById(ViewIds.cross_currency_disclosure)
        // The disclosure view exists only when onCreateViewGuarded inflated the cross-currency
        // stub, so the scroll view reference is set only in that case and stays null otherwise.
        m_crossCurrencyDislosure?.apply {
            setText(BaseUIUtil.fromHtml(AndroidResources.getString(StringIds.cross_currency_disclosure_text)), TextView.BufferType.SPANNABLE)
            // A link click in the disclosure text opens the FAQ page for automatic currency
            // conversion.
            linkClickCallback({
                LinksUtils.openFaqPageWithIcon("disclosure_auto_curr_conv", StringIds.auto_currency_conversion)
            }, true)

            m_scrollView = m_content.findViewById<NestedScrollView>(ViewIds.scroll_view)
        }

        m_loadingScreen = view.findViewById(ViewIds.loading_screen)
        m_impactSection = OrderPreviewSectionViews(view, view.findViewById(ViewIds.impact_section))

        m_belreLiaText = view.findViewById(ViewIds.order_contract_clarification_text)
        m_nonTaxableContainer = view.findViewById(ViewIds.non_taxable_container)
        m_submitOrder = view.findViewById<Button>(ViewIds.submit_order).apply {
            setOnClickListener { transmitOrder() }
        }

        // The swap links view stays hidden in non-swap mode; in swap mode its disclaimer opens the
        // swap legal disclosures sheet, passing the same exchange flag.
        if (m_openedFromSwapOrder) {
            view.findViewById<SwapOrderLinksView>(ViewIds.swap_order_links).apply {
                updateDisclaimer(m_isMFundExchange, AllowedFeatures.isRestrictedMode(), false) {
                    SwapLegalDisclosuresBottomSheetFragment.show(parentFragmentManager, m_isMFundExchange)
                }
                visibility = View.VISIBLE
            }
        }

        m_balancesDivider = view.findViewById(ViewIds.balances_divider)

        m_swapBalancesSection = view.findViewById(ViewIds.swap_balances_section)
        m_currentCash = m_swapBalancesSection.findViewById(ViewIds.current_cash)
        m_currentCashMargin = m_swapBalancesSection.findViewById(ViewIds.current_cash_plus_margin)
        m_postTradeCash = m_swapBalancesSection.findViewById(ViewIds.post_trade_cash)
        m_postTradeCashMargin = m_swapBalancesSection.findViewById(ViewIds.post_trade_cash_plus_margin)

        m_orderBalancesSection = view.findViewById(ViewIds.order_balances_section)
        m_currentEquityWithLoan = m_orderBalancesSection.findViewById(ViewIds.current_equity_with_loan)
        m_currentInitialMargin = m_orderBalancesSection.findViewById(ViewIds.current_initial_margin)
        m_currentMaintenance = m_orderBalancesSection.findViewById(ViewIds.current_maintenance)
        m_postTradeEquityWithLoan = m_orderBalancesSection.findViewById(ViewIds.post_trade_equity_with_loan)
        m_postTradeInitialMargin = m_orderBalancesSection.findViewById(ViewIds.post_trade_initial_margin)
        m_postTradeMaintenance = m_orderBalancesSection.findViewById(ViewIds.post_trade_maintenance)

        m_orderPreviewScreen = view.findViewById(ViewIds.order_preview_screen)
        m_orderDetail = view.findViewById(ViewIds.order_detail)
        m_orderClarification = view.findViewById(ViewIds.order_clarification)

        m_previewErrorScreen = view.findViewById(ViewIds.preview_error_screen)
        m_previewErrorMessage = m_previewErrorScreen.findViewById<TextView>(ViewIds.preview_error_message).apply {
            movementMethod = LinkMovementMethod.getInstance()
        }

        m_closeButton = m_previewErrorScreen.findViewById<Button>(ViewIds.close_button).apply {
            setOnClickListener { dismiss() }
        }

        BaseUIUtil.updateVisibilityText(m_content.findViewById(ViewIds.visibility_text))
        // The first refresh runs once all views are bound. With no preview data yet, it shows the
        // loading screen and hides the submit button.
        onOrderPreview()
    }

    /**
     * Adds the dimension top padding to the disclosure container when the preview has no impact,
     * and sets it to 0 when it does. Nothing changes while there is no preview data, or when the
     * layout has no container.
     */
    private fun updateCrossCurrencyDisclosureMarginsIfNeeded() {
        val previewData = subscription.previewData
        previewData ?: return
        val hasImpact = OrderPreview.OrderPreviewResponse.hasImpact(previewData)
        val panelFooter = m_content.findViewById<View>(ViewIds.cross_currency_disclosure_container)
        if (panelFooter != null) {
             panelFooter.setPadding(
                panelFooter.paddingLeft,
                // add padding to top
                if (!hasImpact) AndroidResources.getDimensionPixels(ResourceIds.cross_currency_disclosure_top_padding) else 0,
                panelFooter.paddingRight,
                panelFooter.paddingBottom
            )
        }
    }

    private fun hideBalances() {
        m_balancesDivider.visibility = View.GONE
        m_orderBalancesSection.visibility = View.GONE
        m_swapBalancesSection.visibility = View.GONE
    }

    /**
     * Balances are hidden when there is no preview data, in swap mode, or when any of the three
     * lists is empty. Otherwise only the order balances section is shown.
     */
    private fun updateCashData() {
        val previewDataArray = subscription.previewData
        if (previewDataArray != null) {
            if (m_openedFromSwapOrder) { // balances are not shown for swap orders
                m_balancesDivider.visibility = View.GONE
                m_swapBalancesSection.visibility = View.GONE
                m_orderBalancesSection.visibility = View.GONE
            } else {
                val equities = previewDataArray.getEquities()
                val margins = previewDataArray.getMargins()
                val maintenances = previewDataArray.getMaintenances()

                if (CommonUtils2.isNotEmptyCollection(equities) && CommonUtils2.isNotEmptyCollection(margins) && CommonUtils2.isNotEmptyCollection(maintenances)) {
                    m_swapBalancesSection.visibility = View.GONE
                    m_orderBalancesSection.visibility = View.VISIBLE

                    // Index 0 fills the current column and index 2 the post-trade column. The
                    // non-empty check proves only one entry, so each list is expected to hold at
                    // least three.
                    with(m_currentEquityWithLoan) { text = equities[0] }
                    with(m_currentInitialMargin) { text = margins[0] }
                    with(m_currentMaintenance) { text = maintenances[0] }
                    with(m_postTradeEquityWithLoan) { text = equities[2] }
                    with(m_postTradeInitialMargin) { text = margins[2] }
                    with(m_postTradeMaintenance) { text = maintenances[2] }
                } else {
                    CommonUtils2.logErrorMessage("Order preview arrived without Balances data.")
                    hideBalances()
                }
            }
        } else hideBalances()
    }

    /**
     * Shows the preview status as HTML in the clarification text, and hides the view when the
     * status is null or blank.
     */
    private fun updateClarificationText() {
        val clarificationText = subscription.previewData?.status
        BaseUIUtil.setVisible(m_belreLiaText, CommonUtils2.isNotBlank(clarificationText))
        if (CommonUtils2.isNotBlank(clarificationText)) {
            m_belreLiaText.setText(BaseUIUtil.fromHtml(clarificationText), TextView.BufferType.SPANNABLE)
        }
    }

    private fun showNonTaxableTooltip() {
        BaseUIUtil.showTooltip(
            m_nonTaxableContainer,
            AndroidResources.getFormattedString(StringIds.non_taxable_tooltip, subscription.price)
        )
    }

    /**
     * The click listener is attached only when the swap is tax free; otherwise the container is
     * hidden, so any earlier listener cannot be reached.
     */
    private fun updateNonTaxableContainer() {
        val isFundSwapTaxFree = subscription.previewData?.isFundSwapTaxFree() ?: false
        if (isFundSwapTaxFree) {
            m_nonTaxableContainer.setOnClickListener { showNonTaxableTooltip() }
        }
        BaseUIUtil.setVisible(m_nonTaxableContainer, isFundSwapTaxFree)
    }

    private fun updatePreviewDetails() {
        if (m_openedFromSwapOrder) {
            // Swap mode picks the button text from the exchange flag, binds the
            // confirmed-subscription variant of the detail view and always hides the
            // clarification.
            m_submitOrder.setText(if (m_isMFundExchange) StringIds.mfund_exchange_submit else StringIds.swap_submit)
            m_orderDetail.bindConfirmedSubscription(subscription)
            m_orderClarification.visibility = View.GONE
        } else {
            // The side comes from the preset's side code turned into a string for OrderSide.get;
            // for example, a code whose side isBuy gives the buy submit text, and any other side
            // gives the sell text.
            val side = OrderSide.get(subscription.preset?.m_side?.code()?.toString())
            m_submitOrder.setText(if (side.isBuy) StringIds.submit_buy_order else StringIds.submit_sell_order)
            m_orderDetail.bindSubscription(subscription)
            val impactSummaryHtml = subscription.previewData?.impactSummary?.clarificationHtml
            if (impactSummaryHtml != null) {
                m_orderClarification.visibility = View.VISIBLE
                // The one-argument Html.fromHtml is used here, while the status clarification
                // above goes through BaseUIUtil.fromHtml.
                m_orderClarification.text = Html.fromHtml(impactSummaryHtml)
            } else {
                m_orderClarification.visibility = View.GONE
            }
        }
    }

    /**
     * Builds the error screen text: the preview comments followed by the errors, which are
     * appended into the same comments list. For example, comments ["A"] and errors ["B"] give
     * "A\nB"; if both are empty, the generic preview-failed string is used.
     */
    private fun updateFailState() {
        val orderPreview = subscription.previewData
        if (orderPreview != null) {
            val comments = orderPreview.comments
            if (CommonUtils2.isNotEmptyCollection(orderPreview.errors)) {
                comments.addAll(orderPreview.errors)
            }
            val textMessage = if (CommonUtils2.isNotEmptyCollection(comments)) {
                comments.joinToString("\n")
            } else {
                AndroidResources.getString(StringIds.order_preview_failed)
            }
            // The text is parsed as HTML with links, and the LinkMovementMethod set in
            // onViewCreated makes those links clickable.
            m_previewErrorMessage.text = BaseUIUtil.htmlToLinkedSpannable(textMessage)
        }
    }

    /**
     * There are three states: no data shows only loading; a successful preview shows the preview
     * and the submit button and expands the sheet; an unsuccessful preview shows only the error
     * screen.
     */
    private fun updateScreensVisibility() {
        val previewData = subscription.previewData
        if (previewData == null) {
            m_loadingScreen.visibility = View.VISIBLE
            m_previewErrorScreen.visibility = View.GONE
            m_orderPreviewScreen.visibility = View.GONE
            m_submitOrder.visibility = View.GONE
        } else {
            m_loadingScreen.visibility = View.GONE
            if (previewData.isSuccessful) {
                m_previewErrorScreen.visibility = View.GONE
                m_orderPreviewScreen.visibility = View.VISIBLE
                m_submitOrder.visibility = View.VISIBLE
                (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
            } else {
                m_previewErrorScreen.visibility = View.VISIBLE
                m_orderPreviewScreen.visibility = View.GONE
                m_submitOrder.visibility = View.GONE
            }
        }
    }

    /**
     * Returns the cached field and never creates a subscription, unlike getSubscription.
     */
    override fun locateSubscription(): BaseSubscription<out Activity>? = m_subscription

    override fun onResultCancel() = Unit

    /**
     * Lazily creates the subscription from the conidExchange and side arguments, with the record
     * that Control holds for that contract, and caches it until onDestroy. requireArguments throws
     * if the fragment has no arguments.
     */
    override fun getSubscription(): OrderEntryActivity {
        return m_subscription ?: {
            val conidEx = requireArguments().getString("atws.activity.conidExchange")
            val side = requireArguments().getChar("atws.act.contractdetails.orderSide")
            val recoveredSubscription = OrderEntryActivity(subscriptionKey(), Control.getInstance().getRecordByConidEx(conidEx), side)
            m_subscription = recoveredSubscription
            recoveredSubscription
        }()
    }

    /**
     * Creates(if it is not created) and returns subscription key
     *
     * @return key for order preview subscription
     */
    fun subscriptionKey(): BaseSubscription.SubscriptionKey {
        // The key text joins the contract and the target contract. For example, a non-swap sheet
        // for "123@SMART" gets "OrderPreviewBottomSheetDialogFragment:123@SMART:" because the
        // target defaults to an empty string.
        val subscriptionKey = m_subscriptionKey ?: {
            val keyText = "OrderPreviewBottomSheetDialogFragment:" + requireArguments().getString("atws.activity.conidExchange") + ":" + requireArguments().getString("atws.activity.impact.preview.target_conidex", "")
            // With an attached activity, the key also carries a value that the activity creates,
            // and the cast requires that activity to be an AsyncActivityHost. Without an activity,
            // only the text key is used.
            val newKey = if (activity != null) {
                BaseSubscription.SubscriptionKey(keyText, (activity as AsyncActivityHost).createSubscriptionKey())
            } else {
                BaseSubscription.SubscriptionKey(keyText)
            }
            m_subscriptionKey = newKey
            newKey
        }()
        return subscriptionKey
    }
}
