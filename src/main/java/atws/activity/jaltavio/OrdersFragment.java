/*
 * Shows live orders in a list backed by a JaltaVioSubscription, whose ContractJaltaVioModel wraps
 * an OrdersLogic and is paired with a JaltaVioTableModel adapter built in onViewCreatedGuarded. On
 * each resume, column and filter settings from the adapter's layout are pushed into the logic, and
 * a pending column change triggers one reload. Cancelling one order goes from the context menu, to
 * a pending intent on the subscription, to confirm dialog 12, to cancelOrder, to a RoRw upgrade,
 * and ends in handleRoRwUpgradeIntent. Cancel-all starts from a config menu item, passes RW dialog
 * 31 or 134, may show a manual cancel time dialog, and then calls Control.cancelOrder. m_adapter
 * exists only after onViewCreatedGuarded, and m_pendingCancelOrder is kept across recreation so a
 * restored dialog still targets the right order.
 */
package atws.activity.jaltavio;

import utils.CommonUtils2;
import account.AllocationAccount;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseActivity;
import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.futuredelivery.DeliveryIntentActivity;
import atws.app.R;
import atws.impact.app.eventtrader.EventTraderOrderBottomSheetDialog;
import atws.impact.transactionhistory.UnsupportedOrderBottomSheetFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.activity.orders.ManualCancelTimeDialog;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.Layout2;
import atws.shared.ui.table.TableAdapter2;
import atws.shared.util.BaseUIUtil;
import atws.ui.table.TableListFragment;

import common.BaseUtils;
import app.resources.AndroidResources;
import app.contract3.ComboContract;
import app.contract3.SecType;
import app.jaltavio.ContractJaltaVioModel;
import app.jaltavio.LiveOrderRow;
import app.jaltavio.JaltaVioTableModel;
import app.jaltavio.columns.JaltaVioSubscription;
import app.jaltavio.columns.OrdersBundleUtils;

import control.AllowedFeatures;
import control.Control;

import logic.ExtendedOrdersLogic;
import logic.NormalizedKey;
import logic.OrdersLogic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import orders.OrderErrorResponse;
import orders.OrderRecord;
import orders.OrderStatusChecker;
import orders.OrdersStatusFilter;


/**
 * Supplies page config items (cancel all, manage columns, pending-only toggle) as a
 * ConfigMenuHost; the subscription it works with owns the table model and the cancel processors.
 */
public class OrdersFragment extends TableListFragment<JaltaVioSubscription<? extends Activity>> implements ConfigMenuHost {

    /**
     * Written into the RoRw upgrade bundle by cancelOrder and read back in
     * handleRoRwUpgradeIntent, so both sides must use the same key.
     */
    public static final String ACCOUNT_ALLOCATION_ID = "account_allocation_id";
    /**
     * Paired with ACCOUNT_ALLOCATION_ID in the same upgrade bundle; a missing value is read back
     * as Long.MIN_VALUE.
     */
    public static final String ORDER_ID = "order_id";
    /**
     * Bundle key for m_pendingCancelOrder, so a recreated single-order manual cancel dialog can
     * rebuild its runnable for the same order.
     */
    private static final String PENDING_CANCEL_ORDER = "pendingCancelOrder";
    /**
     * Fragment tags for the three manual cancel time dialogs; onViewCreatedGuarded finds restored
     * dialogs by these tags and reattaches their runnables, which are not restored with the
     * dialog.
     */
    private static final String MANUAL_CANCEL_TIME_TAG = "manualCancelTime";
    private static final String MANUAL_CANCEL_ALL_TIME_TAG = "manualCancelAllTime";
    private static final String MANUAL_CANCEL_ALL_ORDER_TIME_TAG = "manualCancelAllOrderTime";
    /**
     * Written in onSaveInstanceGuarded only when the arguments carry a non-empty symbol.
     */
    private static final String SYMBOL_FILTER = "SYMBOL_FILTER";
    private static final String ACTIVITY_STORED = "ACTIVITY_STORED";
    /**
     * Set through columnsChanged; onResumeGuarded clears it and reloads the subscription data
     * once.
     */
    private boolean m_columnsChanged;
    /**
     * Null until onViewCreatedGuarded runs, so resume, context menu, click handling and the
     * cancel-all helpers depend on the view having been created.
     */
    private JaltaVioTableModel m_adapter;

