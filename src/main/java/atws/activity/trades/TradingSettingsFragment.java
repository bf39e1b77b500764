/*
 * A web-driven fragment for the IServer web app. Its subscription is built from the arguments set
 * by TradingSettingsActivity: the preset id comes from the conidExchange key, and the OPIM flag
 * defaults to false when it is absent.
 */
package atws.activity.trades;

import atws.activity.melneno.WebDrivenFragment;
import atws.shared.activity.base.BaseSubscription;

import app.trades.PresetsSubscription;

import melneno.WebAppType;

public class TradingSettingsFragment extends WebDrivenFragment<PresetsSubscription> {
    @Override
    public WebAppType webappType() {
        return WebAppType.IServer;
    }

    @Override
    public PresetsSubscription createSubscription( BaseSubscription.SubscriptionKey key, Object... args ) {
        PresetsSubscription subscription = new PresetsSubscription( key );
        // A missing conidExchange key gives a null preset id.
        subscription.setPresetId( getArguments().getString( "atws.activity.conidExchange" ) );
        subscription.setOpimEnabled( getArguments().getBoolean( "atws.activity.trading.settings.oppisim", false ) );
        return subscription;
    }

    @Override
    public String loggerName() {
        return "TradingSettingsFragment";
    }
}
