/*
 * Drives the portfolio table: it builds the PortfolioTableModel selection from persisted sort
 * settings, attaches a portfolio subscription as that model's page listener, and maps each row to
 * a view type that picks the layout and holder that render it. The constructor reuses the
 * context's existing subscription or asks the subclass to create one; it calls getModel, so by
 * then the selection must already be a PortfolioTableModel. PortfolioRowFactory turns row updates
 * and model changes into adapter notifications and re-applies the filter text after each row
 * click, while SectionRowHolder adds a sort pill whose actions subclasses supply.
 */
package atws.activity.portfolio;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.portfolio.PortfolioTableModel.PortfolioRow;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.KeyParamHolder;
import atws.shared.app.BaseClient;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.ExpandLogic;
import atws.shared.ui.table.ExpanderRowData;
import atws.shared.ui.table.FixedColumnTableModelAdapter;
import atws.shared.ui.table.Layout2;
import atws.shared.ui.table.QuoteRowHolder;
import atws.shared.ui.table.RowSelection;
import atws.shared.util.BaseUIUtil;

import app.contract3.ComboContract;

import control.AllowedFeatures;

import portfoliodata.ItemInfo;

import app.model.BaseRow;

import partitions.FxConversionViewHolder;

import app.resources.AndroidResources;

import app.sorting.SortingModel;

import java.util.List;

import uportfolio.PortfolioSortHelper;
import uportfolio.UPortfolioType;

public abstract class PortfolioAdapter2 extends PortfolioViewportTable<PortfolioRow>  {

    /**
     * Read once when the class loads, so a later change of the IMPACT flag does not change it;
     * onCreateViewHolder inflates it for view type 14.
     */
    public static final int cashRowLayout = AllowedFeatures.isImpact() ? R.layout.impact_portfolio_cash_row : R.layout.portfolio_cash_row;
    /**
     * Static, so it applies to every adapter: when true, getRowsToShow returns 1 instead of the
     * context's viewport row count, and that count sizes the model built in createRowSelection.
     */
    public static boolean singleRow;

    /** Sort orders offered by the sort header: the direction the rows are sorted in. */
    public static final int SORT_ASCENDING = 1;
    public static final int SORT_DESCENDING = -1;


    /**
     * The portfolio type comes from the FX-portfolio setting, and the row and header layouts come
     * from the IMPACT flag.
     */
    public PortfolioAdapter2(PortfolioTableContext context, PortfolioTableModel portfolioTableModel) {
        super(
                context,
                TwsPersistentSettings.instance.isFxPortfolio() ? UPortfolioType.COMMON_FOREX : UPortfolioType.COMMON,
                portfolioTableModel,
                AllowedFeatures.isImpact() ? R.layout.impact_portfolio_row : R.layout.portfolio_position_row,
                -1,
                AllowedFeatures.isImpact() ? R.layout.impact_table_header_row : R.layout.portfolio_table_header_row,
                getPortfolioLayout());

        // An existing subscription held by the context is reused; only when there is none is the
        // subclass asked to build one for the model and a fresh subscription key.
        PortfolioSubscription createdSubscription = context.getBasePortfolioSubscription();
        if (null == createdSubscription) {
            createdSubscription = createBasePortfolioSubscription(getModel(), context.createSubscriptionKey());
        }
        setSubscription(createdSubscription);
        // The subscription becomes the model's page listener, so the model's page events go to it.
        getModel().setPageListener(createdSubscription);
        setHasStableIds(true);
        applySortFromSettings();
    }

    /** Whether the row at the position can be selected; every row can, unless a subclass says not. */
    public boolean isPositionSelectable(int position) {
        return true;
    }

    public static Layout2 getPortfolioLayout() {
        return BaseLayoutManager.getPortfolioLayout();
    }

    /**
     * Example: with singleRow false and a viewport of 12 rows this returns 12; with singleRow true
     * it returns 1 whatever the viewport.
     */
    public static int getRowsToShow(PortfolioTableContext context) {
        if (singleRow) {
            return 1;
        }
        return context.getViewportRowsCount();
    }

    @Override
    public Layout2<PortfolioRow> getSectionForType(int viewType) {
        // View type 14 gets the cash row section from BaseLayoutManager, called with false; every
        // other type uses the parent's section.
        switch (viewType) {
            case 14: // cash row
                return BaseLayoutManager.getCashRowLayout(false);
            default:
                return super.getSectionForType(viewType);
        }
    }

