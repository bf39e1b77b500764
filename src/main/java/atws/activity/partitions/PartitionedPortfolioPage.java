/*
 * Adapts the rows of a partitioned portfolio (sections, subsections, positions, legs, cash, pie,
 * wizard and header rows) to a RecyclerView table, and runs their expand and collapse animations.
 * getDefaultViewType gives each row an integer view type. onCreateViewHolder uses that type to
 * inflate a layout and build holders, and the Impact feature flag picks between two sets of
 * layouts and gap sizes. Clicks and expand requests create a RowMetrics animation, let the
 * PartitionedPortfolioTableModel update the row, then animate the recycler view or apply the
 * change at once. When that finishes, the expandable row indexes are recomputed. setRecyclerView
 * must be called before any of these paths, since they all read the recyclerView field.
 */
package atws.activity.partitions;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.portfolio.PortfolioAdapter;
import atws.activity.portfolio.PortfolioSubscription;
import atws.activity.portfolio.PortfolioTableContext;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.KeyParamHolder;
import atws.shared.activity.partitions.PartitionedPortfolioRowType;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.ExpandLogic;
import atws.shared.ui.table.ExpanderRowData;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.FixedColumnTableModelAdapter;
import atws.shared.ui.table.Layout2;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.QuoteRowHolder;
import atws.shared.ui.table.RowSelection;
import atws.shared.util.BaseUIUtil;

import app.contract3.ComboContract;

import control.AllowedFeatures;
import control.Control;

import app.partitions.IaPanelHolder;
import app.partitions.IaPanelRowHolder;
import app.partitions.ImpactAccountSectionRow;
import app.partitions.ImpactPositionRow;

import portfoliodata.ItemInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.model.BaseRow;

import partitions.FxConversionViewHolder;
import partitions.PartitionedPortfolioTableModel;
import partitions.SectionRowHolder;
import partitions.TradePageCounterItem;

import portfolio.Position;

import app.portfolio.rows.PartitionedPortfolioRow;
import app.portfolio.rows.RowMetrics;

import app.resources.AndroidResources;

import rows.PortfolioRowBase;

import app.sorting.SortingModel;


import uportfolio.UPortfolioType;

import utils.CommonUtils2;
import utils.Logger;

public abstract class PartitionedPortfolioPage extends PortfolioAdapter<PartitionedPortfolioRow> {

  /**
   * Data row holder that also carries a grid RowHolder, which is bound only while the row can be
   * expanded.
   */
  public class ExpandableRowHolder extends DataRowHolder {

    public final RowHolder rowHolder;

    public ExpandableRowHolder(View v, RowLabelHolder rowViewHolder, RowHolder holder) {
      super(v, rowViewHolder, null);
      rowHolder = holder;
    }

    /**
     * A SECTION row counts as expandable only when its summary has an empty item collection and
     * the summary also reports itself expandable. A SUBSECTION row depends on the summary flag
     * alone. Every other row type gives false.
     */
    public final boolean isExpandable(PartitionedPortfolioRow row) {
      final PartitionedPortfolioRowType type = row.getRowType();
      boolean expandable = false;
      if (PartitionedPortfolioRowType.SECTION == type) {
        final PartitionedPortfolioRow.PartitionSummary d = row.getSummary();
        expandable = CommonUtils2.isEmptyCollection(d.getItems()) && d.isExpandable();
      } else if (PartitionedPortfolioRowType.SUBSECTION == type) {
        expandable = row.getSummary().isExpandable();
      }
      return expandable;
    }

    @Override
    public void bind(PartitionedPortfolioRow row, int pos) {
      super.bind(row, pos);
      // Recycled holders are cleared for rows that can't expand, so a view reused from an
      // expandable row does not keep that row's binding.
      if (isExpandable(row)) {
        rowHolder.bind(pos);
      } else {
        rowHolder.clearBinding();
      }
    }
  }

