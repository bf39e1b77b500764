/*
 * Backs a bottom-sheet swap dialog that pairs a primary contract, whose position is the source,
 * with a secondary contract, each loaded by its own SwapContractController. On subscribe the
 * controllers start loading and a default account is resolved. Once that account matches the
 * current one, the primary contract is requested from the conidExchange fragment argument. The
 * quantity is seeded from the primary's independent position, then stepped or typed by the user
 * and formatted with the primary's order rules. Controller state changes reach the fragment
 * through onDataModelChanged.
 */
package swap

import account.AccountSelectionListener
import account.AllocationAccount

import android.app.Activity

import atws.activity.base.BaseActivityDelegate
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateDialogSubscription
import atws.shared.activity.orders.OrderEntrySubscription
import atws.shared.activity.orders.OrderUtils
import atws.shared.app.DefaultAccountManager
import atws.shared.orders.swap.SwapBottomSheetDialogFragment
import atws.shared.orders.swap.SwapContractController
import atws.shared.ui.component.AllocationDialogController
import atws.shared.util.BaseUIUtil

import app.contract3.ComboContract
import app.contract3.SecType

import control.Control

import app.ids.StringIds

import orders.OrderRulesResponse
import orders.OrderTypeToken

import app.navigation.AppPlatformHolder

import portfolio.PositionUtils

import app.recent.RecentVisitedStore

import app.resources.AndroidResources

import utils.CommonUtils2

import utils.Callback
import utils.Optional2

/**
 * onUnsubscribe only stops the controllers' loading and onSubscribe restarts it. The same
 * controllers are therefore reused unless a request with a different conidEx or account replaces
 * them.
 */
class SwapSubscription(key: BaseSubscription.SubscriptionKey?) : StateDialogSubscription<Activity>(key) {
    var primaryController: SwapContractController? = null
    var secondaryController: SwapContractController? = null
    /**
     * Set once at construction from findDefaultAccount. Both request methods compare against it to
     * decide whether a controller must be rebuilt.
     */
    var account: AllocationAccount? = findDefaultAccount()
    /**
     * isSecurityTypeKnown is true only when this holds a fund type. That flag switches the
     * secondary controller between requiring a fund and requiring a stock.
     */
    var securityType: SecType = SecType.UNKNOWN

    // Lazily taken from the primary contract's independent position once it is loaded
    var quantity: Double? = null
        get() {
            // Once a non-null value is cached it is returned as is, so later position updates
            // don't replace it. Before the primary is loaded the getter yields null and caches
            // nothing.
            return if (field != null) {
                field
            } else {
                if (!isPrimaryLoaded) {
                    return null
                }
                val contractData = primaryController?.recordData
                val independentPosition = contractData?.independentPosition
                if (independentPosition != null) {
                    field = BaseUIUtil.parseDoubleSafe(independentPosition)
                }
                field
            }
        }
        private set(quantity) {
            field = quantity
        }

    /**
     * Returns null when the base fragment is missing or is some other type, so callers must
     * null-check.
     */
    override fun getFragment(): SwapBottomSheetDialogFragment? {
        var fromBase: SwapBottomSheetDialogFragment? = null
        val result = super.getFragment()
        if (result is SwapBottomSheetDialogFragment) {
            fromBase = result
        }
        return fromBase
    }

    override fun loggerName(): String {
        return "SwapSubscription"
    }

    val conidExchange: String?
        get() {
            val fragment = fragment
            // Null when there is no fragment or the argument was not passed. onSubscribe and the
            // default account callback then skip requesting the primary contract.
            return fragment?.arguments?.getString("atws.activity.conidExchange", null as String?)
        }

    // Selected account, or null when it can not be used here
    private fun findDefaultAccount(): AllocationAccount? {
        val selectedAccount = Control.getInstance().account

        // An account that is not selectable is treated like no account, so controllers are then
        // built with a null account.
        return if (selectedAccount != null && !selectedAccount.isSelectable()) null else selectedAccount
    }

    fun requestPrimaryContract(conidEx: String) {
        // Rebuilds only when the conidEx or account differs from the current controller's.
        // Repeated calls with the same pair keep the existing controller and its loading state.
        if (CommonUtils2.notEqualStrings(primaryController?.conidEx, conidEx) || CommonUtils2.notEqualObjects(primaryController?.account, account)) {
            val controller = PrimaryContractController(conidEx, account)
            primaryController = controller
            // Timeouts are scheduled before subscribeContractData, which only records the contract
            // in the recent-visited store.
            controller.scheduleLoadTimeouts()
            subscribeContractData(conidEx, controller)
        }
    }

