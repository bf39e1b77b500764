/*
 * Provides the orders table for a contract detail screen, built on a ContractJaltaVioModel over
 * the contract of the given record. The constructor creates that model with a fixed column list
 * and a specific status filter, then registers itself with SubscriptionManager. Subscribing starts
 * the model if it is not loaded and listens to TorviTecManager. Each loaded-investments event
 * posts a row rebuild and a data-changed notice. Binding and unbinding attach or detach the table
 * of a BaseContractDetailsOrdersFragment, but only when that fragment already has an adapter.
 */
package atws.impact.contractdetails3.sections;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import atws.activity.base.BaseActivityDelegate;
import atws.activity.contractdetails.ContractDetailsModel;
import atws.activity.contractdetails.TorviTecRows;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.activity.orders.ContractOrdersFragment;
import atws.shared.torvitec.RecurringInvListener;
import atws.shared.torvitec.TorviTecManager;

import app.columnids.MarketField;

import app.contract3.ComboContract;

import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.jaltavio.ContractJaltaVioModel;

import logic.ExtendedOrdersLogic;

import orders.OrdersStatusFilter;

import app.platform.SubscriptionManager;

import app.resources.AndroidResources;

public class ContractDetailsOrderSubscription extends StateDialogSubscription<Activity> {
    /**
     * Arrays.asList yields a fixed-size list shared by every instance; the constructor hands the
     * model a copy.
     */
    public static final List<Integer> ORDER_FIELDS = Arrays.asList(MarketField.SYMBOL, MarketField.CONTRACT_DESCRIPTION,
            MarketField.SEC_TYPE, MarketField.EXCHANGE, MarketField.EXPIRY, MarketField.STRIKE, MarketField.CURRENCY,
            MarketField.CONID_EXCHANGE);

    public final ContractJaltaVioModel ordersSubscription;
    public final RecurringInvListener orderListener = new RecurringInvListener() {
        // Assumes the model is an ExtendedOrdersLogic, which createRow's return type provides; a
        // different model would throw ClassCastException here.
        private void refreshRows() {
            ((ExtendedOrdersLogic) ordersSubscription.getModel()).updateRows(ordersSubscription.getRows());
            ordersSubscription.fireDataChanged();
        }

        @Override
        public void onInvestmentsLoaded() {
            // Rows are rebuilt through the model's own post, so the update and fireDataChanged run
            // together as one queued step.
            ordersSubscription.post(this::refreshRows);
        }
    };

    public ContractDetailsOrderSubscription(BaseSubscription.SubscriptionKey key, Record record, ContractDetailsModel model) {
        super(key);
        // The ArrayList copy lets the model change its column list without touching the static
        // ORDER_FIELDS.
        ordersSubscription = createOrdersSubscription(record, new ArrayList<>(ORDER_FIELDS), model);
        ordersSubscription.getModel().setStatusFilter(OrdersStatusFilter.buildSpecificFilter());
        SubscriptionManager.setSubscription(this);
    }

    @Override
    public void onUnbindSubscription(BaseActivityDelegate activityDelegate) {
        Fragment fragment = activityDelegate.getFragment();
        // instanceof is also false for a null fragment, so unbinding a delegate without one only
        // runs the superclass step.
        if (fragment instanceof BaseContractDetailsOrdersFragment) {
            ContractOrdersFragment contractOrdersFragment = (BaseContractDetailsOrdersFragment) fragment;
            if (contractOrdersFragment.adapter() != null) {
                // The table is detached before super.onUnbindSubscription runs.
                contractOrdersFragment.unbindTable();
            }
        }
        super.onUnbindSubscription(activityDelegate);
    }

    @Override
    public void onSubscribe() {
        // The isLoaded check keeps a repeated subscribe from starting the model twice.
        if (!ordersSubscription.isLoaded()) {
            ordersSubscription.onStart();
        }
        TorviTecManager.getInstance().addListener(orderListener);
    }

    @Override
    public void onUnsubscribe() {
        // Stops the model only if it is loaded, matching the guard in onSubscribe.
        if (ordersSubscription.isLoaded()) {
            ordersSubscription.onStop();
        }
        // The listener is always removed, even when the model was not loaded, so no
        // loaded-investments event reaches an unsubscribed instance.
        TorviTecManager.getInstance().removeListener(orderListener);
    }

    @Override
    public void beforeSubscriptionBind(BaseActivityDelegate activityDelegate) {
        super.beforeSubscriptionBind(activityDelegate);
        Fragment fragment = activityDelegate.getFragment();
        if (fragment instanceof BaseContractDetailsOrdersFragment) {
            ContractOrdersFragment contractOrdersFragment = (BaseContractDetailsOrdersFragment) fragment;
            if (contractOrdersFragment.adapter() != null) {
                contractOrdersFragment.bindTable();
            }
        }
    }

    @Override
    public String loggerName() {
        return "ContractDetailsOrderSubscription";
    }

    public ContractJaltaVioModel createOrdersSubscription(Record record, List<Integer> orderFields, ContractDetailsModel model) {
        return new ContractJaltaVioModel(record.getContract(), orderFields) {
            @Override
            public String getEmptyText() {
                return AndroidResources.getString(R.string.NO_ORDERS);
            }

            @Override
            public long getSeedId() {
                // ORs a fixed bit mask into the parent seed id; bits that are already set stay
                // set.
                return super.getSeedId() | (long) 25165824;
            }

            @Override
            public ExtendedOrdersLogic createRow(ComboContract comboContract, List<Integer> orderFields, int seedId) {
                // Passes both this model's adjusted seed id and the seedId argument, together with
                // the ContractDetailsModel captured from the enclosing method.
                return new TorviTecRows(this, this, comboContract, getSeedId(), orderFields, seedId, getTableKey(), getFooterText(), model);
            }

            @Override
            public String getTag() {
                return "ContractDetailsOrderSubscription.ContractJaltaVioTableModel";
            }

            @Override
            public String getFooterText() {
                return "cd";
            }
        };
    }

    /**
     * Returns the same model as getOrdersModel.
     */
    public ContractJaltaVioModel ordersSubscription() {
        return ordersSubscription;
    }

    public ContractJaltaVioModel getOrdersModel() {
        return ordersSubscription;
    }

    @Override
    public void onFragmentDestroyed(BaseActivityDelegate activityDelegate) {
        // The model state is cleared before the superclass handles the destroyed fragment.
        ordersSubscription.clearState();
        super.onFragmentDestroyed(activityDelegate);
    }
}
