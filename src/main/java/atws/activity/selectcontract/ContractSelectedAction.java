package atws.activity.selectcontract;

import android.content.Intent;

import atws.activity.caltelor.CalteLorActivity;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.util.RequestCodes;

import contract.ContractSelector;

import app.contract3.OptionChainMessage;
import app.contract3.SecType;

import java.util.ArrayList;

/**
 * Activity state that routes a contract pick on a query-contract screen: bag types open a chain,
 * spread or web view, other types start a fresh contract selection.
 */
public class ContractSelectedAction extends StateDialogSubscription.ActivityState {
    public final QueryContractSubscription subscription;

    public ContractSelectedAction(QueryContractSubscription subscription) {
        // Qualified super call: ActivityState is an inner class of the subscription, so each state
        // is bound to the subscription it serves.
        subscription.super();
        this.subscription = subscription;
    }

    @Override
    public void onContractSelectActivity(AbstractContractSelectActivity ac) {
        if (ac instanceof BaseQueryContractActivity) {
            String secType = QueryContractSubscription.getSelector(subscription).getSecurityType();
            if (SecType.isBag(secType)) {
                ContractSelector.SelectorParams sp = QueryContractSubscription.getSelector(subscription).getParams();
                if (sp != null) {
                    OptionChainMessage gc = QueryContractSubscription.getSelector(subscription).getSearchContext();
                    if (gc != null) {
                        if (QueryContractSubscription.getSelector(subscription).getLookup() != null) {
                            // A selected section opens the contract directly, but only for
                            // non-spread lookups; a selected spread falls through to the branches
                            // below.
                            if (sp.isSelected() && !QueryContractSubscription.getSelector(subscription).getLookup().isSpread()) {
                                QueryContractSubscription.selectAndOpen(subscription, ac, sp, gc);
                            }
                            else if (QueryContractSubscription.getSelector(subscription).isTradable() || (!QueryContractSubscription.getSelector(subscription).getLookup().isSpread() && !TwsPersistentSettings.instance.isShowLegacyOptionChains())) {
                                // Tradable selectors always use the web view; non-spread lookups
                                // use it too unless the legacy option chain setting is on. Future
                                // lookups ask for futures options, others for plain options.
                                QueryContractSubscription.selectAndOpenWebApp(subscription, ac, (QueryContractSubscription.getSelector(subscription).getLookup().isFuture() ? SecType.FUTURES_OPTIONS : SecType.OPTIONS).getCode(), gc);
                            }
                            else if (QueryContractSubscription.getSelector(subscription).getLookup().isSpread()) {
                                // Recent entry is saved before the spread screen starts, so it is
                                // recorded even if that screen is left at once.
                                QueryContractSubscription.saveRecentFromHandler(subscription, gc, gc.getUnderlying());
                                ArrayList minTicks = new ArrayList<>(sp.getLocalSymbol().getValues());
                                // The intent counter from the calling activity is passed on, or -1
                                // when the caller has none.
                                Intent intent = CalteLorActivity.getStartActivityIntent(ac, QueryContractSubscription.getSelector(subscription).getLookupKey(), minTicks, gc.getUnderlying(), QueryContractSubscription.getSelector(subscription).getSpreadData(), ac.getIntent().getIntExtra("atws.intent.counter", -1));
                                QueryContractSubscription.startActivityFromIntent(subscription, intent);
                            }
                            else {
                                if (QueryContractSubscription.getSelector(subscription).getLookup().isFuture())
                                    QueryContractSubscription.selectAndOpenOptionChain(subscription, ac, SecType.FUTURES_OPTIONS.getCode(), gc);
                                else
                                    QueryContractSubscription.selectAndOpenOptionChain(subscription, ac, SecType.OPTIONS.getCode(), gc);
                            }
                        }
                        else {
                            // Without a lookup there is no spread or future case: a selected
                            // section opens directly, else the setting picks the legacy chain or
                            // the web view, always for plain options.
                            if (sp.isSelected()) {
                                QueryContractSubscription.selectAndOpen(subscription, ac, sp, gc);
                            }
                            else if (TwsPersistentSettings.instance.isShowLegacyOptionChains()) {
                                QueryContractSubscription.selectAndOpenOptionChain(subscription, ac, SecType.OPTIONS.getCode(), gc);
                            }
                            else {
                                QueryContractSubscription.selectAndOpenWebApp(subscription, ac, SecType.OPTIONS.getCode(), gc);
                            }
                        }
                    }
                    else {
                        // Return skips onShown below, so the state is not marked shown when group
                        // or section data is absent.
                        subscription.getLogger().err(".m_contractSelected.showImpl group data is absent");
                        return;
                    }
                }
                else {
                    subscription.getLogger().err(".m_contractSelected.showImpl section data is absent");
                    return;
                }
            }
            else {
                // Non-bag types drop any earlier selection and flag the selection as started
                // before launching the picker; its result comes back under CONTRACT_SELECT.
                QueryContractSubscription.getSelector(subscription).clearSelection();
                QueryContractSubscription.setContractSelectStarted(subscription, true);
                Intent intent = new Intent(ac, ContractSelectActivity.class);
                intent.putExtra("atws.selectcontract.quick_add_to_watchlist", QueryContractSubscription.isQuickAddToWatchlist(subscription));
                intent.putExtra("atws.intent.counter", ac.getIntent().getIntExtra("atws.intent.counter", -1));
                ac.startActivityForResult(intent, RequestCodes.CONTRACT_SELECT);
            }
        }
        else
            subscription.getLogger().err("ContractSelect is called form activity=" + ac + "[" + ac.getClass().getName() + "];");

        // Reached after every branch except the two early returns, including the wrong-activity
        // case.
        QueryContractSubscription.getStateHolder(subscription).onShown();
    }
}