    /**
     * Same replace-on-change rule as the primary, keyed on the secondary controller.
     */
    fun requestSecondaryContract(conidEx: String) {
        if (CommonUtils2.notEqualStrings(secondaryController?.conidEx, conidEx) ||
            CommonUtils2.notEqualObjects(secondaryController?.account, account)
        ) {
            val controller = SecondaryContractController(conidEx, account)
            secondaryController = controller
            controller.scheduleLoadTimeouts()
            subscribeContractData(conidEx, controller)
        }
    }

    fun isPrimaryFailed(): Boolean {
        return isFailed(primaryController)
    }

    fun getPrimaryText(): String? {
        return primaryController?.errorMessage
    }

    val isPrimaryLoaded: Boolean
        get() {
            return isLoaded(primaryController)
        }

    fun isPrimaryLoading(): Boolean {
        return isLoading(primaryController)
    }

    val isSecondaryFailed: Boolean
        get() {
            return isFailed(secondaryController)
        }

    val secondaryText: String?
        get() {
            return secondaryController?.errorMessage
        }

    val isSecondaryLoaded: Boolean
        get() {
            return isLoaded(secondaryController)
        }

    val isSecondaryLoading: Boolean
        get() {
            return isLoading(secondaryController)
        }

    /**
     * All three state checks compare by identity with an enum constant, so a null controller
     * counts as neither failed, loaded nor loading.
     */
    private fun isFailed(contractController: SwapContractController?): Boolean {
        return contractController?.loadingState === SwapContractController.LoadingState.FAILED
    }

    private fun isLoaded(contractController: SwapContractController?): Boolean {
        return contractController?.loadingState === SwapContractController.LoadingState.LOADED
    }

    private fun isLoading(contractController: SwapContractController?): Boolean {
        return contractController?.loadingState === SwapContractController.LoadingState.LOADING
    }

    val isSecurityTypeKnown: Boolean
        get() {
            return SecType.isFund(securityType)
        }

    val formattedPosition: String
        get() {
            return formatQuantity(quantity)
        }

    val primaryDescription: String?
        get() {
            return primaryController?.recordData?.formattedMarketValue
        }

    val roundedQuantity: String
        get() {
            // Works as a step down. With quantity 10 and size increment 1 the result is max(1, 10
            // - 1) = 9. A fractional quantity such as 2.5 is not stepped but truncated to 2.
            val orderRules = primaryController?.orderRules
            val sizeIncrement = orderRules?.sizeIncrement
            val inputQuantity = quantity
            if (sizeIncrement == null || inputQuantity == null) {
                return ""
            }
            // Quantities below one increment are returned unchanged and not stored, so the step
            // never drives the value under the increment.
            if (inputQuantity < sizeIncrement) {
                return formatQuantity(inputQuantity)
            }
            val isFractional = inputQuantity % 1 != 0.0
            val nextQuantity = if (isFractional) {
                inputQuantity
            } else {
                sizeIncrement.toDouble().coerceAtLeast(
                    inputQuantity - sizeIncrement
                )
            }
            // Truncation to a whole number applies in both branches and is stored, so reading this
            // property changes quantity.
            quantity = nextQuantity.toInt().toDouble()
            return formatQuantity(quantity)
        }

    /**
     * Steps up by the size increment, capped at the primary's independent position value. Any of
     * the three values missing gives an empty string.
     */
    val incrementQuantity: String
        get() {
            val orderRules = primaryController?.orderRules
            val sizeIncrement = orderRules?.sizeIncrement
            val inputQuantity = quantity
            val maxQuantity =
                primaryController?.recordData?.independentPositionValue
            if (sizeIncrement == null || inputQuantity == null || maxQuantity == null) {
                return ""
            }
            val incrementedQuantity = inputQuantity + sizeIncrement
            // Only the uncapped branch is truncated. Quantity 2, increment 1, max 10 stores 3,
            // while quantity 3, increment 1, max 3.5 stores 3.5 as is.
            quantity =
                if (incrementedQuantity >= maxQuantity) maxQuantity else incrementedQuantity
                    .toInt().toDouble()
            return formatQuantity(quantity)
        }

