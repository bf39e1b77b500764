/*
 * Binds a price header and a market data list inside an app bar to incoming market records.
 * Records reach updateFromRecord through a RecordRouter registered on the option chain view and
 * are posted to the UI thread, where the inherited text updater and the adapter both refresh;
 * applyRecord also formats change and change percent. The app bar's collapse state is mirrored in
 * the expanded flag and sent to every ExpandListener, the chevron among them, and tapping the
 * header or a list item toggles the app bar. A layout listener hides the change fields when they
 * would overlap the ask price.
 */
package atws.shared.ui;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atws.shared.activity.combo.OptionChainView;
import atws.shared.ui.component.Chevron;
import atws.shared.ui.component.ChevronView;
import atws.shared.util.BaseUIUtil;

import app.columnids.FlagSet;
import app.columnids.MarketField;

import com.google.android.material.appbar.AppBarLayout;

import control.Record;

import app.ids.ViewIds;

import java.util.ArrayList;
import java.util.List;

import app.records.RecordRouter;
import app.records.RecordUpdater;

import utils.CommonUtils2;

public class ScrollablePricePanel extends RecordTextUpdater implements RecordUpdater {

    /**
     * Fields every router registered here subscribes to; adapter flags are merged in when present.
     */
    public static final FlagSet DEFAULT_FLAGS = new FlagSet(MarketField.LAST_PRICE, MarketField.BID, MarketField.ASK, MarketField.CHANGE, MarketField.CHANGE_PERCENT);

    public final AppBarLayout appBar;
    public final MarketDataAdapter adapter;
    public final int minHeight;
    public final TextView lastPriceView;
    public final TextView bidPriceView;
    public final TextView askPriceView;
    public final TextView changeView;
    public final TextView changePercentView;
    public final RecyclerView recycler;
    public final ChevronView chevron;
    public final List<ExpandListener> listeners = new ArrayList<>(2);
    /**
     * Starts true and is flipped only by AppBarOffsetListener when the bar reaches or leaves
     * offset 0.
     */
    public boolean expanded = true;


    public ScrollablePricePanel(AppBarLayout appBar, View root, OptionChainView chainView) {
        super(root);
        this.appBar = appBar;

        View header = root.findViewById(ViewIds.price_panel_header);
        lastPriceView = (TextView) header.findViewById(ViewIds.last_price);
        bidPriceView = (TextView) header.findViewById(ViewIds.bid_price);
        askPriceView = (TextView) header.findViewById(ViewIds.ask_price);
        changeView = (TextView) header.findViewById(ViewIds.change);
        changePercentView = (TextView) header.findViewById(ViewIds.change_percent);
        chevron = (ChevronView) header.findViewById(ViewIds.chevron);

        appBar.addOnOffsetChangedListener(new AppBarOffsetListener());
        addListener(new ChevronListener());

        ExpandClickListener expandClickListener = new ExpandClickListener();
        header.setOnClickListener(expandClickListener);

        recycler = (RecyclerView) root.findViewById(ViewIds.market_data_list);
        adapter = new MarketDataAdapter(root.getContext());
        recycler.setAdapter(adapter);

        adapter.setItemClickListener(expandClickListener);
        minHeight = root.getMinimumHeight();

        header.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener());