  /**
   * These are static finals, so the Impact flag is read once when the class is initialized;
   * changing the flag later does not switch layouts.
   */
  public static final int SECTION_ROW_LAYOUT = AllowedFeatures.isImpact() ? R.layout.impact_partition_portfolio_section_row : R.layout.partitioned_portfolio_section_row;
  public static final int SUBSECTION_ROW_LAYOUT = AllowedFeatures.isImpact() ? R.layout.impact_partition_portfolio_subsection_row : R.layout.partitioned_portfolio_subsection_row;
  public static final int POSITION_ROW_LAYOUT = AllowedFeatures.isImpact() ? R.layout.impact_partitioned_portfolio_row : R.layout.partitioned_portfolio_position_row_new;
  public static final int CASH_ROW_LAYOUT = AllowedFeatures.isImpact() ? R.layout.impact_partition_portfolio_cash_row : R.layout.partitioned_portfolio_cash_row;
  public static final int HEADER_ROW_LAYOUT = AllowedFeatures.isImpact() ? R.layout.impact_partitioned_portfolio_header_row : R.layout.partitioned_portfolio_header_row;
  public static final Logger LOG = new Logger("PPA: ");

  public abstract PortfolioSubscription createSubscription2(PartitionedPortfolioTableModel tableModel, BaseSubscription.SubscriptionKey key);

  public abstract String getConvertCurrencyFaqHeader();

  /**
   * Gives the view's current animation only when it is a RowMetrics, otherwise null, so other
   * animations on the same view are ignored.
   */
  public static RowMetrics getRowAnimation(View rec) {
    RowMetrics m = null;
    Animation a = rec.getAnimation();
    if (a instanceof RowMetrics) {
      m = (RowMetrics) a;
    }
    return m;
  }

  /**
   * True only while a RowMetrics is attached and has not ended. An ended or foreign animation
   * counts as not running.
   */
  public static boolean hasRunningAnimation(View rec) {
    RowMetrics m = getRowAnimation(rec);
    return m != null && !m.hasEnded();
  }

  @Override
  public int getRowPadding() {
    // In Impact mode the row padding equals the gap width (the general_gap dimension). Otherwise
    // the base padding is kept.
    return AllowedFeatures.isImpact() ? getGapWidth() : super.getRowPadding();
  }

  /**
   * Guarded by canSyncViewport because getPortfolioView casts the adapter to PortfolioTableContext
   * and would fail on any other type.
   */
  private void syncViewport2(boolean programmaticScroll) {
    if (canSyncViewport()) {
      getPortfolioView().viewportSynch(programmaticScroll);
    }
  }

  /**
   * Redraws the page: the expandable rows are recomputed from the sorted rows, then the table is
   * notified.
   */
  public class DisplayHelper {
    public void refresh() {
      updateExpandableRowIndexes();
      notifyChange();
    }
  }

  public final DisplayHelper displayHelper = new DisplayHelper();

  public void refreshDisplay() {
    displayHelper.refresh();
  }

  public OneWayScrollPaceableRecyclerView recyclerView;

  public void setRecyclerView(OneWayScrollPaceableRecyclerView recyclerView) {
    this.recyclerView = recyclerView;
  }

  /**
   * Binds the helper cell for this view type, then returns it as the only column holder of the
   * row.
   */
  public final List<ColumnHolder> buildRowHolders(View row, int type, ColumnHolder rowHelper) {
    bindCell(row, type, rowHelper);

    List<ColumnHolder> cells = new ArrayList<>();
    cells.add(rowHelper);
    return cells;
  }

