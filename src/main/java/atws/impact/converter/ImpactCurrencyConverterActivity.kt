/*
 * Hosts the currency-converter workflow as a single-fragment activity and owns the shared
 * ImpactCurrencyConverterSubscription that the step fragments reach through getSubscription().
 * loadWorkflowElementFragment picks the step from subscription state: post-trade once the workflow
 * is loaded, then the counter currency, then the base currency, then the amount converter. The two
 * CurrencyPairListener objects react when the subscription's currency lists are done and preselect
 * a currency passed in the start intent, while the refresh listener simply redraws the current
 * fragment. Lifecycle callbacks drive a ToolbarSheetController that handles the account sheets.
 */
package atws.impact.converter

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragmentActivity
import atws.activity.base.BaseSingleFragmentActivity
import atws.activity.converter.ConverterSubscription
import atws.app.R
import atws.impact.converter.ImpactConverterBaseFragment.Type
import atws.shared.activity.base.RoRwSwitchLogic
import atws.shared.util.BaseUIUtil
import app.currency.CashBalance
import control.Control
import feedback.state.OrderPreview
import subscription2.ImpactCurrencyConverterSubscription
import subscription2.ToolbarSheetController
import app.text.Logger
import utils.PrivacyModeSnackbar

class ImpactCurrencyConverterActivity : BaseSingleFragmentActivity<ImpactConverterBaseFragment>(), ToolbarSheetController.ActivityHost {
    /**
     * Filled lazily by getSubscription(); it is read directly only where a null subscription
     * should be a no-op.
     */
    private var m_subscription: ImpactCurrencyConverterSubscription? = null

    override fun activity(): ImpactCurrencyConverterActivity = this

    override fun logger(): Logger = super.logger()

    /**
     * Dialog ids 16 and 13 are served by the subscription's warning and order message dialogs; a
     * null there means no dialog is created.
     */
    override fun onCreateDialog(id: Int): Dialog? {
        return when (id) {
            16 -> m_subscription?.warningDialog
            13 -> m_subscription?.orderMessageDialog
            else -> super.onCreateDialog(id)
        }
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Set before super, so the root container type is already IMPACT while the base creation
        // runs.
        setRootContainerType(BaseActivity.ContainerType.IMPACT)
        super.onCreateGuarded(savedInstanceState)
        BaseUIUtil.updateVisibilityText(findViewById<TextView>(R.id.watermark_text))
        logic.updateFreshStart(savedInstanceState)
    }
    override fun onDestroyGuarded() {
        logic.onStop()
        super.onDestroyGuarded()
    }

    override fun enableImpactTradeLaunchpad(): Boolean = false

    override fun allowShowNavMenu(): Boolean = false

    override fun onNavMenuClick(v: View?) = onBackPressed()

    override fun clearToolbarToolViews() {}
    override fun onPause() {
        super.onPause()
        logic.onDestroy()
    }
    override fun onResumeGuarded() {
        super.onResumeGuarded()

        logic.showDefault()

        // The privacy snackbar anchors inside the account bottom sheet when that sheet has a view,
        // and otherwise in the activity's coordinator layout.
        val fragment = supportFragmentManager.findFragmentByTag("AccountBottomSheetDialogFragment")
        val privacyBar = PrivacyModeSnackbar()

        privacyBar.tryShowOnActivity(this, fragment?.view?.findViewById<View>(R.id.impact_acc_dialog_container)
            ?: contentView().findViewById<View>(R.id.coordinator))
    }

    /**
     * Resolution order: the cached field, then a located subscription, then a new one built from
     * createSubscriptionKey(); the result is cached, so later calls return the same instance.
     */
    override fun getSubscription(): ImpactCurrencyConverterSubscription {
        if (m_subscription == null) m_subscription =
            locateSubscription() as ImpactCurrencyConverterSubscription?
        if (m_subscription == null) m_subscription =
            ImpactCurrencyConverterSubscription(createSubscriptionKey())
        return m_subscription!!
    }

    override fun supportsTheming(): Boolean = true

    /**
     * Single-account users get the simple collapsible title; otherwise the title includes an
     * account chooser.
     */
    override fun customTitleLayoutId(): Int = when {
        Control.getInstance().allocationDataHolder.isSingleAccount() -> R.layout.window_title_impact_simple_collapsible_noprivacy
        else -> R.layout.impact_window_title_account_chooser_no_privacy
    }

