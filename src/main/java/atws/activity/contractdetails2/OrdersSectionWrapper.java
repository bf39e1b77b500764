package atws.activity.contractdetails2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.orders.OrderStatusRules;
import atws.shared.persistent.SectionDescriptor;
import atws.shared.util.BaseUIUtil;

import app.contract3.ContractDescription2;

import java.util.List;

import orderrows.OrderRowItem;
import orders.OrderRecord;
import orders.OrderStatusChecker;
import ordersui.OrdersAdapter;
import orderstable.OrderRow;
import orderstable.OrdersTableSubscription;
import utils.RowItem;

/**
 * UI wrapper for Contract Details Orders section.
 */
public class OrdersSectionWrapper extends BaseCdSectionWrapper {
    public ListView listView;
    public TextView counter;
    public OrdersAdapter adapter;
    /**
     * Runs on every change to the orders table. It hides the section when there are no orders and
     * keeps the activity's bottom sheet in step with the adapter.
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
                ((ContractDetailsActivity2)activity).updateOrderBottomSheetIfNeeded(getAdapter(OrdersSectionWrapper.this).getOrders());
            }
        }
    };

    public OrdersSectionWrapper(ViewGroup parent, SectionHost container, ContractDescription2 contractDetails) {
        super(SectionDescriptor.ORDERS.getId(), parent, container, contractDetails, R.layout.contract_details_2_orders_section,
                SectionDescriptor.ORDERS.getCaptionResId());
        // Registered at construction and removed in clearListeners, so the two calls must stay
        // paired.
        getTableSubscription().addListener(updateListener);
    }

    public static OrdersAdapter getAdapter(OrdersSectionWrapper wrapper) {
        return wrapper.adapter;
    }

    /**
     * The subscription may hold another screen's adapter after navigation, so ours is restored
     * when the section is shown again.
     */
    @Override
    public void onShow() {
        final Activity activity = getHost().activity();
        if (activity instanceof ContractDetailsActivity2) {
            OrdersTableSubscription tableSubscription = getTableSubscription();

            // On back to screen need to restore adapter
            if (tableSubscription.getAdapter() != adapter) {
                tableSubscription.setAdapter(adapter);
            }
        }
    }

    public boolean hasOrders() {
        return getTableSubscription().getItems().size() > 0;
    }

    public final OrdersTableSubscription getTableSubscription() {
        return getHost().getSubscription().getOrdersSubscription();
    }

    /**
     * The list height is resized to fit all rows because the list sits inside a scrolling screen.
     * The counter shows active orders over all items; for example, "2 / 5" means 2 active orders
     * out of 5.
     */
    public void updateCounter() {
        BaseUIUtil.updateListHeight(adapter, listView, true);
        if (counter != null) {
            List<RowItem> items = getTableSubscription().getItems();

            int total = items.size();
            int openOrders = 0;

            for (RowItem item : items) {
                // Only order rows with an active status are counted; other row kinds count toward
                // the total only.
                if (item instanceof OrderRowItem && OrderStatusChecker.isActive(((OrderRowItem) item).getOrderRecord().getStatus())) {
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

    /**
     * The adapter, list and click listener are created only when the host is
     * ContractDetailsActivity2; with any other host they stay null.
     */
    @Override
    public void onContentInflated() {
        super.onContentInflated();

        Activity activity = getHost().activity();
        if (activity instanceof ContractDetailsActivity2) {
            OrdersTableSubscription tableSubscription = getTableSubscription();
            adapter = new OrdersAdapter(activity, tableSubscription, (ContractDetailsActivity2)activity);
            tableSubscription.setAdapter(adapter);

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

    public class OrderItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> listView, View item, int pos, long id) {
            OrderRow adapterItem = getAdapter(OrdersSectionWrapper.this).getItem(pos);
            OrderRecord orderRecord = adapterItem.getOrderRecord();
            // The bottom sheet opens only for orders whose status skips the cost report; clicks on
            // any other order do nothing.
            if (orderRecord != null && OrderStatusRules.shouldSkipCostReport(orderRecord.getStatus())) {
                final Activity activity = getHost().activity();
                if (activity instanceof ContractDetailsActivity2) {
                    ((ContractDetailsActivity2)activity).showOrderBottomSheet(adapterItem);
                }
            }
        }
    }
}
