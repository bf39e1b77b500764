package atws.activity.exercise;

import atws.activity.portfolio.PortfolioControlledTable;
import atws.shared.persistent.TwsPersistentSettings;

import app.portfolio.UPortfolioBaseLogic;

import portfolio.Position;

import uportfolio.PortfolioSortHelper;
import uportfolio.UPortfolioType;

/**
 * Table model of the option exercise list: the option exercise portfolio, sorted and paged by its
 * UPortfolioBaseLogic controller as the portfolio table is.
 */
public class ExerciseModel extends PortfolioControlledTable<ExerciseRow> implements ExerciseTableContext {

    public ExerciseModel(OptionExerciseAdapter adapter, int viewportRowsCount) {
        super(adapter);
        setController(
                new UPortfolioBaseLogic(
                        this,
                        UPortfolioType.OPTION_EXERCISE,
                        PortfolioSortHelper.fromSetting(TwsPersistentSettings.instance.getPortfolioSorting()),
                        TwsPersistentSettings.instance.isPortfolioSortingAscending(),
                        TwsPersistentSettings.instance.isPortfolioSortingAbs(),
                        viewportRowsCount,
                        0,
                        null,
                        null
                )
        );
    }

    @Override
    public rows.PortfolioRow createRow(Position position) {
        return new ExerciseRow(position);
    }

    /**
     * Sorting is refused until the controller has the portfolio snapshot; the portfolio's saved
     * sorting is left as it is.
     */
    @Override
    public boolean applyFilterSettings(PortfolioSortHelper sort, boolean sortAscending, boolean sortAsList, boolean needSlide) {
        if (getController().isPortfolioReady()) {
            getController().changeFilter(sort, sortAscending, sortAsList, needSlide);
            return true;
        }
        getLogger().warning(".applyFilterSettings ignored - snapshot not yet received");
        return false;
    }

    @Override
    public String getName() {
        return "ExerciseModel";
    }
}
