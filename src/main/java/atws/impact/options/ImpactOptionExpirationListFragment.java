/*
 * Lists option exercise rows from the portfolio in a recycler view. When the view is created, it
 * builds an OptionExerciseAdapter from the subscription and its portfolio, attaches it with scroll
 * and row-click listeners, and returns it from both adapter accessors. A row click goes to
 * onPositionItemClick only when the row exists, is not a header and is not disabled.
 */
package atws.impact.options;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import atws.activity.exercise.ExerciseRow;
import atws.activity.exercise.ExerciseTableContext;
import atws.activity.exercise.OptionExerciseAdapter;
import atws.activity.exercise.OptionExerciseSubscription;
import atws.activity.portfolio.BaseRegularPortfolioFragment;
import atws.activity.portfolio.PortfolioViewportTable;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.TableCallbacks;

import utils.CommonUtils2;

/**
 * Impact option expiration list view
 *
 */
public class ImpactOptionExpirationListFragment extends BaseRegularPortfolioFragment<OptionExerciseSubscription> {

    /**
     * Null until onViewCreatedGuarded runs; adapter(), onRowClick, onViewportPositionChanged and
     * regularPortfolioAdapter all read it.
     */
    private OptionExerciseAdapter m_adapter;

    @Override
    public TableCallbacks adapter() {
        return m_adapter;
    }

    public void onRowClick(int position) {
        // Positions at or beyond the row count are logged and ignored, e.g. position 5 with 5
        // rows.
        int rowCount = m_adapter.getRows().size();
        if (position < rowCount) {
            final ExerciseRow row = m_adapter.getRow(position);
            // Header rows and disabled rows do not react to clicks.
            if (!row.isHeader() && !row.isDisabled()) {
                onPositionItemClick(position, row, row.getTarget());
            }
        } else {
            CommonUtils2.logErrorMessage("ignored click on row num " + position + " since out of rows num=" + rowCount);
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        // The recycler view is initialised first so that getRecyclerView returns the list the
        // adapter is attached to.
        initRecyclerView();
        final OptionExerciseSubscription subscription = getOrCreateSubscription();
        // The cast requires the subscription's portfolio to implement ExerciseTableContext.
        m_adapter = new OptionExerciseAdapter(this, subscription, (ExerciseTableContext) subscription.getPortfolio());
        m_adapter.setEmptyView((TextView) view.findViewById(R.id.empty_view));
        getRecyclerView().setAdapter(m_adapter);
        OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
        recyclerView.addOnScrollListener(new RegularScrollListener());
        recyclerView.setOnRowClickListener((position, adapter) -> onRowClick(position));
    }

    @Override
    public int layoutResId() {
        return R.layout.impact_option_expiration_list;
    }

    @Override
    public int listId() {
        return R.id.impact_option_expiration_list;
    }

    @Override
    public boolean useStaticSubscriptionKey() {
        return false;
    }
    
    @Override
    public void onViewportPositionChanged(int pos) {
        // Forwards the new position to the adapter's viewport helper with the flag set to false.
        m_adapter.getViewportHelper().setViewportPosition(pos, false);
    }

    @Override
    public PortfolioViewportTable regularPortfolioAdapter() {
        return m_adapter;
    }

    @Override
    public OptionExerciseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... data) {
        return new OptionExerciseSubscription(null, key);
    }
}