  /**
   * Recomputes which sorted rows are expandable and stores them as the model's selected indices.
   * For example, rows SECTION, POSITION, SUBSECTION, SUBSECTION, CASH give [0, 3]: row 2 is
   * followed by another subsection. The last row never qualifies because it has no next row.
   */
  public void updateExpandableRowIndexes() {
    // a section or subsection row is expandable when the next row is neither of them
    ArrayList<Integer> expRows = new ArrayList<>();
    List<PartitionedPortfolioRow> rows = getSortedRows();
    for (int i = 0; i < rows.size(); i++) {
      PartitionedPortfolioRow row = rows.get(i);
      if ((row.getRowType() == PartitionedPortfolioRowType.SUBSECTION || row.getRowType() == PartitionedPortfolioRowType.SECTION) && i < rows.size() - 1) {
        PartitionedPortfolioRow nextRow = rows.get(i + 1);
        if (nextRow.getRowType() != PartitionedPortfolioRowType.SECTION && nextRow.getRowType() != PartitionedPortfolioRowType.SUBSECTION) {
          expRows.add(i);
        }
      }
    }

    // The new list is compared with the stored indices element by element and in order. A null
    // stored list always counts as different.
    List<Integer> exp = getPartitionedTableModel().getSelectedIndices();
    boolean equal = exp != null && expRows.size() == exp.size();
    if (exp != null && expRows.size() == exp.size()) {
      for (int i = 0; i < exp.size(); i++) {
        if (!Objects.equals(exp.get(i), expRows.get(i))) {
          equal = false;
          break;
        }
      }
    }

    // The model and the sticky rows are updated only on a real change, so unchanged layouts do not
    // trigger a sticky-row refresh.
    if (!equal) {
      getPartitionedTableModel().setSelectedIndices(expRows);
      RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
      // Sticky rows are refreshed only when the recycler view uses the fixed-column table layout
      // manager. Other layout managers just get the new indices.
      if (layoutManager instanceof FixedColumnTableLayoutManager) {
        FixedColumnTableLayoutManager llm = (FixedColumnTableLayoutManager) layoutManager;
        llm.updateStickyRows();
      }
    }
  }

  @Override
  public void animateExpand(final boolean expand, final int index, final Runnable onFinished) {
    CommonUtils2.logMessageWithFlag("PPA animateExpand(expand=" + expand + "; index=" + index + ")", true);
    int rowsCount = getItemCount();
    if (index < 0 || index >= rowsCount) {
      CommonUtils2.logErrorMessage("animateExpand(index=" + index + ") invalid index. rowsCount=" + rowsCount);
      return;
    }

    PartitionedPortfolioRow row = getRowAt(index);
    final boolean debugLogs = Control.isDebugEnabled();
    if (debugLogs) {
      CommonUtils2.logWarning(" got row: " + row);
    }
    final String rowId = row.getRowId();

    final PartitionedPortfolioTableModel tableModel = getPartitionedTableModel();

    // Any running RowMetrics is cancelled, whether it belongs to this row or another one. This
    // request is then queued to run again with the same arguments.
    RowMetrics anim = getRowAnimation(recyclerView);
    if (anim != null && !anim.hasEnded()) {
      String runningAnimationRowId = anim.getRowId();
      if (CommonUtils2.equalStrings(runningAnimationRowId, rowId)) {
        if (debugLogs) {
          CommonUtils2.logWarning(" animation already running for this row. canceling");
        }
      } else {
        CommonUtils2.logErrorMessage("animation is running for another row. animationRowId=" + runningAnimationRowId + ", requested=" + rowId);
      }
      anim.cancel();
      // retry once the cancelled animation has been cleaned up
      tableModel.runAfterAnimation(new Runnable() {
        @Override
        public void run() {
          CommonUtils2.logWarning("restarting animateExpand(index=" + index + ")");
          animateExpand(expand, index, onFinished);
        }
      });
      return;
    }
    if (debugLogs) {
      CommonUtils2.logWarning(" no animation already running - fine");
    }

    // The model is prepared for expanding this index before the row's metrics are recorded by
    // updateRow.
    tableModel.prepareExpand(index);

    final RowMetrics metrics = new RowMetrics(rowId, recyclerView);
    // Unlike a click, which passes true, this update passes false to updateRow.
    tableModel.updateRow(index, row, metrics, false);
    // The caller's onFinished is added before the index recomputation, so the two end actions are
    // registered in that order.
    metrics.addOnEndAction(onFinished);
    Runnable r = new Runnable() {
      @Override
      public void run() {
        updateExpandableRowIndexes();
      }
    };
    metrics.addOnEndAction(r);
    // When updateRow recorded no changes, the metrics are applied directly instead of starting an
    // animation on the recycler view.
    if (metrics.hasChanges()) {
      recyclerView.startAnimation(metrics);
    } else {
      metrics.applyWithoutAnimation();
    }
  }

