package atws.impact.options.wizard;

import android.os.Bundle;

import atws.activity.melneno.WebDrivenFragment;
import atws.shared.activity.base.BaseSubscription;
import melneno.WebAppType;
import tortarex.subscription.TortaRexSubscription;

/**
 * Web-app host of the option wizard screen: it binds the TortaRexSubscription read from its
 * arguments (the activity's intent: conidex, leg sec type and symbol).
 */
public class TortaRexWebAppFragment extends WebDrivenFragment<TortaRexSubscription> {

    @Override
    public TortaRexSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        TortaRexSubscription subscription = new TortaRexSubscription(key);
        Bundle arguments = getArguments();
        subscription.setStrategyKey(arguments.getString("atws.activity.conidExchange"));
        subscription.setLegSecType(arguments.getString("atws.optionswizard.leg_sec_type"));
        subscription.setSymbol(arguments.getString("atws.optionswizard.symbol"));
        return subscription;
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer_SSO_JSI;
    }

    @Override
    public boolean configItemsPresent() {
        return ((TortaRexWebAppActivity) getActivity()).configItemsPresent();
    }
}
