/*
 * Adapts portfolio rows to a fixed-column RecyclerView table and adds portfolio footers, sorting
 * and row clicks. getItemCount, getFooterViewType, onCreateViewHolder and onBindViewHolder route
 * special view types together: type 5 goes to createFooterHolder and FooterViewHolder.bind, type
 * 19 is the brand footer row and binds nothing, and every other type goes to the base adapter. A
 * header sort maps the clicked column to a PortfolioSortHelper and hands it to the selection's
 * applyFilterSettings. applySortFromSettings goes the other way, from the saved sort back to a
 * column, and the web portfolio feature flag picks the sort keys in both directions.
 */
package atws.activity.portfolio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.columnchooser.WebAppColumn;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.table.ActivityHost;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.FixedColumnRowLayout;
import atws.shared.ui.table.FixedColumnTableModelAdapter;
import atws.shared.ui.table.Layout2;
import atws.shared.ui.table.RowSelection;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils;

import app.belrelia.BelreLiaUi;

import column.WebColumnOptionData;

import control.AllowedFeatures;
import control.Control;

import crypto.BelreLiaOrigin;

import java.util.List;

import app.portfolio.rows.PortfolioRowBinder;

import app.partitions.ImpactSymbolRow;

import portfolio.Position;

import app.resources.AndroidResources;

import rows.PortfolioRowBase;

import utils.CommonUtils2;

import app.sorting.SortingModel;

import uportfolio.PortfolioSortHelper;
import uportfolio.UPortfolio;
import uportfolio.UPortfolioType;


/**
 * Base Portfolio adapter for fixed table.
 */
public abstract class PortfolioAdapter<RowType extends PortfolioRowBase> extends FixedColumnTableModelAdapter<RowType> {

    /**
     * Set through setSubscription. onColumnSorted reads its loading indicator for slow sorts, so
     * it must be set before any slow column is sorted.
     */
    public PortfolioSubscription subscription;
    /** The table's sorting (the adapter's sortModel), which the saved sort is applied to. */
    public final SortingModel<RowType> sortController = sortModel;
    /**
     * FooterViewHolder uses this type to look up the portfolio whose partition flags it shows.
     */
    public final UPortfolioType portfolioType;
    /**
     * Read once in the constructor from isFooterEnabled. A subclass override therefore runs before
     * the subclass's own fields are initialised and must not depend on them. With the base
     * isFooterEnabled the value is false, and no extra row is ever added.
     */
    public final boolean hasFooter2;

    public PortfolioAdapter(ActivityHost activityProvider, UPortfolioType portfolioType,
                            RowSelection rowProvider, int expandedViewId, int viewTypeLeading, int viewTypeTrailing, Layout2<RowType> headerLayout) {
        super(activityProvider, rowProvider, expandedViewId, viewTypeLeading, viewTypeTrailing, headerLayout);
        this.portfolioType = portfolioType;
        hasFooter2 = isFooterEnabled();
    }

    public boolean isFooterEnabled() {
        return false;
    }

    /**
     * Expands or collapses the row at the index with an animation and runs onFinished when it
     * ends; a table without row animations does nothing.
     */
    public void animateExpand(boolean expand, int index, Runnable onFinished) {
    }

    /** The table's data is loaded again; a table that keeps nothing of its own does nothing. */
    public void onReload() {
    }

    /** The table is no longer shown; a table that holds nothing of its own does nothing. */
    public void release() {
    }

    @Override
    public boolean hasFooter(int column) {
        // Every column reports a footer, so with this implementation getItemCount and
        // getFooterViewType depend only on hasFooter2.
        return true;
    }

    @Override
    public Integer getFooterViewType(int position, int itemCount, int viewType) {
        // With the extra row present, the brand footer sits one before the last position. For
        // itemCount 12 that is position 10 (12 - 1 - 1), while position 11 gets the base adapter's
        // footer type.
        boolean footer2 = hasFooter2
                && hasFooter(viewType)
                && position == itemCount - 1 - 1;

        // 19 is the view type of the brand footer row
        return footer2 ? Integer.valueOf(19) : super.getFooterViewType(position, itemCount, viewType);
    }

