/*
 * Shows the contract's live orders in a list section. Its visibility and title counter follow the
 * orders table subscription held by the host's subscription. onContentInflated creates the
 * OrdersTable adapter, makes it the subscription's table model and binds it to the list.
 * updateListener then runs on each table change: it hides the section when there are no rows and
 * refreshes the counter and the activity's order bottom sheet. onShow reinstalls the adapter as
 * table model on return to the screen, and clearListeners removes the listener registered in the
 * constructor.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import atws.app.R;
import atws.shared.persistent.SectionDescriptor;
import atws.shared.util.BaseUIUtil;

import app.contract3.ContractDescription2;

import java.util.List;

import app.jaltavio.ContractJaltaVioModel;
import app.jaltavio.LiveOrderRow;
import app.snapshot.OrdersTable;

import orders.OrderRecord;
import orders.OrderStatusChecker;

/**
 * UI wrapper for Contract Details Orders section.
 */
public class OrdersSectionWrapper extends BaseCdSectionWrapper {
    public ListView listView;
    public TextView counter;
    public OrdersTable adapter;
    /**
     * Registered with the table subscription in the constructor and removed in clearListeners. It
     * passes all adapter rows to the activity's bottom sheet, so it reads the adapter created in
     * onContentInflated.
     */
    public final Runnable updateListener = new Runnable() {
        @Override
        public void run() {
            boolean hasOrders = hasOrders();
            setRootVisible(hasOrders);
            if (hasOrders) {
                updateCounter();
            }
            final Activity activity = getHost().activity();
            if (activity instanceof ContractDetailsActivity2) {
                ((ContractDetailsActivity2)activity).updateOrderBottomSheetIfNeeded(getAdapter(OrdersSectionWrapper.this).getAllRows());
            }
        }
    };

    public OrdersSectionWrapper(ViewGroup parent, SectionHost container, ContractDescription2 contractDetails) {
        super(SectionDescriptor.ORDERS.getId(), parent, container, contractDetails, R.layout.contract_details_2_orders_section,
                SectionDescriptor.ORDERS.getCaptionResId());
        getTableSubscription().addListener(updateListener);
    }

    public static OrdersTable getAdapter(OrdersSectionWrapper wrapper) {
        return wrapper.adapter;
    }

    @Override
    public void onShow() {
        final Activity activity = getHost().activity();
        if (activity instanceof ContractDetailsActivity2) {
            ContractJaltaVioModel tableSubscription = getTableSubscription();

            // On back to screen need to restore adapter
            if (tableSubscription.getCallbacks() != adapter) {
                tableSubscription.setTableModel(adapter);
            }
        }
    }

    /**
     * Counts rows of every type, so the section stays visible as long as the subscription holds
     * any row.
     */
    public boolean hasOrders() {
        return getTableSubscription().getRows().size() > 0;
    }

    public final ContractJaltaVioModel getTableSubscription() {
        return getHost().getSubscription().getOrdersSubscription();
    }

    /**
     * Resizes the list to fit its rows, then writes "open / total" into the title counter. Open
     * counts LiveOrderRow items with an active status; for example, 5 rows with 2 active orders
     * show "2 / 5". Rows of other types count only toward the total. Before initTitle sets the
     * counter, only the resize happens.
     */
    public void updateCounter() {
        BaseUIUtil.updateListHeight(adapter, listView, true);
        if (counter != null) {
            List<?> items = getTableSubscription().getRows();

            int total = items.size();
            int openOrders = 0;

            for (Object item : items) {
                if (item instanceof LiveOrderRow && OrderStatusChecker.isActive(((LiveOrderRow) item).getOrderRecord().getStatus())) {
                    openOrders++;
                }
            }
            counter.setText(openOrders + " / " + total);
        }
    }

    @Override
    public void clearListeners() {
        getTableSubscription().removeListener(updateListener);
        super.clearListeners();
    }

    @Override
    public View initTitle(String caption) {
        View res = super.initTitle(caption);
        ViewGroup titleExtra = (ViewGroup) res.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater.from(res.getContext()).inflate(R.layout.contract_details_orders_section_header, titleExtra);
        counter = (TextView) titleExtra.findViewById(R.id.counter);
        return res;
    }

    @Override
    public void onContentInflated() {
        super.onContentInflated();

        // The adapter, list and counter are set up only inside ContractDetailsActivity2. Under any
        // other host, adapter and listView stay null.
        Activity activity = getHost().activity();
        if (activity instanceof ContractDetailsActivity2) {
            ContractJaltaVioModel tableSubscription = getTableSubscription();
            adapter = new OrdersTable(activity, tableSubscription, (ContractDetailsActivity2)activity);
            tableSubscription.setTableModel(adapter);

            listView = (ListView) getContentContainer().findViewById(R.id.orders_list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new OrderItemClickListener());
            adapter.notifyDataSetChanged();

            ((ContractDetailsActivity2)activity).bindTable(listView, adapter);
            updateCounter();
        }
    }

    @Override
    public void buildContent(Object currentUi) {
    }

    /**
     * Maps a clicked position to its LiveOrderRow through the adapter before checking the order's
     * status.
     */
    public class OrderItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> listView, View item, int pos, long id) {
            LiveOrderRow adapterItem = getAdapter(OrdersSectionWrapper.this).getItem(pos);
            OrderRecord orderRecord = adapterItem.getOrderRecord();
            // The bottom sheet opens only for active orders; clicks on any other order do nothing.
            if (orderRecord != null && OrderStatusChecker.isActive(orderRecord.getStatus())) {
                final Activity activity = getHost().activity();
                if (activity instanceof ContractDetailsActivity2) {
                    ((ContractDetailsActivity2)activity).showOrderBottomSheet(adapterItem);
                }
            }
        }
    }
}