  /**
   * Expand logic for this page: it creates the column holders for each row or view type and
   * forwards change and update callbacks back to the page's notifications.
   */
  public class PartitionedHolderFactory extends ExpandLogic<PartitionedPortfolioRow, ComboContract, ItemInfo> {

    @Override
    public ColumnHolder createHolder(View rowView, PartitionedPortfolioRow row) {
      ColumnHolder holder = null;
      // Only POSITION rows get a quote holder here. Every other row type gets null.
      if (row.getRowType() == PartitionedPortfolioRowType.POSITION) {
        holder = new QuoteRowHolder(rowView);
      }
      return holder;
    }

    @Override
    public ColumnHolder createRowHolder(View row, int type) {
      ColumnHolder holder = null;
      // View type 4 is a POSITION row outside Impact mode. The row view must already have a
      // ViewGroup parent, because the legs label is looked up there. The label is shown only when
      // the bound record's combo contract has legs, and it is hidden when there is no data.
      if (type == 4) {
        final View legsLabel = ((ViewGroup) row.getParent()).findViewById(R.id.legs_label);
        holder = new QuoteRowHolder(row) {
          @Override
          public void bindRow(BaseRow<ExpanderRowData, ItemInfo> data) {
            super.bindRow(data);
            ExpanderRowData rowData = data.getData();
            boolean isExpanded = rowData != null && rowData.getRecord().getComboContract().hasLegs();
            BaseUIUtil.setVisible(legsLabel, isExpanded);
          }
        };
      } else if (type == 14 && !AllowedFeatures.isImpact()) {
        holder = new FxConversionViewHolder(PartitionedPortfolioPage.this.activity(), row);
      }
      return holder;
    }

    @Override
    public boolean onRowClick(final int index, List<PartitionedPortfolioRow> items) {
      // After the base click handling, the currently selected key is stored in the table model as
      // its expanded items.
      boolean result = super.onRowClick(index, items);
      PartitionedPortfolioPage.this.getPartitionedTableModel().setExpandedItems(selectedKey());
      return result;
    }

    public PartitionedHolderFactory() {
    }

    @Override
    public KeyParamHolder<ComboContract, ItemInfo> createParamHolder() {
      // Parameters come from the handler of the page's current subscription, so a subscription
      // must already be set.
      return PartitionedPortfolioPage.this.getSubscription().getSubscriptionHandler();
    }

    @Override
    public void onChanged() {
      PartitionedPortfolioPage.this.notifyChange();
    }

    @Override
    public void onRowUpdated(PartitionedPortfolioRow record) {
      PartitionedPortfolioPage.this.notifySingleRow(record);
    }

  }

  @Override
  public int getLeftOffset() {
    return AllowedFeatures.isImpact() ? getGapWidth() : super.getLeftOffset();
  }

  @Override
  public Layout2<PartitionedPortfolioRow> getSectionForType(int type) {
    if (type == 14) {
      return BaseLayoutManager.getCashRowLayout(true);
    }
    if (type != 11 && type != 12) {
      return super.getSectionForType(type);
    }
    return null;
  }

  @Override
  public ExpandLogic<PartitionedPortfolioRow, ComboContract, ItemInfo> createExpandLogic() {
    return new PartitionedHolderFactory();
  }

