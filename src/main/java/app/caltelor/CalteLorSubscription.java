/*
 * Keeps the future spreads for one contract id and exchange. requestData sends "conid@exchange" to
 * Control.requestFutureSpreads and keeps the returned command id in requestId. CalteLorCallback
 * builds the answer on the UI thread into a list of ExpiryItem rows, one per combo group, and then
 * asks the bound CalteLorFragment to reload. Subscribing and setExchange both start a new request.
 * reset clears the pending quote item and the counter and resets the months of each expiry row.
 * startRequest builds the quote item for a chosen combo.
 */
package app.caltelor;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseActivityDelegate;
import atws.activity.caltelor.ConidExchangeInfo;
import atws.activity.caltelor.CalteLorFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;
import app.clicks.ClickCounter;
import app.clicks.ContractItem;
import app.clicks.ExpiryItem;
import app.clicks.ListItem;
import app.clicks.MonthItem;
import app.contract3.ComboContract;
import app.contract3.SecType;
import control.Control;
import contract.item.QuotePersistentItem;
import utils.Callback;
import combo.ComboGroup;
import combo.ComboLeg;

import java.util.ArrayList;
import java.util.List;

public class CalteLorSubscription extends StateDialogSubscription<BaseActivity> {
    public final String conid;
    /**
     * Not final, because setExchange swaps it and the next requestData builds its key from it.
     */
    public String exchange;
    public final TextDialogState errorHandler;
    public QuotePersistentItem pendingRequest;
    public List<ListItem> spreads;
    public final String currency;
    /**
     * Id of the outstanding spreads command; null before the first request and after a success or
     * an error.
     */
    public String requestId;
    public ClickCounter summary = new ClickCounter();

    public CalteLorSubscription(BaseSubscription.SubscriptionKey key, ConidExchangeInfo conidExchange) {
        super(key);
        conid = conidExchange.getConid();
        exchange = conidExchange.getExchange();
        currency = conidExchange.getSymbol();
        errorHandler = new TextDialogState();
    }

    public void reset() {
        pendingRequest = null;
        summary = new ClickCounter();
        if (spreads != null) {
            // The view type 0 filter runs before the cast in toSpread, so only rows with view type
            // 0 are cast to ExpiryItem and have their months reset.
            spreads.stream().filter(CalteLorSubscription::hasZeroType).map(CalteLorSubscription::toSpread)
                    .forEach(ExpiryItem::resetMonths);
        }
    }

    public List<ListItem> getSpreads() {
        return spreads;
    }

    public ClickCounter getSummary() {
        return summary;
    }

    public void setExchange(String s) {
        // Spreads stay null until the answer for the new exchange is built, so getSpreads returns
        // null in between.
        spreads = null;
        exchange = s;

        requestData();
    }

    @Override public void onSubscribe() {
        requestData();
    }

    @Override public void onUnsubscribe() {
    }

    public final void requestData() {
        String conidExchange = conid + "@" + exchange;
        getLogger().log("Requesting Future Spreads for conidEx=" + conidExchange, true);
        // Removes the earlier command by its id before sending a new one; on the first call the id
        // is still null.
        Control.getInstance().removeCommand(requestId);

        requestId = Control.getInstance().requestFutureSpreads(conidExchange, new CalteLorCallback());
    }

    @Override public String loggerName() {
        return "CalteLorSubscription";
    }

    public class CalteLorCallback implements Callback<List<ComboGroup>> {
        @Override public void onSuccess(List<ComboGroup> data) {
            getLogger().log("Request Future Spreads ");
            // The list is rebuilt and the fragment updated inside runOnUiThread2, so the screen
            // reads spreads on the same thread that replaces it.
            runOnUiThread2(() -> buildSpreads(data));
        }

        @Override public void onError(String errorMsg) {
            getLogger().err("Future Spread request fails. Reason: " + errorMsg);
            // Clears the id so the next requestData has no finished command to remove; the message
            // dialog runs finishAction.
            requestId = null;
            errorHandler.showMessageWithAction(errorMsg, finishAction);
        }

        /**
         * Each combo in a group becomes one MonthItem with its legs split by isRegular; for
         * example, a group of two combos with legs R,N and R,R gives one ExpiryItem holding
         * MonthItems with regular lists [R] and [R,R] and non-regular lists [N] and [].
         */
        private void buildSpreads(List<ComboGroup> data) {
            requestId = null;
            spreads = new ArrayList<>();
            for (ComboGroup comboGroup : data) {
                List<MonthItem> monthItems = new ArrayList<>();
                for (combo.ComboContract comboContract : comboGroup.getCombos()) {
                    ArrayList<ContractItem> regularLegs = new ArrayList<>();
                    ArrayList<ContractItem> nonRegularLegs = new ArrayList<>();

                    for (ComboLeg comboLeg : comboContract.getLegs()) {
                        if (comboLeg.isRegular()) {
                            // Each leg item carries the group's time and the conid of the combo it
                            // belongs to, not the leg's own.
                            regularLegs.add(new ContractItem(comboLeg, comboGroup.getTime(), comboContract.getConid()));
                        } else {
                            nonRegularLegs.add(new ContractItem(comboLeg, comboGroup.getTime(), comboContract.getConid()));
                        }
                    }

                    monthItems.add(new MonthItem(comboContract, regularLegs, nonRegularLegs));
                }

                spreads.add(new ExpiryItem(comboGroup, monthItems));
            }
            updateFragment();
        }
    }

    public final void updateFragment() {
        BaseActivityDelegate fragment = getFragment();
        // With no bound fragment nothing is redrawn; the built spreads stay in the field for the
        // next read.
        if (fragment != null) {
            ((CalteLorFragment) fragment.getFragment()).setData();
        }
    }

    public static ExpiryItem toSpread(ListItem l) {
        return (ExpiryItem) l;
    }

    public static boolean hasZeroType(ListItem l) {
        return l.getViewType() == 0;
    }

    public QuotePersistentItem getPendingRequest() {
        return pendingRequest;
    }

    public String getExchange() {
        return exchange;
    }

    public void startRequest(String conidEx) {
        // Marks the quote as a BAG combo and uses the currency field, set from the symbol in the
        // constructor, as its underlying.
        pendingRequest = new QuotePersistentItem.Builder(new ComboContract(conidEx))
                .setUnderlying(currency)
                .setSecType(SecType.BAG.getCode())
                .build();

    }
}
