/*
 * Decides, when run on an activity, where a contract selection goes next. For bag security types
 * it reads the selector's params and search context through the subscription's static accessors.
 * From the lookup kind, the tradable flag and the legacy-chain setting, it then opens contract
 * details, the web combo view, the CalteLorActivity screen or an option chain. For any other type
 * it clears the selection and starts ContractSelectActivity for a result. Missing params or
 * context are logged and return at once, while every other path ends with finishState.
 */
package atws.activity.selectcontract;

import android.app.Activity;
import android.content.Intent;

import atws.activity.caltelor.CalteLorActivity;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.util.RequestCodes;

import contract.ContractSelector;

import app.contract3.OptionChainMessage;
import app.contract3.SecType;

import java.util.ArrayList;

public class ContractSelectedAction extends StateDialogSubscription.ActivityState {
    public final QueryContractSubscription subscription;

    public ContractSelectedAction(QueryContractSubscription subscription) {
        // The qualified superclass call binds this inner-class state to the given subscription;
        // the field keeps the same reference for the accessor calls.
        subscription.super();
        this.subscription = subscription;
    }

    @Override
    public void runOnActivity(Activity ac) {
        if (ac instanceof BaseQueryContractActivity) {
            // Every step reaches the selector through the static accessors on
            // QueryContractSubscription.
            SecType secType = QueryContractSubscription.accessContractSubscription(subscription).getSelector().getSecurityType();
            if (SecType.isBag(secType)) {
                ContractSelector.SelectorParams sp = QueryContractSubscription.accessContractSubscription(subscription).getSelector().getParams();
                if (sp != null) {
                    OptionChainMessage gc = QueryContractSubscription.accessContractSubscription(subscription).getSelector().getSearchContext();
                    if (gc != null) {
                        if (QueryContractSubscription.accessContractSubscription(subscription).getSelector().getLookup() != null) {
                            // The options wizard's entry opens the wizard, but only for
                            // non-spread lookups; a spread's falls through to the branches below.
                            if (sp.isSelected() && !QueryContractSubscription.accessContractSubscription(subscription).getSelector().getLookup().isPrimary()) {
                                QueryContractSubscription.accessOpenContractDetails(subscription, ac, sp, gc);
                            }
                            else if (QueryContractSubscription.accessContractSubscription(subscription).getSelector().isTradable() || (!QueryContractSubscription.accessContractSubscription(subscription).getSelector().getLookup().isPrimary() && !TwsPersistentSettings.instance.isShowLegacyOptionChains())) {
                                QueryContractSubscription.accessOpenWebAppCombo(subscription, ac, (QueryContractSubscription.accessContractSubscription(subscription).getSelector().getLookup().isSecondary() ? SecType.FUTURES_OPTIONS : SecType.OPTIONS).getCode(), gc);
                            }
                            else if (QueryContractSubscription.accessContractSubscription(subscription).getSelector().getLookup().isPrimary()) {
                                QueryContractSubscription.accessSaveRecentContract(subscription, gc, gc.getUnderlying());
                                ArrayList minTicks = new ArrayList<>(sp.getFilterValues().getValues());
                                Intent intent = CalteLorActivity.getStartActivityIntent(ac, QueryContractSubscription.accessContractSubscription(subscription).getSelector().getLookupKey(), minTicks, gc.getUnderlying(), QueryContractSubscription.accessContractSubscription(subscription).isUseLastPrice(), ac.getIntent().getIntExtra("atws.intent.counter", -1));
                                QueryContractSubscription.accessStartActivityForResult(subscription, intent);
                            }
                            else {
                                if (QueryContractSubscription.accessContractSubscription(subscription).getSelector().getLookup().isSecondary())
                                    QueryContractSubscription.accessOpenOptionChain(subscription, ac, SecType.FUTURES_OPTIONS.getCode(), gc);
                                else
                                    QueryContractSubscription.accessOpenOptionChain(subscription, ac, SecType.OPTIONS.getCode(), gc);
                            }
                        }
                        else {
                            // Without a lookup there is no spread or future case: the wizard's
                            // entry opens the wizard, else the setting picks the legacy chain or
                            // the web view, always for plain options.
                            if (sp.isSelected()) {
                                QueryContractSubscription.accessOpenContractDetails(subscription, ac, sp, gc);
                            }
                            else if (TwsPersistentSettings.instance.isShowLegacyOptionChains()) {
                                QueryContractSubscription.accessOpenOptionChain(subscription, ac, SecType.OPTIONS.getCode(), gc);
                            }
                            else {
                                QueryContractSubscription.accessOpenWebAppCombo(subscription, ac, SecType.OPTIONS.getCode(), gc);
                            }
                        }
                    }
                    else {
                        subscription.getLogger().err(".m_contractSelected.showImpl group data is absent");
                        // This return and the next one skip finishState.
                        return;
                    }
                }
                else {
                    subscription.getLogger().err(".m_contractSelected.showImpl section data is absent");
                    return;
                }
            }
            else {
                // Clears the selection and marks the subscription as starting an activity. It then
                // opens the selection screen with the quick-add flag and intent counter, under
                // request code CONTRACT_SELECT.
                QueryContractSubscription.accessContractSubscription(subscription).clearSelection();
                QueryContractSubscription.accessSetStartingActivity(subscription, true);
                Intent intent = new Intent(ac, ContractSelectActivity.class);
                intent.putExtra("atws.selectcontract.quick_add_to_watchlist", QueryContractSubscription.accessQuickAddToWatchlist(subscription));
                intent.putExtra("atws.intent.counter", ac.getIntent().getIntExtra("atws.intent.counter", -1));
                ac.startActivityForResult(intent, RequestCodes.CONTRACT_SELECT);
            }
        }
        else
            subscription.getLogger().err("ContractSelect is called form activity=" + ac + "[" + ac.getClass().getName() + "];");

        // Reached on every path except the two logged missing-data returns.
        finishState();
    }
}