  @Override
  public int getTableWidth() {
    // One gap is taken off each side. Outside Impact the gap is 0, so the width is unchanged. For
    // example, with a 16px gap a 1080px table becomes 1048px.
    return super.getTableWidth() - 2 * getGapWidth();
  }

  @Override
  public DataRowHolder buildDataRowHolder(View v, RowLabelHolder rowViewHolder, CellsHolder rowListener, int viewType) {
    // In Impact mode cash rows (14) get a panel row holder tied to this page. Cash header rows
    // (15) are handled in createRowViewHolder.
    if (viewType == 14 && AllowedFeatures.isImpact()) {
      return new IaPanelRowHolder(this, v, rowViewHolder, rowListener);
    }
    return new DataRowHolder(v, rowViewHolder, rowListener);
  }

  @Override
  public DataRowHolder createRowViewHolder(int viewType, View v, RowLabelHolder rowViewHolder) {
    if (AllowedFeatures.isImpact() && viewType == 15) {
      return new IaPanelHolder(this, v, rowViewHolder, null);
    }
    return new DataRowHolder(v, rowViewHolder, null);
  }

  @Override
  public List<ColumnHolder> createExpandedCells(boolean isColumnLayout, View row, Layout2<PartitionedPortfolioRow> section, int type) {
    List<ColumnHolder> cells = null;
    switch (type) {
      case 9:
        cells = buildRowHolders(row, type, AllowedFeatures.isImpact() ? new ImpactAccountSectionRow(row) : new SectionRowHolder(row));
        break;
      case 10:
        cells = buildRowHolders(row, type, createRowHelper(row));
        break;
      default:
        cells = super.createExpandedCells(isColumnLayout, row, section, type);
        break;
    }

    return cells;
  }

  /**
   * Builds a section or subsection holder in a fixed order: grid layout for the type, inflated
   * view, cells (which binds the helper cell), grid row holder sized to the gap-reduced screen
   * width, first-column label holder, and finally the expandable wrapper.
   */
  public ExpandableRowHolder inflateHolder(ViewGroup parent, int type, int layout) {
    Layout2<PartitionedPortfolioRow> gridLayout = getSectionForType(type);
    View rowView = inflater.inflate(layout, parent, false);
    List<ColumnHolder> holders = createExpandedCells(true, rowView, gridLayout, type);
    RowHolder rowHolder = createHolderHelper(gridLayout, rowView, getScreenWidth());

    RowLabelHolder rowViewFirstColumn = createRowLabelHolder(rowView, holders, false);

    return createExpandableHolder(rowView, rowHolder, rowViewFirstColumn);
  }

  public RowHolder createHolderHelper(Layout2<PartitionedPortfolioRow> gridLayout, View rowView, int screenWidth) {
    return new RowHolder(rowView, gridLayout, screenWidth);
  }

  @Override
  public void release() {
    // The base adapter is released first, then the partitioned table model.
    super.release();
    getPartitionedTableModel().release();
  }

  @Override
  public SortingModel<PartitionedPortfolioRow> createSortModel(Context activity) {
    return new SortingModel<>(activity, this, false);
  }

  public PartitionedPortfolioTableModel createPresenter(int viewportRowCount, PartitionedPortfolioPage baseFixedColumnTableRowAdapter) {
    // The adapter and the viewport row count are passed to the model, with 0 as the third
    // argument.
    return new PartitionedPortfolioTableModel(baseFixedColumnTableRowAdapter, viewportRowCount, 0);
  }

  public ColumnHolder createRowHelper(View row) {
    return AllowedFeatures.isImpact() ? new ImpactPositionRow(row) : new TradePageCounterItem(row);
  }