    /**
     * True when either controller is missing. Otherwise it is true only when the two conidEx
     * values differ.
     */
    fun isDifferentContract(): Boolean {
        var primaryEx = primaryController
        if (primaryEx != null && secondaryController != null) {
            primaryEx = primaryController
            val primaryExchange = primaryEx!!.conidEx
            val secondaryExchange = secondaryController!!.conidEx
            return primaryExchange != secondaryExchange
        }
        return true
    }

    /**
     * Returns the text to show: the new value when accepted, otherwise the previous quantity.
     * Invalid or unparsable input is therefore reverted rather than stored.
     */
    fun onQuantityTyped(quantityInput: String): String {
        return try {
            // With order rules present the parsed value is first rounded to their decimals.
            // Without them the raw parsed value is used.
            val newQuantity = primaryController?.orderRules?.roundToDecimals(quantityInput.toDouble())
                ?: quantityInput.toDouble()
            // An empty preview text means no validation error, and that is the only case in which
            // the value is stored.
            if (CommonUtils2.isEmptyText(getPreviewText(quantityInput, newQuantity))) {
                quantity = newQuantity
            }
            formatQuantity(quantity)
        } catch (e: NumberFormatException) {
            formatQuantity(quantity)
        }
    }

    /**
     * The position check runs first, so exceeding the holding wins over order-rule errors.
     * Otherwise the market order type, if the rules list one, is passed to the shared quantity
     * validator with the fund security type.
     */
    private fun getPreviewText(newQuantityInput: String, newQuantity: Double): String? {
        val independentPosition = primaryController?.recordData?.independentPositionValue
        if (independentPosition != null && newQuantity > independentPosition) {
            return AndroidResources.getString(StringIds.swap_quantity_exceeds_position)
        }
        val supportedOrderTypes = primaryController?.orderRules?.parseOrderTypes(true)
        val marketOrderType = supportedOrderTypes?.firstOrNull { it.token == OrderTypeToken.marketToken }

        return OrderUtils.getQuantityErrorMessage(
            newQuantity, newQuantityInput, null, marketOrderType,
            primaryController?.orderRules, false, null, SecType.FUND
        )
    }

    /**
     * Null gives an empty string. Formatting uses the primary's size format, if any, and the
     * result is wrapped for bidirectional text.
     */
    private fun formatQuantity(decimalNumber: Double?): String {
        if (decimalNumber != null) {
            val sec = SecType.FUND
            val sizeFormat = primaryController?.orderRules?.sizeFormat
            return BaseUIUtil.applyBidi(OrderRulesResponse.formatValue(decimalNumber, sec, 'S', sizeFormat)).toString()
        }
        return ""
    }

    override fun onUnsubscribe() {
        primaryController?.stopLoading()
        secondaryController?.stopLoading()
    }

    /**
     * Loading starts before the account is resolved. When no DefaultAccountManager is present, the
     * primary contract is requested at once with the current account.
     */
    override fun onSubscribe() {
        primaryController?.startLoading()
        secondaryController?.startLoading()
        DefaultAccountManager.getInstance().ifPresentOrElse(
            { manager -> manager.requestDefaultAccount(Optional2.of(defaultAccountCallback), false) },
            { conidExchange?.let { requestPrimaryContract(it) } }
        )
    }

    /**
     * On success the candidate is picked by chooseDefaultAccount with default fallback disabled. A
     * null or all-accounts result does nothing, and an error is only logged.
     */
    private var defaultAccountCallback: Callback<DefaultAccountManager.DefaultAccountState> =
        object : Callback<DefaultAccountManager.DefaultAccountState> {
            override fun onError(reason: String?) {
                logger.err(".defaultAccountCallback.fail Reason: $reason")
            }

            override fun onSuccess(result: DefaultAccountManager.DefaultAccountState) {
                val defaultAccount = findDefaultAccount()
                val accounts = OrderEntrySubscription.filterAccountsBasic(null)
                val bestAccountValue = result.account
                val relayoutNeeded = fragment?.arguments?.containsKey("atws.activity.conidExchange") == true
                val allowCanDefaultFallback = false
                val account = OrderEntrySubscription.chooseDefaultAccount(
                    accounts, defaultAccount, bestAccountValue, relayoutNeeded, allowCanDefaultFallback, null
                )
                if (!AllocationAccount.isNullOrAllAccount(account)) {
                    // A different account registers accountListener and switches allocation,
                    // deferring the rest to the fragment. The same account goes straight to
                    // requesting the primary contract.
                    if (!CommonUtils2.equalObjects(this@SwapSubscription.account, account)) {
                        Control.getInstance().addAccountListener(accountListener)
                        AllocationDialogController.switchToAllocation(account, true, fragment?.context)
                    } else {
                        conidExchange?.let { requestPrimaryContract(it) }
                    }
                }
            }
        }

