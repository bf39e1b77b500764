/*
 * Contract through which adapters reach a portfolio subscription: they refresh and read its
 * loading indicator and get its subscription handler keyed by combo contract.
 */
package atws.activity.portfolio;

import atws.shared.activity.base.KeyParamHolder;
import atws.shared.activity.base.StateDialogSubscription;

import app.contract3.ComboContract;

import portfoliodata.ItemInfo;

public interface PortfolioSubscription {

    void refreshLoadingState();

    StateDialogSubscription.ProgressState getLoadingIndicator();

    KeyParamHolder<ComboContract, ItemInfo> getSubscriptionHandler();
}
