/*
 * Trades adapter for Impact orders, choosing the row layout by edition. When GFIS is enabled it
 * adds an ImpactPlaceholderItem to the rows before the superclass adds its own. Each override that
 * checks for that placeholder sends it to a separate view type, layout id and single-column
 * layout. Other rows use the superclass. Item ids come from the trade key hash, and sorting is
 * turned off.
 */
package app.trades.impact;

import atws.activity.trades.TradesAdapter;
import atws.activity.trades.TradesFragment;
import atws.activity.trades.TradesTableRow;
import atws.app.R;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.GfisColumn;
import atws.shared.ui.table.Layout2;
import control.AllowedFeatures;
import control.Control;
import app.resources.AndroidResources;
import trade.Trade;

import java.util.List;

/**
 * Trades adapter for Impact order rows.
 */
public class ImpactOrdersAdapter extends TradesAdapter {
    /**
     * A single-column layout holding one GfisColumn, returned only for placeholder rows.
     */
    public final Layout2<TradesTableRow> rowAdapter = new Layout2<>(Layout2.wrapInList(new GfisColumn()));

    public ImpactOrdersAdapter(TradesFragment f) {
        super(f, AllowedFeatures.isPartnerEdition() ? R.layout.impact_hsbc_order_row : R.layout.impact_cd_order_row, BaseLayoutManager.getImpactTradesLayout());
    }

    @Override
    public String getEmptyText() {
        // Shows LOADING until the data model exists and reports its data as loaded, then
        // NO_ITEMS_TO_DISPLAY.
        return AndroidResources.getString(dataModel != null && dataModel.isDataLoaded() ? R.string.NO_ITEMS_TO_DISPLAY : R.string.LOADING);

    }

    /**
     * Adds the GFIS label row when it is enabled.
     */
    @Override
    public void addNotification(List<TradesTableRow> tradesRows, List<Trade> companyNames) {
        if (Control.getInstance().getAllowedFeatures().isGfisEnabled()) {
            // Added to tradesRows before the superclass call runs.
            tradesRows.add(new ImpactPlaceholderItem());
        }
        super.addNotification(tradesRows, companyNames);

    }

    @Override
    public int getRowViewTypeId(TradesTableRow item) {
        if (item instanceof ImpactPlaceholderItem) {
            // Type 2 matches ImpactPlaceholderItem.getRowType, and getViewTypeCount adds one type
            // to make room for it.
            return 2;
        } else {
            return super.getRowViewTypeId(item);
        }
    }

    @Override
    public Layout2<TradesTableRow> getRowLayout(TradesTableRow item) {
        if (item instanceof ImpactPlaceholderItem) {
            return rowAdapter;
        } else {
            return super.getRowLayout(item);
        }
    }

    @Override
    public int getRowLayoutId(TradesTableRow item) {
        if (item instanceof ImpactPlaceholderItem) {
            return R.layout.gfis_row;
        } else {
            return super.getRowLayoutId(item);
        }
    }


    @Override
    public long getItemId(int position) {
        try {
            // Any failure, such as a row with no trade or key, falls back to the superclass id.
            return getVisibleRows().get(position).getTrade().getTradeKey().hashCode();
        } catch (Exception e) {
            // swallow
        }
        return super.getItemId(position);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    @Override
    public boolean isSortingEnabled() {
        return false;
    }

    @Override
    public boolean shouldShowEmptyState() {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from getItemId, which uses the trade key hash when a trade and key are present.
        return true;
    }
}
