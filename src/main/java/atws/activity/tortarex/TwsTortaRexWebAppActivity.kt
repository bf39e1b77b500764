/*
 * Configures the options-wizard TortaRex web app activity: which config items show, which market
 * fields feed the option chain, how a chain record becomes an order intent, and which toolbar
 * holder and title layout are used. getStartActivityIntent builds the launch intent by putting the
 * contract id, leg security type and symbol into its extras and targeting this class.
 */
package atws.activity.tortarex

import android.content.Context
import android.content.Intent

import atws.app.R
import atws.impact.options.wizard.TortaRexWebAppActivity
import atws.shared.ui.TwsToolbar

import control.AllowedFeatures
import control.Record

import app.columnids.FlagSet
import app.columnids.MarketField
import app.navigation.AppPlatformHolder
import app.records2.ContractInfo
import app.records2.OptionsWizardParams

class TwsTortaRexWebAppActivity : TortaRexWebAppActivity() {
    override fun configItemsPresent() = AllowedFeatures.isNotWhiteLabelOrCesRating()
    override fun optionChainFlags() = FlagSet(MarketField.OPTION_CHAIN_PRIMARY, MarketField.OPTION_CHAIN_SECONDARY)
    /**
     * A chain record is turned into an order intent through the ContractInfo built from that
     * record.
     */
    override fun optionChainIntent(record: Record) = AppPlatformHolder.getActivityClassProvider().createOrderIntent(context, ContractInfo.fromRecord(record))
    /**
     * twsToolbar must already be set when this is called; the !! throws otherwise.
     */
    override fun toolbarHolder(): TortaRexWebAppActivity.ToolbarHolder = TwsToolbarHolder(twsToolbar!!, context)
    override fun customTitleLayoutId() = R.layout.window_title_option_wizard

    class TwsToolbarHolder(twsToolbar: TwsToolbar, context: Context?) : TortaRexWebAppActivity.ToolbarHolder(twsToolbar, context) {
        override fun getTitleColorAttr() = R.attr.secondary_text_header
    }

    companion object {
        @JvmStatic
        fun getStartActivityIntent(context: Context, params: OptionsWizardParams) =
            Intent().apply {
                putExtra("atws.activity.conidExchange", params.conidex)
                putExtra(
                    "atws.optionswizard.leg_sec_type",
                    params.legSecType
                )
                putExtra("atws.optionswizard.symbol", params.symbol)
                setClass(context, TwsTortaRexWebAppActivity::class.java)
            }
    }
}
