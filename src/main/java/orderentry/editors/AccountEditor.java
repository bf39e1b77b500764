/*
 * Account selector that shows the current allocation account as a text field with a pick list. On
 * construction it subscribes an allocation-data listener, which only logs, and picks a default
 * account; run2 resumes the panel and then unsubscribes that listener. Each setOrderRules call
 * rebuilds the choice list from the accounts that OrderEntrySubscription.filterAccounts allows for
 * the new rules. applyOrderParam adopts an order's account only when it can be resolved.
 */
package orderentry.editors;

import account.AllocationAccount;
import account.AllocationDataHolder;
import account.AllocationDataListener;

import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.OrderFieldsBuilder;
import atws.shared.activity.orders.OrderFieldsPanel;
import atws.shared.activity.orders.OrderEntrySubscription;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.activity.orders.oe2.Oe2EditorType;
import atws.shared.util.BaseUIUtil;

import orders.editor.OrderEditorState;

import java.util.ArrayList;
import java.util.List;

import control.Control;

import utils.StringUtils;

import orders.Order;
import orders.OrderRulesResponse;

import utils.CommonUtils2;

public class AccountEditor extends AbstractOrderEditor<OrderParamValueHolder<AllocationAccount>> {

    /**
     * The listener field is initialised before this body runs, so it can be subscribed here.
     * Because force is true, in multi-account setups the default always comes from
     * OrderUtils.findAccountForOrder.
     */
    public AccountEditor(OrderEditorState context, OrderFieldsBuilder<OrderParamValueHolder<AllocationAccount>> builder) {
        super(context, builder);
        allocationsListener.subscribe();
        initDefaultAccount(true);
    }

    public final AllocationDataListener allocationsListener = new AllocationDataListener("ImpactOrderParamAccount") {
        @Override
        public void onAllocationDataChanged() {
            CommonUtils2.logMessage("ImpactOrderParamAccount.notifyAllAllocationsReceived");
        }
    };

    @Override
    public OrderFieldsPanel<OrderParamValueHolder<AllocationAccount>> createBinder(OrderFieldsBuilder<OrderParamValueHolder<AllocationAccount>> builder) {
        return new TextViewEditor<OrderParamValueHolder<AllocationAccount>>(Oe2EditorType.ACCOUNT, this, builder);
    }

    /**
     * Accepts the account as an AllocationAccount object, or resolves any other value by its
     * string form as an id or name; when nothing resolves, the current value stays.
     */
    @Override
    public void applyOrderParam(Order order) {
        Object v = order.getAccount();
        AllocationAccount account = v instanceof AllocationAccount ? (AllocationAccount) v : AllocationDataHolder.findAccountByIdOrName(StringUtils.toStringSafe(v));
        if (account != null) {
            setValue(new OrderParamValueHolder<>(account));
        }
    }

    /**
     * The formatted value uses the display id, while applyValueToView writes the display alias
     * into the panel.
     */
    @Override
    public String formatValue(OrderParamValueHolder<AllocationAccount> holder) {
        AllocationAccount account = holder != null ? holder.getValue() : null;
        return (account != null ? account.getDisplayId() : "");
    }

    /**
     * Starts from the current account and falls back to the Control account. With several
     * accounts, that candidate is kept only when it is non-null and force is false; otherwise
     * findAccountForOrder picks one from the rules and the close-position, close-side and origin
     * flags, and any mismatch is logged. With a single account the editor is enabled, which hides
     * its container. In both cases the chosen account, possibly null, is set as the value.
     */
    public void initDefaultAccount(boolean force) {
        final OrderParamValueHolder<AllocationAccount> _holder = readValue();
        AllocationAccount account = _holder != null ? _holder.getValue(): null;
        Control control = Control.getInstance();
        if (account == null) {
            account = control.getAccount();
        }
        if (!Control.getInstance().getAllocationDataHolder().isSingleAccount()) {
            final OrderRulesResponse rules = getOrderRules();
            AllocationAccount defaultAccount = account != null && !force ? account : OrderUtils.findAccountForOrder(account,
                    rules,
                    getContext().isClosePosition(),
                    getContext().isCloseSide(),
                    getContext().orderOrigin());
            if (!StringUtils.objectsEqual(account, defaultAccount)) {
                CommonUtils2.logWarning(String.format("ImpactOrderParamAccount.postInit: ignoring default account %s since is out of range, selecting %s",
                        account,
                        defaultAccount));
            }
            account = defaultAccount;
        } else {
            setEnabled(true);
        }
        setValue(new OrderParamValueHolder<>(account));
    }

    @Override
    public void applyValueToView(OrderParamValueHolder<AllocationAccount> v) {
        super.applyValueToView(v);
        AllocationAccount account = v != null ? v.getValue(): null;
        ImpactQuantityRow<OrderParamValueHolder<AllocationAccount>> dataHolder = getBinder();
        if (dataHolder != null) {
            dataHolder.setText(account != null ? account.getDisplayAlias() : "");
        }
    }

    /**
     * Container visibility is the inverse of enabled: enabling hides the container, and disabling
     * shows it.
     */
    @Override
    public void setEnabled(boolean allow) {
        super.setEnabled(allow);
        BaseUIUtil.setVisible(getContainer(), !allow);
    }

    @Override
    public void run2() {
        super.run2();
        allocationsListener.unsubscribe();
    }

    /**
     * Wraps each filtered account in its own holder, keeping the filter's order, and replaces the
     * whole list.
     */
    @Override
    public void setOrderRules(OrderRulesResponse rules) {
        super.setOrderRules(rules);
        List<AllocationAccount> accounts = OrderEntrySubscription.filterAccounts(rules);
        List<OrderParamValueHolder<AllocationAccount>> holders = new ArrayList<>();
        for (AllocationAccount account : accounts) {
            holders.add(new OrderParamValueHolder<>(account));
        }
        setHolders(holders);
    }

}
