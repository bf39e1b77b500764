package atws.activity.exercise;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.portfolio.BasePortfolioSubscription;
import atws.activity.portfolio.PortfolioTableContext;
import atws.activity.portfolio.PortfolioViewportTable;
import atws.app.R;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.FixedColumnTableModelAdapter;
import atws.shared.ui.table.RowSelection;
import atws.shared.util.BaseUIUtil;

import app.portfolio.UPortfolioBaseLogic;

import uportfolio.UPortfolioType;

/**
 * Adapter of the option exercise list: the rows of the option exercise portfolio in the option
 * exercise column layout. Without a model it makes one and hands it to the subscription.
 */
public class OptionExerciseAdapter extends PortfolioViewportTable<ExerciseRow> {

    public OptionExerciseAdapter(PortfolioTableContext context, BasePortfolioSubscription<?, ExerciseModel> subscription, ExerciseTableContext table) {
        super(context, UPortfolioType.OPTION_EXERCISE, (RowSelection) table, R.layout.portfolio_position_row, -1,
                R.layout.portfolio_table_header_row, BaseLayoutManager.getOptionExerciseLayout());
        ExerciseModel model = (ExerciseModel) getPortfolioTable();
        if (subscription.getPortfolio() == null) {
            subscription.setPortfolio(model);
        }
        setSubscription(subscription);
        model.setPageListener(subscription);
    }

    @Override
    public RowSelection createRowSelection(FixedColumnTableModelAdapter table) {
        return new ExerciseModel((OptionExerciseAdapter) table, getTableView().getViewportRowsCount());
    }

    /**
     * The view shown in place of the list while it has no rows; it is updated on every change of
     * the rows.
     */
    public void setEmptyView(final TextView emptyView) {
        BaseUIUtil.setVisible(emptyView, getRows().isEmpty());
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                BaseUIUtil.setVisible(emptyView, getRows().isEmpty());
            }
        });
    }

    /** The controller of the model keeps the viewport of the list. */
    public UPortfolioBaseLogic getViewportHelper() {
        return getPortfolioTable().getController();
    }
}