    /**
     * Order id waiting for a manual cancel time; set when that dialog is shown and cleared by its
     * runnable after the cancel is sent.
     */
    private Long m_pendingCancelOrder;

    /**
     * Confirm action of RW dialog 134. It collects the accounts of cancellable rows; if there are
     * none, or none is selectable, it cancels at once with no manual time. Example: rows from two
     * accounts, neither selectable, lead to cancelAllOrderInt(null).
     */
    private final Runnable m_cancelAllCallback = () -> {
        Set<AllocationAccount> allOrdersAccountList = getAllOrdersAccountList();

        if (allOrdersAccountList.isEmpty() || !hasManualOrderCancelTimeAccount(allOrdersAccountList)) {
            cancelAllOrderInt(null);
        } else {
            showManualCancelAllOrderTimeDialog();
        }
    };

    @Override
    public String loggerName() {
        return "OrdersFragment";
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    /**
     * True when the arguments scope the page to one conid-exchange. This changes the config items,
     * forces the NONE status filter and picks dialog 31 over 134.
     */
    public boolean isSearchByConIdEx() {
        return OrdersBundleUtils.hasConidExchange(getArguments());
    }

    /**
     * Called once from onViewCreatedGuarded; the result is also registered back into the contract
     * model, so both sides refer to the same adapter.
     */
    public JaltaVioTableModel createAdapter(ContractJaltaVioModel contractModel) {
        return new JaltaVioTableModel(this, contractModel);
    }

    @Override
    public TableAdapter2<LiveOrderRow> adapter() {
        return m_adapter;
    }

    @Override
    public int listId() {
        return R.id.live_orders_list;
    }

    @Override
    public JaltaVioSubscription<?> createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... arguments) {
        Bundle bundle = getArguments();
        // With no arguments or an empty conid-exchange the subscription gets a null contract;
        // otherwise it is limited to that ComboContract.
        String conidEx = bundle != null ? bundle.getString("atws.activity.conidExchange") : null;
        ComboContract contract = BaseUtils.isNotEmpty(conidEx) ? new ComboContract(conidEx) : null;
        return new JaltaVioSubscription<>(contract, subscriptionKey);
    }