    /**
     * Initialized during construction, before any of the lifecycle callbacks above can use it.
     */
    private val logic = ToolbarSheetController(this)

    override fun createFragment(): ImpactConverterBaseFragment {
        // The fx_from extra defaults to true, so an intent without it opens the To (counter
        // currency) picker; an explicit false opens the From picker.
        return when (intent.getBooleanExtra(INTENT_EXTRA_ATWS_CONVERTER_FX_FROM, true)) {
            true -> ImpactConverterToFragment()
            false -> ImpactConverterFromFragment()
        }
    }

    override fun setupHeader() {
        fragment()?.let {
            title = it.title()

            // Only single-account layouts use the fragment's own toolbar behavior; with several
            // accounts the toolbar gets NONE and no expanded state.
            if (Control.getInstance().allocationDataHolder.isSingleAccount()) {
                setBehaviors(it.toolbarBehavior(), true, it.toolbarExpanded())
            } else {
                setBehaviors(BaseFragmentActivity.ToolbarBehavior.NONE, true, null)
            }
        }
    }

    fun accountChanged() {
        clearFragmentBackStack()
    }

    open fun closePositionMode(): Boolean = false

    companion object {
        @JvmStatic
        fun startActivity(activity: FragmentActivity, currencyToSelect: String? = null, isFrom: Boolean = false) {
            // The intent is launched only from the RoRwSwitchLogic callback, and only when that
            // callback supplies a non-null context.
            RoRwSwitchLogic.startIfLoggedIn(activity) { context ->
                context?.let {
                    activity.startActivity(
                        getStartIntent(it, currencyToSelect, isFrom)
                    )
                }
            }
        }

        @JvmStatic
        fun getStartIntent(context: Context, currencyToSelect: String?, isFrom: Boolean): Intent {
            return Intent(context, ImpactCurrencyConverterActivity::class.java).also {
                // Both extras are written only with a currency, so isFrom is lost without one:
                // getStartIntent(ctx, null, false) opens the To picker because createFragment
                // defaults fx_from to true.
                if (currencyToSelect != null) {
                    it.putExtra(INTENT_EXTRA_ATWS_CONVERTER_FX_CURRENCY, currencyToSelect)
                    it.putExtra(INTENT_EXTRA_ATWS_CONVERTER_FX_FROM, isFrom)
                }

            }
        }

        private const val INTENT_EXTRA_ATWS_CONVERTER_FX_CURRENCY = "atws.converter.fx_currency"
        private const val INTENT_EXTRA_ATWS_CONVERTER_FX_FROM = "atws.converter.fx_from"
    }

    private fun loadPostTradeFragment() {
        // Post-trade clears the back stack first and passes false to changeFragment, where the
        // step loaders pass true.
        if (fragment()?.type() != Type.POST) {
            clearFragmentBackStack()
            changeFragment(ImpactConverterPostTradeFragment::class.java, null, false)
        }
    }

    private fun loadToFragment() {
        if (fragment()?.type() != Type.TO) {
            changeFragment(ImpactConverterToFragment::class.java, null, true)
        }
    }

    private fun loadFromFragment() {
        if (fragment()?.type() != Type.FROM) {
            changeFragment(ImpactConverterFromFragment::class.java, null, true)
        }
    }

    private fun loadConverterFragment() {
        if (fragment()?.type() != Type.CONVERT) {
            // Amounts are cleared before switching, so the converter step starts from empty
            // amounts.
            m_subscription?.clearAmounts()
            changeFragment(ImpactConverterFragment::class.java, null, true)
        }
    }

    fun loadWorkflowElementFragment() {
        // Checks run in order on the UI thread: a loaded workflow wins; otherwise a missing valid
        // counter opens To, a missing base opens From, and anything else opens the converter.
        // Example: with the counter chosen and the base null, the From fragment loads.
        runOnUiThread {
            when {
                getSubscription().isWorkflowLoaded() -> loadPostTradeFragment()
                getSubscription().validCounterInstrument == null -> loadToFragment()
                getSubscription().baseInstrument == null -> loadFromFragment()
                else -> loadConverterFragment()
            }
        }
    }