    @Override
    public boolean onColumnSorted(final TableColumn column, final Boolean asc, boolean toggle, boolean byUser) {
        // Only an explicit false means descending. Both null (no direction) and true sort
        // ascending.
        final boolean desc = asc != null && !asc;

        // Symbol and unrealized PnL columns map directly to their sort helper. When the selection
        // is not a BasePortfolioTable, the branch falls through to the warning and returns false.
        if (column instanceof PortfolioSymbolColumn || column instanceof ImpactSymbolRow) {
            if (getSelection() instanceof BasePortfolioTable) {
                return ((BasePortfolioTable) getSelection()).applyFilterSettings(PortfolioSortHelper.SYMBOL, desc, toggle, byUser);
            }
        } else if (column instanceof PortfolioUnrealizedPnlColumn) {
            if (getSelection() instanceof BasePortfolioTable) {
                return ((BasePortfolioTable) getSelection()).applyFilterSettings(PortfolioSortHelper.UNREALIZED_PNL, desc, toggle, byUser);
            }
        } else if (column instanceof WebAppColumn) {
            final WebAppColumn webAppColumn = (WebAppColumn) column;
            // The key comes from the web or the legacy sort field, depending on the feature flag.
            // An empty key falls through to the warning and false.
            String sortField = getSortKey(webAppColumn);

            if (CommonUtils2.isNotEmpty(sortField)) {
                boolean hasSlowSorting = hasSlowSorting(webAppColumn);
                final PortfolioSortHelper portfolioSortHelper = PortfolioSortHelper.fromKey(sortField);
                boolean isSorted = false;
                if (getSelection() instanceof BasePortfolioTable) {
                    isSorted = ((BasePortfolioTable) getSelection()).applyFilterSettings(portfolioSortHelper, desc, toggle, byUser);
                }

                // Progress is shown only when the table accepted the sort and the column carries
                // the SLOW_SORTING option. A user-driven sort shows REFRESHING_SORT; any other
                // sort shows WAIT.
                if (isSorted && hasSlowSorting) {
                    final StateDialogSubscription.ProgressState indicator = getSubscription().getLoadingIndicator();
                    indicator.setMessage2(AndroidResources.getString(byUser ? R.string.REFRESHING_SORT : R.string.WAIT));
                    indicator.startAction();
                }
                return isSorted;
            }
        }

        // A null column and an unsupported column both log a warning and report the sort as not
        // applied.
        CommonUtils2.logWarning(column == null ?
                "Portfolio.onSort called with null column" :
                "Portfolio doesn't support sorting by column with id=" + column.getColumnId() + " & Column Name=" + column.getName());
        return false;
    }

    public RecyclerView.ViewHolder createRowHolder(ViewGroup parent, int viewType, int headerLayoutId) {
        // Plain headers pass faqAvailable false, no FAQ id and page 0.
        return createRowHolderWithFaq(parent, viewType, headerLayoutId, false, null, 0);
    }

    public RecyclerView.ViewHolder createRowHolderWithFaq(ViewGroup parent, int viewType, int headerLayoutId, boolean faqAvailable, String faqId, int faqPageId) {
        Layout2<RowType> layout = getSectionForType(viewType);
        View view = this.inflater.inflate(headerLayoutId, parent, false);

        final View faqButton = view.findViewById(R.id.header_faq_icon);
        // setupFaqIcon receives isFaqAvailable with faqId as its predicate, and a click opens FAQ
        // page faqPageId for that id.
        BaseUIUtil.setupFaqIcon(faqButton,
                target -> isFaqAvailable(faqId, target),
                onClick -> LinksUtils.openFaqPageWithIcon(faqId, faqPageId));

        // Expanded cells are built from the section layout for this view type. They are wrapped in
        // a label holder that carries faqAvailable, and then in the row holder returned by
        // createRowViewHolder.
        return createRowViewHolder(viewType, view, createRowLabelHolder(view, createExpandedCells(true, view, layout, viewType), faqAvailable));
    }

    public RecyclerView.ViewHolder createFooterHolder(ViewGroup parent, int viewType) {
        // Only view type 5 has a footer holder here; any other type passed in throws
        // IllegalStateException. onCreateViewHolder sends just type 5 to this method.
        switch (viewType) {
            case 5:
                return wrapFooterView(this.inflater.inflate(R.layout.portfolio_recyclerview_empty_footer, parent, false));
            default:
                throw new IllegalStateException("Footer view holder not supported with type " + viewType);
        }
    }

