/*
 * Builds and drives a price-ladder table in which each row has a sell cell, a center cell and a
 * buy cell, filled by AlraFenAdapter from the model. A click on a side cell either cancels that
 * side's orders in the row or opens order entry or modification at the row's price. The
 * constructor wires the scroll view, creates the adapter with this view's data observer, fills the
 * symbol and exchange labels from the host intent, loads the font sizes and measures a header row.
 * That header's height then serves as every row's minimum height. AlraFenDataObserver keeps the
 * table's child views in step with the adapter, and a seek bar picks the font size index, which is
 * persisted and applied to all rows.
 */
package app.alrafen;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ids.ColumnIds;
import app.ids.LayoutIds;
import app.ids.LayoutIds2;
import app.ids.ViewIds;
import app.navigation.AppPlatformHolder;
import app.orderpanel.OrderPanel;
import app.orders.Contract;
import app.resources.AndroidResources;

import atws.shared.activity.alrafen.AlraFenHost;
import atws.shared.activity.alrafen.AlraFenLogic;
import atws.shared.activity.alrafen.AlraFenTable;
import atws.shared.activity.alrafen.AlraFenTableModel;
import atws.shared.orderstrades.OrdersTradesPageType;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OrdersTradesIntentBuilder;

import orders.OrderRulesResponse;
import orders.TimedToken;

import utils.CommonUtils2;
import utils.NumberUtils;

public class AlraFenView {

    public final OrderScreenHost host;

    public AlraFenDataObserver dataObserver;
    public View rootView;
    public AlraFenHost alraFen;
    public AlraFenTable table;
    public ScrollView scrollView;
    public AlraFenAdapter adapter;
    public View headerRow;
    /**
     * Height of the header row as measured in bindRow. It is set in the constructor before any
     * data row is bound, and is reused as every row's minimum height and as the unit for
     * scrollToRow's margins.
     */
    public int measuredRowHeight;
    /**
     * Index into fontSizes; loadFontSizeIndex and the seek bar keep it between 0 and
     * fontSizes.length - 1.
     */
    public int fontSizeIndex = 1;
    public float[] fontSizes;

    /**
     * Key under which each data row's side cells store their row index, read back by the click
     * listener.
     */
    public static final int tagKey = ColumnIds.row_tag;

