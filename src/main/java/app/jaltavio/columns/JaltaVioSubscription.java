/*
 * Runs the orders screen for one contract, owning a table model whose lifetime follows subscribe
 * and unsubscribe. The inner table model builds order logic that adds a guard row and a
 * position-check row when the list changes, then strips both before the list is prepared again.
 * changeConid swaps the contract and reloads. The cancel processors pass order responses to a
 * message state, or to a finish state when asked. The fragment passed to bind and unbind must be
 * an OrdersFragment.
 */
package app.jaltavio.columns;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseActivityDelegate;
import atws.activity.jaltavio.OrdersFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.persistent.TwsPersistentSettings;
import app.clarification.ClarificationCache;
import app.contract3.ComboContract;
import app.contract3.ContractDetailsLauncher;
import control.Control;
import crypto.BelreLiaOrigin;
import app.columnids.MarketField;
import app.jaltavio.ContractJaltaVioModel;
import app.jaltavio.EmptyOrderRow;
import app.jaltavio.LabelledOrderRow;
import app.jaltavio.LiveOrderRow;
import logic.ExtendedOrdersLogic;
import logic.NormalizedKey;
import logic.OrdersLogic;
import app.model.BaseRow;
import orders.OrderErrorResponse;
import orders.OrderRecord;
import orders.OrderStatusListener;
import utils.CommonUtils2;
import utils.ListFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JaltaVioSubscription<T extends FragmentActivity> extends FilterableOrdersActivity<T> {

    /**
     * Message state used for both cancel results and table errors. The finish state below is
     * started only by the processor built with finishOnFailure set to true.
     */
    public final StateDialogSubscription<T>.MessageState cancelHandler = new MessageState();
    public final OrderStatusListener cancelProcessor = new CancelOrderProcessor();
    public final OrderStatusListener cancelAndFinishProcessor = new CancelOrderProcessor(true);
    public final StateDialogSubscription<T>.FinishState refreshState = new FinishState();

    /**
     * Holds the 15 base field ids. Arrays.asList gives a fixed-size list, so getTableColumns
     * copies it before adding optional ids.
     */
    public static final List<Integer> TABLE_COLUMN_IDS = Arrays.asList(new Integer[]{
            MarketField.SIDE,
            MarketField.FIELD_TOTAL_QUANTITY,
            MarketField.FIELD_OPEN_QUANTITY,
            MarketField.FIELD_ORDER_TIF,
            MarketField.FIELD_STATUS,
            MarketField.FIELD_ORDER_INFO,
            MarketField.FIELD_ORDER_DETAILS,
            MarketField.FIELD_LIMIT_PRICE,
            MarketField.FIELD_AUX_PRICE,
            MarketField.ORDER_TYPE,
            MarketField.FIELD_ORDER_REF,

            MarketField.FIELD_SCALE_START,
            MarketField.FIELD_SCALE_END,
            MarketField.FIELD_SCALE_PRICE_ADJUST,
            MarketField.FIELD_SCALE_PROFIT_ADJUST,
    });

    public final ContractJaltaVioModel tableModel;

    public JaltaVioSubscription(ComboContract contractEx, BaseSubscription.SubscriptionKey key) {
        super(key);
        // The column list is read from settings once, here. A settings change does not reach an
        // existing model.
        tableModel = new JaltaVioTableModel(contractEx, getTableColumns(), OrdersLogic.MODE_DEFAULT);
    }

    /**
     * Optional columns go after the base ids, future roll before company name. With both settings
     * on, the list has 15 + 2 = 17 ids.
     */
    public static List<Integer> getTableColumns() {
        final List<Integer> list = new ArrayList<>(JaltaVioSubscription.TABLE_COLUMN_IDS);

        if (TwsPersistentSettings.instance.isFutureRoll()) {
            list.add(MarketField.FIELD_FUTURE_ROLL);
        }

        if (TwsPersistentSettings.instance.isShowCompanyName()) {
            list.add(MarketField.COMPANY_NAME);
        }

        return list;
    }

    @Override
    public void onUnbindSubscription(BaseActivityDelegate activityDelegate) {
        ((OrdersFragment) activityDelegate).unbindTable();
    }

    @Override
    public void onSubscribe() {
        // super.onSubscribe registers the account listener. The model then starts, and a dialog is
        // shown if needed for the current account.
        super.onSubscribe();
        tableModel.onStart();
        showDialogIfNeeded(Control.getInstance().getAccount());
    }

    @Override
    public void onUnsubscribe() {
        super.onUnsubscribe();
        tableModel.onStop();
    }

    @Override
    public void beforeSubscriptionBind(BaseActivityDelegate activityDelegate) {
        ((OrdersFragment) activityDelegate).bindTable();
    }

    public void changeConid(ComboContract contractEx) {
        getLogger().log(".changeConidEx new ConidEx = " + contractEx);
        // The contract is set before reloadData, so the reload uses the new contract.
        tableModel.setContract(contractEx);
        reloadData();
    }

    public Intent m_pendingIntent = null;

    public Intent getPendingIntent() {
        return m_pendingIntent;
    }

    public void setPendingIntent(Intent intent) {
        m_pendingIntent = intent;
    }

    public ContractJaltaVioModel getTableModel() {
        return tableModel;
    }

    public void showOrderDialog(final OrderRecord or) {
        final FragmentActivity activity = (FragmentActivity) activity();

        // Does nothing once the activity is gone or finishing. Otherwise it opens contract details
        // for the order's conidex and security type.
        if (activity != null && !activity.isFinishing()) {
            new ContractDetailsLauncher().dispatchOpen(new ActionProgressState(), activity, or.getConidex(), or.getSecurityType(), null, false, false);
        }
    }

    public class JaltaVioTableModel extends ContractJaltaVioModel {

        public JaltaVioTableModel(ComboContract contractEx, List<Integer> list, int mode) {
            super(contractEx, list, mode);
        }

        @Override
        public long getSeedId() {
            // ORs a fixed mask into the base seed id. createRow passes this value on to the order
            // logic.
            return super.getSeedId() | 0x803908L;
        }

        @Override
        public void showError(String message) {
            // Table errors go through the same message state as cancel results.
            getCancelHandler().showMessage(message);
        }

        @Override
        public ExtendedOrdersLogic createRow(ComboContract contractEx, List<Integer> list, int mode) {
            return new ExtendedOrdersLogic(this, this, contractEx, getSeedId(), list, mode, getTableKey(), getFooterText(), false) {

                public LabelledOrderRow positionCheckItem;
                // A single guard instance lets onPrepareList find and remove it by the same object
                // each time.
                public final EmptyOrderRow guardItem = new EmptyOrderRow();

                public static boolean isCancellable(BaseRow row) {
                    LiveOrderRow orderRow = (LiveOrderRow) row;
                    // Selects unselected order rows whose record has a non-empty paxos symbol.
                    // Every row reaching here is cast to LiveOrderRow.
                    return (!orderRow.isSelected() && CommonUtils2.isNotEmpty(orderRow.getOrderRecord().getPaxosSymbol()));
                }

                private void toggleRow(boolean isChecked) {
                    // Looks up the label row's current index in the model. At -1 the row is
                    // absent, and the toggle does nothing.
                    int idx = JaltaVioTableModel.this.getRows().indexOf(positionCheckItem);
                    if (idx != -1) {
                        if (isChecked) {
                            JaltaVioTableModel.this.selectRow(idx);
                        } else {
                            JaltaVioTableModel.this.deselectRow(idx);
                        }
                    }
                }

                @Override
                public void onListChanged(List<BaseRow> rows) {
                    // The guard row is added only when orders are allowed and the list is not
                    // empty.
                    if (Control.getInstance().getAllowedFeatures().isOrdersAllowed()) {
                        if (!rows.isEmpty()) {
                            rows.add(guardItem);
                        }
                    }
                    List<BaseRow> cancellable = ListFilter.filter(rows, row -> isCancellable(row));
                    if (CommonUtils2.isNotEmpty(cancellable)) {
                        // Only the first matching row's symbol is checked. The label row is added
                        // only when the clarification cache reports that symbol resolved for the
                        // POSITION origin.
                        String paxosSymbol = ((LiveOrderRow) cancellable.get(0)).getOrderRecord().getPaxosSymbol();
                        if (ClarificationCache.getInstance().isResolved(paxosSymbol, BelreLiaOrigin.POSITION)) {
                            // A new label row replaces the reference on each change, and its
                            // checkbox callback goes to toggleRow.
                            positionCheckItem = new LabelledOrderRow(paxosSymbol, this::toggleRow);
                            rows.add(positionCheckItem);
                        }

                    }
                    // The extra rows are added before super.onListChanged, so the base logic
                    // receives them as part of the list.
                    super.onListChanged(rows);
                }

                @Override
                public void onPrepareList(List<BaseRow> rows) {
                    // Removes the rows added in onListChanged before the base logic prepares the
                    // list. Removing the guard when it is absent changes nothing.
                    if (positionCheckItem != null) {
                        rows.remove(positionCheckItem);
                    }
                    rows.remove(guardItem);
                    super.onPrepareList(rows);
                }

                @Override
                public boolean isRowSelectable() {
                    // The table does not select rows directly; selection changes come only from
                    // toggleRow.
                    return false;
                }
            };
        }

        @Override
        public String getName() {
            return "JaltaVioTableModel";
        }
    }

    public OrderStatusListener getCancelAndFinishProcessor() {
        return cancelAndFinishProcessor;
    }

    public OrderStatusListener getCancelProcessor() {
        return cancelProcessor;
    }

    private StateDialogSubscription<T>.MessageState getCancelHandler() {
        return cancelHandler;
    }

    private StateDialogSubscription<T>.FinishState getRefreshState() {
        return refreshState;
    }

    /**
     * A non-empty order id in the response is shown as a message. With no id, finishOnFailure
     * decides whether the refresh finish state starts; otherwise nothing happens.
     */
    public final class CancelOrderProcessor implements OrderStatusListener {
        public final boolean finishOnFailure;

        public CancelOrderProcessor() {
            this(false);
        }

        public CancelOrderProcessor(boolean shouldFinishOnFailure) {
            finishOnFailure = shouldFinishOnFailure;
        }

        @Override
        public void onOrder(OrderErrorResponse parsedResponse) {
            String orderId = parsedResponse.getOrderId();
            if (getLogger().extLogEnabled()) {
                getLogger().debug("CancelOrderProcessor.requestCancelOrder OK: " + orderId +
                        ", failureList=" + parsedResponse.getFailureList());
            }
            if (CommonUtils2.isNotEmpty(orderId)) {
                getCancelHandler().showMessage(orderId);
            } else if (finishOnFailure) {
                getRefreshState().startAction();
            }
        }

        @Override
        public void onError(String error) {
            // Cancel errors are logged and shown through the same message state as successes.
            getLogger().err("CancelOrderProcessor.fail Order cancel failed: " + error);
            getCancelHandler().showMessage(error);
        }
    }

    public boolean applyFilter(NormalizedKey filter, boolean fromUI) {
        getLogger().log("setFilter " + filter);
        // Sets the filter only when it differs from the current one, and returns whether it
        // changed. Unlike the base version, it never reloads.
        if (!CommonUtils2.equalObjects(getFilter(), filter)) {
            setFilter(filter);
            return true;
        }
        return false;
    }

    @Override
    public void onFragmentDestroyed(BaseActivityDelegate activityDelegate) {
        // Clears the model's state before the superclass handles the fragment's destruction.
        tableModel.clearState();
        super.onFragmentDestroyed(activityDelegate);
    }
}
