/*
 * Presents a bottom sheet in which the user picks a contract to sell (primary), a contract to buy
 * (secondary), an account and, for funds, a quantity, and then opens a swap order preview as a
 * market DAY order. All state lives in a SwapSubscription that is looked up or created per
 * subscription key and can be reused from the parent subscription's delegates, so the chosen
 * values survive view recreation. Contract picks arrive through a contract search activity whose
 * result is routed to the sell or buy slot by a mirror key. Every state change ends in updateUi,
 * which rebuilds titles, enabled flags, order views and the quantity control from the subscription
 * and swaps the header between two constraint sets. The companion's show helpers put predefined
 * contracts into the arguments, and a static flag plus a tag lookup keep a second sheet from
 * opening.
 */
package atws.shared.orders.swap

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Annotation
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.transition.TransitionManager

import atws.activity.base.AsyncActivityHost
import atws.activity.base.BaseActivityDelegate
import atws.activity.base.FragmentLogic
import atws.shared.account.AllocationListener
import atws.shared.account.ExpandableAllocationDisplayMode
import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.orders.OrderUtils
import atws.shared.activity.orders.OrderDataParcelable
import atws.shared.app.DefaultAccountManager
import atws.shared.orders.preview.OrderPreviewBottomSheetDialogFragment
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.ui.component.EnhancedEditText
import atws.shared.ui.component.PrivacyDisplayMode
import atws.shared.ui.component.PrivacyModeTextView
import atws.shared.util.BaseUIUtil
import atws.shared.util.RequestCodes

import app.resources.AndroidResources

import control.AllowedFeatures
import control.Control
import control.Record

import app.navigation.AppPlatformHolder

import app.contract3.SecType

import app.orders.Contract

import app.ids.AttrIds
import app.ids.LayoutIds2
import app.ids.StringIds
import app.ids.ViewIds

import mktdata.FundExchangeType

import utils.CommonUtils2

import orders.OrderTypeToken
import orders.TimeInForce

import swap.SwapSubscription

import utils.Callback
import utils.Logger
import utils.Optional2
import utils.PrivacyModeSnackbar

import account.AllocationAccount

/**
 * Used as the fragment tag in show and looked up by isDisplaying, so both must use the same value.
 */
private const val TAG = "ImpactSwapBottomSheetDialogFragment"
/**
 * Sent as mirror data to the contract search and read back in onActivityResult; this value routes
 * the returned contract to the sell (primary) slot.
 */
private const val SWAP_INTENT_KEY = "swap"
/**
 * Mirror key that routes a returned contract to the buy (secondary) slot.
 */
private const val TARGET_INTENT_KEY = "target"
private const val SUPPORTS_PRIVACY_MODE = false

