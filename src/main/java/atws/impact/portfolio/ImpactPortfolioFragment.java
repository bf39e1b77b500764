/*
 * Shows the portfolio as a fixed-column table in a RecyclerView. The table is backed by a
 * PortfolioWebWidgetAdapter built over the PortfolioTableModel held by the fragment's
 * subscription. onViewCreatedGuarded wires everything: loading text, list title, adapter, and
 * scroll and click listeners. If the screen size has changed enough since it was last stored, it
 * cleans up subscriptions and starts the adapter with no model. Row taps reach onPositionItemClick
 * only for in-range, available rows. Accessibility changes and every resume re-run the tooltip
 * setup on the title's info icon.
 */
package atws.impact.portfolio;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.TradeLaunchpadActivity;
import atws.activity.portfolio.BaseRegularPortfolioFragment;
import atws.activity.portfolio.PortfolioAdapter2;
import atws.activity.portfolio.PortfolioFragmentSubscription;
import atws.activity.portfolio.PortfolioPages;
import atws.activity.portfolio.PortfolioSubscription;
import atws.activity.portfolio.PortfolioTableContext;
import atws.activity.portfolio.PortfolioTableModel;
import atws.activity.portfolio.PortfolioViewportTable;
import atws.app.R;
import atws.impact.converter.ImpactConversionOptionsBottomSheetDialog;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.TableCallbacks;
import atws.shared.util.AccessibilityUtils;
import atws.shared.util.BaseUIUtil;

import app.platform.SubscriptionManager;
import app.platform.ClientController;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import app.ui.AppUiUtil;
import app.links.ServerRequestCommand;
import app.partitions.ColumnInfoTooltipHelper;
import app.partitions.ImpactListTitleHolder;
import control.Control;
import portfolio.Position;
import rows.PortfolioRow;
import rows.PortfolioRowBase;

public class ImpactPortfolioFragment extends BaseRegularPortfolioFragment<PortfolioFragmentSubscription> {
    private TextView m_loadingText;
    /**
     * Assigned only in setTableAdapter, so adapter() and regularPortfolioAdapter() return null
     * until onViewCreatedGuarded has run; each call replaces it with a fresh adapter.
     */
    private PortfolioAdapter2 m_adapter;
    /**
     * The same listener instance is given to both the RecyclerView and the adapter, so a tap
     * handled by either one ends up here.
     */
    private final BaseFixedColumnTableRowAdapter.RowClickListener m_listItemClick = new BaseFixedColumnTableRowAdapter.RowClickListener() {
        @Override
        public void onRowClick(int clickedRowIndex, RecyclerView.Adapter adapter) {
            final int rowCount = m_adapter.getRows().size();
            // Guards against stale indexes: with 5 rows, a click reported at index 5 is logged and
            // dropped instead of reading past the list.
            if (clickedRowIndex < rowCount) {
                PortfolioRow row = m_adapter.getRow(clickedRowIndex);
                // Unavailable rows carry no usable position, so the tap is ignored silently.
                if (PortfolioRowBase.isUnavailable(row)) {
                    return;
                }
                Position position = row.getTarget();
                onPositionItemClick(clickedRowIndex, row, position);
            } else {
                logger().err("ignored click on row num " + clickedRowIndex + " since out of rows num=" + rowCount);
            }
        }
    };

    private ImpactListTitleHolder m_listTitle;
    private final ColumnInfoTooltipHelper m_tappableTooltipHolder = new ColumnInfoTooltipHelper();
    /**
     * The enabled flag is not used; any accessibility toggle re-applies the tooltip, which then
     * follows the current state.
     */
    private final AccessibilityManager.AccessibilityStateChangeListener m_accessibilityStateChangeListener =
            enabled -> setupTappableColumnTooltipForInfoIcon();

    @Override public TableCallbacks adapter() {
        return m_adapter;
    }

    @Override public List<PageConfigContext<?>> configItemsList() {
        // This page offers no config menu items; a new empty list is returned on each call.
        return new ArrayList<>();
    }

