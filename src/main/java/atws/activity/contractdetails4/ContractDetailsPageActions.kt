/*
 * Builds the ordered list of page-config menu entries for the contract details screen and holds
 * the handlers those entries run. createPageConfigs reads the contract model, persistent settings,
 * allowed features and position state to decide which entries appear. Each entry carries a lambda
 * that opens an activity, shows a dialog or flips a persistent setting. The list order is the
 * display order: position actions first, then customization entries, settings switches, feedback
 * and the revert entry aligned to the end. Separators mark the groups.
 */
package atws.activity.contractdetails4

import android.app.Activity
import android.content.Intent
import android.view.Gravity

import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import atws.activity.columnchooser.WebAppColumnsChooserActivity
import atws.activity.contractdetails.ContractDetailsActUtils
import atws.activity.contractdetails.ContractDetailsModel
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.contractdetails4.config.ContractDetails4TabDescriptor
import atws.app.R
import atws.app.TwsApp
import atws.shared.activity.configmenu.PageConfigContext
import atws.shared.activity.configmenu.PageConfigContext.PageConfigType
import atws.shared.chart.StudyPeriodHelper
import atws.shared.orderstrades.OrdersTradesPageType
import atws.shared.persistent.TwsPersistentSettings
import atws.shared.torvitec.TorviTec
import atws.shared.torvitec.TorviTecManager
import atws.shared.ui.table.BaseLayoutManager
import atws.shared.util.OrdersTradesIntentBuilder
import atws.shared.util.PortfolioUtils

import alert.AlertInfo
import alert.CodeEnum
import alert.ReportType

import alerts.AlertCondition
import alerts.AlertData
import alerts.PriceRulesActivity

import app.resources.AndroidResources
import app.ui.AppUiUtil
import app.navigation.AppPlatformHolder
import app.contract3.SecType

import column.WebAppColumnsDescriptorWrapper

import control.AllowedFeatures
import control.Control
import control.Record

import portfolio.AccountValues
import portfolio.PositionUtils

/**
 * Utility functions for page config actions.
 */
object ContractDetailsPageActions {

    /**
     * Shows the activity's managed dialog with id 40. The chart settings entry uses it.
     */
    private fun showDialog(activity: FragmentActivity) = activity.showDialog(40)

    private fun openTabEditActivity(activity: Activity) = activity.startActivity(
        Intent(activity, ContractDetails4TabEditActivity::class.java)
    )

    /**
     * Prefills a single price rule for the current contract: the contract key, a description built
     * from name, exchange and currency, operator ">=" and a value. That rule is wrapped in
     * AlertData and the report activity is opened transparently. The value falls back from last
     * price to close() and finally to "0".
     */
    @JvmStatic
    fun openPriceAlert(cdData: ContractDetailsModel, activity: Activity) {
        val oneRule = AlertInfo.AlertCondition()
        oneRule.setType(ReportType.TYPE_ONE.id)
        oneRule.setConidEx(cdData.dataSource.contractKey)
        oneRule.setContractDescription(
            PriceRulesActivity.contractDescription(
                cdData.contractName,
                cdData.contract.exchange,
                cdData.record.currency
            )
        )
        oneRule.setOperator(">=")
        oneRule.setValue(cdData.record.lastPrice ?: cdData.record.close() ?: "0")
        oneRule.setTriggerMethod(CodeEnum.CODE_ZERO.code)
        val condition = AlertCondition(oneRule)
        val extras = AlertData("", "", arrayListOf(condition), false, null, false)
        Intent(activity, AppPlatformHolder.getActivityRouter().getReportIntents()).apply {
            putExtra("atws.activity.alerts.AlertData", extras)
            putExtra("atws.activity.transparent", true)
            activity.startActivity(this)
        }
    }

    /**
     * Opens the column chooser with the market data panel layout for the key. The result comes
     * back to the activity through startActivityForResult.
     */
    private fun openColumnsChooser(activity: Activity, columnKey: String) {
        WebAppColumnsChooserActivity.startActivityForResult(
            activity,
            BaseLayoutManager.getMarketDataPanelLayout(columnKey),
            columnKey,
            AndroidResources.getString(R.string.CUSTOMIZE_METRICS)
        )
    }

    /**
     * Opens the trades page scoped to this contract's data source and conidEx, as a transparent
     * page outside the root.
     */
    private fun openTradesList(cdData: ContractDetailsModel, record: Record, activity: Activity) = activity.startActivity(
        OrdersTradesIntentBuilder(OrdersTradesPageType.TRADES)
            .setContractDetails(cdData.dataSource)
            .setConidExchange(record.conidEx)
            .setSymbol(cdData.contractName)
            .setOpenInRoot(false)
            .setTransparent(true)
            .buildIntent(activity)
    )