    /**
     * Resolves the preselected code against the base longs and stores it as the base instrument;
     * it acts only when the fx_from extra is true.
     */
    private val m_currencyPairListenerForFrom = object: CurrencyPairListener(this) {
        override fun currencyFromCode(code: String?): CashBalance? {
            return CashBalance.find(code, getSubscription().baseLongs)
        }

        override fun isFromSide(): Boolean {
            return intent.getBooleanExtra(INTENT_EXTRA_ATWS_CONVERTER_FX_FROM, false)
        }

        override fun currentFragment(): ImpactConverterBaseFragment? {
            return fragment()
        }

        override fun currentIntent(): Intent {
            return intent
        }

        override fun setCurrency(cash: CashBalance) {
            getSubscription().setBaseInstrument(cash)
        }
    }

    /**
     * The counter-side mirror uses the counter longs and acts only when fx_from is explicitly
     * false, because a missing extra reads as true here.
     */
    private val m_currencyPairListenerForTo = object: CurrencyPairListener(this) {
        override fun currencyFromCode(code: String?): CashBalance? {
            return CashBalance.find(code, getSubscription().counterLongs)
        }

        override fun isFromSide(): Boolean {
            return !intent.getBooleanExtra(INTENT_EXTRA_ATWS_CONVERTER_FX_FROM, true)
        }

        override fun currentFragment(): ImpactConverterBaseFragment? {
            return fragment()
        }

        override fun currentIntent(): Intent {
            return intent
        }

        override fun setCurrency(cash: CashBalance) {
            getSubscription().setCounterInstrument(cash)
        }
    }

    /**
     * Redraws whichever step fragment is showing each time the subscription data refreshes.
     */
    private val m_currencyPairDataListener: ConverterSubscription.RefreshListener =
        ConverterSubscription.RefreshListener {
        fragment()?.refreshData()
    }

    fun currencyPairDataListener(): ConverterSubscription.RefreshListener = m_currencyPairDataListener
    fun currencyPairListenerForFrom(): CurrencyPairListener = m_currencyPairListenerForFrom
    fun currencyPairListenerForTo(): CurrencyPairListener = m_currencyPairListenerForTo

    abstract class CurrencyPairListener(m_activity : Activity) : ConverterSubscription.DoneListener {
        val activity = m_activity
        /**
         * Runs on the UI thread. A listener that is not on its side just refreshes. On its side
         * with no currency extra, it refreshes; with a code, it sets the currency and refreshes
         * only when the code is found, so an unknown code leaves the fragment unrefreshed.
         */
        override fun onDone() {
            activity.runOnUiThread {
                if (isFromSide()) {
                    currentIntent().extras?.getString(
                        INTENT_EXTRA_ATWS_CONVERTER_FX_CURRENCY
                    ).let { targetCurrencyCode ->
                        val targetCurrency = currencyFromCode(targetCurrencyCode)
                        if (targetCurrencyCode != null) {
                            if (targetCurrency != null) {
                                setCurrency(targetCurrency)
                                currentFragment()?.refreshData()
                            }
                        } else {
                            currentFragment()?.refreshData()
                        }
                    }
                } else {
                    currentFragment()?.refreshData()
                }
            }
        }
        abstract fun currencyFromCode(code: String?): CashBalance?
        abstract fun isFromSide(): Boolean
        abstract fun currentFragment(): ImpactConverterBaseFragment?
        abstract fun currentIntent(): Intent
        abstract fun setCurrency(cash: CashBalance)
    }

    fun showPreviewBottomSheet(res: OrderPreview.OrderPreviewResponse) {
        // Finds the preview dialog by the tag it was shown with in the current fragment's child
        // manager; if the dialog is absent, the response is dropped.
        fragment()?.apply {
            val previewFragment =
                childFragmentManager.findFragmentByTag("atws.impact.converter.ImpactConverterPreviewBottomSheetDialog") as ImpactConverterPreviewBottomSheetDialog?
            previewFragment?.updatePreview(res)
        }
    }

    fun showPreviewBottomSheetError(message: String?) {
        fragment()?.apply {
            val previewFragment =
                childFragmentManager.findFragmentByTag("atws.impact.converter.ImpactConverterPreviewBottomSheetDialog") as ImpactConverterPreviewBottomSheetDialog?
            previewFragment?.previewFailed(message)
        }
    }

    /**
     * Hides the account selector by having the controller refresh its sheets.
     */
    fun hideAccountSelector() {
        logic.refreshSheets()
    }
}