    @Override public void onCreateGuarded(Bundle savedInstanceState) {
        // Paired with the removal in onDestroyGuarded so the system accessibility service does not
        // keep a listener on a destroyed fragment.
        AccessibilityUtils.addStateListener(getContext(), m_accessibilityStateChangeListener);
    }

    @Override public void onDestroyGuarded() {
        super.onDestroyGuarded();
        AccessibilityUtils.removeStateListener(getContext(), m_accessibilityStateChangeListener);
    }
    
    @Override public void onPositionClickAction(Position position) {
        // The conversion sheet opens only when all three hold: the feature is allowed, the
        // position is a combo, and it has no T flag. The suspended state is handed to the dialog,
        // and every other case uses the base click handling.
        if (Control.getInstance().getAllowedFeatures().allowsConversion() && position.isCombo() && !position.hasFlagT()) {
            ImpactConversionOptionsBottomSheetDialog.newInstance(position.isSuspended()).show(getChildFragmentManager(), "");
        } else {
            super.onPositionClickAction(position);
        }
    }

    @Override public void onResumeGuarded() {
        super.onResumeGuarded();
        setupTappableColumnTooltipForInfoIcon();
    }

    @Override public void onViewCreatedGuarded(View v, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(v, savedInstanceState);

        AppBarLayout appBarLayout = v.findViewById(R.id.appBarLayout);
        if (appBarLayout != null) {
            // The app bar is made non-draggable, and its outline provider is cleared so it casts
            // no elevation shadow.
            AppUiUtil.disableAppBarDrag(appBarLayout);
            appBarLayout.setOutlineProvider(null);
        } else {
            logger().err("ImpactPortfolioFragment.onViewCreatedGuarded appBarLayout was not found");
        }

        m_loadingText = v.findViewById(R.id.loading_text);
        initRecyclerView();
        // The current max screen side is stored before its comparison result is used, so the next
        // view creation compares against this size rather than an older one.
        int prevValue = TwsPersistentSettings.instance.getPortfolioScreenMaxHeight();
        int newValue = AppUiUtil.maxScreenSide();
        boolean changed = BaseUIUtil.isLargeDifference(prevValue, newValue);
        TwsPersistentSettings.instance.setPortfolioScreenMaxHeight(newValue);
        m_listTitle = new ImpactListTitleHolder(v.findViewById(R.id.portfolio_list_title));
        PortfolioFragmentSubscription m_subscription = locateSubscription();
        // locateSubscription may return null, in which case the adapter is built without a model.
        PortfolioTableModel portfolio = m_subscription == null ? null : m_subscription.getPortfolio();
        if (changed && m_subscription != null) {
            // After a large size change, existing subscriptions are cleaned up and the cached
            // model is dropped, so the table starts without the model built for the old size.
            SubscriptionManager.cleanupSubscriptions(null);
            portfolio = null;
        }
        
        if (!ClientController.getInstance().isReady()) {
            // Column layout is reset to defaults while the client controller is not ready.
            BaseLayoutManager.getPortfolioLayout().resetColumns();
        }

        // Must follow initRecyclerView, because setTableAdapter attaches the adapter to
        // getRecyclerView() without a null check.
        setTableAdapter(portfolio);
        final OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null) {
            // Only vertical scrolling is allowed for this table.
            recyclerView.allowHorizontalScroll(false);
            recyclerView.addOnScrollListener(new BaseRegularPortfolioFragment.RegularScrollListener());
            recyclerView.setOnRowClickListener(m_listItemClick);
            // a tapped row asks its adapter's listener (the row takes the tap before the list)
            m_adapter.setRowClickListener(m_listItemClick);
            // The cast selects the View.OnScrollChangeListener overload. On each scroll the
            // floating button shrinks or expands, but only when the host is a
            // TradeLaunchpadActivity.
            recyclerView.setOnScrollChangeListener((View.OnScrollChangeListener) (v1, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                FragmentActivity activity = getActivity();
                if (activity instanceof TradeLaunchpadActivity) {
                    ((TradeLaunchpadActivity) activity).shrinkExpandFab(v1);
                }
            });
            AccessibilityUtils.postDefaultDelegate(recyclerView);
        } else {
            logger().warning(".onViewCreatedGuarded recyclerView is not initialized");
        }
    }

    /**
     * Requires m_listTitle, which is set in onViewCreatedGuarded; an accessibility change before
     * that point is skipped, and onResumeGuarded sets the tooltip up afterwards.
     */
    private void setupTappableColumnTooltipForInfoIcon() {
        if (m_listTitle != null) {
            m_tappableTooltipHolder.toggleTooltip(m_listTitle.getInfoIcon(), getBaseActivity());
        }
    }

    private void setTableAdapter(PortfolioTableModel portfolioModel) {
        // A new adapter is created on every call with this fragment as its table context, and the
        // loading text view becomes its title view.
        m_adapter = new PortfolioWebWidgetAdapter(this, portfolioModel);
        m_adapter.setTitleView(m_loadingText);
        getRecyclerView().setAdapter(m_adapter);
    }

    @Override public void onViewportPositionChanged(int firstRowToProcess) {
        // Assumes the layout manager is a FixedColumnTableLayoutManager. A scroll-driven update
        // passes clicked as false together with the first and last visible rows.
        FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager) getRecyclerView().getLayoutManager();
        onViewportPositionChanged(false, firstRowToProcess, lm.getLastVisibleRow());
    }

    @Override public PortfolioViewportTable regularPortfolioAdapter() {
        return m_adapter;
    }

    @Override public PortfolioFragmentSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        // Expects the PortfolioTableModel as the first parameter. A missing argument or one of
        // another type fails with an exception rather than returning null.
        return new PortfolioFragmentSubscription((PortfolioTableModel) params[ 0 ], key);
    }

    private void onViewportPositionChanged(boolean clicked, int firstRowToProcess, int lastRowToProcess) {
        // Only the first row and the clicked flag reach the table's viewport sync.
        m_adapter.getPortfolioTable().synchViewport(firstRowToProcess, clicked);
    }

    @Override
    public int layoutResId() {
        return R.layout.impact_portfolio_no_chart;
    }

    @Override
    public String loggerName() {
        return "ImpactPortfolioFragment";
    }

    /**
     * Adapter variant that gates the footer on PortfolioPages, inflates web widget rows, routes
     * subscription creation through the fragment, and keeps the first row unselectable.
     */
    public class PortfolioWebWidgetAdapter extends PortfolioAdapter2 {
        public PortfolioWebWidgetAdapter(PortfolioTableContext tableContext, PortfolioTableModel model) {
            super(tableContext, model);
        }

        @Override
        public boolean isFooterEnabled() {
            return PortfolioPages.showPortfolioWidget();
        }

        @Override
        public PortfolioSubscription createBasePortfolioSubscription(
                PortfolioTableModel portfolioModel, BaseSubscription.SubscriptionKey subscriptionKey) {
            // Reuses or creates the fragment-level subscription for this model and records it on
            // the adapter before returning it, so both refer to the same subscription.
            PortfolioFragmentSubscription subscription = getOrCreateSubscription(portfolioModel);
            setSubscription(subscription);
            return subscription;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 19 is the web widget row type
            if (viewType == 19) {
                // attachToRoot is false because the RecyclerView attaches holder views itself.
                View v = getLayoutInflater().inflate(R.layout.portfolio_web_widget_container, parent, false);
                return new WebAppViewHolder(v);
            }

            return super.onCreateViewHolder(parent, viewType);
        }

        @Override
        public String getHeaderFaqText() {
            // The header FAQ text is the value ServerRequestCommand.getFxconvServer() returns.
            return ServerRequestCommand.getFxconvServer();
        }

        @Override
        public boolean isPositionSelectable(int position) {
            // Adapter position 0 is never selectable; for example, 0 gives false and 1 gives true.
            return position > 0;
        }
    }
}
