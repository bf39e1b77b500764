/*
 * Orders model for one contract. It builds an ExtendedOrdersLogic for the contract, order ids and
 * mode, passing itself twice, and forwards each table change to a list of Runnable listeners after
 * the base handling. A listener runs once when added and again after every notifyChange,
 * notifyChanges, updateItem, updateItems or notifySizeChanged. The contract is stored in and read
 * from the logic's sort rule.
 */
package app.jaltavio;

import app.contract3.ComboContract;
import app.model.ListModel;

import control.LoginTelemetryManager;

import logic.ExtendedOrdersLogic;
import logic.OrdersLogic;

import java.util.ArrayList;
import java.util.List;

public class ContractJaltaVioModel extends BaseOrdersModel<ExtendedOrdersLogic> {

    public final List<Runnable> pendingCallbacks = new ArrayList<>();

    public ContractJaltaVioModel(ComboContract contract, List<Integer> orderIds) {
        // Without an explicit mode the logic uses the filtered mode of OrdersLogic.
        this(contract, orderIds, OrdersLogic.MODE_FILTERED);
    }

    public ContractJaltaVioModel(ComboContract contract, List<Integer> orderIds, int mode) {
        // createRow calls the overridable getSeedId, getTableKey and getFooterText from inside
        // this constructor, so any override runs before a subclass's own fields are initialised.
        setModel(createRow(contract, orderIds, mode));
    }

    /**
     * Creates the orders logic for the given contract, order ids and mode.
     */
    public ExtendedOrdersLogic createRow(ComboContract contract,
                                         List<Integer> orderIds,
                                         int mode) {
        return new ExtendedOrdersLogic(this,
                this,
                contract,
                getSeedId(),
                orderIds,
                mode,
                getTableKey(),
                getFooterText(),
                true);
    }

    @Override
    public String getTag() {
        return "ContractJaltaVioTableModel";
    }

    @Override
    public void notifyChange(int first, int count) {
        super.notifyChange(first, count);
        notifyListeners();

        // Only a reset event also reports the orders screen to the login telemetry manager;
        // ordinary range changes just notify listeners.
        if(first == ListModel.resetEvent){
            LoginTelemetryManager.getInstance().setScreen("orders");
        }
    }

    @Override
    public void notifyChanges(int[] pos) {
        super.notifyChanges(pos);
        notifyListeners();
    }

    @Override
    public void updateItem(int pos) {
        super.updateItem(pos);
        notifyListeners();
    }

    @Override
    public void updateItems(int[] pos) {
        super.updateItems(pos);
        notifyListeners();
    }

    @Override
    public void notifySizeChanged() {
        super.notifySizeChanged();
        notifyListeners();
    }

    public String getTableKey() {
        return "c\u001eo";
    }

    /**
     * Returns the contract of this model's logic.
     */
    public ComboContract getContract() {
        return getModel().getSortRule();
    }

    public void setContract(ComboContract contract) {
        getModel().setSortRule(contract);
    }

    /**
     * Subscribe for notifications of any model updates
     *
     * @param listener callback
     */
    public void addListener(Runnable listener) {
        // A listener already in the list is not added again, so it runs once per notification, yet
        // it is still run immediately on every call.
        if(!pendingCallbacks.contains(listener)){
            pendingCallbacks.add(listener);
        }
        listener.run();
    }

    /**
     * Unsubscribe from notifications of any model updates
     *
     * @param listener callback
     */
    public void removeListener(Runnable listener){
        pendingCallbacks.remove(listener);
    }

    /**
     * How the table's footer row is shown; shown unless a holder turns it off.
     */
    public static class FooterOptions {
        private boolean footerVisible = true;

        public void setFooterVisible(boolean footerVisible) {
            this.footerVisible = footerVisible;
        }
    }

    public final FooterOptions footerOptions = new FooterOptions();

    public FooterOptions getFooterOptions() {
        return footerOptions;
    }

    /**
     * Invokes all runnables from {@link #pendingCallbacks}.
     */
    public final void notifyListeners(){
        // Listeners run on the calling thread in the order they were added.
        pendingCallbacks.forEach(Runnable::run);
    }
}