  public PartitionedPortfolioPage(PortfolioTableContext viewContext, PartitionedPortfolioTableModel tableModel) {
    // The portfolio type follows the persisted FX setting. The context's existing subscription is
    // reused when present; otherwise createSubscription2 is called. That call runs from this
    // constructor, before any subclass field initializers have run. The subscription also becomes
    // the model's page listener, and the saved sort is applied last.
    super(viewContext, TwsPersistentSettings.instance.isFxPortfolio() ? UPortfolioType.COMMON_FOREX : UPortfolioType.COMMON, tableModel, POSITION_ROW_LAYOUT, -1, AllowedFeatures.isImpact() ? R.layout.impact_table_header_row : R.layout.table_header_row, BaseLayoutManager.getPartitionedPortfolioLayout());
    PortfolioSubscription tableContextSubscription = viewContext.getBasePortfolioSubscription();
    if (tableContextSubscription == null) {
      tableContextSubscription = createSubscription2(getPartitionedTableModel(), viewContext.createSubscriptionKey());
    }
    setSubscription(tableContextSubscription);
    PartitionedPortfolioTableModel m = (PartitionedPortfolioTableModel) getSelection();
    m.setPageListener(tableContextSubscription);

    applySortFromSettings();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder vh;
    // These cases must match the numbers returned by getDefaultViewType. Unlisted types, such as
    // position rows, fall through to the base adapter.
    switch (viewType) {
      case 10:
        vh = inflateHolder(parent, viewType, SUBSECTION_ROW_LAYOUT);
        break;
      case 9:
        vh = inflateHolder(parent, viewType, SECTION_ROW_LAYOUT);
        break;
      case 11:
        vh = createRowHolder(parent, viewType, R.layout.partitioned_portfolio_pie_row);
        break;
      case 12:
        vh = createRowHolder(parent, viewType, R.layout.partitioned_portfolio_wizard_row);
        break;
      case 15:
        // In the cash header row, the FAQ header text comes from the subclass, together with the
        // convert-currency FAQ header string resource.
        vh = createRowHolderWithFaq(parent, viewType, HEADER_ROW_LAYOUT, true, getConvertCurrencyFaqHeader(), R.string.CONVERT_CURRENCY_FAQ_HEADER);
        break;
      case 14:
        if (AllowedFeatures.isImpact()) {
          // Impact cash rows are inflated here and built as data rows with the cash grid layout.
          // Outside Impact a plain row holder is used.
          vh = createDataRowHolder(inflateView(CASH_ROW_LAYOUT, parent), getSectionForType(viewType), viewType);
        } else {
          vh = createRowHolder(parent, viewType, CASH_ROW_LAYOUT);
        }
        break;
      case 13:
        vh = createRowHolder(parent, viewType, R.layout.expander_leg_row);
        break;
      case 18:
        // The metals header uses the same header layout and FAQ flag as the cash header, but
        // passes null text and 0 for the string resource.
        vh = createRowHolderWithFaq(parent, viewType, HEADER_ROW_LAYOUT, true, null, 0);
        break;
      default:
        vh = super.onCreateViewHolder(parent, viewType);
        break;
    }
    return vh;
  }

  public void scheduleViewportSync(final boolean programmaticScroll) {
    // The viewport sync is posted to the UI thread, and it still checks canSyncViewport when it
    // runs.
    runOnUi(() -> syncViewport2(programmaticScroll));
  }

  @Override
  public int getScreenWidth() {
    // Screen width is reduced by one gap on each side, matching getTableWidth.
    return super.getScreenWidth() - 2 * getGapWidth();
  }

  /**
   * The viewport can be synced only while the page's adapter is a table context, as
   * PortfolioViewportTable checks its adapter before syncing.
   */
  public boolean canSyncViewport() {
    return getSubscription2() instanceof PortfolioTableContext;
  }

  public PortfolioTableContext getPortfolioView() {
    return (PortfolioTableContext) getSubscription2();
  }

  /** The table context that the page was made for (its fragment), as the constructor got it. */
  public Object getSubscription2() {
    return getAdapter();
  }