    /**
     * The section is identified to the editor by its iServerCodeName, and the title by a string
     * resource id.
     */
    fun openWebSectionEditor(activity: Activity, titleId: Int, sectionDescriptor: ContractDetails4SectionDescriptor) = activity.startActivity(
        Intent(activity, ContractDetails4WebSectionEditActivity::class.java).apply {
            putExtra("atws.activity.title", titleId)
            putExtra("atws.contractdetails4.sectionId", sectionDescriptor.iServerCodeName())
        }
    )

    /**
     * With account values, returns their sma. Otherwise returns the record identifier.
     * createPageConfigs calls it without account values, so its position test uses the record
     * identifier.
     */
    fun getDisplayName(cdData: ContractDetailsModel, accountValues: AccountValues? = null): String? =
        if (accountValues != null) accountValues.sma else cdData.record.identifier

    /**
     * The chart settings entry needs an editable record and a chart section in the current tab.
     */
    private fun isChartSectionShown(cdData: ContractDetailsModel, tab: ContractDetails4TabDescriptor) =
        StudyPeriodHelper.isRecordEditable(cdData.record) && tab.getSections(cdData).contains(ContractDetails4SectionDescriptor.CHART)

    /**
     * The invoked flag is read before it is set, so the first call and later calls can be told
     * apart. When feedback is allowed, the first call opens the dislike feedback form. Later
     * calls, or any call where feedback is not allowed, open the legacy screen. Both paths persist
     * the choice to show legacy details.
     */
    private fun openFeedbackOrLegacy(activity: Activity) {
        val alreadyInvoked = TwsPersistentSettings.instance.isLegacyContractDetailsInvoked()
        TwsPersistentSettings.instance.setShowLegacyContractDetails(true)
        TwsPersistentSettings.instance.setLegacyContractDetailsInvoked(true)
        if (alreadyInvoked || !AllowedFeatures.isNotWhiteLabelOrCesRating()) {
            (activity as ContractDetailsActivity4).openLegacyContractDetails()
        } else {
            TwsPersistentSettings.instance.setLegacyContractDetailsInvoked(true)
            (activity as ContractDetailsActivity4).openDislikeFeedbackForm()
        }
    }

    /**
     * Joins the close-position text with the short or long variant, picked by whether the record
     * holds a negative value. The record identifier is masked before it is formatted in.
     */
    private fun buildClosePositionTitle(activity: Activity, record: Record): String = AndroidResources.getString(R.string.CLOSE_POSITION) +
            " " + AndroidResources.getFormattedString(
        (if (PositionUtils.hasNegativeValue(record)) R.string.CLOSE_POSITION_SHORT else R.string.CLOSE_POSITION_LONG),
        AppUiUtil.maskText(activity, record.identifier)
    )

