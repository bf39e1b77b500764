package atws.impact.options.wizard;

import android.content.Context;
import android.content.Intent;

import app.columnids.FlagSet;
import app.columnids.MarketField;
import atws.app.R;
import atws.impact.options.ImpactOptionChainActivity;
import control.Record;

/**
 * Option wizard web-app screen of the impact app; when the wizard has no link for the contract,
 * the impact option chain is opened instead.
 */
public class ImpactOptionsWizardWebAppActivity extends TortaRexWebAppActivity {

    public static Intent getStartActivityIntent(Context context, String conidEx) {
        return new Intent(context, ImpactOptionsWizardWebAppActivity.class)
            .putExtra("atws.activity.conidExchange", conidEx);
    }

    @Override
    public boolean configItemsPresent() {
        // the impact wizard has no configure menu
        return false;
    }

    @Override
    public FlagSet optionChainFlags() {
        return new FlagSet(MarketField.SYMBOL, MarketField.OPTION_CHAIN_PRIMARY, MarketField.OPTION_CHAIN_SECONDARY);
    }

    @Override
    public Intent optionChainIntent(Record record) {
        return ImpactOptionChainActivity.createBaseIntent(this, record.getContract().getUniqueKey(), record.getSymbol());
    }

    @Override
    public ToolbarHolder toolbarHolder() {
        return new ToolbarHolder(getTwsToolbar(), this);
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_option_wizard;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