    @Override
    public int getRowPadding() {
        return AllowedFeatures.isImpact() ? AndroidResources.getDimensionPixels(R.dimen.general_gap) : super.getRowPadding();
    }

    @Override
    public RowSelection createRowSelection(FixedColumnTableModelAdapter table) {
        // Builds the model from settings: portfolio type from BaseClient, sort column, direction
        // and abs flag from TwsPersistentSettings, and row count from getRowsToShow. It starts at
        // position 0 with no saved scroll position or offset. The table passed in must be a
        // PortfolioAdapter2, or the cast fails.
        PortfolioTableContext context = getTableContext();
        return new PortfolioTableModel(
                (PortfolioAdapter2) table,
                BaseClient.getPortfolioType(),
                PortfolioSortHelper.fromSetting(TwsPersistentSettings.instance.getPortfolioSorting()),
                TwsPersistentSettings.instance.isPortfolioSortingAscending(),
                TwsPersistentSettings.instance.isPortfolioSortingAbs(),
                getRowsToShow(context),
                0,
                null,
                null
        );
    }

    @Override
    public int getLeftOffset() {
        return AllowedFeatures.isImpact() ? AndroidResources.getDimensionPixels(R.dimen.general_gap) : super.getLeftOffset();
    }

    @Override
    public ExpandLogic<PortfolioRow, ComboContract, ItemInfo> createExpandLogic() {
        return new PortfolioRowFactory();
    }

    @Override
    public void onReload() {
        super.onReload();
        getModel().reloadController();
    }

