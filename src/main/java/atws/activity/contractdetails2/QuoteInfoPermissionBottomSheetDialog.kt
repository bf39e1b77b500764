/*
 * Shows a contract's quote info and permission rows in a bottom sheet: trading permission, a
 * clarification line, market data, a market data upgrade link, trading restrictions, margin and
 * shortability. onViewCreated wraps sections of the inflated layout in row objects.
 * updateFromRecord, called as a RecordUpdater, hides every row when the record has no parsed
 * codes; otherwise it shows each row and calls its bind, which may hide it again. Lifecycle calls
 * are forwarded to a FragmentLogic created in onCreate. getSubscription finds or creates a
 * ContractDetailsSubscription for the contract whose conidEx newInstance stored in the arguments.
 */
package atws.activity.contractdetails2

import account.AllocationDetailsHolder
import android.app.Dialog
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.columnids.FlagSet
import app.platform.SubscriptionManager
import app.records.RecordRouter
import app.records.RecordUpdater
import app.resources.AndroidResources
import app.snapshot.QuoteInfoPermissions
import app.snapshot.QuoteInfoPermissions.PermissionItem
import utils.CommonUtils2
import common.Logger
import app.alerts.SsoAuthenticator
import app.contract3.ParsedCodes
import atws.activity.base.AsyncActivityHost
import atws.activity.base.BaseActivityDelegate
import atws.activity.base.FragmentLogic
import atws.activity.contractdetails.EnableTradeSso
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.columnchooser.ColorRuleRegistry
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import atws.shared.util.LinksUtils
import control.Control
import control.Record
import ssoserver.SsoAction

/**
 * Bottom sheet that lists the quote info and permission rows of a contract.
 */
class QuoteInfoPermissionBottomSheetDialog : TwsBottomSheetDialogFragment(), RecordUpdater, BaseActivityDelegate<FragmentActivity> {

    /**
     * Set in onCreate; every lifecycle override below forwards to it, so none may run before
     * onCreate.
     */
    private lateinit var m_logic: FragmentLogic
    /**
     * Filled in onViewCreated; calling updateFromRecord before that throws an
     * UninitializedPropertyAccessException, because the property is lateinit.
     */
    private lateinit var m_quoteInfoItems: Array<QuoteInfoItem>
    /**
     * Cached by getSubscription; belreLiaText dereferences it with !!, so getSubscription must run
     * before the clarification row is bound.
     */
    private var m_subscription: ContractDetailsSubscription<*>? = null

    /**
     * Each row is made visible before bind, so a row stays hidden only if its own bind hides it. A
     * null parsedCodes hides all rows and skips bind entirely.
     */
    override fun updateFromRecord(rec: Record) {
        val quoteInfoAndPermission = rec.parsedCodes
        m_quoteInfoItems.forEach {
            it.setVisible(quoteInfoAndPermission != null)

            if (quoteInfoAndPermission != null) {
                it.bind(rec, quoteInfoAndPermission)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        m_logic = FragmentLogic(this)
    }

    // region Lifecycle
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.quote_info_permission_bottom_sheet_dialog, container, false)
    }

    override fun onStop() {
        super.onStop()
        m_logic.onFragmentStop()
    }

    override fun onResume() {
        super.onResume()
        m_logic.onFragmentResume()
    }

    override fun onPause() {
        super.onPause()
        m_logic.onFragmentPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        m_logic.onFragmentDestroy()
    }
    // endregion

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        m_logic.onSaveState()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = activity
        val logger = logger()