    public RecyclerView.ViewHolder wrapFooterView(View view) {
        return new FooterViewHolder(view);
    }


    /**
     * Footer row that holds the FAB placeholder, the brand label, the disclaimer link and,
     * optionally, the BelreLiaUi clarifications.
     */
    public class FooterViewHolder extends PortfolioViewHolder {
        /**
         * Field initializers run after super(view), so itemView is already set when this lookup
         * runs.
         */
        public final View fabPlaceholder = itemView.findViewById(R.id.fab_placeholder);
        public final View brandLabel;
        public final TextView disclaimerLink;
        public final BelreLiaUi belreLia;

        public FooterViewHolder(View view) {
            this(view, true);
        }

        /**
         * With calcBelreLia false, bind() skips the clarification step.
         */
        public FooterViewHolder(View view, boolean calcBelreLia) {
            super(view);
            ((FixedColumnRowLayout) itemView).setScrollable(false);
            this.belreLia = calcBelreLia ? new BelreLiaUi(itemView, -1) : null;
            brandLabel = itemView.findViewById(R.id.brandLabel);
            disclaimerLink = (TextView) itemView.findViewById(R.id.disclaimer_link);
        }

        @Override
        public void bind() {
            // The placeholder is visible exactly when hasDelayedData() is true.
            BaseUIUtil.setVisible(fabPlaceholder, BaseUIUtil.hasDelayedData());
            if (belreLia != null) {
                // The portfolio is looked up by the adapter's type on every bind, so the current
                // flags are read each time. A missing portfolio or an empty flag list adds
                // nothing.
                final UPortfolio portfolio = Control.getInstance().getPortfolio(portfolioType);
                if (portfolio != null) {
                    List<String> partitionFlags = portfolio.getPartitionFlags();
                    if (!partitionFlags.isEmpty()) {
                        belreLia.addClarificationTypes(partitionFlags, BelreLiaOrigin.POSITION);
                    }
                }
            }
            // The brand label shows only when the impact feature is allowed and the session is not
            // paper trading.
            BaseUIUtil.setVisible(brandLabel, AllowedFeatures.isImpact() && !Control.isPaperTrading());
            BaseUIUtil.setUrlIfNeeded(disclaimerLink, null);
        }
    }

    public BaseFixedColumnTableRowAdapter<RowType>.DataRowHolder createRowViewHolder(int viewType, View view, BaseFixedColumnTableRowAdapter<RowType>.RowLabelHolder placeholder) {
        // Rows get a DataRowHolder with a null third argument; the viewType is not used here.
        return new DataRowHolder(view, placeholder, null);
    }

    @Override
    public int getTrailingCellLayoutId() {
        // When PortfolioRowBinder's column is enabled, the leg row layouts replace the base cell
        // layouts. This applies to both trailing and leading cells.
        return PortfolioRowBinder.isColumnEnabled() ? R.layout.leg_row_layout_fixed : super.getTrailingCellLayoutId();
    }

    @Override
    public int getLeadingCellLayoutId() {
        return PortfolioRowBinder.isColumnEnabled() ? R.layout.leg_row_layout_scrollable : super.getLeadingCellLayoutId();
    }

    @Override
    public int getExpandedRowId() {
        return R.id.row_scrollable;
    }

    /**
     * Applies the sorting saved in the settings
     */
    public void applySortFromSettings() {
        // If no column matches the saved sort, the current sort is left unchanged.
        TableColumn column = findSortColumn(TwsPersistentSettings.instance.getPortfolioSort());
        if (column != null) {
            // The settings store a descending flag but setSort takes ascending, hence the
            // negation.
            sortController.setSort(column, !TwsPersistentSettings.instance.isPortfolioSortDescending(), TwsPersistentSettings.instance.isPortfolioSortByUser());
        }
    }