    @Override
    public SortingModel<PortfolioRow> createSortModel(Context context) {
        return new SortingModel<>(context, this, false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types come from getDefaultViewType: 14 for header rows, 15 for tradable rows and 18
        // for subscribable ones. Under IMPACT, type 14 gets a data row holder with the cash row
        // section; otherwise it gets a plain row holder on the same layout. Types 15 and 18 share
        // the header layout and differ only in the FAQ text and its title string.
        switch (viewType) {
            case 14: { // cash row
                if (AllowedFeatures.isImpact()) {
                    return createDataRowHolder(inflateView(cashRowLayout, parent) , getSectionForType(viewType), viewType);
                } else {
                    return createRowHolder(parent, viewType, cashRowLayout);
                }
            }
            case 15: { // header with currency conversion FAQ
                return createRowHolderWithFaq(parent, viewType, R.layout.portfolio_header_row, true, getHeaderFaqText(), R.string.CONVERT_CURRENCY_FAQ_HEADER);
            }
            case 18: { // header without FAQ
                return createRowHolderWithFaq(parent, viewType, R.layout.portfolio_header_row, true, null, 0);
            }
            default: {
                return super.onCreateViewHolder(parent, viewType);
            }
        }
    }

    @Override
    public int getDefaultViewType(PortfolioRow rowObject) {
        // The checks run in this order and the first match wins, so a header that is also tradable
        // gets type 14. Rows that match none fall back to 3 under IMPACT and to 4 otherwise, and
        // PortfolioRowFactory gives type 4 a legs label.
        if (rowObject.isHeader()) {
            return 14;
        }
        if (rowObject.isTradable()) {
            return 15;
        }
        if (rowObject.isSubscribable()) {
            return 18;
        }
        if (rowObject.isEnabled()) {
            return 13;
        }
        return AllowedFeatures.isImpact() ? 3 : 4;
    }

    public final PortfolioTableContext getTableContext() {
        return (PortfolioTableContext)getAdapter();
    }

    /**
     * Assumes the selection is a PortfolioTableModel, the type that createRowSelection builds; any
     * other selection makes the cast fail.
     */
    public PortfolioTableModel getModel() {
        return (PortfolioTableModel) getSelection();
    }

    public void reloadModel() {
        getModel().enableSelection();
    }

    /** The symbol text the positions are filtered by; empty or null shows every position. */
    public String filter;

    public String getFilter() {
        return filter;
    }

    public abstract String getHeaderFaqText();

    public abstract PortfolioSubscription createBasePortfolioSubscription(PortfolioTableModel model, BaseSubscription.SubscriptionKey subscriptionKey);

    /**
     * Header row with a sort pill: the pill shows the sort label, a click toggles the sort and a
     * long click offers the sort orders. The pill shows only while sorting is enabled.
     */
    public abstract class SectionRowHolder extends RowHolder {
        public final View sortPill;
        public final TextView sortText;

        /**
         * Listeners are attached only when the layout has a sortPill view, and both of them check
         * isSortEnabled when the event fires rather than when they are attached.
         */
        public SectionRowHolder(View view, Layout2<PortfolioRow> sectionLayout, int width) {
            super(view, sectionLayout, width);
            sortPill = view.findViewById(R.id.sortPill);
            sortText = (TextView) view.findViewById(R.id.tvSortText);
            if (sortPill != null) {
                sortPill.setOnClickListener(v -> {
                    if (isSortEnabled()) {
                        onSortHeaderClick();
                    }
                });
                sortPill.setOnLongClickListener(v -> {
                    // Returning false while sorting is off leaves the long click unconsumed.
                    if (!isSortEnabled()) {
                        return false;
                    }
                    showSortOrders(v);
                    return true;
                });
            }
        }

        private void showSortOrders(View anchor) {
            // The menu item ids are SORT_ASCENDING (1) and SORT_DESCENDING (-1), so the clicked
            // item's id is passed straight to onSortOrderSelected as the sort order.
            PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
            popup.getMenu().add(Menu.NONE, SORT_ASCENDING, Menu.NONE, R.string.sortedAscending);
            popup.getMenu().add(Menu.NONE, SORT_DESCENDING, Menu.NONE, R.string.sortedDescending);
            popup.setOnMenuItemClickListener(item -> {
                onSortOrderSelected(item.getItemId());
                return true;
            });
            popup.show();
        }

        @Override
        public void bind(int position) {
            // The pill's visibility is recomputed on each bind. The label is written only when
            // sorting is enabled and the layout has a sort text view, so a disabled pill keeps its
            // earlier text.
            super.bind(position);
            boolean sortEnabled = isSortEnabled();
            BaseUIUtil.setVisible(sortPill, sortEnabled);
            if (sortEnabled && sortText != null) {
                sortText.setText(sortLabel());
            }
        }

        public abstract boolean isSortEnabled();

        public abstract String sortLabel();

        public abstract void onSortHeaderClick();

        /** @param sortOrder SORT_ASCENDING or SORT_DESCENDING */
        public abstract void onSortOrderSelected(int sortOrder);
    }

    /**
     * Expand logic for portfolio rows: an updated row refreshes only that row, a model change
     * refreshes the adapter, and key parameters come from the subscription's handler.
     */
    public class PortfolioRowFactory extends ExpandLogic<PortfolioRow, ComboContract, ItemInfo> {
        @Override
        public ColumnHolder createHolder(View view, PortfolioRow data) {
            return new QuoteRowHolder(view);
        }

        @Override
        public void onRowUpdated(PortfolioRow row) {
            notifySingleRow(row);
        }

        @Override
        public ColumnHolder createRowHolder(View view, int viewType) {
            switch (viewType) {
                case 4: {
                    // The legs label is looked up in the row's parent once, when the holder is
                    // created, so the view must already have a ViewGroup parent at that point.
                    final ViewGroup parent = (ViewGroup) view.getParent();
                    final View legsLabel = parent.findViewById(R.id.legs_label);
                    return new QuoteRowHolder(view) {
                        @Override
                        public void bindRow(BaseRow<ExpanderRowData, ItemInfo> data) {
                            super.bindRow(data);
                            ExpanderRowData expanderRowData = data.getData();
                            // The label shows only for rows with expander data whose combo
                            // contract has legs; a row without data hides it.
                            boolean hasLegs = expanderRowData != null ? expanderRowData.getRecord().getComboContract().hasLegs() : false;
                            BaseUIUtil.setVisible(legsLabel, hasLegs);
                        }
                    };
                }
                case 14: { // cash row: only outside IMPACT
                    // Under IMPACT this case has no return, so control leaves the switch and
                    // returns null, the same result as every type other than 4 and 14.
                    if (!AllowedFeatures.isImpact())
                        return new FxConversionViewHolder(activity(), view);
                }
            }
            return null;
        }

        @Override
        public boolean onRowClick(int rowsCount, List<PortfolioRow> rows) {
            // The parent handles the click first; the adapter's filter text is then pushed to the
            // model as the pending symbol, so the filter is reapplied after every row click.
            boolean result = super.onRowClick(rowsCount, rows);
            getModel().setFilter(getFilter());
            return result;
        }

        @Override
        public KeyParamHolder<ComboContract, ItemInfo> createParamHolder() {
            // Parameters come from the current subscription's handler, so whichever subscription
            // the constructor set decides them.
            return getSubscription().getSubscriptionHandler();
        }

        @Override
        public void onChanged() {
            notifyChange();
        }
    }
}