    /**
     * Removes itself on the first selection, so it fires once per registration, then hands the
     * selected account to the fragment.
     */
    val accountListener: AccountSelectionListener = object : AccountSelectionListener {
        override fun accountSelected(account: AllocationAccount?) {
            Control.getInstance().removeAccountListener(this)
            fragment?.onAccountChanged(Optional2.of(account))
        }
    }

    /**
     * Refreshes the fragment before binding, but only when the delegate is the swap dialog.
     */
    override fun beforeSubscriptionBind(delegate: BaseActivityDelegate<*>) {
        super.beforeSubscriptionBind(delegate)
        (delegate as? SwapBottomSheetDialogFragment)?.onDataModelChanged()
    }

    /**
     * Only records the contract in the recent-visited store, using the security type decoded from
     * the controller record's code.
     */
    private fun subscribeContractData(conidEx: String, contractController: SwapContractController) {
        val secType = contractController.record.secType
        RecentVisitedStore.recordVisit(
            AppPlatformHolder.getApplicationHolder().getApplication(),
            ComboContract(conidEx),
            SecType.fromCode(secType)
        )
    }

    /**
     * Validates the source side of the swap and refreshes the fragment on every state change.
     */
    inner class PrimaryContractController(conidEx: String, account: AllocationAccount?) :
            SwapContractController(conidEx, account) {

        override fun onStateChanged() {
            fragment?.onDataModelChanged()
        }

        override fun getOrderRulesError(recordData: SwapRecordData, orderRules: OrderRulesResponse?): String? {
            val error = super.getOrderRulesError(recordData, orderRules)
            if (CommonUtils2.isNotEmpty(error)) {
                return error
            }
            return when {
                // Checks run in order: a non-stock record fails first unless the subscription is
                // in fund mode, then a non-positive independent position fails.
                !isSecurityTypeKnown && !SecType.isStock(recordData.secTypeValue) -> AndroidResources.getString(StringIds.swap_stock_required)
                !PositionUtils.isPositiveValue(recordData.formattedIndependentPosition) -> AndroidResources.getString(StringIds.swap_no_position)
                else -> null
            }
        }

        /**
         * Beyond the base check, the contract counts as loaded only when all four position strings
         * are non-empty. When it is not loaded and logNotLoaded is set, their values are logged.
         */
        override fun isContractLoaded(logNotLoaded: Boolean): Boolean {
            val isLoaded = super.isContractLoaded(logNotLoaded) && CommonUtils2.allNotEmpty(
                recordData.position,
                recordData.formattedPosition,
                recordData.independentPosition,
                recordData.formattedIndependentPosition
            )

            if (!isLoaded && logNotLoaded) {
                CommonUtils2.logErrorMessage(
                    "isContractLoaded: not loaded." +
                        " position=" + recordData.position +
                        ", formattedPosition=" + recordData.formattedPosition +
                        ", independentPosition=" + recordData.independentPosition +
                        ", formattedIndependentPosition=" + recordData.formattedIndependentPosition
                )
            }
            return isLoaded
        }
    }

    /**
     * Validates the target side of the swap. Base order-rule errors take precedence; after that
     * the record must be a fund when securityType is a fund type, and a stock otherwise.
     */
    inner class SecondaryContractController(conidEx: String, account: AllocationAccount?) :
            SwapContractController(conidEx, account) {

        override fun onStateChanged() {
            fragment?.onDataModelChanged()
        }

        override fun getOrderRulesError(recordData: SwapRecordData, orderRules: OrderRulesResponse?): String? {
            var error = super.getOrderRulesError(recordData, orderRules)
            if (CommonUtils2.isNotEmpty(error)) {
                return error
            }
            error = if (isSecurityTypeKnown && !SecType.isFund(recordData.secTypeValue)) {
                AndroidResources.getString(StringIds.swap_fund_required)
            } else if (!isSecurityTypeKnown && !SecType.isStock(recordData.secTypeValue)) {
                AndroidResources.getString(StringIds.swap_stock_required)
            } else {
                null
            }
            return error
        }
    }
}