    @Override
    public void onResumeGuarded() {
        // pass the table columns and the layout columns to the orders logic
        List<Integer> wholeColumns = new ArrayList<>();
        // The filter id list starts from the subscription's fixed table columns and then appends
        // the layout's pinned indexes. Example: fixed [1, 2] plus pinned [5] gives [1, 2, 5]. The
        // mask holds only the layout column indexes.
        List<Integer> pinnedColumns = new ArrayList<>(JaltaVioSubscription.getTableColumns());

        List<Integer> pinnedIndexes = m_adapter.getLayout().getPinnedIndexes();
        if (!CommonUtils2.isEmptyCollection(pinnedIndexes)) {
            pinnedColumns.addAll(pinnedIndexes);
        }
        List<Integer> columnIndexes = m_adapter.getLayout().getColumnIndexes();
        if (!CommonUtils2.isEmptyCollection(columnIndexes)) {
            wholeColumns.addAll(columnIndexes);
        }

        // The cast requires the table model's logic to be an ExtendedOrdersLogic, otherwise a
        // ClassCastException is thrown.
        OrdersLogic logic = (ExtendedOrdersLogic) ((JaltaVioSubscription) getOrCreateSubscription()).getTableModel().getModel();
        logic.replaceFilterIds(pinnedColumns);
        logic.setFilterMask(wholeColumns);

        super.onResumeGuarded();

        // The flag is cleared before the reload, so one columns change causes at most one reload.
        if (m_columnsChanged) {
            m_columnsChanged = false;
            ((JaltaVioSubscription) getOrCreateSubscription()).reloadData();
        }

        // Refreshes the adapter after any reload so the list shows the current rows and columns.
        m_adapter.refresh();
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        // Hides the table header when the layout contains one; the null check covers layouts
        // without it.
        View header = findViewById(R.id.table_header_wrapper);
        if (header != null) {
            header.setVisibility(View.GONE);
        }

        final ContractJaltaVioModel adapter = ((JaltaVioSubscription) getOrCreateSubscription()).getTableModel();
        final ListView list = getList();

        // Links both ways: the contract model keeps this table model, and the list displays it.
        m_adapter = createAdapter(adapter);
        adapter.setTableModel(m_adapter);
        list.setNestedScrollingEnabled(true);
        list.setAdapter(m_adapter);
        list.setOnItemClickListener(m_listItemClick);
        BaseUIUtil.setupEmptyView(view.findViewById(R.id.empty_list_view_text), list, m_adapter);
        // Applies the status filter from the persisted setting without calling subscribe.
        onShowAllSwitch(false);
        // Needed for onCreateContextMenu to be called on long press of a row.
        registerForContextMenu(list);

        // set width for empty text view placeholder
        View emptyView = view.findViewById(R.id.empty_list_view_text);
        if (emptyView != null) {
            ViewGroup.LayoutParams layoutParams = emptyView.getLayoutParams();
            // Sets the placeholder's width to the screen width from BaseUIUtil, or its default.
            layoutParams.width = BaseUIUtil.getScreenWidthOrDefault(getActivity());
        }
        // reattach listeners to dialogs restored after recreation
        ManualCancelTimeDialog dialog = (ManualCancelTimeDialog) getChildFragmentManager().findFragmentByTag(MANUAL_CANCEL_TIME_TAG);
        // Only the single-order dialog needs the saved state, because its runnable must capture
        // the order id that was waiting when the fragment was destroyed.
        if (dialog != null && savedInstanceState != null) {
            m_pendingCancelOrder = savedInstanceState.getLong(PENDING_CANCEL_ORDER);
            setCancelTimeDialogListener(dialog, createManualCancelRunnable(dialog, m_pendingCancelOrder));
        }

        // The cancel-all dialogs need no saved id; the runnable reads the chosen time from the
        // dialog itself.
        dialog = (ManualCancelTimeDialog) getChildFragmentManager().findFragmentByTag(MANUAL_CANCEL_ALL_TIME_TAG);
        if (dialog != null) {
            setCancelTimeDialogListener(dialog, createManualCancelAllRunnable(dialog));
        }

        dialog = (ManualCancelTimeDialog) getChildFragmentManager().findFragmentByTag(MANUAL_CANCEL_ALL_ORDER_TIME_TAG);
        if (dialog != null) {
            setCancelTimeDialogListener(dialog, createManualCancelAllOrderRunnable(dialog));
        }
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        // A null or empty symbol is not saved.
        String symbol = symbol();
        if (BaseUtils.isNotEmpty(symbol)) {
            outState.putString(SYMBOL_FILTER, symbol);
        }
        outState.putBoolean(ACTIVITY_STORED, true);
        // Saved only while a single-order manual cancel is waiting, matching the restore in
        // onViewCreatedGuarded.
        if (m_pendingCancelOrder != null) {
            outState.putLong(PENDING_CANCEL_ORDER, m_pendingCancelOrder);
        }
        super.onSaveInstanceGuarded(outState);
    }