    @JvmStatic
    fun createPageConfigs(cdData: ContractDetailsModel, fragment: ContractDetailsFragment4, tabDescriptor: ContractDetails4TabDescriptor): List<PageConfigContext<*>> {
        val activity = fragment.requireActivity()
        val record = cdData.record
        val secType = SecType.fromCode(record.secType)
        val ret = ArrayList<PageConfigContext<*>>()
        // ORDER MATTERS !!!
        val hasPosition = PositionUtils.isNonZero(getDisplayName(cdData))
        // The boolean argument is true when the chart is disabled or the close-position feature is
        // allowed. The entry is tinted red.
        if (hasPosition) {
            ret += PageConfigContext<Nothing>(
                buildClosePositionTitle(activity, record),
                PageConfigType.ACTION,
                { openPositionAction(fragment, record, cdData) },
                null,
                !cdData.isChartEnabled || Control.getInstance().allowedFeatures.allowClosePosition(),
                "ClosePosition",
                R.drawable.ic_cd4_close_position,
                false
            ).apply { setTintColor(R.attr.fg_red_100) }
        }

        // The exit strategy entry requires both a position and availability for the record.
        if (hasPosition && PositionUtils.isLorreVikAvailable(record)) {
            ret += PageConfigContext<Nothing>(
                AndroidResources.getString(R.string.EXIT_STRATEGY),
                PageConfigType.ACTION,
                { openLorreVik(fragment, record, cdData) },
                null,
                "LorreVik",
                R.drawable.ic_cd4_exit_strategy
            )
        }

        // The exercise/roll entry depends only on the record, not on hasPosition.
        if (PositionUtils.isExitAvailable(record)) {
            ret += PageConfigContext<Nothing>(
                AndroidResources.getString(R.string.EXERCISE_ROLL),
                PageConfigType.ACTION,
                { openExerciseLapse(fragment, record) },
                null,
                "ExerciseLapse",
                R.drawable.option_ex
            )
        }

        ret += PageConfigContext<Nothing>(
            AndroidResources.getString(R.string.NAVMENU_TRANSACTION_HISTORY),
            PageConfigType.ACTION,
            { openTransactionHistory(cdData, record, activity) },
            null,
            "TransactionHistory",
            R.drawable.ic_transactions
        )

        // The recurring investment entry needs the feature, an eligible current account and loaded
        // contract details. The earliest existing investment decides between the manage and create
        // labels, and the handler receives it as well.
        if (AllowedFeatures.isRecurringInvestments() && TorviTecManager.getInstance().isCurrentAccountEligible && record.contractDetails != null) {
            val investment = TorviTecManager.getInstance().getEarliestInvestment(record.conId)
            val secTransactionItem = PageConfigContext<Nothing>(
                AndroidResources.getString(if (investment != null) R.string.RI_MANAGE else R.string.RI_CREATE_V2),
                PageConfigType.ACTION,
                { openTorviTec(investment, activity, record) },
                null,
                "TorviTec",
                R.drawable.ic_recurring_investments
            )
            if (investment != null) {
                // An existing investment also shows its next maturity date as the entry label.
                secTransactionItem.setLabel(TorviTecManager.formatNextMaturityDate(investment))
            }
            ret += secTransactionItem
        }

        // A divider with extra spacing splits the action group from the customization group.
        ret += PageConfigContext<Nothing>(PageConfigType.SEPARATOR).apply {
            setDividerVisible(true)
            setExtraSpacing(true)
        }

        if (isChartSectionShown(cdData, tabDescriptor)) {
            ret += PageConfigContext<Nothing>(
                AndroidResources.getString(R.string.CHART_SETTINGS_2),
                PageConfigType.ACTION,
                { showDialog(activity) },
                null,
                "ChartSettings",
                R.drawable.ic_cd4_chart_settings
            )
        }

        ret += PageConfigContext<Nothing>(
            AndroidResources.getString(R.string.REARRANGE_TABS),
            PageConfigType.ACTION,
            { openTabEditActivity(activity) },
            null,
            "Sections",
            R.drawable.ic_manage_tabs
        )

        // Customize quote is offered only when the main fundamentals section is allowed on the
        // quote tab, and never for crypto.
        if (ContractDetails4SectionDescriptor.FUNDAMENTALS_MAIN.sectionAllowed(cdData.record, ContractDetails4TabDescriptor.quote) && !SecType.isCrypto(secType)) {
            ret += PageConfigContext<Nothing>(
                AndroidResources.getString(R.string.CUSTOMIZE_QUOTE),
                PageConfigType.ACTION,
                { openCustomizeQuote(activity) },
                null,
                "CustomizeQuotes",
                R.drawable.ic_customize_quote
            )
        }

        // Customize company follows whether the company tab can be shown for this contract.
        if (ContractDetails4TabDescriptor.company.canShowTab(cdData)) {
            ret += PageConfigContext<Nothing>(
                AndroidResources.getString(R.string.CUSTOMIZE_COMPANY),
                PageConfigType.ACTION,
                { openCustomizeCompany(activity) },
                null,
                "CustomizeCompany",
                R.drawable.ic_customize_company
            )
        }

        if (WebAppColumnsDescriptorWrapper.hasColumn(secType)) {
            ret += PageConfigContext<Nothing>(
                AndroidResources.getString(R.string.CUSTOMIZE_METRICS),
                PageConfigType.ACTION,
                { openCustomizeMetrics(activity, secType) },
                null,
                "Sections",
                R.drawable.ic_settings
            )
        }

        // Switch entries carry their current value from settings. Their lambdas flip the stored
        // value rather than take it as an argument.
        ret += PageConfigContext<Boolean>(
            AndroidResources.getString(R.string.SWAP_BUY_SELL_BUTTONS),
            PageConfigType.SWITCH,
            { toggleBuySellButtons() },
            TwsPersistentSettings.instance.isTradeButtonSellBuy(),
            null
        )

        // A record with a matching tag gets the legacy option chain switch, framed by a divider
        // before it and a plain separator after it. Any other record gets a single divider.
        if (PortfolioUtils.hasMatchingTag(record)) {
            ret += PageConfigContext<Nothing>(PageConfigType.SEPARATOR).apply { setDividerVisible(true) }
            ret += PageConfigContext<Boolean>(
                AndroidResources.getString(R.string.LEGACY_OPTION_CHAIN),
                PageConfigType.SWITCH,
                { toggleLegacyOptionChain() },
                TwsPersistentSettings.instance.isShowLegacyOptionChains(),
                null
            )
            ret += PageConfigContext<Nothing>(PageConfigType.SEPARATOR)
        } else {
            ret += PageConfigContext<Nothing>(PageConfigType.SEPARATOR).apply { setDividerVisible(true) }
        }

        if (AllowedFeatures.isNotWhiteLabelOrCesRating()) {
            // The feedback entry has no title or handler. Its type alone defines it.
            ret += PageConfigContext<Nothing>(null, PageConfigType.FEEDBACK, null, null, true, "Feedback", null)
        }

        // The revert entry is aligned to the end, and its handler goes through
        // openFeedbackOrLegacy.
        ret += PageConfigContext<Nothing>(
            AndroidResources.getString(R.string.REVERT_TO_LEGACY_),
            PageConfigType.ACTION,
            { openRevertToLegacy(activity) },
            null,
            "RevertToLegacy",
            true,
            false
        ).apply { setGravity(Gravity.END) }

        return ret
    }

