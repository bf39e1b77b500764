/*
 * Lists the entries of the trade launchpad toolbox. Each entry has an optional label resource, an
 * optional icon and a gate in allowed(). Most gates read flags from Control's allowed features;
 * others ask the recurring-investment feature, an account manager, the "trade" link list or
 * ClientController. allowedTools() checks every gate on each call and keeps the passing entries in
 * declaration order. getString() resolves the label, except for EVENT_TRADER, which builds its
 * own.
 */
package atws.activity.tradelaunchpad

import atws.app.R
import atws.shared.torvitec.TorviTecManager
import control.AllowedFeatures
import control.Control
import links.LinksDescriptor
import app.platform.ClientController
import app.resources.AndroidResources
import app.uar.UarDataManager
import utils.FeaturesHelper

/**
 * Both resources default to null, so an entry may have no label or icon here.
 */
enum class ToolboxToolType(
    val stringRes: Int? = null,
    val iconRes: Int? = null
) {
    /**
     * BUY and SELL keep every default: getString() returns null and allowed() is always true.
     */
    BUY,
    SELL,
    OPTION_CHAIN(
        stringRes = R.string.OPTIONS_CHAIN,
        iconRes = R.drawable.ic_trade_launchpad_options
    ),
    OPTION_WIZARD(
        stringRes = R.string.OPTION_WIZARD,
        iconRes = R.drawable.ic_trade_launchpad_options_wizard
    ) {
        override fun allowed(): Boolean =
            Control.getInstance().getAllowedFeatures().isImpactNotGlobalTraderAllowed
    },
    STOCK_SCANNER(
        stringRes = R.string.STOCK_SCANNER,
        iconRes = R.drawable.ic_trade_launchpad_scanner_stock
    ) {
        override fun allowed(): Boolean =
            Control.getInstance().getAllowedFeatures().isStockScanners
    },
    ADVANCED_SCANNER(
        stringRes = R.string.ADVANCED_SCANNER,
        iconRes = R.drawable.ic_trade_launchpad_scanner_custom
    ) {
        // Needs the CCP scanners flag and also needs the ADVANCED_SCANNER feature's
        // isEnabled(true) to hold.
        override fun allowed(): Boolean =
            Control.getInstance().getAllowedFeatures().isCcpScanners && AllowedFeatures.ADVANCED_SCANNER.isEnabled(true)
    },
    EVENT_CALENDAR(
        stringRes = R.string.CALENDAR_LONG,
        iconRes = R.drawable.ic_trade_launchpad_calendar
    ) {
        override fun allowed(): Boolean =
            Control.getInstance().getAllowedFeatures().isCalendar
    },
    BOOK_TRADER(
        stringRes = R.string.BOOK_TRADER,
        iconRes = R.drawable.ic_trade_launchpad_book
    ) {
        // The gate is inverted: the entry is offered to every user not flagged as lite.
        override fun allowed(): Boolean =
            !Control.getInstance().getAllowedFeatures().isLiteUser
    },
    RECURRING_INVESTMENT(
        stringRes = R.string.RECURRING_INVESTMENTS,
        iconRes = R.drawable.ic_trade_launchpad_recurring_investments
    ) {
        // Needs the recurring investments feature and an account from TorviTecManager; either
        // alone is not enough.
        override fun allowed(): Boolean =
            AllowedFeatures.isRecurringInvestments() && TorviTecManager.getInstance().hasAccounts()
    },
    /**
     * The only entry with no stringRes; its label comes from the overridden getString().
     */
    EVENT_TRADER(
        iconRes = R.drawable.ic_trade_launchpad_event_trader
    ) {
        override fun allowed(): Boolean =
            Control.getInstance().getAllowedFeatures().isUserApplicationStatusChecked

        override fun getString(): String =
            FeaturesHelper.ForecastTraderText.getForecastTraderText()
    },
    TAX_OPTIMIZER(
        stringRes = R.string.TAX_OPTIMIZER,
        iconRes = R.drawable.ic_trade_launchpad_tax_optimizer
    ) {
        override fun allowed(): Boolean =
            Control.getInstance().getAllowedFeatures().isTaxOptimizerWebApp
    },
    CRYPTO_PLUS(
        stringRes = R.string.CRYPTO_PLUS,
        iconRes = R.drawable.ic_trade_launchpad_crypto
    ) {
        // Both the crypto flag and the crypto plus flag must be set.
        override fun allowed(): Boolean =
            Control.getInstance().getAllowedFeatures().isCrypto && Control.getInstance().getAllowedFeatures().isCryptoPlus
    },
    IPO_SUBSCRIPTIONS(
        stringRes = R.string.IPO_SUBSCRIPTIONS,
        iconRes = R.drawable.ic_trade_launchpad_ipo_center
    ) {
        override fun allowed(): Boolean {
            // A missing list makes the safe call yield null, and "== true" turns that null into
            // false. The entry shows only when some link's title equals the IPO_SUBSCRIPTION link
            // id.
            val links = UarDataManager.getLinks("trade")
            return links?.any { it.title == LinksDescriptor.IPO_SUBSCRIPTION.linkId() } == true
        }
    },
    ASK_IBOT(
        stringRes = R.string.ASK_IBOT_TXT,
        iconRes = R.drawable.ic_trade_launchpad_ibot
    ) {
        override fun allowed(): Boolean =
            Control.getInstance().getAllowedFeatures().isVelvatia
    },
    TRADING_ASSISTANT(
        stringRes = R.string.TRADING_ASSISTANT,
        iconRes = R.drawable.ic_trade_launchpad_assistant
    ) {
        override fun allowed(): Boolean =
            ClientController.getInstance().hasAdvancedAccess()
    },
    TRADING_SETTINGS(
        stringRes = R.string.TRADING_PRESETS,
        iconRes = R.drawable.ic_trade_launchpad_trade_settings
    ) {
        override fun allowed(): Boolean =
            Control.getInstance().getAllowedFeatures().isTradingSettings
    };

    /**
     * Returns null when stringRes is null. Otherwise the resource is resolved on every call, with
     * no caching.
     */
    open fun getString(): String? = stringRes?.let { AndroidResources.getString(it) }
    open fun allowed(): Boolean = true

    companion object {
        /**
         * The result is a new list each call. For example, if every check fails, it holds BUY,
         * SELL and OPTION_CHAIN in that order, since only those three keep the default allowed().
         */
        fun allowedTools(): List<ToolboxToolType> {
            return ToolboxToolType.values().filterTo(ArrayList()) {
                it.allowed()
            }
        }
    }
}
