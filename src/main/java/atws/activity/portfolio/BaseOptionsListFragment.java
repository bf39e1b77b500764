/*
 * Shows option exercise rows in a recycler view, fed by a portfolio subscription whose model is
 * ExerciseModel. onCreateGuarded fetches the subscription, and onViewCreatedGuarded fetches it
 * again to build an OptionExerciseAdapter that it installs on the list. That same adapter instance
 * is what adapter() and regularPortfolioAdapter() hand back. While the view exists, row clicks,
 * viewport changes and the "atws.SCROLL_UP_ACTION" local broadcast are routed through the adapter
 * and the list, and onDestroyView detaches the adapter.
 */
package atws.activity.portfolio;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.exercise.ExerciseModel;
import atws.activity.exercise.ExerciseRow;
import atws.activity.exercise.OptionExerciseAdapter;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.TableCallbacks;

import app.resources.AndroidResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import org.json.JSONException;

import utils.TwsLocalBroadcastObserver;

/**
 * Base class for option exercise list fragments.
 */
public abstract class BaseOptionsListFragment<BPFS extends BasePortfolioSubscription<?, ExerciseModel>> extends BaseRegularPortfolioFragment<BPFS> {

    /**
     * Assigned in setTableAdapter when a view is created and null before that, so onRowClick and
     * onViewportPositionChanged check it before use.
     */
    public OptionExerciseAdapter m_adapter;

    /**
     * Builds a new adapter from the subscription and its portfolio each time, so every view
     * creation replaces the previous adapter instead of reusing it.
     */
    private void setTableAdapter(View contentView, RecyclerView recyclerView, BPFS portfolioSubscription) {
        m_adapter = new OptionExerciseAdapter(this, portfolioSubscription, portfolioSubscription.getPortfolio());
        recyclerView.setAdapter(m_adapter);
    }

    @Override
    public TableCallbacks<?> adapter() {
        return m_adapter;
    }

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        List<PageConfigContext<?>> items = new ArrayList<>();
        // The host activity is looked up only when the menu item is chosen; if the fragment is
        // detached by then, the error is logged and no chooser opens.
        Runnable columnsRunnable = () -> {
            FragmentActivity hostActivity = getActivity();
            if (hostActivity != null) {
                WebAppColumnsChooserActivity.startActivityForResult(hostActivity, BaseLayoutManager.getOptionExerciseLayout());
            } else {
                logger().err(".configItemsList can't open Columns webapp. Activity is null");
            }
        };
        // The menu holds a single ACTION item with the key "EditColumns" and the manage-columns
        // icon.
        items.add(new PageConfigContext<>(AndroidResources.getString(R.string.MANAGE_COLUMNS), PageConfigContext.PageConfigType.ACTION, columnsRunnable, null, "EditColumns", Integer.valueOf(R.drawable.ic_manage_columns)));
        return items;
    }

    @Override
    public OneWayScrollPaceableRecyclerView initRecyclerView() {
        OneWayScrollPaceableRecyclerView recyclerView = super.initRecyclerView();
        recyclerView.addOnScrollListener(new RegularScrollListener());
        // Only the position is forwarded; the recycler view argument of the callback is ignored.
        recyclerView.setOnRowClickListener((position, recyclerView1) -> onRowClick(position));
        return recyclerView;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Gets the subscription before any view exists; onViewCreatedGuarded calls the same getter
        // again when it builds the adapter.
        getOrCreateSubscription();
    }

    @Override
    public void onDestroyView() {
        RecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null) {
            // Clearing the adapter drops the list's reference to it, and the adapter was built
            // with this fragment.
            recyclerView.setAdapter(null);
        }
        super.onDestroyView();
    }

    public void onRowClick(int pos) {
        if (m_adapter == null) {
            logger().err(".onRowClick Can't process click. Adapter is absent");
            return;
        }
        // A position at or past the row count is logged and dropped, e.g. a click at 5 when there
        // are 5 rows (indices 0 to 4).
        int rowCount = m_adapter.getRows().size();
        if (pos < rowCount) {
            ExerciseRow row = m_adapter.getRow(pos);
            // Header and empty rows take no action on click.
            if (row.isHeader() || row.isEmpty()) return;
            onPositionItemClick(pos, row, row.getTarget());
        } else {
            logger().err(".onRowClick ignored click on row num " + pos + " since out of rows num=" + rowCount);
        }
    }

    @Override
    public void onViewCreatedGuarded(View contentView, Bundle savedInstanceState) throws JSONException {
        // The base setup runs first, so the content view is ready before the list is set up.
        super.onViewCreatedGuarded(contentView, savedInstanceState);
        OneWayScrollPaceableRecyclerView recyclerView = initRecyclerView();
        BPFS portfolioSubscription = getOrCreateSubscription();
        setTableAdapter(contentView, recyclerView, portfolioSubscription);
        // The observer is tied to the view lifecycle, so it stays registered only for this view.
        // The list is looked up by listId() inside contentView, and the callback returns
        // Unit.INSTANCE because it is a Kotlin function type.
        getViewLifecycleOwner().getLifecycle().addObserver(new TwsLocalBroadcastObserver(Collections.singletonList("atws.SCROLL_UP_ACTION"), (context, intent) -> {
            OneWayScrollPaceableRecyclerView recyclerView1 = contentView.findViewById(listId());
            recyclerView1.smoothScrollToPosition(-10);
            return Unit.INSTANCE;
        }));
    }

    @Override
    public void onViewportPositionChanged(int pos) {
        // Viewport updates that arrive before the adapter exists are logged and skipped.
        if (m_adapter != null) {
            m_adapter.getViewportHelper().setViewportPosition(pos, false);
        } else {
            logger().err(".onViewportPositionChanged can't process event. Adapter is absent");
        }
    }

    @Override
    public boolean configItemsPresent() {
        return true;
    }

    @Override
    public int layoutResId() {
        return R.layout.option_exercise_list;
    }

    @Override
    public int listId() {
        return R.id.option_exercise_list;
    }

    @Override
    public PortfolioViewportTable<?> regularPortfolioAdapter() {
        return m_adapter;
    }

    @Override
    public boolean useStaticSubscriptionKey() {
        return false;
    }

}