    public final TableColumn findSortColumn(PortfolioSortHelper savedSorting) {
        TableColumn column = null;
        // In web portfolio mode the saved sort is converted to its web key, which must equal a
        // column id. In legacy mode only symbol and unrealized PnL map, to the INSTRUMENT and
        // UNREALIZED_PL columns; any other saved sort gives null. A missing feature flag counts as
        // false.
        if (CommonUtils2.booleanOrDefault(Control.getInstance().getAllowedFeatures().getWebPortfolioEnabled(), false)) {
            String webSort = PortfolioSortHelper.toWebSorting(savedSorting).getKey();
            column = getSection().findColumnById(webSort);
        } else {
            String savedField = savedSorting.getKey();
            if (PortfolioSortHelper.SYMBOL.getKey().equals(savedField)) {
                column = getSection().findColumnById("INSTRUMENT");
            } else if (PortfolioSortHelper.UNREALIZED_PNL.getKey().equals(savedField)) {
                column = getSection().findColumnById("UNREALIZED_PL");
            }
        }
        return column;
    }

    public boolean hasSlowSorting(WebAppColumn webAppColumn) {
        if (webAppColumn != null) {
            // Returns true on the first SLOW_SORTING option. A null column, or one without that
            // option, counts as a fast sort.
            List<WebColumnOptionData> options = webAppColumn.getDescriptor().getOptions();
            for (WebColumnOptionData option : options) {
                if (option.getType() == WebColumnOptionData.Type.SLOW_SORTING) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onRowClicked(RowType rowData) {
        // Rows without a target position ignore the click. A host that is not a
        // PortfolioTableContext only logs an error.
        Position position = rowData.getTarget();
        if (position != null) {
            ActivityHost activityProvider = getActivityProvider();
            if (activityProvider instanceof PortfolioTableContext) {
                ((PortfolioTableContext) activityProvider).onPositionClickAction(position);
            } else {
                CommonUtils2.logErrorMessage("Failed to open contract details for leg. Context is not instance of IBasePortfolioTableContext");
            }
        }
    }

    public void setSubscription(PortfolioSubscription subscription) {
        this.subscription = subscription;
    }

    public PortfolioSubscription getSubscription() {
        return subscription;
    }

    public void syncViewport(boolean scrollToTop) {
        // Only resorts the rows; scrollToTop is not used.
        sortModel.resort();
    }

    public String getSortKey(WebAppColumn webAppColumn) {
        // Uses the same feature flag as findSortColumn to choose between web and legacy sort
        // fields, and a missing flag counts as false.
        if (CommonUtils2.booleanOrDefault(Control.getInstance().getAllowedFeatures().getWebPortfolioEnabled(), false)) {
            return webAppColumn.getSortField();
        } else {
            return webAppColumn.getLegacySortField();
        }
    }

    /**
     * Base for footer holders. onBindViewHolder binds them by calling bind() instead of using the
     * base adapter's row binding.
     */
    public abstract class PortfolioViewHolder extends RecyclerView.ViewHolder {
        public PortfolioViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind();
    }

    @Override
    public int getItemCount() {
        // Adds the brand footer row while hasFooter2 is true. Because hasFooter here always
        // returns true, 10 base items then give 11.
        return super.getItemCount() + (hasFooter2 && hasFooter(getRows().size()) ? 1 : 0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int viewType = holder.getItemViewType();
        // The cast relies on type 5 holders always coming from createFooterHolder.
        if (viewType == 5) {
            ((PortfolioViewHolder) holder).bind();
        } else if (viewType == 19) {
            // the brand footer row has nothing to bind
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    public static boolean isFaqAvailable(String id, Object clickPredicate) {
        // The FAQ needs both the click predicate to accept and a non-empty id.
        return BaseUIUtil.clickPredicate.accept(clickPredicate) && !CommonUtils2.isEmptyText(id);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only type 5 gets the portfolio footer holder; every other type, including 19, is created
        // by the base adapter.
        return viewType == 5
                ? createFooterHolder(parent, viewType)
                : super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Web-app holders attach their fragment when their view enters the window, before the base
        // adapter's own handling.
        if (holder instanceof BasePortfolioFragment.WebAppViewHolder) {
            ((BasePortfolioFragment.WebAppViewHolder) holder).attachFragment();
        }
        super.onViewAttachedToWindow(holder);
    }

    public static UPortfolioType getPortfolioType(PortfolioAdapter adapter) {
        return adapter.portfolioType;
    }
}