  @Override
  public int getDefaultViewType(PartitionedPortfolioRow row) {
    PartitionedPortfolioRowType rowType = row.getRowType();

    int viewType;
    switch (rowType) {
      case POSITION:
        viewType = AllowedFeatures.isImpact() ? 3 : 4;
        break;
      case SECTION:
        viewType = 9;
        break;
      case SUBSECTION:
        viewType = 10;
        break;
      case PIE:
        viewType = 11;
        break;
      case WIZARD:
        viewType = 12;
        break;
      case LEG:
        viewType = 13;
        break;
      case CASH:
        viewType = 14;
        break;
      case CASH_HEADER_ROW:
        viewType = 15;
        break;
      case METALS_HEADER_ROW:
        viewType = 18;
        break;
      default:
        viewType = super.getDefaultViewType(row);
        break;
    }
    return viewType;
  }

  public ExpandableRowHolder createExpandableHolder(View v, RowHolder rowHolder, RowLabelHolder rowViewHolder) {
    return new ExpandableRowHolder(v, rowViewHolder, rowHolder);
  }

  /**
   * Handles a tap on the row at index. The tap is ignored while a row animation is still running,
   * while the model reports hasData (logged as animating), or when the row is unavailable.
   */
  public void onRowClick(int index) {
    if (hasRunningAnimation(recyclerView)) {
      CommonUtils2.logWarning(" click on row index=" + index + " ignoring since haveRunningAnimation");
      return;
    }

    PartitionedPortfolioTableModel tableModel = getPartitionedTableModel();
    if (tableModel.hasData()) {
      CommonUtils2.logWarning(" click on row index=" + index + " ignoring since animating");
      return;
    }

    final PartitionedPortfolioRow row = getRowAt(index);
    CommonUtils2.logMessage(" click on row(index=" + index + "): " + row);
    if (PortfolioRowBase.isUnavailable(row)) {
      return;
    }

    String rowId = row.getRowId();

    RowMetrics metrics = new RowMetrics(rowId, recyclerView);
    // Unlike animateExpand, a click passes true to updateRow and does not call prepareExpand
    // first.
    tableModel.updateRow(index, row, metrics, true);
    Runnable r = new Runnable() {
      @Override
      public void run() {
        updateExpandableRowIndexes();
      }
    };
    metrics.addOnEndAction(r);
    // Only rows that have a target position are reported to the portfolio view, and this happens
    // before the animation starts.
    Position position = row.getTarget();
    if (position != null) {
      getPortfolioView().onPositionItemClick(index, row, position);
    }
    if (metrics.hasChanges()) {
      recyclerView.startAnimation(metrics);
    } else {
      metrics.applyWithoutAnimation();
    }
  }

  public int getGapWidth() {
    // The gap is the general_gap dimension in pixels in Impact mode and 0 otherwise. Width,
    // padding and offset overrides all subtract or use this value.
    return AllowedFeatures.isImpact() ? AndroidResources.getDimensionPixels(R.dimen.general_gap) : 0;
  }

  @Override
  public List<Integer> getSelectedIds() {
    // The selected ids are the expandable row indexes kept in the model by
    // updateExpandableRowIndexes.
    return getPartitionedTableModel().getSelectedIndices();
  }

  public PartitionedPortfolioTableModel getPartitionedTableModel() {
    return (PartitionedPortfolioTableModel) getSelection();
  }

  @Override
  public boolean hasHeader() {
    return false;
  }

  @Override
  public RowSelection createRowSelection(FixedColumnTableModelAdapter baseFixedColumnTableRowAdapter) {
    // The row selection is a new partitioned table model sized to the portfolio view's viewport
    // row count. The argument must be a PartitionedPortfolioPage, because it is cast to one.
    return createPresenter(getPortfolioView().getViewportRowsCount(), (PartitionedPortfolioPage) baseFixedColumnTableRowAdapter);
  }

}
