package atws.impact.options;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.base.BaseSingleFragmentActivity;

/**
 * Hosts the option chain of an underlying. The launching intent's extras become the fragment's
 * arguments.
 */
public class ImpactOptionChainActivity extends BaseSingleFragmentActivity<ImpactOptionChainFragment> {

    /** The chain of the underlying, with its symbol for the title. */
    public static Intent createBaseIntent(Context context, String conidEx, String symbol) {
        return new Intent(context, ImpactOptionChainActivity.class)
            .putExtra("atws.activity.conidExchange", conidEx)
            .putExtra("atws.activity.symbol", symbol);
    }

    /** The chain, with the given contract of it shown. */
    public static Intent getStartActivityIntentForOption(Context context, String underlyingConidEx, String underlyingSymbol, String contractToShow) {
        return createBaseIntent(context, underlyingConidEx, underlyingSymbol)
            .putExtra("atws.impact.options.ImpactOptionChainActivity.contract_to_show", contractToShow);
    }

    /** The chain in roll-over mode: the position of the rolled contract, its size and the side to roll with. */
    public static Intent createRolloverIntentWithSize(Context context, String conidEx, String symbol, String rolledContracts, int rolledContractSize,
                                                      ImpactOptionChainSubscription.Mode mode) {
        return createBaseIntent(context, conidEx, symbol)
            .putExtra("atws.activity.WebAppComboActivity.rolled_contracts", rolledContracts)
            .putExtra("atws.activity.WebAppComboActivity.rolled_contract_size", rolledContractSize)
            .putExtra(ImpactOptionChainFragment.BUNDLE_ROLLED_CONTRACT_MODE, mode);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // The fragment's layout has the screen's toolbar: no window title above it.
        setFeatureFullscreen();
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public ImpactOptionChainFragment createFragment() {
        ImpactOptionChainFragment fragment = new ImpactOptionChainFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