        // Registers only when the chain view has no row listener yet; otherwise this panel adds no
        // router.
        if (chainView.getRowListener() == null) {
            List<Integer> flags = adapter.getFlags();
            // Empty adapter flags fall back to DEFAULT_FLAGS alone; otherwise both sets are
            // combined.
            FlagSet flagSet = CommonUtils2.isEmptyCollection(flags) ? DEFAULT_FLAGS : new FlagSet(DEFAULT_FLAGS, flags);
            chainView.addRowListener(new RecordRouter(this, flagSet));
        }
    }

    /**
     * Runs on the UI thread after updateFromRecord posts it, feeding the same record to the header
     * views and the list.
     */
    private void refreshFromRecord(Record record) {
        super.updateFromRecord(record);
        adapter.updateFromRecord(record);
    }

    public ScrollState getScrollState() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recycler.getLayoutManager();
        // The saved row is the first fully visible one, which is RecyclerView.NO_POSITION (-1)
        // when none is fully visible.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        return new ScrollState(expanded, position);
    }

    public void restoreScrollState(ScrollState state) {
        // Expanding or collapsing the bar reaches AppBarOffsetListener, which updates the flag and
        // the listeners; the saved row is then aligned to the top.
        appBar.setExpanded(state.expanded);
        LinearLayoutManager layoutManager = (LinearLayoutManager) recycler.getLayoutManager();
        layoutManager.scrollToPositionWithOffset(state.position, 0);
    }

    public void addListener(ExpandListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public final void updatePriceTexts(Record record) {
        // Both values are formatted with the record's snapshot flag.
        CharSequence change = BaseUIUtil.formatPipsPrice(record.getChange(), record.getSnapshotFlag());
        changeView.setText(change);

        CharSequence percent = BaseUIUtil.formatPipsPrice(record.getChangePercent(), record.getSnapshotFlag());
        changePercentView.setText(percent);
    }

    @Override
    public void applyRecord(Record record, int generation) {
        super.applyRecord(record, generation);
        updatePriceTexts(record);
    }

    /**
     * These three overrides give each header text view its role in the inherited updater: change
     * percent as secondary, last price as state, and change as primary.
     */
    @Override
    public List<TextView> getSecondaryViews() {
        return toViewList(changePercentView);
    }

    @Override
    public List<TextView> getStateViews() {
        return toViewList(lastPriceView);
    }

    @Override
    public List<TextView> getPrimaryViews() {
        return toViewList(changeView);
    }

    @Override
    public void updateFromRecord(final Record record) {
        // Posts to a header view so the refresh runs on that view's UI thread, whatever thread
        // delivers the record.
        lastPriceView.post(() -> refreshFromRecord(record));
    }

    @Override
    public String getTagName() {
        return "ScrollablePricePanelViewModel";
    }


    public interface ExpandListener {
        void onExpandChanged(ScrollablePricePanel panel, boolean expanded);
    }

    public static class ScrollState {
        public final boolean expanded;
        public final int position;

        public ScrollState(boolean expanded, int position) {
            this.expanded = expanded;
            this.position = position;
        }
    }

    public class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {
        @Override
        public void onOffsetChanged(AppBarLayout layout, int verticalOffset) {
            // An offset of 0 means fully expanded; listeners hear only real transitions, so
            // offsets of -10 then -20 while already collapsed cause no calls.
            if (expanded != (verticalOffset == 0)) {
                expanded = !expanded;
                for (ExpandListener listener : listeners) {
                    listener.onExpandChanged(ScrollablePricePanel.this, expanded);
                }
            }
        }
    }

    public class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            // If the change text starts to the left of where the ask price ends, the two overlap,
            // so both change fields are hidden; otherwise both are shown.
            if (changeView.getLeft() < askPriceView.getRight()) {
                changeView.setVisibility(View.GONE);
                changePercentView.setVisibility(View.GONE);
            } else {
                changeView.setVisibility(View.VISIBLE);
                changePercentView.setVisibility(View.VISIBLE);
            }
        }
    }

    public class ChevronListener implements ExpandListener {
        @Override
        public void onExpandChanged(ScrollablePricePanel recyclerViewModel, boolean expanded) {
            chevron.setDirection(expanded ? Chevron.Direction.UP : Chevron.Direction.DOWN);
        }
    }

    public class ExpandClickListener implements View.OnClickListener, SelectableAdapter.OnItemClickListener<Integer> {

        public final void toggleExpanded() {
            // Toggles the app bar rather than the flag; the flag follows when the offset listener
            // sees the new offset.
            appBar.setExpanded(!expanded);
        }

        @Override
        public void onItemClick(SelectableAdapter adapter, Integer id, View view) {
            toggleExpanded();
        }

        @Override
        public void onClick(View v) {
            toggleExpanded();
        }
    }
}