class SwapBottomSheetDialogFragment :
    TwsBottomSheetDialogFragment(),
    BaseActivityDelegate<FragmentActivity> {

    private var m_content: View? = null

    private var m_yourPositionSize: TextView? = null
    /**
     * Header layout with no contract loaded; it is cloned from the inflated header in
     * onViewCreated.
     */
    private val m_defaultConstraintSet = ConstraintSet()
    /**
     * Header layout used once any contract is loaded; it is loaded from a separate layout resource
     * and also carries the HSBC disclaimer visibility.
     */
    private val m_targetConstraintSet = ConstraintSet()
    /**
     * Receives the lifecycle callbacks below so the subscription is attached, saved, paused and
     * destroyed together with the fragment.
     */
    private val m_logic = FragmentLogic(this)
    private var m_swapLinks: SwapOrderLinksView? = null
    private var m_buyOrderView: SwapOrderView? = null
    private var m_sellOrderView: SwapOrderView? = null
    private var m_previewButton: View? = null
    private var m_swapDescription: TextView? = null
    private var m_swapTitle: TextView? = null
    private var m_swapIcon: View? = null
    private var m_subscriptionKey: BaseSubscription.SubscriptionKey? = null
    private var m_subscription: SwapSubscription? = null
    private val m_accountChooserListener = AccountChooserListener()
    /**
     * Evaluated once when the fragment is constructed; when true, the account selector is shown
     * and kept visible in both constraint sets.
     */
    private val m_hasMultipleAccounts = !Control.getInstance().allocationDataHolder.isSingleAccount()
    private var m_accountSelector: View? = null
    private var m_accountDisplayNameTitle: PrivacyModeTextView? = null
    private var m_header: ConstraintLayout? = null
    private var m_quantityControlContainer: View? = null
    private var m_disclaimerHsbc: TextView? = null
    /**
     * A single instance is reused for every default-account request made from the account selector
     * click.
     */
    private val defaultAccountGetCallback = DefaultAccountCallback()

    /**
     * Always NORMAL, so the account name is never masked by privacy mode here.
     */
    private fun privacyModeForAccountChooser(): PrivacyDisplayMode = PrivacyDisplayMode.NORMAL

    /**
     * Fixes the security type before onViewCreated runs, because isFund reads it there to choose
     * the fund or non-fund views and listeners.
     */
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Makes sure the subscription exists before it is configured.
        getSubscription()
        // Only newPredefinedSellInstance puts this argument, so the other entry points leave the
        // type to whatever SecType.fromCode gives for a missing code.
        subscription.securityType = SecType.fromCode(arguments?.getString("atws.activity.secType"))
        m_content = inflater.inflate(LayoutIds2.swapBottomSheet, container, false).apply {
            BaseUIUtil.updateVisibilityText(findViewById<TextView>(ViewIds.swapHeaderText))
        }
        return m_content
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        BaseUIUtil.setDimAmountFull(dialog)

        m_yourPositionSize = view.findViewById(ViewIds.yourPositionSize)

        m_sellOrderView = view.findViewById(ViewIds.sellOrderView)
        // For funds the sell view gets no click listener, so the sold fund stays the predefined
        // one and cannot be changed through search.
        m_sellOrderView?.takeIf { !isFund }?.setOnClickListener {
            openContractSearch(SWAP_INTENT_KEY)
        }

        m_buyOrderView = view.findViewById(ViewIds.buyOrderView)
        m_buyOrderView?.setOnClickListener { openContractSearch(TARGET_INTENT_KEY) }

        m_swapIcon = view.findViewById(ViewIds.swapIcon)
        m_previewButton = view.findViewById(ViewIds.previewButton)
        // The first tap while the quantity field has focus only moves focus to the hidden
        // requester, which commits the typed quantity through the focus listener; the user must
        // tap again to reach the preview.
        m_previewButton?.setOnClickListener {
            if (m_quantityControlInputField!!.hasFocus()) {
                resetFocus()
            } else {
                // The sheet is dismissed before the preview opens, which also clears
                // m_isDisplaying in onDismiss.
                dismiss()
                // Builds a market, DAY, regular-hours order using the subscription's account and
                // quantity; every !! here relies on the preview button, which updateUi enables
                // only when both contracts are loaded and a real account is set.
                val orderDataParcelable = OrderDataParcelable().also {
                    it.account(subscription.account!!.displayId)
                    it.orderType(OrderTypeToken.marketToken.code)
                    it.timeInForce(TimeInForce.DAY.code)
                    it.outsideRth(false.toString())
                    it.quantity(subscription.quantity?.toString())
                    it.targetConidEx(subscription.secondaryController!!.conidEx)
                }

                // The primary (sold) conidex, the secondary (bought) conidex and the primary's
                // underlying and order rules go to the preview; 'S' and isFund are passed as
                // given.
                OrderPreviewBottomSheetDialogFragment.newSwapOrderPreviewInstance(
                    subscription.primaryController!!.conidEx,
                    subscription.secondaryController!!.conidEx,
                    subscription.primaryController!!.recordData.underlying!!,
                    orderDataParcelable,
                    subscription.primaryController!!.orderRules!!,
                    'S',
                    isFund
                ).show(parentFragmentManager)
            }
        }
        m_swapTitle = view.findViewById(ViewIds.swapTitle)
        m_swapDescription = view.findViewById(ViewIds.swapDescription)

        // With a single account no selector is found or shown, and m_accountDisplayNameTitle stays
        // null, so refreshAccountName does nothing.
        if (m_hasMultipleAccounts) {
            // The fund selector gets no click listener in this code, so only the non-fund selector
            // opens the account chooser.
            m_accountSelector = if (isFund) {
                view.findViewById<View?>(ViewIds.fundAccountSelector)?.also {
                    m_accountDisplayNameTitle = it.findViewById<PrivacyModeTextView?>(ViewIds.accountTextPrimary)
                    m_accountDisplayNameTitle?.initPrivacyDisplayMode(privacyModeForAccountChooser())

                    it.visibility = View.VISIBLE
                }
            } else {
                view.findViewById<View?>(ViewIds.accountSelector)?.also {
                    m_accountDisplayNameTitle = it.findViewById<PrivacyModeTextView?>(ViewIds.accountTextPrimary)
                    m_accountDisplayNameTitle?.initPrivacyDisplayMode(privacyModeForAccountChooser())

                    // The chooser opens only after the default account request answers, through
                    // DefaultAccountCallback.applyDefaultAccount, whether the request succeeds or
                    // fails.
                    it.setOnClickListener {
                        DefaultAccountManager.getInstance().ifPresent { accountManager ->
                            accountManager.requestDefaultAccount(Optional2.of(defaultAccountGetCallback), false)
                        }
                    }

                    it.visibility = View.VISIBLE
                }
            }
            refreshAccountName()
        }

        m_header = view.findViewById(ViewIds.header)
        // The quantity control is set up before the default set is cloned, so the clone captures
        // the header as first inflated.
        initQuantityControl(view as ViewGroup)
        m_defaultConstraintSet.clone(m_header)
        // The target set comes from a separate layout resource; animateViewsIfNeeded chooses
        // between it and the cloned default.
        m_targetConstraintSet.load(context, LayoutIds2.swapBottomSheetTarget)

        // Taps on the disclaimer link open the legal disclosures sheet for the current fund or
        // non-fund mode.
        m_swapLinks = (view.findViewById<SwapOrderLinksView?>(ViewIds.swapLinks))?.apply {
            updateDisclaimer(isFund, AllowedFeatures.isHsbcGlobalTraderOnly(), true) {
                SwapLegalDisclosuresBottomSheetFragment.show(parentFragmentManager, isFund)
            }
        }

        m_disclaimerHsbc = (view.findViewById<TextView?>(ViewIds.disclaimerHsbc))?.apply {
            if (AllowedFeatures.isHsbcGlobalTraderOnly()) {
                setOnClickListener { SwapLegalDisclosuresBottomSheetFragment.show(parentFragmentManager, isFund) }
            }
        }
        // Only the target set is changed, so the HSBC disclaimer shows or hides according to the
        // feature flag once a contract has loaded.
        m_targetConstraintSet.setVisibility(ViewIds.disclaimerHsbc, if (AllowedFeatures.isHsbcGlobalTraderOnly()) View.VISIBLE else View.GONE)

        // Set initial state for savedInstanceState not null.
        if (savedInstanceState != null && (subscription.isSecondaryLoaded || subscription.isPrimaryLoaded)) {
            animateViewsIfNeeded(false)
        }

        // A buy contract predefined by showPredefinedContractsDialog or showContractDialog is
        // requested here; selectTargetPositionContract removes the argument so a later view
        // recreation does not override the user's pick.
        val predefinedTargetContractConidExchange = arguments?.getString("atws.activity.impact.preview.target_conidex", null)
        if (predefinedTargetContractConidExchange != null) {
            subscription.requestSecondaryContract(predefinedTargetContractConidExchange)
        }

        // Re-registers this fragment's listener with an account chooser that may already exist in
        // the activity, so a chooser that is still open keeps reporting to this instance.
        activity?.supportFragmentManager?.let { fragmentManager ->
            Oe2AccountBottomSheetDialogFragment.updateAccountChangeListener(fragmentManager, m_accountChooserListener)
        }

        // Runs once with whatever the subscription already holds, before any async contract data
        // arrives.
        updateUi()
        PrivacyModeSnackbar().tryShowOnFragment(this, view)
    }

    /**
     * Cancelled contract searches need no handling; onActivityResult itself handles every result.
     */
    override fun onResultCancel() {}

    override fun onPrepareDialog(id: Int, dialog: Dialog?, args: Bundle?): Boolean = false

    override fun getFragment(): Fragment = this

    override fun getActivityIfSafe(): Activity? = FragmentLogic.getSafeActivity(this)

    /**
     * Searches only this fragment's own inflated content, not the activity.
     */
    override fun findViewById(id: Int): View? = m_content?.findViewById(id)

    /**
     * Neither requestCode nor resultCode is checked, so any result Intent is treated as a contract
     * search answer; every failure path only logs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data != null) {
            val contractKey = data.getStringExtra("atws.form.selectcontract.mirror_data")
            if (CommonUtils2.isNotEmpty(contractKey)) {
                val contract = data.getParcelableExtra<Contract>("atws.contractdetails.data")
                if (contract != null) {
                    val item = contract.quoteItem
                    // A mirror key other than the two known ones is logged and ignored, so a
                    // result never fills the wrong slot.
                    when (contractKey) {
                        // The combo contract's unique key is used as the conidex string for the
                        // request.
                        SWAP_INTENT_KEY -> selectSwappedPositionContract(item.comboContract.uniqueKey)
                        TARGET_INTENT_KEY -> selectTargetPositionContract(item.comboContract.uniqueKey)
                        else -> CommonUtils2.logErrorMessage("Contract search has returned a contract without conidex.")
                    }
                } else {
                        CommonUtils2.logErrorMessage("Contract search has not returned a contract.")
                    }
            } else {
                    CommonUtils2.logErrorMessage("Contract search has not returned MIRROR_DATA string. Cannot detect if result is for Swapped or Target.")
                }
        } else {
                CommonUtils2.logErrorMessage("Contract search returned empty result.")
            }
    }

    /**
     * Removes the predefined sell argument so that onAccountChanged does not later re-request it
     * over the user's choice.
     */
    private fun selectSwappedPositionContract(data: String) {
        this.arguments?.remove("atws.activity.conidExchange")
        subscription.requestPrimaryContract(data)
        updateUi()
    }

    /**
     * Removes the predefined buy argument so that onViewCreated does not request it again after
     * view recreation.
     */
    private fun selectTargetPositionContract(data: String) {
        this.arguments?.remove("atws.activity.impact.preview.target_conidex")
        subscription.requestSecondaryContract(data)
        updateUi()
    }

    /**
     * Picks the swap or target search activity by key and passes the current sell contract's conid
     * and symbol; funds also pass the sold fund's conidex.
     */
    private fun openContractSearch(key: String) {
        val intent = Intent(context, if (key == SWAP_INTENT_KEY) AppPlatformHolder.getActivityRouter().swapContractSearchActivity() else AppPlatformHolder.getActivityRouter().targetContractSearchActivity()).apply {
            putExtra("atws.activity.transparent", true)
            putExtra("atws.form.selectcontract.returnToParent", true)
            putExtra("atws.form.selectcontract.swap_contract_search", true)
            putExtra("atws.form.selectcontract.swap_conid", subscription.primaryController?.recordData?.conid)
            putExtra("atws.form.selectcontract.swap_symbol", subscription.primaryController?.recordData?.shortSymbol)
            putExtra("atws.form.selectcontract.mirror_data", key)
            if (subscription.securityType == SecType.FUND) {
                putExtra("atws.form.selectcontract.fund_family_conidex", subscription.primaryController?.recordData?.conidExch)
            }
        }
        // The answer comes back to onActivityResult, where the mirror key chosen here picks the
        // slot.
        startActivityForResult(intent, RequestCodes.SELECT_CONTRACT)
    }

    /**
     * Read on every access, so it follows any change to the subscription's security type.
     */
    private val isFund: Boolean
        get() = subscription.securityType == SecType.FUND

    /**
     * Looks up an existing subscription by key in the subscription manager first, and creates a
     * new one only when the lookup gives null; the instance is kept until onDestroy.
     */
    override fun getSubscription(): SwapSubscription {
        if (m_subscription == null) {
            m_subscription = AppPlatformHolder.getSubscriptionManager().createSubscription(subscriptionKey()) as SwapSubscription?
        }
        if (m_subscription == null) {
            m_subscription = SwapSubscription(subscriptionKey())
        }
        return m_subscription!!
    }

    /**
     * Unlike getSubscription, returns null instead of creating one.
     */
    override fun locateSubscription(): BaseSubscription<out Activity>? = m_subscription

    /**
     * The key is fixed the first time it is requested: with an activity it also includes the
     * host's key, without one it holds only the class name; the host activity must implement
     * AsyncActivityHost or the cast fails.
     */
    fun subscriptionKey(): BaseSubscription.SubscriptionKey {
        if (m_subscriptionKey == null) {
            m_subscriptionKey = activity?.let { BaseSubscription.SubscriptionKey(SwapBottomSheetDialogFragment::class.java.name, (it as AsyncActivityHost).createSubscriptionKey()) }
                ?: BaseSubscription.SubscriptionKey(SwapBottomSheetDialogFragment::class.java.name)
        }
        return m_subscriptionKey!!
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        m_logic.attachToParentSubscription()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        m_logic.onSaveState()
    }

    override fun onPause() {
        super.onPause()
        m_logic.onFragmentPause()
    }

    override fun onResume() {
        super.onResume()
        m_logic.onFragmentResume()
    }

    override fun onStop() {
        super.onStop()
        m_logic.onFragmentStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        m_logic.onFragmentDestroy()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping both fields means a later call to getSubscription looks up or creates a fresh
        // subscription under a new key.
        m_subscriptionKey = null
        m_subscription = null
    }

    /**
     * Reuses a delegate with the same key if the parent already has one, so state is kept across
     * recreation; if several match, the last one wins. Otherwise it registers this fragment's
     * subscription.
     */
    override fun attachAsDelegateToParent(parentSubscription: BaseSubscription<Activity>) {
        val key = subscriptionKey()
        var existing: SwapSubscription? = null
        for (del in parentSubscription.delegates) {
            if (del.key == key) {
                existing = del as SwapSubscription
            }
        }
        if (existing == null) {
            parentSubscription.addDelegate(getSubscription())
        } else {
            m_subscription = existing
        }
    }

    /**
     * May be called from a background thread; updates are posted to the UI thread and are skipped
     * when no safe activity is available.
     */
    fun onDataModelChanged() {
        getActivityIfSafe()?.runOnUiThread { updateUi() }
    }

    /**
     * Derives every view's state from the subscription on each call. For example, with both
     * contracts loaded but equal, contractsHaveData is false and preview stays disabled; with a
     * null or all-accounts selection both order views are also disabled.
     */
    private fun updateUi() {
        refreshAccountName()
        val primaryIsLoaded = subscription.isPrimaryLoaded
        val secondaryIsLoaded = subscription.isSecondaryLoaded
        val atLeastOneContractHasData = primaryIsLoaded || secondaryIsLoaded
        val contractsHaveData = primaryIsLoaded && secondaryIsLoaded && subscription.isDifferentContract()
        val hasAccount = !AllocationAccount.isNullOrAllAccount(subscription.account)
        m_previewButton?.isEnabled = (contractsHaveData && hasAccount)
        m_buyOrderView?.isEnabled = hasAccount
        m_sellOrderView?.isEnabled = hasAccount
        m_swapLinks?.isEnabled = atLeastOneContractHasData
        m_disclaimerHsbc?.isEnabled = atLeastOneContractHasData

        // Four cases: both loaded, sell only, buy only, or none; only the both-loaded case hides
        // the description.
        if (subscription.isPrimaryLoaded && subscription.isSecondaryLoaded) {
            m_swapTitle?.text = AndroidResources.getFormattedString(if (isFund) StringIds.swapTitleBothSelectedFund else StringIds.swapTitleBothSelected, subscription.primaryController!!.recordData.underlying, subscription.secondaryController!!.recordData.underlying)
            m_swapDescription?.visibility = View.GONE
        } else if (subscription.isPrimaryLoaded) {
            m_swapTitle?.text = AndroidResources.getFormattedString(if (isFund) StringIds.swapTitleSellSelectedFund else StringIds.swapTitleSellSelected, subscription.primaryController!!.recordData.underlying)
            if (isFund) {
                // Only the US native fund text makes its annotated span clickable, so only that
                // branch sets a link movement method.
                if (isUsNativeFundSwap) {
                    m_swapDescription?.text = getSpannableMFundDescription(StringIds.swapDescriptionUsNativeFund)
                    m_swapDescription?.movementMethod = LinkMovementMethod.getInstance()
                } else {
                    m_swapDescription?.text = getSpannableMFundDescription(StringIds.swapDescriptionFund)
                }
            } else {
                m_swapDescription?.text = AndroidResources.getFormattedString(StringIds.swapDescriptionSellSelected, subscription.primaryController!!.recordData.underlying)
            }
            m_swapDescription?.visibility = View.VISIBLE
        } else if (subscription.isSecondaryLoaded) {
            m_swapTitle?.text = AndroidResources.getFormattedString(if (isFund) StringIds.swapTitleBuySelectedFund else StringIds.swapTitleBuySelected, subscription.secondaryController!!.recordData.underlying)
            m_swapDescription?.text = AndroidResources.getFormattedString(if (isFund) StringIds.swapDescriptionBuySelectedFund else StringIds.swapDescriptionBuySelected, subscription.secondaryController!!.recordData.underlying)
            m_swapDescription?.visibility = View.VISIBLE
        } else {
            m_swapTitle?.text = AndroidResources.getString(if (isFund) StringIds.swapTitleEmptyFund else StringIds.swapTitleEmpty)
            m_swapDescription?.text = if (isFund) {
                // With nothing loaded, the {0} token in the fund text stays unreplaced only if no
                // primary controller exists (see getSpannableMFundDescription).
                getSpannableMFundDescription(if (isUsNativeFundSwap) StringIds.swapDescriptionEmptyUsNativeFund else StringIds.swapDescriptionFund)
            } else {
                AndroidResources.getString(StringIds.swapDescriptionEmpty)
            }
            m_swapDescription?.visibility = View.VISIBLE
        }

        // Runs on every update, so a fund's quantity field is reset to the subscription's
        // formatted position each time.
        updateQuantityControl()

        // The buy view's title is also driven by the sell record, because the swap target is
        // described relative to what is sold.
        if (primaryIsLoaded) {
            activity?.let { activity ->
                val controller = checkNotNull(subscription.primaryController)
                val record = controller.recordData
                val lookup = checkNotNull(controller.orderRules)
                m_sellOrderView?.bindRecordSummary(activity, record, lookup)
                m_buyOrderView?.updateTitle(record, lookup, subscription.account)
                if (isFund) {
                    val size = record.independentPosition
                    // The position line is shown only for funds and only when the record reports a
                    // non-empty independent position.
                    if (CommonUtils2.isNotEmpty(size)) {
                        m_yourPositionSize?.visibility = View.VISIBLE
                        m_yourPositionSize?.text = AndroidResources.getFormattedString(StringIds.swapYourPositionSize, size)
                    }
                }
            }
        } else {
            // Without loaded data the sell view shows loading first, then error text, and falls
            // back to the select prompt.
            if (subscription.isPrimaryLoading()) {
                m_sellOrderView?.setLoadingState(subscription.securityType)
            } else if (subscription.isPrimaryFailed()) {
                m_sellOrderView?.setErrorState(subscription.getPrimaryText())
            } else {
                m_sellOrderView?.setSelectState(subscription.securityType)
            }
        }

        if (secondaryIsLoaded) {
            // The buy view also gets the sell side's record and rules, which may be null until the
            // primary loads, plus whether it has loaded.
            activity?.let { activity ->
                m_buyOrderView?.bindSwapState(activity, subscription.account, subscription.secondaryController!!.recordData, subscription.secondaryController!!.orderRules!!, subscription.primaryController?.recordData, subscription.primaryController?.orderRules, primaryIsLoaded
                )
            }
        } else {
            if (subscription.isSecondaryLoading) {
                m_buyOrderView?.setLoadingState(subscription.securityType)
            } else if (subscription.isSecondaryFailed) {
                m_buyOrderView?.setErrorState(subscription.secondaryText)
            } else {
                m_buyOrderView?.setSelectState(subscription.securityType)
            }
        }
        // The preview button's visibility marks which constraint set is applied; when it disagrees
        // with atLeastOneContractHasData the header animates to the target set (first contract
        // loaded) or back to the default set (all contracts cleared).
        if (m_previewButton?.let { it.visibility == View.VISIBLE } != atLeastOneContractHasData) {
            animateViewsIfNeeded(true, useDefault = !atLeastOneContractHasData)
        }
    }

    /**
     * Fund-only control: it is shown for funds but enabled, and filled with the position, only
     * after the sell fund loads; for other types the container is hidden.
     */
    private fun updateQuantityControl() {
        if (isFund) {
            val quantityControlEnabled = subscription.isPrimaryLoaded
            m_quantityControlInputField?.isEnabled = quantityControlEnabled
            if (quantityControlEnabled) {
                m_quantityControlInputField?.setText(subscription.formattedPosition)
            }
            m_quantityControlMinus?.isEnabled = quantityControlEnabled
            m_quantityControlPlus?.isEnabled = quantityControlEnabled
            m_quantityControlContainer?.visibility = View.VISIBLE
        } else {
            m_quantityControlContainer?.visibility = View.GONE
        }
    }

    /**
     * Receives focus whenever the quantity field should lose it, which triggers the commit in the
     * focus listener.
     */
    private var m_hiddenFocusRequester: View? = null
    private var m_quantityControlInputField: EnhancedEditText? = null
    private var m_quantityControlMinus: View? = null
    private var m_quantityControlPlus: View? = null
    /**
     * Three paths commit a typed quantity: losing focus, the enter key (which then moves focus to
     * the hidden requester) and the back key via resetFocus.
     */
    private fun initQuantityControl(container: ViewGroup) {
        m_quantityControlContainer = container.findViewById<View>(ViewIds.swapQuantityControl).also { v ->
            m_hiddenFocusRequester = v.findViewById(ViewIds.swapHiddenFocusRequester)
            m_quantityControlInputField = v.findViewById<EnhancedEditText>(ViewIds.swapQuantityInput).also {
                it.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus -> if (!hasFocus) commitQuantityChange() }
                it.setSelectAllOnFocus(true)
                it.onBackPressedCallback { resetFocus() }
                BaseUIUtil.setupEnterKeyAction(it, { _ -> commitQuantityChange() }, it.id, m_hiddenFocusRequester)
            }
            m_quantityControlMinus = v.findViewById<View>(ViewIds.swapQuantityMinus).also { it.setOnClickListener { decrementQuantity() } }
            m_quantityControlPlus = v.findViewById<View>(ViewIds.swapQuantityPlus).also { it.setOnClickListener { incrementQuantity() } }
        }
    }

    /**
     * Focus is reset before reading the new value, so a typed but uncommitted quantity is
     * committed first and the increment starts from it.
     */
    private fun incrementQuantity() {
        BaseUIUtil.hideKeyboardFromBinder(context, m_quantityControlInputField?.windowToken)
        resetFocus()
        val formattedValue = subscription.incrementQuantity
        m_quantityControlInputField?.setText(formattedValue)
    }

    /**
     * Same order as incrementQuantity; the subscription's rounded quantity is written back as the
     * decremented value.
     */
    private fun decrementQuantity() {
        BaseUIUtil.hideKeyboardFromBinder(context, m_quantityControlInputField?.windowToken)
        resetFocus()
        val formattedValue = subscription.roundedQuantity
        m_quantityControlInputField?.setText(formattedValue)
    }

    /**
     * The subscription parses the raw text and returns the formatted quantity, which replaces what
     * was typed.
     */
    private fun commitQuantityChange() {
        m_quantityControlInputField?.setText(subscription.onQuantityTyped(m_quantityControlInputField!!.text.toString()))
    }

    private fun resetFocus() {
        m_hiddenFocusRequester?.requestFocus()
    }

    /** Handle performing animations and configuring all views between two sets of empty and non-empty contracts. */
    private fun animateViewsIfNeeded(animate: Boolean, useDefault: Boolean = false) {
        // Does nothing until the header exists; the account selector is forced visible in both
        // sets so switching sets never hides it, while the separator is only set in the default
        // set.
        if (m_header != null) {
            if (animate) {
                TransitionManager.beginDelayedTransition(m_header!!)
            }
            if (m_hasMultipleAccounts) {
                @IdRes val visibleId = if (isFund) ViewIds.fundAccountSelector else ViewIds.accountSelector
                m_targetConstraintSet.setVisibility(visibleId, View.VISIBLE)
                m_defaultConstraintSet.setVisibility(visibleId, View.VISIBLE)
                m_defaultConstraintSet.setVisibility(ViewIds.accountSeparator, View.VISIBLE)
            }
            if (useDefault) {
                m_defaultConstraintSet.applyTo(m_header)
            } else {
                m_targetConstraintSet.applyTo(m_header)
            }
        }
    }

    /**
     * Replaces the first literal {0} with the sold fund's underlying, then handles only the first
     * Annotation span from the string resource. Example: in "Sell {0} now" the token sits at index
     * 5, so characters 5 to 8 are replaced.
     */
    private fun getSpannableMFundDescription(@StringRes stringRes: Int): CharSequence {
        val originalText = getText(stringRes)
        val spannableText = SpannableStringBuilder(originalText)
        val documentTokenIndex = originalText.toString().indexOf("{0}")
        // When there is no primary controller the token is left in place; a null underlying
        // becomes an empty string.
        if (documentTokenIndex > -1) {
            subscription.primaryController?.let { controller ->
                val text = CommonUtils2.nullToEmpty(controller.recordData.underlying)
                spannableText.replace(documentTokenIndex, documentTokenIndex + 3, text)
            }
        }
        val annotations = spannableText.getSpans(0, spannableText.length, Annotation::class.java)
        if (annotations.isNotEmpty()) {
            val annotation = annotations[0]
            val start = spannableText.getSpanStart(annotation)
            val end = spannableText.getSpanEnd(annotation)
            // With external links hidden, the annotated text itself is removed; otherwise it is
            // styled in the theme link color and given a clickable span whose onClick does
            // nothing.
            return if (Control.isExternalLinkHidden()) {
                spannableText.removeRange(start, end)
            } else {
                spannableText.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {}
                }
                    , start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannableText.setSpan(ForegroundColorSpan(BaseUIUtil.getThemeColor(context, AttrIds.linkColor)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannableText
            }
        } else {
            return spannableText
        }
    }

    /**
     * Reads m_subscription directly, so it is false instead of creating a subscription when none
     * exists.
     */
    private val isUsNativeFundSwap: Boolean
        get() = m_subscription?.primaryDescription?.equals(FundExchangeType.NATIVE_US_FUND.code()) == true

    /**
     * Connects the account chooser to this fragment: a choice goes to onAccountChanged and the
     * list is filtered by the sell contract's order rules.
     */
    private inner class AccountChooserListener : AllocationListener {
        override fun onAccountChosen(selected: AllocationAccount?) {
            onAccountChanged(Optional2.ofNullable(selected))
        }

        override fun onClose() {}

        /**
         * Limits the chooser to accounts permitted by the primary contract's order rules. With no
         * rules, the result depends on OrderUtils.
         */
        override fun getAccountFilter(): List<String?>? =
            OrderUtils.getAccountDisplayNames(subscription.primaryController?.orderRules)
    }

    /**
     * A new account clears both contracts, since they were loaded for the old account. Only when
     * moving from none or all-accounts to a real account is a still-present predefined sell
     * conidex requested, and its argument is then removed so it is used at most once.
     */
    fun onAccountChanged(accountOpt: Optional2<AllocationAccount>) {
        val acc = subscription.account
        subscription.account = accountOpt.orElse(null)
        subscription.secondaryController = null
        subscription.primaryController = null
        onDataModelChanged()
        if (AllocationAccount.isNullOrAllAccount(acc)) {
            val predefinedPrimaryContractConidExchange = this.arguments?.getString("atws.activity.conidExchange", null)
            if (predefinedPrimaryContractConidExchange != null && subscription.primaryController == null && !AllocationAccount.isNullOrAllAccount(subscription.account)) {
                subscription.requestPrimaryContract(predefinedPrimaryContractConidExchange)
                this.arguments?.remove("atws.activity.conidExchange")
            }
        }
    }

    private fun refreshAccountName() {
        // When no account is set, the all-accounts alias is shown.
        m_accountDisplayNameTitle?.text = subscription.account?.displayAlias ?: AllocationAccount.allAccount.displayAlias
    }

    /**
     * Both framework show overloads are blocked so every display goes through show(manager), which
     * uses TAG and sets m_isDisplaying.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        throw UnsupportedOperationException("Call show(manager: FragmentManager) instead.")
    }

    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        throw UnsupportedOperationException("Call show(manager: FragmentManager) instead.")
    }

    /**
     * A null manager is ignored; the flag is set only after show has been called.
     */
    fun show(manager: FragmentManager?) {
        if (manager != null) {
            super.show(manager, TAG)
            m_isDisplaying = true
        }
    }

    /**
     * Clears the static flag for every dismissal path, including the one from the preview button.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        m_isDisplaying = false
    }

    /** Opens the account chooser once the default account request has completed or failed. */
    private inner class DefaultAccountCallback : Callback<DefaultAccountManager.DefaultAccountState> {
        /**
         * Both outcomes are logged at error level and then go on to open the chooser.
         */
        override fun onSuccess(result: DefaultAccountManager.DefaultAccountState) {
            logger().err(".defaultAccountGetCallback.done defaultAccount: ${result.getAccount()}")
            applyDefaultAccount(result)
        }

        override fun onError(reason: String?) {
            logger().err(".defaultAccountGetCallback.fail Reason: $reason")
            applyDefaultAccount(null)
        }

        /**
         * The primary account is the subscription's account, or the global account if none is set;
         * the default account from the result becomes the secondary, and multi-select is allowed
         * only when the server set that default.
         */
        fun applyDefaultAccount(result: DefaultAccountManager.DefaultAccountState?) {
            activity?.supportFragmentManager?.also { fragmentManager ->
                Oe2AccountBottomSheetDialogFragment.showIfNeeded(
                    fragmentManager, Oe2AccountBottomSheetDialogFragment.BundleBuilder()
                        .setPrimaryAccount(Optional2.ofNullable(subscription.account ?: Control.getInstance().account))
                        .setIncludeAll(true)
                        .setIncludeSelf(true)
                        .setDisplayMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT)
                        .setSecondaryAccount(Optional2.ofNullable(result?.getAccount()))
                        .setMultiSelect(result?.isSetByServer == true)
                        .setDismissOnSelect(true)
                        .setShowAccountNames(true), m_accountChooserListener
                )
            }
        }
    }

    companion object {
        /**
         * Shared by all instances, so one visible sheet blocks showing another; it starts false
         * again in a new process.
         */
        private var m_isDisplaying: Boolean = false

        /**
         * Displays this dialog for the instrument represented by [Record]:
         * 1. Portfolio bound or fund records -> record's contract preselected as contract for Sell.
         * 2. Portfolio linked records -> no preselection.
         * 3. All other cases -> record's contract preselected as contract for Buy.
         */
        @JvmStatic
        fun showContractDialog(record: Record, fragmentManager: FragmentManager?) {
            if (canShow(fragmentManager)) {
                // Fund records also pass their security type, so the sheet opens in fund mode with
                // the sell side fixed.
                if (record.isPortfolioBound() || SecType.isFundRecord(record)) {
                    newPredefinedSellInstance(record.conidEx, SecType.fromCode(record.secType)).show(fragmentManager)
                } else if (record.isPortfolioLinked()) {
                    SwapBottomSheetDialogFragment().show(fragmentManager)
                } else {
                    newPredefinedBuyInstance(record.conidEx).show(fragmentManager)
                }
            }
        }

        /**
         * Displays this Impact dialog with predefined Contract for Sell [contractSell] and Buy [contractBuy].
         * If predefined contract is not specified, it will be selected by user.
         * @param contractSell - conidex of the contract owned by user.
         * @param contractBuy - conidex of the contract the owned contract will be swapped to.
         */
        @JvmStatic
        fun showPredefinedContractsDialog(contractSell: String?, contractBuy: String?, fragmentManager: FragmentManager?) {
            // Empty or null conidexes are not put into the arguments, so that side is left for the
            // user to select.
            if (canShow(fragmentManager)) {
                SwapBottomSheetDialogFragment().apply {
                    arguments = Bundle().apply {
                        if (CommonUtils2.isNotEmpty(contractSell)) {
                            putString("atws.activity.conidExchange", contractSell)
                        }
                        if (CommonUtils2.isNotEmpty(contractBuy)) {
                            putString("atws.activity.impact.preview.target_conidex", contractBuy)
                        }
                    }
                }.show(fragmentManager)
            }
        }

        /** Displays this dialog with NO predefined Contracts provided. */
        @JvmStatic
        fun showDialog(fragmentManager: FragmentManager?) {
            if (canShow(fragmentManager)) {
                SwapBottomSheetDialogFragment().show(fragmentManager)
            }
        }

        /** Checks if the manager is usable, according to [FragmentLogic.isManagerUsable], and the dialog is not shown yet. */
        fun canShow(fragmentManager: FragmentManager?): Boolean {
            // Both checks must pass: a usable manager and no sheet already displayed.
            return FragmentLogic.isManagerUsable(fragmentManager) && !isDisplaying(fragmentManager)
        }

        /**
         * The tag lookup also catches a restored sheet that never went through show and so did not
         * set the static flag.
         */
        fun isDisplaying(fragmentManager: FragmentManager?): Boolean {
            return m_isDisplaying || (fragmentManager?.findFragmentByTag(TAG) is SwapBottomSheetDialogFragment)
        }

        @JvmStatic
        private fun newPredefinedBuyInstance(buyConidEx: String) = SwapBottomSheetDialogFragment().apply {
            arguments = Bundle().apply {
                putString("atws.activity.impact.preview.target_conidex", buyConidEx)
            }
        }

        @JvmStatic
        private fun newPredefinedSellInstance(contractSell: String, sellSecType: SecType) = SwapBottomSheetDialogFragment().apply {
            arguments = Bundle().apply {
                putString("atws.activity.conidExchange", contractSell)
                putString("atws.activity.secType", sellSecType.code)
            }
        }
    }
}