        // bind runs in this array order; each row finds its own section by id in the inflated
        // view. activity can be null when the fragment is detached, and TradingPermissionRow
        // allows for that.
        m_quoteInfoItems = arrayOf(
                TradingPermissionRow(view, activity),
                BelreLiaRow(view, this),
                MarketDataRow(view),
                UpgradeMarketDataRow(view, logger),
                TradingIneligibilityRow(view),
                MarginInfoRow(view),
                ShortabilityRow(view)
        )
    }

    /**
     * Reads the clarification text from the subscription, not from the record, and needs
     * m_subscription to be set.
     */
    private fun belreLiaText(): String? = m_subscription!!.getBelreLia()

    /**
     * Shows the symbol and description as a title, exchange and region as a subtitle, a permission
     * icon and an optional enable-trading button.
     */
    class TradingPermissionRow(
            rootView: View,
            activity: FragmentActivity?
    ) : QuoteInfoRow(rootView.findViewById(R.id.quote_info_trading_permission)) {

        val enableTrading: Button = rootView.findViewById(R.id.enable_trading)
        // Kept by bind so the click listener acts on the latest record; before the first bind a
        // click does nothing.
        var record: Record? = null

        init {
            enableTrading.setOnClickListener {
                val r = this.record ?: return@setOnClickListener
                activity?.let { EnableTradeSso.openEnableTrade(r, it) }
            }
            // Padding is cleared here because applyIcon places the icon with layer insets instead.
            image.setPadding(0, 0, 0, 0)
        }

        override fun bind(record: Record, quoteInfoAndPermission: ParsedCodes) {
            this.record = record
            // The lookup may return null; applyIcon accepts a null item and then draws no badge
            // layer.
            val quoteInfoPermissionItem = QuoteInfoPermissions.instance.getPermission(quoteInfoAndPermission.codeOne)
            val permissionCode = quoteInfoAndPermission.codeOne
            // The icon changes only when codeOne is present; otherwise the image from the previous
            // bind stays.
            permissionCode?.let { permissionLetter ->
                val hasTrade = record.canTrade() &&
                        EnableTradeSso.isPermissionEnabled(record) &&
                        CommonUtils2.isEmptyObject(record.supportedTimeZones)
                // The badge shows only when the record has no ineligibility details and the
                // current account has allocation type ACCOUNT; a null account gives false.
                val shouldShowBadge = !EnableTradeSso.hasDetails(record)
                        && Control.getInstance().getAccount()?.let { account ->
                    account.allocationType == AllocationDetailsHolder.AllocationType.ACCOUNT
                } ?: false
                applyIcon(hasTrade, shouldShowBadge, quoteInfoPermissionItem,
                        ColorRuleRegistry.resolveDrawable(image.context, permissionLetter)!!)
            }

            // With symbol "ABC" and description "Stock" the title reads "ABC - Stock"; with an
            // empty description it reads "ABC " with a trailing space. Only the symbol part, 0
            // until topLine.length, is bold.
            val subtitleSecond = if (record.contractDescription.isNullOrEmpty()) "" else "- " + record.contractDescription
            val topLine = CommonUtils2.nullToEmpty(record.underlyingSymbol)
            val stringBuilder = SpannableString("$topLine $subtitleSecond")
            stringBuilder.setSpan(StyleSpan(Typeface.BOLD), 0, topLine.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            title.text = stringBuilder

            val region = record.region
            // With exchange "X" and region "Y" the subtitle is "X - Y"; with only one of them it
            // is that value alone; with neither it is empty, and the description is hidden.
            val subtitle = when {
                CommonUtils2.hasText(record.exchange) && CommonUtils2.hasText(region) -> {
                    "${record.exchange} - $region"
                }
                CommonUtils2.hasText(region) -> region
                CommonUtils2.hasText(record.exchange) -> record.exchange
                else -> ""
            }

            description.text = subtitle
            description.visibility = if (CommonUtils2.isNotBlank(subtitle)) View.VISIBLE else View.GONE

            // The button shows only when the record can trade, its permission is not enabled and
            // SSO is available. This is the opposite permission check from hasTrade.
            enableTrading.visibility = if (record.canTrade() &&
                    !EnableTradeSso.isPermissionEnabled(record) &&
                    SsoAuthenticator.isSsoAvailable()
            ) View.VISIBLE else View.GONE
        }
    }

    /**
     * The row's root is the clarification TextView itself. View.findViewById returns the view
     * itself when its own id matches, so clarification is that same view.
     */
    class BelreLiaRow(rootView: View, private val dialog: QuoteInfoPermissionBottomSheetDialog) : QuoteInfoItem(rootView.findViewById(R.id.contract_clarification))  {

        private val clarification: TextView = this.rootView.findViewById(R.id.contract_clarification)


        override fun bind(record: Record, quoteInfoAndPermission: ParsedCodes) {
            // The row is shown only when codeFive is present and the subscription supplies text;
            // otherwise the old text is left in place but hidden.
            val isActive = quoteInfoAndPermission.codeFive != null
            val text = dialog.belreLiaText()
            if (isActive && text != null) {
                clarification.text = text
            }

            BaseUIUtil.setVisible(rootView, isActive && text != null)
        }
    }

    /**
     * Shows the market data permission's icon, two text lines and an optional FAQ icon, all taken
     * from the item for codeTwo.
     */
    class MarketDataRow(rootView: View) : QuoteInfoRow(rootView.findViewById(R.id.quote_info_market_data)) {

        override fun bind(record: Record, quoteInfoAndPermission: ParsedCodes) {
            val marketData = quoteInfoAndPermission.codeTwo

            if (marketData != null) {
                val quoteInfoPermissionData = QuoteInfoPermissions.instance.getPermission(marketData)!!
                val enabled = quoteInfoPermissionData.hasCheckmark()

                // hasMarketData is always true here, and the badge appears only when the
                // permission item has a checkmark.
                applyIcon(
                        true,
                        enabled,
                        quoteInfoPermissionData,
                        quoteInfoPermissionData.getIcon(rootView.context)
                )

                title.text = quoteInfoPermissionData.topLine
                description.text = quoteInfoPermissionData.secondLine

                bindInformationIcon(quoteInfoPermissionData)
            } else {
                // This row only hides itself; it is made visible by updateFromRecord's
                // setVisible(true) before bind.
                rootView.visibility = View.GONE
            }
        }
    }

    /**
     * A fixed-text link row that launches the market data SSO action; it starts hidden until bind
     * finds an upgrade available.
     */
    class UpgradeMarketDataRow(
            rootView: View,
            logger: Logger
    ) : QuoteInfoRow(rootView.findViewById(R.id.quote_info_upgrade_market_data)) {

        /**
         * Saved by bind so the click listener uses the parameters of the last bound record.
         */
        var ssoParams: String? = null

        init {
            this.rootView.visibility = View.GONE
            // The saved parameter string is parsed into a map and passed to a taMarketData
            // SsoAction. If no parameters were bound, the click is only logged.
            this.rootView.setOnClickListener { view ->
                val localSsoParams = ssoParams
                if (localSsoParams != null) {
                    val params = hashMapOf<String, String>()
                    SsoAction.parseParams(params, localSsoParams)
                    SsoAction(SsoAction.taMarketData.action, SsoAction.taMarketData.service, true, params)
                            .let { ssoAction -> SsoAuthenticator.launchSsoDefault(view.context, ssoAction) }
                } else {
                    logger.err("rootView click listener. Can't process click. SSO params missed")
                }
            }
            title.setText(R.string.UPGRADE_MARKET_DATA)
            title.setTextColor(BaseUIUtil.getThemeColor(title.context, R.attr.colorAccent))
            description.setText(R.string.SEE_RECOMMENDED_BUNDLES)
            image.setImageResource(R.drawable.dotted_square)
        }

        override fun bind(record: Record, quoteInfoAndPermission: ParsedCodes) {
            val marketData = quoteInfoAndPermission.codeTwo
            // The row is visible only when codeTwo is present, SSO is available, the permission
            // reports an upgrade as available and ssoParams is non-empty.
            if (marketData != null && SsoAuthenticator.isSsoAvailable()) {
                ssoParams = record.ssoParams()
                val quoteInfoPermissionData = QuoteInfoPermissions.instance.getPermission(marketData)!!
                rootView.visibility = if (quoteInfoPermissionData.isUpgradeAvailable && !CommonUtils2.isEmptyText(ssoParams)) View.VISIBLE else View.GONE
            } else {
                rootView.visibility = View.GONE
            }
        }
    }

    /**
     * Title and icon are fixed; bind only toggles visibility and fills the description.
     */
    class TradingIneligibilityRow(rootView: View) : QuoteInfoRow(rootView.findViewById(R.id.quote_info_trading_ineligibility_reasons)) {

        init {
            title.setText(R.string.TRADING_RESTRICTED)
            image.setImageResource(R.drawable.ic_not_tradable)
        }

        override fun bind(record: Record, quoteInfoAndPermission: ParsedCodes) {
            val hasDetails = EnableTradeSso.hasDetails(record)
            rootView.visibility = if (hasDetails) View.VISIBLE else View.GONE
            if (hasDetails) {
                // The description is built by EnableTradeSso.toHtmlText from
                // record.supportedTimeZones, only when EnableTradeSso.hasDetails is true.
                description.text = EnableTradeSso.toHtmlText(record.supportedTimeZones)
            }
        }
    }

    /**
     * Shown only when codeFour is not blank; its permission item supplies the icon, title and
     * description prefix.
     */
    class MarginInfoRow(rootView: View) : QuoteInfoRow(rootView.findViewById(R.id.quote_info_margin_info)) {

        override fun bind(record: Record, quoteInfoAndPermission: ParsedCodes) {
            val marginInformation = quoteInfoAndPermission.codeFour
            rootView.visibility = if (CommonUtils2.isNotBlank(marginInformation)) View.VISIBLE else View.GONE
            if (CommonUtils2.isNotBlank(marginInformation)) {
                val quoteInfoPermission = QuoteInfoPermissions.instance.getPermission(marginInformation)!!
                bindIcon(quoteInfoPermission)
                title.text = quoteInfoPermission.topLine

                val marginValue = record.marginValue()
                // With no margin value the description becomes invisible rather than gone, so the
                // row keeps its height. Otherwise the value is appended to the secondLine prefix.
                BaseUIUtil.setVisibleOrInvisible(description, marginValue != null)
                if (marginValue != null) {
                    description.text = quoteInfoPermission.secondLine + marginValue
                }
            }
        }
    }

    class ShortabilityRow(rootView: View) : QuoteInfoRow(rootView.findViewById(R.id.quote_info_shortability)) {

        override fun bind(record: Record, quoteInfoAndPermission: ParsedCodes) {
            val shortability = quoteInfoAndPermission.codeThree
            shortability?.let {
                val quoteInfoPermission = QuoteInfoPermissions.instance.getPermission(shortability)!!
                bindIcon(quoteInfoPermission)

                title.text = quoteInfoPermission.topLine
                // A null shortableShares is shown as "0" after the secondLine prefix.
                description.text = quoteInfoPermission.secondLine + (record.shortableShares ?: "0")
            }
            BaseUIUtil.setVisible(rootView, shortability != null)
        }

    }

    /**
     * Base for rows built from the shared layout with an image, title, description and information
     * icon; each subclass passes the root of its own section.
     */
    abstract class QuoteInfoRow(rootView: View) : QuoteInfoItem(rootView) {

        val image: ImageView = rootView.findViewById(R.id.quote_info_image)
        val title: TextView = rootView.findViewById(R.id.quote_info_title)
        val description: TextView = rootView.findViewById(R.id.quote_info_description)
        private val informationIcon: View = rootView.findViewById(R.id.information_icon)

        /**
         * Draws the main icon as layer 0 and, when a badge applies, a default status drawable as
         * layer 1.
         */
        fun applyIcon(
                hasMarketData: Boolean,
                enabled: Boolean,
                quoteInfoPermissionData: PermissionItem?,
                drawable: Drawable
        ) {
            // A badge is drawn only when a permission item exists and enabled is true.
            val showDisclaimer = quoteInfoPermissionData != null && enabled
            val levelsDrawable = if (showDisclaimer) {
                // newDrawable().mutate() gives each layer its own drawable state, so sizing it
                // here does not change other users of the same drawable.
                LayerDrawable(
                        arrayOf(
                                drawable.constantState!!.newDrawable().mutate(),
                                ColorRuleRegistry.resolveDrawable(
                                        image.context,
                                        QuoteInfoPermissions.instance.getDefaultText(hasMarketData)
                                )
                        )
                )
            } else {
                LayerDrawable(arrayOf(drawable.constantState!!.newDrawable().mutate()))
            }

            // Layer 0 is a nav_xl square, inset by component_gap on every side and centred.
            levelsDrawable.setLayerSize(
                    0,
                    AndroidResources.getDimensionPixels(R.dimen.nav_xl),
                    AndroidResources.getDimensionPixels(R.dimen.nav_xl)
            )
            levelsDrawable.setLayerInset(
                    0,
                    AndroidResources.getDimensionPixels(R.dimen.component_gap),
                    AndroidResources.getDimensionPixels(R.dimen.component_gap),
                    AndroidResources.getDimensionPixels(R.dimen.component_gap),
                    AndroidResources.getDimensionPixels(R.dimen.component_gap)
            )
            levelsDrawable.setLayerGravity(0, Gravity.CENTER)

            // The status badge sits in the top-end corner of the icon
            if (showDisclaimer) {
                // The badge layer is a nav_m square.
                levelsDrawable.setLayerSize(
                        1,
                        AndroidResources.getDimensionPixels(R.dimen.nav_m),
                        AndroidResources.getDimensionPixels(R.dimen.nav_m)
                )
                levelsDrawable.setLayerGravity(1, Gravity.END or Gravity.TOP)
            }
            image.setImageDrawable(levelsDrawable)
            // CENTER scaling draws the layers at the sizes set above, without scaling them to fit
            // the view.
            image.scaleType = ImageView.ScaleType.CENTER
        }

        /**
         * The info icon is visible only when the item has a faqTag; taps go through the default
         * click guard and open that FAQ page.
         */
        fun bindInformationIcon(quoteInfoPermissionData: PermissionItem) {
            if (quoteInfoPermissionData.faqTag != null) {
                informationIcon.visibility = View.VISIBLE
                BaseUIUtil.setClickIfAllowed(informationIcon, BaseUIUtil.DEFAULT_CLICK_GUARD) {
                    LinksUtils.openFaqPageWithIcon(quoteInfoPermissionData.faqTag, 0)
                }
            } else {
                informationIcon.visibility = View.GONE
            }
        }

        /**
         * Sets the item's own icon directly, without the layering or badge that applyIcon adds.
         */
        fun bindIcon(quoteInfoPermissionData: PermissionItem) {
            image.setImageDrawable(quoteInfoPermissionData.getIcon(rootView.context))
        }
    }

    /**
     * Common base for every row: it holds the row's root view, and updateFromRecord shows or hides
     * that root before calling bind.
     */
    abstract class QuoteInfoItem(
            val rootView: View
    ) {

        abstract fun bind(record: Record, quoteInfoAndPermission: ParsedCodes)

        fun setVisible(isVisible: Boolean) {
            rootView.visibility = if (isVisible) View.VISIBLE else View.GONE
        }
    }

    /**
     * Always returns false, whatever key is passed.
     */
    override fun onPrepareDialog(key: Int, dialog: Dialog?, args: Bundle?): Boolean = false

    override fun getFragment(): QuoteInfoPermissionBottomSheetDialog = this

    /**
     * Returns null until the fragment's view exists.
     */
    override fun findViewById(resourceId: Int): View? = view?.findViewById(resourceId)

    /**
     * The subscription registered under this fragment's key is reused if found. Otherwise a new
     * one is built for the record looked up by the stored conidEx, with a RecordRouter that sends
     * record updates back to this fragment. requireArguments throws if the fragment was not made
     * through newInstance.
     */
    override fun getSubscription(): ContractDetailsSubscription<*>? {
        if (m_subscription == null) {
            m_subscription = SubscriptionManager.getSubscription(createSubscriptionKey()) as ContractDetailsSubscription<*>?
        }

        if (m_subscription == null) {
            m_subscription = ContractDetailsSubscription<FragmentActivity>(createSubscriptionKey(), Control.getInstance().getRecordByConidEx(requireArguments().getString("atws.activity.conidExchange")!!)).apply { chartController = RecordRouter(this@QuoteInfoPermissionBottomSheetDialog, FlagSet.EMPTY) }
        }

        return m_subscription
    }

    /**
     * When attached, the key combines this class name with the host activity's own key, so the
     * host must implement AsyncActivityHost for the cast to succeed. When detached, the key is the
     * class name alone.
     */
    override fun createSubscriptionKey(): BaseSubscription.SubscriptionKey {
        return activity?.let {
            BaseSubscription.SubscriptionKey(javaClass.name, (it as AsyncActivityHost).createSubscriptionKey())
        } ?: BaseSubscription.SubscriptionKey(javaClass.name)
    }

    companion object {
        @JvmStatic
        fun newInstance(record: Record): QuoteInfoPermissionBottomSheetDialog = QuoteInfoPermissionBottomSheetDialog().apply {
            arguments = Bundle().apply {
                putString("atws.activity.conidExchange", record.conidEx)
                putString("atws.activity.legs.position", record.legsPosition())
            }
        }
    }

    /**
     * Returns only the cached subscription, without creating one; it is null until getSubscription
     * has run.
     */
    override fun locateSubscription(): BaseSubscription<*>? = m_subscription
}