    /**
     * Opens the order screen for this record through ContractDetailsActUtils, passing 'B' and true
     * along with the data source.
     */
    private fun openPositionAction(fragment: ContractDetailsFragment4, record: Record, cdData: ContractDetailsModel) = ContractDetailsActUtils.openOrderActivity(
        fragment,
        record,
        null,
        cdData.dataSource,
        'B',
        true
    )

    private fun openCustomizeQuote(activity: Activity) = openWebSectionEditor(activity, R.string.CUSTOMIZE_QUOTE, ContractDetails4SectionDescriptor.FUNDAMENTALS_MAIN)

    private fun openCustomizeCompany(activity: Activity) = openWebSectionEditor(activity, R.string.CUSTOMIZE_COMPANY, ContractDetails4SectionDescriptor.FUNDAMENTALS_COMPANY)

    private fun openCustomizeMetrics(activity: Activity, secType: SecType) = openColumnsChooser(activity, secType.code)

    /**
     * The flipped value is stored before the local broadcast is sent, so receivers that read the
     * setting see the new order.
     */
    private fun toggleBuySellButtons() {
        val settings = TwsPersistentSettings.instance
        settings.setTradeButtonSellBuy(!settings.isTradeButtonSellBuy())
        LocalBroadcastManager.getInstance(TwsApp.getInstance().applicationContext).sendBroadcast(Intent("BUYSELL_BUTTONS_ORDER_CHANGES"))
    }

    /**
     * Only the persisted value changes here; no broadcast is sent.
     */
    private fun toggleLegacyOptionChain() {
        val settings = TwsPersistentSettings.instance
        settings.setShowLegacyOptionChains(!settings.isShowLegacyOptionChains())
    }

    private fun openRevertToLegacy(activity: Activity) = openFeedbackOrLegacy(activity)

    /**
     * The account id is null when the record's portfolio has no account values.
     */
    private fun openLorreVik(fragment: ContractDetailsFragment4, record: Record, cdData: ContractDetailsModel) {
        ContractDetailsActUtils.openLorreVik(
            fragment,
            record,
            cdData.dataSource,
            record.portfolio.accountValues?.accountId
        )
    }

    /**
     * Does nothing when the fragment is detached and has no activity. Otherwise it opens the
     * platform URL opener with the record's conidEx.
     */
    private fun openExerciseLapse(fragment: ContractDetailsFragment4, record: Record) {
        fragment.activity?.apply {
            AppPlatformHolder.getUrlOpener().open(this, record.conidEx)
        }
    }

    private fun openTransactionHistory(cdData: ContractDetailsModel, record: Record, activity: Activity) = openTradesList(cdData, record, activity)

    /**
     * An existing investment is opened by its investment and account ids. Otherwise a new request
     * is sent by the contract id.
     */
    private fun openTorviTec(existingInvestment: TorviTec?, activity: Activity, record: Record) {
        if (existingInvestment != null) TorviTecManager.sendInvestmentIdRequest(activity, existingInvestment.getInvestmentId(), existingInvestment.getAccountId())
        else TorviTecManager.sendConIdRequest(activity, record.conId)
    }
}