    @Override
    public Dialog onCreateDialog(final int id, Bundle args, final Activity activity) {
        // Dialog 31 is requested by the cancel-all item when the page is scoped to a contract. Its
        // confirm cancels through cancelAllInt, either at once or after a manual cancel time
        // dialog.
        if (id == 31) {
            return BaseUIUtil.createDialogRunnable(() -> {
                Set<AllocationAccount> allOrdersAccountList = getAllOrdersAccountList();

                if (allOrdersAccountList.isEmpty() || !hasManualOrderCancelTimeAccount(allOrdersAccountList)) {
                    cancelAllInt(null);
                } else {
                    showManualCancelAllTimeDialog();
                }
            }, activity);
        } else if (id == 134) {
            // Dialog 134 is the unscoped cancel-all confirm and runs m_cancelAllCallback.
            return BaseUIUtil.createDialogRunnable(m_cancelAllCallback, activity);
        } else if (id == 12) {
            // Dialog 12 confirms a single cancel. Yes runs cancelOrder; No clears the pending
            // intent and removes the managed dialog, so the next showDialog(12) builds a new one.
            return BaseUIUtil.createDialogWithDefaults(
                    activity,
                    AndroidResources.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER),
                    R.string.YES,
                    R.string.NO,
                    this::cancelOrder,
                    () -> {
                        final JaltaVioSubscription subscription = (JaltaVioSubscription) getSubscription();
                        if (subscription != null) {
                            subscription.setPendingIntent(null);
                        }
                        activity.removeDialog(12);
                    });
        }
        return super.onCreateDialog(id, args, activity);
    }

    @Override
    public RoRwSwitchLogic createRoRwSwitchLogic() {
        return new RoRwSwitchLogic(this) {
            @Override
            public boolean handleRoRwUpgradeIntent(final Activity activity, final Intent upgradeIntent) {
                // Upgrades the base logic already handles are not treated as cancel requests.
                if (super.handleRoRwUpgradeIntent(activity, upgradeIntent)) {
                    return true;
                }

                Long orderId = upgradeIntent.getLongExtra(ORDER_ID, Long.MIN_VALUE);
                String accNumber = upgradeIntent.getStringExtra(ACCOUNT_ALLOCATION_ID);

                // A selectable account first asks for a manual cancel time; any other account
                // cancels at once with a null time.
                if (AllocationAccount.isSelectableByName(accNumber)) {
                    showManualCancelTimeDialog(orderId);
                } else {
                    cancelOrderInt(orderId, null);
                }
                // Any upgrade not handled by the base logic is consumed here as a cancel request.
                return true;
            }

            @Override
            public String getName() {
                return "OrdersFragment.RoRwSwitchLogic";
            }
        };
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The cast assumes the menu comes from the adapter view registered in
        // onViewCreatedGuarded.
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        super.onCreateContextMenu(menu, view, menuInfo);

        int position = adapterMenuInfo.position;
        final List<LiveOrderRow> rows = m_adapter.getAllRows();
        // Rows may change between the long press and menu creation, so a position past the end
        // gives no row and no cancel item.
        LiveOrderRow row = rows.size() > position ? rows.get(position) : null;
        OrderRecord order = row != null ? row.getOrderRecord() : null;
        // The cancel item is added only for cancellable statuses. Its intent carries the order id
        // and account that cancelOrder reads back later.
        if (order != null && OrderStatusChecker.isCancellable(order.getOrderStatusSymbol())) {
            MenuItem cancel = menu.add(0, 0, 0, AndroidResources.getString(R.string.CANCEL_ORDER));
            Intent intent = new Intent();
            intent.putExtra("atws.act.order.orderId", row.orderId());
            intent.putExtra("atws.act.order.account", row.getAccount());
            cancel.setIntent(intent);
        }
    }

    /**
     * Returns the list's selected item, or null with an error log when the list view is not found.
     */
    private Object getSelectedOrder() {
        final ListView list = (ListView) findViewById(R.id.live_orders_list);
        if (list != null) {
            return list.getSelectedItem();
        } else {
            logger().err("OrdersFragment.OrdersFragment can't find orders list");
        }
        return null;
    }

    /**
     * Looks only at the list's selected item; anything that is not a LiveOrderRow gives a null
     * status to isCancellable.
     */
    private boolean allowOrderCancellation() {
        OrderRecord order = null;
        Object row = getSelectedOrder();
        if (row instanceof LiveOrderRow) {
            order = ((LiveOrderRow) row).getOrderRecord();
        }
        String orderStatusSymbol = order != null ? order.getOrderStatusSymbol() : null;
        return OrderStatusChecker.isCancellable(orderStatusSymbol);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Matches the cancel item by its title rather than by id. The intent is parked on the
        // subscription until dialog 12 is answered, and the item is reported as handled even when
        // activity or subscription is null.
        if (BaseUtils.equalObjects(item.getTitle(), AndroidResources.getString(R.string.CANCEL_ORDER))) {
            Activity activity = getActivity();
            JaltaVioSubscription subscription = (JaltaVioSubscription) getSubscription();
            if (activity != null && subscription != null) {
                subscription.setPendingIntent(item.getIntent());
                activity.showDialog(12);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void cancelOrder() {
        final JaltaVioSubscription subscription = (JaltaVioSubscription) getSubscription();

        if (subscription == null) {
            return;
        }
        Intent intent = subscription.getPendingIntent();
        // The pending intent is cleared before use, so one confirmation cannot trigger a second
        // cancel.
        subscription.setPendingIntent(null);
        Bundle extras = intent != null ? intent.getExtras() : null;
        // retrieve order id, if we don't have it, than we cannot cancel order
        Long orderId = extras != null ? extras.getLong("atws.act.order.orderId") : null;

        if (orderId != null) {
            final OrdersLogic ordersLogic = (ExtendedOrdersLogic) subscription.getTableModel().getModel();
            int index = ordersLogic != null ? ordersLogic.findIndex(orderId) : -1;

            // The order must still be in the logic. The request then passes through the RoRw
            // upgrade and finishes in handleRoRwUpgradeIntent; otherwise a toast says the order
            // was not found.
            if (index >= 0) {
                String accNumber = extras.getString("atws.act.order.account");
                Bundle bundle = new Bundle();
                bundle.putLong(ORDER_ID, orderId);
                bundle.putString(ACCOUNT_ALLOCATION_ID, accNumber);
                roRwSwitchLogic().sendRoRwUpgrade(bundle);
            } else {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // inform the user that it's not possible to cancel order as order cannot be found
                    Toast.makeText(activity, R.string.ORDER_NEEDS_TO_BE_CANCELLED_NOT_FOUND, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void onColumnsConfigure() {
        Layout2 pageLayout = BaseLayoutManager.getOrdersLayout();
        // Opens the column chooser for the orders layout and expects a result back.
        WebAppColumnsChooserActivity.startActivityForResult(requireActivity(), pageLayout);
    }

    public void onOrdersTypeToggle() {
        TwsPersistentSettings s = TwsPersistentSettings.instance;
        // Flips the persisted show-all flag, then reapplies the status filter and resubscribes.
        s.setShowAllOrders(!s.isShowAllOrders());
        onShowAllSwitch(true);
    }

    /**
     * Returns true at the first selectable account; an empty collection gives false.
     */
    private boolean hasManualOrderCancelTimeAccount(Collection<AllocationAccount> accounts) {
        for (AllocationAccount account : accounts) {
            if (account.isSelectable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A set removes duplicate accounts, and rows whose account cannot be found are skipped.
     * Example: cancellable rows in accounts A, A and B give {A, B}.
     */
    private Set<AllocationAccount> getAllOrdersAccountList() {
        Set<AllocationAccount> accounts = new HashSet<>();

        for (LiveOrderRow livOrder : m_adapter.getAllRows()) {
            OrderRecord order = livOrder != null ? livOrder.getOrderRecord() : null;
            String orderStatusSymbol = order != null ? order.getOrderStatusSymbol() : null;

            if (order != null && OrderStatusChecker.isCancellable(orderStatusSymbol)) {

                AllocationAccount acc = AllocationAccount.findAccount(livOrder.getAccount());
                if (acc != null) {
                    accounts.add(acc);
                }
            }
        }
        return accounts;
    }

    /**
     * The dialog value is read when the runnable runs, not when it is created; the pending id is
     * cleared after the cancel is sent.
     */
    private Runnable createManualCancelRunnable(final ManualCancelTimeDialog dlg, final Long orderId) {
        return () -> {
            cancelOrderInt(orderId, dlg.getValuesInMilliSeconds());
            m_pendingCancelOrder = null;
        };
    }

    private Runnable createManualCancelAllRunnable(final ManualCancelTimeDialog dlg) {
        return () -> cancelAllInt(dlg.getValuesInMilliSeconds());
    }

    private Runnable createManualCancelAllOrderRunnable(final ManualCancelTimeDialog dlg) {
        return () -> cancelAllOrderInt(dlg.getValuesInMilliSeconds());
    }

    /**
     * Used for new dialogs and for restored ones alike, so both get the same listener and initial
     * arguments.
     */
    private void setCancelTimeDialogListener(ManualCancelTimeDialog dlg, Runnable runnable) {
        dlg.setOnAlertDialogFragmentListener(ManualCancelTimeDialog.createOnAlertDialogFragmentListener(runnable, null, null));
        dlg.setInitialArguments();
    }

    private void showManualCancelTimeDialog(Long orderId) {
        ManualCancelTimeDialog dialog = new ManualCancelTimeDialog();
        // Set before the dialog is shown, so a state save while it is open stores the id.
        m_pendingCancelOrder = orderId;
        setCancelTimeDialogListener(dialog, createManualCancelRunnable(dialog, orderId));
        dialog.show(getChildFragmentManager(), MANUAL_CANCEL_TIME_TAG);
    }

    private void showManualCancelAllTimeDialog() {
        ManualCancelTimeDialog dialog = new ManualCancelTimeDialog();
        setCancelTimeDialogListener(dialog, createManualCancelAllRunnable(dialog));
        dialog.show(getChildFragmentManager(), MANUAL_CANCEL_ALL_TIME_TAG);
    }

    private void showManualCancelAllOrderTimeDialog() {
        ManualCancelTimeDialog dialog = new ManualCancelTimeDialog();
        setCancelTimeDialogListener(dialog, createManualCancelAllOrderRunnable(dialog));
        dialog.show(getChildFragmentManager(), MANUAL_CANCEL_ALL_ORDER_TIME_TAG);
    }

    private void cancelOrderInt(Long orderId, Long valuesInMilliSeconds) {
        // Single cancel: no account and no contract, only the order id and the optional manual
        // time in milliseconds.
        Control.getInstance().cancelOrder(OrderErrorResponse.create(null, orderId, null, valuesInMilliSeconds), ((JaltaVioSubscription) getOrCreateSubscription()).getCancelProcessor());
    }

    /**
     * Cancels all orders of the current account for the table's contract, using the
     * cancel-and-finish processor; nothing is sent when there is no current account.
     */
    private void cancelAllInt(Long valuesInMilliSeconds) {
        AllocationAccount account = Control.getInstance().getAccount();
        if (account != null) {
            OrderErrorResponse response = OrderErrorResponse.create(account.getDisplayId(), null, m_adapter.getContractModel().getContract(), valuesInMilliSeconds);
            Control.getInstance().cancelOrder(response, ((JaltaVioSubscription) getOrCreateSubscription()).getCancelAndFinishProcessor());
        }
    }

    /**
     * Cancels by the current account's allocation id with order id -1L and no contract, using the
     * plain cancel processor.
     */
    private void cancelAllOrderInt(Long valuesInMilliSeconds) {
        AllocationAccount account = Control.getInstance().getAccount();
        if (account != null) {
            Control.getInstance().cancelOrder(OrderErrorResponse.create(account.getAllocationId(), -1L, null, valuesInMilliSeconds), ((JaltaVioSubscription) getOrCreateSubscription()).getCancelProcessor());
        }
    }

    private String symbol() {
        Bundle bundle = getArguments();
        return bundle != null ? bundle.getString("atws.activity.symbol") : null;
    }

    /**
     * Builds the red-tinted cancel-all action, created disabled. When run, a null logic does
     * nothing. If isAllSupported holds, it shows RW dialog 31 when scoped to a contract, otherwise
     * 134; if not, a toast says there are no live orders to cancel.
     */
    public void addCancelAllOrdersConfigItem(List<PageConfigContext<?>> list) {
        PageConfigContext<Void> pageConfigContext = new PageConfigContext<>(
                AndroidResources.getString(R.string.CANCEL_ALL_ORDERS),
                PageConfigContext.PageConfigType.ACTION,
                () -> {
                    ContractJaltaVioModel adapter = ((JaltaVioSubscription) getOrCreateSubscription()).getTableModel();
                    OrdersLogic logic = adapter.getModel();
                    if (logic == null) {
                        return;
                    }
                    if (logic.isAllSupported()) {
                        if (isSearchByConIdEx() && adapter.getContract() != null) {
                            roRwSwitchLogic().showRwDialog(31);
                        } else {
                            roRwSwitchLogic().showRwDialog(134);
                        }
                    } else {
                        Context context = getContext();
                        if (context != null) {
                            Toast.makeText(context, AndroidResources.getString(R.string.NO_LIVE_ORDERS_TO_CANCEL), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                null,
                "CancelAllOrders",
                R.drawable.ic_cancel_red);
        pageConfigContext.setEnabled(false);
        pageConfigContext.setBadge(R.attr.fg_red_100);
        pageConfigContext.setTintColor(R.attr.fg_red_100);
        list.add(pageConfigContext);
    }

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        ArrayList<PageConfigContext<?>> rv = new ArrayList<>();

        // Contract-scoped pages get only cancel-all and manage columns. Other pages get cancel-all
        // unless a local search text is set, then manage columns, a separator and the pending-only
        // check box.
        if (isSearchByConIdEx()) {
            addCancelAllOrdersConfigItem(rv);
            rv.add(new PageConfigContext<>(
                    AndroidResources.getString(R.string.MANAGE_COLUMNS),
                    PageConfigContext.PageConfigType.ACTION,
                    this::onColumnsConfigure,
                    null,
                    "Columns"));

        } else {
            if (!OrdersBundleUtils.hasLocalSearchText(getArguments())) {
                addCancelAllOrdersConfigItem(rv);
            }

            // Manage Columns
            rv.add(new PageConfigContext<>(
                    AndroidResources.getString(R.string.MANAGE_COLUMNS),
                    PageConfigContext.PageConfigType.ACTION,
                    this::onColumnsConfigure,
                    null,
                    "Columns"));

            // Settings section
            rv.add(new PageConfigContext<>(
                    PageConfigContext.PageConfigType.SEPARATOR));

            // The check box is checked when the current status filter does not show all orders,
            // and toggling it calls onOrdersTypeToggle.
            rv.add(new PageConfigContext<>(
                    AndroidResources.getString(R.string.ONLY_SHOW_PENDING),
                    PageConfigContext.PageConfigType.CHECK_BOX,
                    this::onOrdersTypeToggle,
                    !OrdersStatusFilter.showAll(((JaltaVioSubscription) getOrCreateSubscription()).getTableModel().getModel().getStatusFilter()),
                    "OnlyShowPending"));
        }
        return rv;
    }

    /**
     * Ignores clicks on rows that are already selected, and logs clicks whose position is past the
     * adapter's current count.
     */
    private final AdapterView.OnItemClickListener m_listItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View listRowView, int position, long id) {
            if (m_adapter.getCount() > position) {
                LiveOrderRow item = (LiveOrderRow) m_adapter.getItem(position);
                if (!item.isSelected()) {
                    onItemClickInternal(listRowView, item);
                }
            } else {
                logger().err(".m_listItemClick.onItemClick Adapter size changed since click event");
            }
        }
    };

    /**
     * Needs a conid-exchange and a BaseActivity, otherwise it logs and shows a toast. Active
     * orders go, in this order, to the event trader sheet (Impact mutual fund buy leg), the
     * unsupported sheet (Impact, non-tradable type), the delivery intent screen (no side), or
     * order edit. The last two start through the RoRw switch. Inactive orders open the
     * subscription's order dialog.
     */
    public void onItemClickInternal(View listRowView, LiveOrderRow row) {
        final OrderRecord order = row.getOrderRecord();
        final String conidExch = order != null ? order.getConidex() : null;
        final FragmentActivity activity = getActivity();
        if (conidExch != null && (activity instanceof BaseActivity)) {
            if (OrderStatusChecker.isActive(order.getOrderStatusSymbol())) {
                SecType secType = SecType.fromCode(order.getSecurityType());

                if (AllowedFeatures.isImpact() && order.isMfundBuyLeg()) {
                    EventTraderOrderBottomSheetDialog.newInstance(order).show(getParentFragmentManager());
                } else if (AllowedFeatures.isImpact() && !SecType.isInTradableTypes(secType)) {
                    UnsupportedOrderBottomSheetFragment.newInstance(order).show(getParentFragmentManager());
                } else if (order.hasNoSide()) {
                    Bundle extras = new Bundle();
                    extras.putString("atws.activity.conidExchange", order.getConidex());
                    Intent intent = BaseUIUtil.createIntentWithExtras(getContext(), DeliveryIntentActivity.class, extras);
                    roRwSwitchLogic().startRoRwSwitch(intent);
                } else {
                    Intent intent = BaseOrderEditFragment.getStartIntent(activity, order, null, null);
                    roRwSwitchLogic().startRoRwSwitch(intent);
                }
            } else {
                ((JaltaVioSubscription) getSubscription()).showOrderDialog(order);
            }
        } else {
            logger().err(".m_listItemClick.onItemClick Click on order without conidExch: " + row.getOrderRecord() + " activity: " + activity);
            Toast.makeText(activity, AndroidResources.getString(R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the fragment machinery attaches the view.
        return inflater.inflate(R.layout.live_orders_adv, null);
    }

    public boolean filter(NormalizedKey filter, boolean confirm) {
        // Delegates to the subscription; the boolean comes from its applyFilter.
        return ((JaltaVioSubscription) getOrCreateSubscription()).applyFilter(filter, confirm);
    }

    /**
     * Pushes the subscription's filter text into the logic and resubscribes; a null filter clears
     * the text.
     */
    public void onFilter() {
        final JaltaVioSubscription subscription = (JaltaVioSubscription) getOrCreateSubscription();
        ExtendedOrdersLogic logic = (ExtendedOrdersLogic) subscription.getTableModel().getModel();
        if (logic != null) {
            NormalizedKey filter = subscription.getFilter();
            logic.setFilterText(filter != null ? filter.getValue() : null);
            logic.subscribe();
        } else {
            logger().err(".onFilter can't filter. Logic component was not found");
        }
    }

    public NormalizedKey filter() {
        return ((JaltaVioSubscription) getOrCreateSubscription()).getFilter();
    }

    /**
     * The given value is stored as is and acted on at the next resume.
     */
    public void columnsChanged(boolean false_value) {
        m_columnsChanged = false_value;
    }

    public void onShowAllSwitch(boolean callSubscribe) {
        final ContractJaltaVioModel m = ((JaltaVioSubscription) getOrCreateSubscription()).getTableModel();
        OrdersLogic logic = m.getModel();
        // ALL only when the page is not scoped to a contract and the persisted setting shows all
        // orders; every other case uses NONE.
        logic.setStatusFilter((!isSearchByConIdEx() && TwsPersistentSettings.instance.isShowAllOrders()) ? OrdersStatusFilter.ALL : OrdersStatusFilter.NONE);
        if (callSubscribe) {
            logic.subscribe();
        }
    }

    public void changeConidEx(ComboContract contract) {
        ((JaltaVioSubscription) getOrCreateSubscription()).changeConid(contract);
    }
}