    public AlraFenView(
            OrderScreenHost host,
            View rootView,
            LayoutInflater layoutInflate,
            AlraFenHost alraFen) {

        this.host = host;
        this.rootView = rootView;
        this.alraFen = alraFen;

        scrollView = (ScrollView) findView(ViewIds.book_trader_scroll);
        table = (AlraFenTable) findView(ViewIds.book_trader_table);
        // Returning false leaves the touch to the scroll view, so scrolling still works. The
        // request id is reset to Long.MAX_VALUE when a finger goes down and to the current time
        // when it lifts.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    getAlraFen(AlraFenView.this).resetRequestId(Long.MAX_VALUE);
                } else if(event.getAction() == MotionEvent.ACTION_UP) {
                    getAlraFen(AlraFenView.this).resetRequestId(System.currentTimeMillis());
                }
                return false;
            }
        });
        // The observer must be registered before data arrives, since AlraFenAdapter routes row
        // refreshes only to the observer registered last.
        dataObserver = createDataObserver();
        adapter = new AlraFenAdapter(host, alraFen.getTableModel());
        adapter.registerDataSetObserver(dataObserver);

        TextView m_symView = (TextView) findView(ViewIds.symbol);
        if (m_symView != null) {
            String sym = BaseUIUtil.getSecurityFromIntent(getIntent());
            m_symView.setText(BaseUIUtil.applyBidi(sym));
            BaseUIUtil.setDescriptionPair(m_symView, m_symView.getText().toString(), "SYMBOL");
        }

        TextView m_exchView = (TextView) findView(ViewIds.exchange);
        String extPosHolder = getIntent().getStringExtra("atws.activity.ext_pos_holder");
        // The exchange label is filled only when the intent carries no ext_pos_holder text; that
        // text goes to its own label below in either case.
        if (m_exchView != null && CommonUtils2.isEmptyText(extPosHolder)) {
            m_exchView.setText(getIntent().getStringExtra("atws.activity.exchange"));
            BaseUIUtil.setDescriptionPair(m_exchView, m_exchView.getText().toString(), "EXCHANGE");
        }

        BaseUIUtil.setTextIfChanged((TextView) findView(ViewIds.ext_pos_holder), extPosHolder);

        // fontSizes has to be loaded before the header row is bound, because bindRow indexes it
        // with fontSizeIndex.
        fontSizes = AndroidResources.getFloatArray(LayoutIds.book_trader_font_sizes);
        fontSizeIndex = loadFontSizeIndex();

        // Binding the header with cacheHeight true measures it and sets measuredRowHeight, which
        // the data rows bound later take as their minimum height.
        headerRow = layoutInflate.inflate(LayoutIds2.book_trader_row, null);
        bindRow(headerRow, null, true);

        setupFontSizeSeekBar();
    }

    public final void setupFontSizeSeekBar() {
        SeekBar bar = (SeekBar) findView(ViewIds.font_size_seek_bar);
        // With max at the last index, every progress value the bar reports is a valid index into
        // fontSizes; four sizes, for example, give progress 0 to 3.
        bar.setMax(fontSizes.length - 1);
        bar.setProgress(fontSizeIndex);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
                fontSizeIndex = progress;
                applyFontSize();
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {}

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {}
        });

        BaseUIUtil.forwardTouchEvents(bar, findView(ViewIds.font_size_start), findView(ViewIds.font_size_end));
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public int loadFontSizeIndex() {
        // Clamps the persisted index into the current array, so a stored 7 with four sizes gives 3
        // and a negative value gives 0.
        return NumberUtils.clamp(
                TwsPersistentSettings.instance.getAlraFenFont(),
                0,
                AndroidResources.getFloatArray(LayoutIds.book_trader_font_sizes).length - 1);
    }

    public final View.OnClickListener clickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Nothing happens when the adapter has no model.
                    AlraFenTableModel btModel = adapter.getAlraFenModel();
                    if (btModel == null) {
                        return;
                    }

                    // Any clicked cell other than buy_cell is treated as the sell side; only the
                    // two side cells get this listener.
                    char side = view.getId() == ViewIds.buy_cell ? 'B' : 'S';
                    AlraFenLogic logic = btModel.getLogic();
                    // The row index comes from the tag that the data observer set through bindRow
                    // when it added the row.
                    int row = (Integer) view.getTag(AlraFenView.tagKey);
                    if (logic.hasRow(row)) {
                        // A click on a side that already has orders in this row cancels them
                        // instead of opening a ticket.
                        if (logic.rowHasOrders(side, row)) {
                            logic.cancelOrdersInRow(side, row);
                        } else {
                            // -1 means the side has no parent order row. Any other index switches
                            // the ticket to modifying that parent order at the clicked row's
                            // price.
                            int parentRowIdx = logic.getParentOrderRowIndex(side);
                            OrderRulesResponse orderRules = logic.getOrderRules();
                            // The click does nothing when there are no order rules or the row
                            // price is empty.
                            if (orderRules != null) {
                                String price = logic.getRowPrice(row);
                                if (CommonUtils2.isNotEmpty(price)) {
                                    String conidExchange = logic.getConidEx();
                                    boolean hasParent = parentRowIdx != -1;
                                    Bundle params = new Bundle();
                                    // Modification carries the parent order id, the clicked price
                                    // as the new price and the parent row's price as the base
                                    // price.
                                    if (hasParent) {
                                        params.putLong("atws.act.order.orderId", logic.getParentOrderId(side, parentRowIdx));
                                        params.putString("atws.activity.alrafen.newPrice", price);
                                        params.putString("atws.activity.alrafen.basePrice", logic.getRowPrice(parentRowIdx));
                                    } else {
                                        // A new order carries the contract from the host intent
                                        // when present, the tool's storage key, the clicked price
                                        // as base price and an Orders tab destination. A missing
                                        // contract is logged and the ticket opens without it.
                                        Intent it = getIntent();
                                        Contract contract = null;
                                        if (it != null) {
                                            contract = it.getParcelableExtra("atws.contractdetails.data");
                                        }
                                        if (contract != null) {
                                            params.putParcelable("atws.contractdetails.data", contract);
                                            params.putString("atws.activity.secType", contract.getSecTypeCode());
                                        } else {
                                            CommonUtils2.logErrorMessage(
                                                    "AlraFenActLogic.m_listItemClick.onClick "
                                                            + "CONTRACT_DETAILS_EXTRAS was not found in intent");
                                        }
                                        params.putString("atws.activity.alrafen.toolId", logic.getStorageKey());
                                        params.putString("atws.activity.alrafen.basePrice", price);
                                        params.putString("atws.activity.orderstrades.destination.tab", OrdersTradesPageType.ORDERS.codeName());
                                        params.putBoolean("open_in_root", false);
                                    }
                                    // Both branches share the side, the conid-exchange and a token
                                    // built from the rules' account id and timestamp.
                                    params.putChar("atws.act.contractdetails.orderSide", side);
                                    params.putString("atws.activity.conidExchange", conidExchange);
                                    params.putParcelable("atws.act.order.orderRules", new TimedToken(
                                            orderRules.getAccountId(), orderRules.getTimestampMillis()));

                                    // The same hasParent choice picks the modify screen or the
                                    // entry screen from the activity router.
                                    Class<? extends Activity> dest = hasParent
                                            ? AppPlatformHolder.getActivityRouter().orderModifyActivity()
                                            : AppPlatformHolder.getActivityRouter().orderEntryActivity();

                                    launchActivity(createIntent(getHost(AlraFenView.this).getActivity(), dest, params));
                                }
                            }
                        }
                    }
                }
            };

    public static AlraFenHost getAlraFen(AlraFenView boksView) {

        return boksView.alraFen;
    }

    public static OrderScreenHost getHost(AlraFenView boksView) {

        return boksView.host;
    }

    public AlraFenDataObserver createDataObserver() {
        return new AlraFenDataObserver();
    }

    public Intent createIntent(
            Activity srcActivity,
            Class<? extends Activity> dstActivity,
            Bundle params) {

        Intent intent = new Intent(srcActivity, dstActivity);
        intent.putExtras(params);
        return intent;
    }

    public View findView(int id) {
        return rootView.findViewById(id);
    }

    public final boolean isStale() {
        return (alraFen.getConid() == 0
                || System.currentTimeMillis() - alraFen.getConid() > 5 * 1000);
    }

    public void launchActivity(Intent intent) {
        host.startActivityRWMode(intent);
    }

    /** Delegates to the adapter to clear its state. */
    public void clearAdapter() {
        adapter.clear();
    }

    public void refreshAdapter() {
        adapter.refresh();
    }

    public Intent getIntent() {
        return host.getIntent();
    }

    /**
     * Opens the Orders page for the current contract as a transparent screen that is not opened at
     * the root. The contract and symbol come from the host intent, and the conid-exchange comes
     * from the model's logic.
     */
    public void openOrdersPage() {
        Activity srcActivity = host.getActivity();
        Intent intent =
                new OrdersTradesIntentBuilder(OrdersTradesPageType.ORDERS)
                        .setContractDetails((Contract) getIntent().getParcelableExtra("atws.contractdetails.data"))
                        .setSymbol(getIntent().getStringExtra("atws.activity.symbol"))
                        .setConidExchange(
                                adapter.getAlraFenModel().getLogic().getConidEx())
                        .setOpenInRoot(false)
                        .setTransparent(true)
                        .buildIntent(srcActivity);

        srcActivity.startActivity(intent);
    }

    /**
     * Acts only when the adapter is active, targetRow lies inside the adapter's rows, that row's
     * panel has no data and isStale returns true; otherwise it returns at once.
     */
    public void scrollToRow(int targetRow) {
        if (!adapter.isActive() || targetRow >= adapter.getCount() || ((OrderPanel) adapter.getAllRows().get(targetRow)).hasData()
                || !isStale()) {
            return;
        }

        // data is stale: force update of the entire table
        dataObserver.onChanged();

        int scrollPos = scrollView.getScrollY();
        int scrollViewHeight = scrollView.getHeight();
        int scrollViewBottom = scrollPos + scrollViewHeight;
        int targetRowTop = table.getChildAt(targetRow).getTop();
        // Offset that centers a row: subtracting (viewport height - row height) / 2 from a row's
        // top puts that row in the middle of the viewport.
        int rowHeight = (scrollViewHeight - measuredRowHeight) / 2;

        // The row counts as off the window when its top is within two rows of the viewport's top
        // or within three rows of its bottom. Example: with a viewport 1000 high, rows 50 high,
        // scroll at 0 and a row top at 2000, the test 2000 > 850 holds, so target is 2000 - 475 =
        // 1525.
        if (targetRowTop < scrollPos + measuredRowHeight * 2
                || targetRowTop > scrollViewBottom - measuredRowHeight * 3) {
            // target row top is off the window
            int target = targetRowTop - rowHeight;
            // Continuing the example, clamping 2000 into -50..1000 gives 1000, which differs from
            // the top. The view first jumps to min(1000, 50) = 50, then smooth-scrolls to 1525,
            // clamped to 0..table height minus viewport height so it stops at either end.
            int makeQueued = NumberUtils.clamp(targetRowTop, scrollPos - measuredRowHeight, scrollViewBottom);
            if (targetRowTop != makeQueued) {
                scrollView.scrollTo(0, Math.min(makeQueued, scrollPos + measuredRowHeight)); // scroll up/down 1 row
            }
            scrollView.smoothScrollTo(0, NumberUtils.clamp(target, 0, table.getHeight() - scrollViewHeight));
        }
    }

    /**
     * Sets the click listener, focus listener and font size on one side cell. The row tag is
     * written only when non-null, so rebinding with a null tag keeps the index set earlier.
     */
    public final void bindCell(View v, Integer tag, int id) {
        FixedColumnTextView tv = (FixedColumnTextView) v.findViewById(id);
        tv.setOnClickListener(getClickListener());
        if (tag != null) {
            tv.setTag(tagKey, tag);
        }
        tv.textSize(fontSizes[fontSizeIndex]);
        tv.setTextSize(fontSizes[fontSizeIndex]);
        tv.setOnFocusChangeListener(focusListener);
    }

    public final View.OnFocusChangeListener focusListener =
            new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining focus on a cell resets the request id to the current time, as a
                    // lifted touch does.
                    if (hasFocus) {
                        getAlraFen(AlraFenView.this).resetRequestId(System.currentTimeMillis());
                    }
                }
            };
    /**
     * Binds both side cells and sizes the center cell, which gets no click listener or tag. With
     * cacheHeight, the row is measured with an AT_MOST spec of 1 in both directions and its
     * measured height becomes measuredRowHeight.
     */
    public void bindRow(View v, Integer tag, boolean cacheHeight) {
        bindCell(v, tag, ViewIds.sell_cell);
        bindCell(v, tag, ViewIds.buy_cell);

        FixedColumnTextView tv = (FixedColumnTextView) v.findViewById(ViewIds.center_cell);
        tv.textSize(fontSizes[fontSizeIndex]);
        tv.setTextSize(fontSizes[fontSizeIndex]);

        if (cacheHeight) {
            int spec = View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.AT_MOST);
            v.measure(spec, spec);
            measuredRowHeight = v.getMeasuredHeight();
        }

        v.setMinimumHeight(measuredRowHeight);
    }

    /**
     * Re-measures the header first, so measuredRowHeight matches the new font before the existing
     * rows are rebound with it. The index is persisted so loadFontSizeIndex restores it later, and
     * rows rebound with a null tag keep their row index.
     */
    public void applyFontSize() {
        bindRow(headerRow, null, true);
        TwsPersistentSettings.instance.setAlraFenFont(fontSizeIndex);
        final int len = table.getChildCount();
        for (int i = 0; i < len; i++) {
            bindRow(table.getChildAt(i), null, false);
        }
        table.invalidate();
    }

    /**
     * Rebuilds or repaints the table's child views from the adapter, and both entry points return
     * at once while the adapter is not active. Layout is suppressed during each pass and lifted in
     * finally, even if getView throws.
     */
    public class AlraFenDataObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            if (!adapter.isActive()) {
                return;
            }

            table.setSuppressLayout(true);
            try {
                int adapterCount = adapter.getCount();
                int tableViewCount = table.getChildCount();

                // shrink
                for (int i = tableViewCount - 1; i >= adapterCount; i--) {
                    table.removeViewAt(i);
                }

                // update the ones that exist
                for (int i = 0; i < adapterCount; i++) {
                    adapter.getView(i, table.getChildAt(i), table);
                }

                // grow
                for (int i = tableViewCount; i < adapterCount; i++) {
                    View v = adapter.getView(i, null, table);
                    Integer idx = new Integer(i);
                    bindRow(v, idx, false);
                    table.addView(v);
                }
            } finally {
                table.setSuppressLayout(false);
            }

            table.invalidate();
        }

        @Override
        public void onInvalidated() {
            // An invalidation is handled as a full change.
            onChanged();
        }

        /**
         * Partial refresh of the given rows.
         *
         * @param updatedRows indexes of the rows to repaint.
         */
        public void refreshRows(int[] updatedRows) {
            // If we are not active, we don't care about updates.
            if (!adapter.isActive()) {
                return;
            }
            table.setSuppressLayout(true);
            try {
                // Each index must name an existing child, whose view is refilled in place.
                for (int i = 0; i < updatedRows.length; i++) {
                    adapter.getView(updatedRows[i], table.getChildAt(updatedRows[i]), table);
                }
            } finally {
                table.setSuppressLayout(false);
            }
            table.invalidate();
        }
    }
}
