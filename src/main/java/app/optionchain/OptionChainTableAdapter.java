/*
 * Drives a three-table option chain screen: a left table, a middle strike table that acts as the
 * main list, and a right table. All three tables share one row list loaded from the page model.
 * The constructor sizes the strike column from the screen's smaller dimension, builds one adapter
 * per table, wires swipe listeners that flip pages, and registers itself as the model's listener.
 * Adapters are attached and notified only after showTables runs, and work queued before then
 * through runWhenAnimated waits for that point. Scrolling the main list stores the index in the
 * model and schedules a debounced request for the visible strike ranges. The three lists are
 * realigned to the main list once each one reports idle.
 */
package app.optionchain;

import utils.CommonUtils2;
import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.resources.AndroidResources;
import utils.StringUtils;
import app.text.PerfTimer;
import app.events.ColorResolver;
import app.events.DragPayload;
import app.events.OptionChainHost;
import app.events.OptionChainPage;
import app.contract3.OptionRight;
import chaindata.OptionContract;

import atws.app.R;
import atws.shared.activity.combo.OptionChainRow;
import atws.shared.columnchooser.ColumnBindable;
import atws.shared.columnchooser.ColumnFlag;
import atws.shared.columnchooser.ListItemTapListener;
import atws.shared.columnchooser.WebAppColumn;
import atws.shared.ui.PageFlipper;
import atws.shared.ui.SyncEventRelativeLayout;
import atws.shared.ui.component.HScroll;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.Filter2;
import atws.shared.ui.table.Layout2;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import control.Record;

import utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OptionChainTableAdapter implements DragPayload {
    /**
     * Page model that supplies rows, expiry and the saved scroll index; it also holds this adapter
     * as its listener, which is how ScrollForwarder and restoreScrollPosition reach back here.
     */
    private final OptionChainPage model;
    private OptionChainHost owner;
    private View tableLayout;
    /**
     * Order matters: slot i of this list pairs with slot i of adapters and of isScrolling, and
     * showTables relies on that pairing.
     */
    private ArrayList<ListView> listViews; // components
    /**
     * One shared list: both side adapters and the strike adapter read this same instance, so
     * reloadRows updates all three tables at once.
     */
    private ArrayList<OptionChainRow> rows; // available rows
    private ArrayList<BaseTableAdapter> adapters;
    /**
     * Measured height of the first row, forced onto every cell so the three tables line up row for
     * row; it stays zero until reloadRows measures a row.
     */
    private int rowHeight;
    /**
     * Set true only by showTables; until then notifyDataSetChanged and notifyColumnsChanged skip
     * the adapters, and runWhenAnimated stores its work instead of running it.
     */
    private boolean tablesFaded = false;
    /**
     * Work waiting for showTables; only the latest runnable passed to runWhenAnimated is kept.
     */
    private Runnable r;
    /**
     * Time of the newest scheduleRowRequest call, compared by the delayed runnable to drop stale
     * requests.
     */
    private long lastScroll;
    private ListView mainList;
    private TextView ivLastView;
    private boolean comboMode;

    /**
     * Percentage of the smaller screen dimension given to the strike column.
     */
    public static final int strikeColumnWeight = AndroidResources.getInteger(R.integer.strike_column_weight);
    public static final String ivLabel = AndroidResources.getString(R.string.IV);

    public static PerfTimer perfTracer = new PerfTimer();

    /**
     * Filled only by loadThemeAttrs; getThemeAttr unboxes the stored value, so an id that was not
     * resolved there throws NullPointerException.
     */
    final HashMap<Integer, Integer> themeAttrs = new HashMap<Integer, Integer>();

    /**
     * @param owner       host providing the activity and order submission
     * @param model       the option chain page model object
     * @param table1      left table
     * @param table2      strike table, used as the main list
     * @param table       right table
     * @param layout      page flipper switched by horizontal swipes
     * @param tableLayout layout with everything inside
     */
    public OptionChainTableAdapter(OptionChainHost owner,
                                   OptionChainPage model,
                                   ListView table1,
                                   ListView table2,     // main table
                                   ListView table,
                                   final PageFlipper layout,
                                   SyncEventRelativeLayout tableLayout) {
        // Stores this adapter on the layout so fromLayout can recover it later from the view
        // alone.
        tableLayout.setPayload(this);

        // Must run before any cell is built, because the ColorResolver below reads the cached
        // values.
        loadThemeAttrs(owner.getActivity());

        this.tableLayout = tableLayout;
        ivLastView = (TextView) tableLayout.findViewById(R.id.header_ivLast);
        rows = new ArrayList<OptionChainRow>();
        ColorResolver attrResolver = new ColorResolver() {
            @Override
            public int resolveColor(int id) {
                return getThemeAttr(id);
            }
        };

        DisplayMetrics metrics = BaseUIUtil.getDisplayMetricsForContext(owner.getActivity());
        int screenSize = Math.min(metrics.heightPixels, metrics.widthPixels);
        // Example: a 1080x1920 screen with a weight of 20 gives min 1080, so the strike column is
        // 1080*20/100 = 216 px wide.
        int actualStrikeColumnWidth = (screenSize * strikeColumnWeight) / 100;
        final View strikeColumn = (View) table2.getParent();
        final ViewGroup.LayoutParams layoutParams = strikeColumn.getLayoutParams();
        layoutParams.width = actualStrikeColumnWidth;
        // each side table gets half of the width left over by the strike column
        int hackWidth = (BaseUIUtil.getScreenWidthOrDefault(owner.getActivity()) - actualStrikeColumnWidth) / 2;

        // With a 1080 px screen width and a 216 px strike column, each side adapter targets
        // (1080-216)/2 = 432 px.
        ColumnAdapter adapter = new ColumnAdapter(owner.getActivity(), R.layout.option_chain_cell_container, true, this, rows, attrResolver, hackWidth);
        FixedWidthAdapter strikeAdapter = new FixedWidthAdapter(owner.getActivity(), R.layout.option_chain_cell_container, rows, attrResolver, actualStrikeColumnWidth);
        ColumnAdapter adapter2 = new ColumnAdapter(owner.getActivity(), R.layout.option_chain_cell_container, false, this, rows, attrResolver, hackWidth);
        this.owner = owner;
        this.model = model;
        mainList = table2;
        listViews = new ArrayList<ListView>();
        listViews.add(table1);
        listViews.add(table2);
        listViews.add(table);
        adapters = new ArrayList<BaseTableAdapter>();
        adapters.add(adapter);
        adapters.add(strikeAdapter);
        adapters.add(adapter2);
        // One flag per list view; a slot is true once that list has reported the idle scroll
        // state.
        isScrolling = new boolean[MAGIC_SCROLLERS_COUNT];
        ScrollStateListener scroller = new ScrollStateListener();
        // Only the side tables get this listener here; the main list gets ScrollForwarder later,
        // from startScrollListening.
        table1.setOnScrollListener(scroller);
        table.setOnScrollListener(scroller);

        // Must follow the adapter and list setup, because reloadRows measures a row through
        // adapters.get(0) and listViews.get(0).
        reloadRows();
        // After this call, model.getListener returns this adapter, which ScrollForwarder and
        // restoreScrollPosition depend on.
        model.setListener(this);

        final HScroll leftScroller = (HScroll) tableLayout.findViewById(R.id.left_scroll);
        HScroll.SwipeListener listener = new HScroll.SwipeListener() {
            @Override
            public void onSwipe(boolean isRight) {
                // The left scroller reacts only to leftward swipes; right-to-left layouts reverse
                // the page direction.
                if (!isRight) {
                    if (BaseUIUtil.isRtl()) {
                        layout.showNextPage();
                    } else {
                        layout.showPreviousPage();
                    }
                }
            }
        };
        leftScroller.setHScrollListener(listener);
        final HScroll rightScroller = (HScroll) tableLayout.findViewById(R.id.right_scroll);
        HScroll.SwipeListener listener2 = new HScroll.SwipeListener() {
            @Override
            public void onSwipe(boolean isRight) {
                // The right scroller reacts only to rightward swipes, again reversed for
                // right-to-left layouts.
                if (isRight) {
                    if (BaseUIUtil.isRtl()) {
                        layout.showPreviousPage();
                    } else {
                        layout.showNextPage();
                    }
                }
            }
        };
        rightScroller.setHScrollListener(listener2);
    }

    /**
     * Returns null for a null layout; otherwise it casts the payload set by the constructor.
     */
    public static OptionChainTableAdapter fromLayout(SyncEventRelativeLayout layout) {
        if (layout == null) {
            return null;
        }
        return (OptionChainTableAdapter) layout.getPayload();
    }

    /**
     * Adapter for one side of the chain; isRightSide selects which contract side each cell shows
     * and which header scroller is rebuilt.
     */
    public class ColumnAdapter extends BaseTableAdapter<OptionChainRow> {
        private final boolean isRightSide;
        private final int width;
        private final ColorResolver widthProvider;
        private List<OptionChainRow> rows3;
        private final OptionChainTableAdapter owner;
        private final ColumnFlag columnChooser;

        public ColumnAdapter(Activity context, int cellResource, boolean b, OptionChainTableAdapter owner, List<OptionChainRow> rows, ColorResolver colorProvider, int width) {
            super(context, cellResource, BaseLayoutManager.getOptionChainLayout());
            this.owner = owner;
            rows3 = rows;
            isRightSide = b;
            widthProvider = colorProvider;
            this.width = width;
            // The row filter is created only for layouts that report isPortfolioLike, and it is
            // enabled for the side passed as b; otherwise cells get a null filter.
            boolean supportsTic = getLayout().isPortfolioLike();
            columnChooser = (supportsTic) ? new ColumnFlag().setEnabled(b) : null;
        }

        public OptionChainTableAdapter getOwner() {
            return owner;
        }

        @Override
        public ColumnHolder createCellHolder(TableColumn column, View cellView, boolean indexColumn) {
            // Option chain columns build their own holder; any other column uses the base holder
            // and, if that holder is bindable, gets colors, the row filter and a tap listener.
            if (column instanceof OptionChainColumn) {
                OptionChainColumn oc = (OptionChainColumn) column;
                return oc.createHolder(cellView, isRightSide, widthProvider);
            } else {
                ColumnHolder holder = super.createCellHolder(column, cellView, indexColumn);
                if (holder instanceof ColumnBindable) {
                    ColumnBindable columnBindable = (ColumnBindable) holder;
                    columnBindable.setColorProvider(widthProvider);
                    columnBindable.setRowFilter(columnChooser);
                    // A bindable holder from a non-option-chain column is assumed to come from a
                    // WebAppColumn; any other column type fails this cast.
                    final WebAppColumn webColumn = (WebAppColumn) column;
                    cellView.setOnTouchListener(new ListItemTapListener() {
                        @Override
                        public void onItemTapped(ListView view, int position) {
                            // Taps count only in tables backed by a ColumnAdapter, so the strike
                            // table never submits orders.
                            if (view.getAdapter() instanceof ColumnAdapter) {
                                boolean isCallCell = webColumn.isCall();
                                OptionChainTableAdapter.this.onCellTapped(position, isRightSide, isCallCell);
                            }
                        }
                    });
                }
                return holder;
            }
        }

        @Override
        public void rebuildHeader() {
            View headerView = owner.getHeaderView();
            // The header scroller is looked up by id in the shared table layout and then rebuilt.
            View scroller = headerView.findViewById((isRightSide) ? R.id.left_scroll : R.id.right_scroll);
            setupRowView(scroller);
        }

        @Override
        public List<OptionChainRow> getAllRows() {
            // Returns the outer rows list itself, so changes made in reloadRows are seen here
            // without copying.
            return rows3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (OptionChainProfiler.enabled) {
                perfTracer.start();
            }
            View view = super.getView(position, convertView, parent);
            // Forces the shared measured height so this side stays aligned with the strike table.
            view.getLayoutParams().height = rowHeight;
            if (OptionChainProfiler.enabled) {
                perfTracer.stop();
            }
            return view;
        }

        @Override
        public int calcExpandedWidth(List<TableColumn<OptionChainRow>> columns, ViewGroup parent) {
            // Example: screen 1080, padding 0, no fixed widths, width 432, two columns at weight
            // 15: availableForWeights = 162+162 = 324, so each column gets (432-324)/2 = 54 extra
            // px; at weight 20 each, 432 is not below required and 0 is returned.
            int leftRight = horizontalPadding(parent);
            int available = getScreenWidth(parent.getContext()) - leftRight;
            int required = width - leftRight;
            for (TableColumn column : columns) {
                // Fixed widths come off first, so the weights act as percentages of what remains.
                available = available - column.getFixedWidth();
            }
            int availableForWeights = 0;
            int columnCount = 0;
            for (TableColumn column : columns) {
                availableForWeights = availableForWeights + ((column.getColumnWidth() * available) / 100);
                columnCount++;
            }
            if (required > availableForWeights) {
                return (required - availableForWeights) / columnCount; // divide remaining space among all columns
            }
            return 0;
        }

        @Override
        public void addFillerCell(ViewGroup parent, int totalWidth) {
            // Pads the row out to this side's target width. Example: required 432, totalWidth 400,
            // spacer 8 gives a 40 px spacer; when totalWidth equals required, a spacer is still
            // added if getSpacerWidth is positive.
            if (parent != null) {
                int count = parent.getChildCount();
                int leftRight = horizontalPadding(parent);
                int required = width - leftRight;
                if (totalWidth <= required) {
                    int spacerSize = getSpacerWidth();
                    final int howMuchOverflows = (required - totalWidth) + spacerSize;
                    if (howMuchOverflows > 0) {
                        final View spacer = new View(parent.getContext());
                        parent.addView(spacer);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) spacer.getLayoutParams();
                        params.width = howMuchOverflows;
                        params.height = 10;
                        // The new spacer is placed after a sibling whose id is derived from the
                        // child count taken before the spacer was added.
                        int newid = count + 1862861109 - 1 - 1;
                        params.addRule(RelativeLayout.END_OF, newid);
                    }
                }
            }
        }
    }

    /**
     * Adapter for the strike table, built over the single-column layout from newColumnList and
     * sized to the full strike column width.
     */
    public class FixedWidthAdapter extends BaseTableAdapter<OptionChainRow> {
        private List<OptionChainRow> rows2;
        private final ColorResolver widthProvider;
        private final int width;

        public FixedWidthAdapter(Activity context, int cellResource, List<OptionChainRow> rows, ColorResolver colorProvider, int width) {
            super(context, cellResource, newColumnList());
            rows2 = rows;
            widthProvider = colorProvider;
            this.width = width;
        }

        @Override
        public ColumnHolder createCellHolder(TableColumn column, View cellView, boolean indexColumn) {
            // Every column here is a StrikeColumn, because newColumnList puts only that column in
            // the layout.
            StrikeColumn oc = (StrikeColumn) column;
            return oc.createHolder(cellView, widthProvider);
        }

        @Override
        public void rebuildHeader() {
        }

        @Override
        public List<OptionChainRow> getAllRows() {
            return rows2;
        }

        @Override
        public int calcExpandedWidth(List<TableColumn<OptionChainRow>> columns, ViewGroup parent) {
            int leftRight = horizontalPadding(parent);
            int available = getScreenWidth(parent.getContext()) - leftRight;
            int required = width - leftRight;
            for (TableColumn column : columns) {
                available = available - column.getFixedWidth();
            }
            int availableForWeights = 0;
            int columnCount = 0;
            for (TableColumn column : columns) {
                availableForWeights = availableForWeights + ((column.getColumnWidth() * available) / 100);
                columnCount++;
            }
            if (required > availableForWeights) {
                return (required - availableForWeights) / columnCount;
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (OptionChainProfiler.enabled) {
                perfTracer.start();
            }
            View view = super.getView(position, convertView, parent);
            view.getLayoutParams().height = rowHeight;
            if (OptionChainProfiler.enabled) {
                perfTracer.stop();
            }
            return view;
        }
    }

    /**
     * Installed only on the main list by startScrollListening. Each scroll callback stores the
     * first visible index in the model and reschedules a row request; the 200 ms debounce in
     * scheduleRowRequest collapses bursts into one request.
     */
    public final class ScrollForwarder implements AbsListView.OnScrollListener {
        private final OptionChainPage model;

        public ScrollForwarder(OptionChainPage model) {
            this.model = model;
        }

        public void onScroll(AbsListView view, final int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            model.setIndex(firstVisibleItem);
            DragPayload unit = model.getListener();
            if (unit != null) {
                unit.scheduleRowRequest();
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            DragPayload unit = model.getListener();
            if (unit != null) {
                unit.scheduleRowRequest();
            }
            // The main list also takes part in the all-idle alignment check.
            forwardScrollState(view, scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
    }

    /**
     * Equals the number of list views; forwardScrollState checks slots 0 to 2 directly.
     */
    private static final int MAGIC_SCROLLERS_COUNT = 3;
    private final boolean[] isScrolling;

    /**
     * Records the idle flag for the reporting list, ignoring lists not in listViews. Once all
     * three slots are true, it clears them and moves every list to the main list's first visible
     * position and pixel offset.
     */
    public final void forwardScrollState(AbsListView view, boolean status) {
        // register who's done
        int idx = listViews.indexOf(view);
        if (idx != -1) {
            isScrolling[idx] = status;
        }
        // if all the tables below have stopped then scroll to newly selected position
        if (isScrolling[0] && isScrolling[1] && isScrolling[2]) {
            // reset for the next round
            isScrolling[2] = false;
            isScrolling[1] = false;
            isScrolling[0] = false;
            for (ListView lv : listViews) {
                // The top of the main list's first child gives a partial-row offset, so the lists
                // line up to the pixel, not only by row.
                View first = mainList.getChildAt(0);
                int offset = first.getTop();
                int index = mainList.getFirstVisiblePosition();
                lv.setSelectionFromTop(index, offset);
            }
        }
    }

    public boolean isComboMode() {
        return comboMode;
    }

    public void setComboMode(boolean comboMode) {
        this.comboMode = comboMode;
    }

    public void notifyColumnsChanged() {
        // Before showTables, the adapters are not notified; only the profiler log runs.
        for (BaseTableAdapter adapter : adapters) {
            if (tablesFaded) {
                adapter.notifyChange();
            }
        }
        OptionChainProfiler.logIfEnabled("notifyChange");
    }

    /**
     * position indexes the shared rows; the side picks the contract and the OptionRight, while the
     * call flag comes from the tapped column.
     */
    public void onCellTapped(int position, boolean isRightSide, boolean call) {
        OptionChainRow row = rows.get(position);
        OptionContract contract = row.getSideModel(isRightSide);
        // A contract whose conidEx is blank gets a toast and no order.
        if (!StringUtils.isNotBlank(contract.getConidEx())) {
            // do not allow user to submit order until all conids are resolved
            Context context = tableLayout.getContext();
            if (context != null) {
                Toast.makeText(context, R.string.WAIT_FOR_CONTRACTS, Toast.LENGTH_SHORT).show();
            }
        } else if (owner.submitOrder(contract, OptionRight.fromIsCall(isRightSide), model.getExpiry(), call)) {
            // The tables refresh only when submitOrder reports success.
            notifyDataSetChanged(); // update selection
        }
    }

    /**
     * Used by the side tables: they only report scroll state for alignment and never touch the
     * model index or request rows.
     */
    public final class ScrollStateListener implements AbsListView.OnScrollListener {
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            forwardScrollState(view, scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
    }

    public int getThemeAttr(int themeAttrId) {
        return themeAttrs.get(themeAttrId);
    }

    /**
     * Only outValue.data goes into the map, so one TypedValue can be reused across every call in
     * loadThemeAttrs.
     */
    public final void resolveThemeAttr(Context context, TypedValue outValue, int themeAttrId) {
        context.getTheme().resolveAttribute(themeAttrId, outValue, true);
        themeAttrs.put(themeAttrId, outValue.data);
    }

    /**
     * Loads theme attributes
     */
    public final void loadThemeAttrs(Context context) {
        TypedValue outValue = new TypedValue();
        resolveThemeAttr(context, outValue, R.attr.buy_blue_5);
        resolveThemeAttr(context, outValue, R.attr.common_red_5);
        resolveThemeAttr(context, outValue, R.attr.buy_sell_color);
        resolveThemeAttr(context, outValue, R.attr.primary_text);
        resolveThemeAttr(context, outValue, R.attr.secondary_text);
        resolveThemeAttr(context, outValue, R.attr.buy_blue_100);
        resolveThemeAttr(context, outValue, R.attr.buy_blue_25);
        resolveThemeAttr(context, outValue, R.attr.common_red_100);
        resolveThemeAttr(context, outValue, R.attr.common_red_25);
        resolveThemeAttr(context, outValue, R.attr.combo_builder_negative_button_color);
        resolveThemeAttr(context, outValue, R.attr.table_header_bg);
        resolveThemeAttr(context, outValue, R.attr.in_the_money);
        resolveThemeAttr(context, outValue, R.attr.noSideBackground);
        resolveThemeAttr(context, outValue, R.attr.buySideBackground);
        resolveThemeAttr(context, outValue, R.attr.sellSideBackground);
        resolveThemeAttr(context, outValue, R.attr.positiveThetaBackground);
        resolveThemeAttr(context, outValue, R.attr.buy_color);
        resolveThemeAttr(context, outValue, R.attr.sell_color);
    }

    /**
     * Builds the strike table's layout with exactly one StrikeColumn.
     */
    public static Layout2 newColumnList() {
        List<TableColumn<? extends app.model.BaseRow>> l = new ArrayList<TableColumn<? extends app.model.BaseRow>>();
        l.add(StrikeColumn.create());
        return new Layout2(l);
    }

    /**
     * Linear scan that returns the first matching index, or -1 when no row matches.
     */
    public int indexOfRow(Filter2<OptionChainRow> filter) {
        for (int i = 0; i < rows.size(); i++) {
            if (filter.accept(rows.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public View getHeaderView() {
        return tableLayout;
    }

    @Override
    public void updateFromRecord(final Record record) {
        Activity activity = owner.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String str = record.getImpliedVolatility();
                    if (str != null) {
                        getIvLastView(OptionChainTableAdapter.this).setText(getIvLabel() + ": " + str);
                    } else {
                        getIvLastView(OptionChainTableAdapter.this).setText("");
                    }
                }
            });
        }
    }

    private static String getIvLabel() {
        return ivLabel;
    }

    private static TextView getIvLastView(OptionChainTableAdapter optionChainTableAdapter) {
        return optionChainTableAdapter.ivLastView;
    }

    /**
     * Matches on exact strike strings through StringUtils.equalStrings.
     */
    public final int findRowIndex(final String strike) {
        return indexOfRow(new Filter2<OptionChainRow>() {
            @Override
            public boolean accept(OptionChainRow row) {
                return StringUtils.equalStrings(strike, row.getStrike());
            }
        });
    }

    /**
     * Does nothing when there are no rows. The saved model index wins; when it is -1, the strike
     * string from getUnderlyingSuffix is looked up instead. If neither yields an index, only a row
     * request is scheduled.
     */
    public void restoreScrollPosition() {
        if (rows.size() > 0) {
            int index = model.getIndex();
            if (index == -1) {
                String fromStrike = model.getUnderlyingSuffix();
                if (StringUtils.isNotBlank(fromStrike)) {
                    index = findRowIndex(fromStrike);
                }
            }
            DragPayload unit = model.getListener();
            if (unit != null) {
                // start listening to payload's events
                unit.startScrollListening();
            } else {
                CommonUtils2.logWarning("NO UI - can not startScrollListening on " + model);
            }
            if (index != -1) {
                // this is how scroll position is restored
                for (ListView list : listViews) {
                    // Centers the target row. Example: list height 800, rowHeight 40, index 25
                    // gives 25 - 800/40/2 = 15 at the top.
                    list.setSelectionFromTop(index - (list.getHeight() / rowHeight / 2), 0);
                }
                mainList.post(new Runnable() {
                    public void run() {
                        // request rows once the list has been positioned
                        scheduleRowRequest();
                    }
                });
            } else {
                scheduleRowRequest();
            }
        }
    }

    /**
     * Runs now if the tables are shown; otherwise it stores the runnable, replacing any earlier
     * one, for showTables to run.
     */
    public final void runWhenAnimated(Runnable runnable) {
        if (tablesFaded) {
            r = null;
            runnable.run();
        } else {
            r = runnable;
        }
    }

    public void resetRowStates() {
        for (OptionChainRow row : rows) {
            row.setState(OptionChainRow.STATE.NOT_REQUESTED);
        }
    }

    /**
     * Widens the visible window by two rows on each side, clamped to the adapter's count and the
     * row count. It then requests each run of NOT_REQUESTED rows. Example: visible 5..12 becomes
     * 3..14; if 3-6 are new, 7 is received and 8-14 are new, two requests go out: 3-6 and 8-14.
     */
    public final void requestVisibleRows() {
        int rowCount = rows.size();
        int first = mainList.getFirstVisiblePosition();
        int last = mainList.getLastVisiblePosition();
        // An empty list returns before the adapter is read.
        if (mainList.getCount() == 0) {
            return;
        }
        // a little wider
        first = first - 2; // first row before the 'extended' range we hold
        if (first < 0) {
            first = 0;
        }
        int count = mainList.getAdapter().getCount();
        last = last + 2; // last row after the 'extended' range we hold
        if (last >= count) { // list is 0 indexed
            last = count - 1;
        }
        // find the range that hasn't been retrieved yet
        int rangeBegin = -1;
        int rangeEnd = -1;
        for (int pos = first; pos <= last && pos < rowCount; pos++) {
            OptionChainRow row = rows.get(pos);
            if (row.getState() == OptionChainRow.STATE.NOT_REQUESTED) {
                if (rangeBegin == -1) {
                    rangeBegin = pos;
                }
                // Marked before the request is sent, so a later pass skips rows already in flight.
                row.setState(OptionChainRow.STATE.REQUESTED);
                rangeEnd = pos;
            } else if (rangeBegin != -1) {
                requestRange(rangeBegin, rangeEnd);
                rangeBegin = -1;
                rangeEnd = -1;
            }
        }
        // final range request
        if (rangeBegin != -1) {
            requestRange(rangeBegin, rangeEnd);
        }
    }

    public final void requestRange(int rangeBegin, int rangeEnd) {
        // Sends one strike, or a "first-last" span such as "100-120", as the only item of the
        // list.
        OptionChainRow first = rows.get(rangeBegin);
        String strike;
        if (rangeBegin == rangeEnd) {
            strike = first.getStrike();
        } else {
            OptionChainRow last = rows.get(rangeEnd);
            strike = first.getStrike() + "-" + last.getStrike();
        }
        List<String> array = new ArrayList<String>();
        array.add(strike);
        owner.requestLegDetails(model, array);
    }

    @Override
    public String toString() {
        return "OptionChainTableAdapterTab[m_expiry=" + model.getExpiry() + "]";
    }

    public final OptionChainRow getLastRow() {
        OptionChainRow lastRow = null;
        if (!rows.isEmpty()) {
            lastRow = rows.get(rows.size() - 1);
        }
        return lastRow;
    }

    public void rebuildHeaders() {
        for (BaseTableAdapter adapter : adapters) {
            adapter.rebuildHeader();
        }
    }

    /**
     * A trailing row that is not a valid strike survives the reload and is appended after the
     * model's fresh rows; a valid last row is dropped with the rest.
     */
    public final void reloadRows() {  // populate rows
        // keep the last row only if it is not a valid strike row
        OptionChainRow lastRow = (rows.isEmpty()) ? null : getLastRow();
        if (lastRow != null && !lastRow.isValidStrike()) {
            lastRow = null;
        }
        rows.clear();
        List<OptionChainRow> tempRows = model.getRows();
        rows.addAll(tempRows);
        if (lastRow != null) {
            rows.add(lastRow);
        }
        // setup row height
        if (!rows.isEmpty()) {
            BaseTableAdapter adapter = adapters.get(0);
            // Measures the first row with unspecified specs (0) to get its natural height, which
            // then becomes rowHeight for all three tables.
            View view = adapter.getView(0, null, listViews.get(0));
            view.measure(0, 0);
            rowHeight = view.getMeasuredHeight();
        }
    }

    // ----------------------
    // Scrolling/Witnessing methods follow

    @Override
    public void startScrollListening() {
        // Replaces any listener on the main list, so model index updates begin only after this
        // call.
        ScrollForwarder scrollForwarder = new ScrollForwarder(model);
        mainList.setOnScrollListener(scrollForwarder);
    }

    @Override
    public void clear() { // stops listening to the scrolling
        // Removes the listeners from all three lists, including the side tables'
        // ScrollStateListener, so forwardScrollState stops receiving reports.
        for (ListView listView : listViews) {
            listView.setOnScrollListener(null);
        }
    }

    @Override
    public void scheduleRowRequest() {
        // Debounce: calls at t=0 and t=150 post runnables for 200 and 350; the first sees
        // lastScroll=150 and skips, so only the second requests rows.
        if (!rows.isEmpty()) {
            long now = System.currentTimeMillis();
            lastScroll = now; // token for the delayed request
            mainList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (lastScroll == now) { // only the latest scheduled request proceeds
                        requestVisibleRows();
                    }
                }
            }, 200);    // only request rows after the 'scrolling' has finished
        }
    }

    @Override
    public void onShown() {
        // Shows the tables only the first time, while tablesFaded is still false.
        if (!tablesFaded) {
            showTables();
        }
    }

    @Override
    public void subscribeDisplayedRowsDelayed() { // rows not received yet get requested again
        // REQUESTED rows are reset too, so requests still in flight are sent again.
        for (OptionChainRow row : rows) {
            if (row.getState() != OptionChainRow.STATE.RECEIVED) {
                row.setState(OptionChainRow.STATE.NOT_REQUESTED);
            }
        }
        scheduleRowRequest();
    }

    @Override
    public void onStrikesLoaded() {
        runWhenAnimated(new Runnable() {
            @Override
            public void run() {
                reloadRows();
                notifyColumnsChanged();
                restoreScrollPosition();
            }
        });
    }

    public void onPageHidden() {
    }

    @Override
    public void setMarkerVisible(boolean visible) {
        // ignore
    }

    @Override
    public void notifyDataSetChanged() {
        for (BaseTableAdapter adapter : adapters) {
            if (tablesFaded) {   // only allowed when view pager has faded away
                adapter.notifyDataSetChanged();
            }
        }
        OptionChainProfiler.logIfEnabled("notifyDataSetChanged");
    }

    /**
     * Attaches an adapter only to a list that has none, so repeated calls keep the existing lists.
     */
    public void showTables() {
        for (int i = 0; i < 3; i++) {
            ListView table = listViews.get(i);
            ListAdapter adapter = table.getAdapter();
            if (adapter == null) {
                table.setAdapter(adapters.get(i));
            }
        }
        // Set before the pending runnable runs, so the notify calls inside it reach the adapters.
        tablesFaded = true;
        final Runnable tempR = r;
        r = null;
        if (tempR != null) {
            tempR.run();
        }
        notifyDataSetChanged();
        OptionChainProfiler.logIfEnabled("animationEnded");
    }
}
