/*
 * Chart subscription for the post-trade experience chart. It saves neither the time series key nor
 * the symbol, and builds each line chart's key from the record's chart capabilities, preferring
 * the one-minute timeframe.
 */
package app.lorrevik;

import atws.activity.orders.PostTradeExperienceActivity;
import atws.shared.activity.base.AbstractActivityLogic;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.chart.ChartView;
import atws.shared.chart.StudyPeriodHelper;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.util.BaseUIUtil;

import control.Record;

import app.chart.model.CapabilityRegistry;
import app.chart.model.ChartType;
import app.chart.model.TimeSeriesKey;

import app.contract3.ComboContract;

import history.TimeSeriesPan;

import java.util.List;


import utils.CommonUtils2;
import utils.Predicate2;
import utils.StringList;

public class PostTradeChartSubscription extends ChartSubscription<PostTradeExperienceActivity> {

    /**
     * Accepts only the exact name "1m".
     */
    public static Predicate2<String> TIMEFRAME_FILTER = new Predicate2<String>() {
        @Override
        public boolean accept(String source) {
            return CommonUtils2.equalStrings("1m", source);
        }
    };

    public PostTradeChartSubscription(AbstractActivityLogic subscription) {
        super(subscription, true, ChartView.Mode.postTradeExperience);
    }

    /**
     * Left empty so key changes on this chart are not saved; persistSymbol below does the same for
     * the symbol.
     */
    @Override
    public void persistTimeSeriesKey(TimeSeriesKey key) {

    }

    @Override
    public TimeSeriesKey createTimeSeriesKey(Record record, ComboContract contract) {
        String symbol = record.getSymbol();
        CapabilityRegistry registry = record.getChartCapabilities();
        // Single-shot only when the persistent chart setting isChartOrth is on and the
        // capabilities report isRequired.
        boolean isSingleShot = TwsPersistentSettings.instance.isChartOrth() && registry.isRequired();
        String defaultName = registry.getDefaultName(symbol);
        StringList preferedNames = registry.listNames(symbol);
        List<String> listNames = BaseUIUtil.filterListWithPredicate(preferedNames, PostTradeChartSubscription.TIMEFRAME_FILTER::accept);
        // Picks "1m" if the capability names contain it, else the last name, else "1m"; e.g.
        // ["1d", "1w"] gives "1w" and an empty list gives "1m".
        String name = (CommonUtils2.isEmptyCollection(listNames) ? (CommonUtils2.isEmptyCollection(preferedNames) ? "1m" : preferedNames.getString(preferedNames.size() - 1)) : listNames.get(0));
        return new TimeSeriesKey(contract, defaultName, name, null, ChartType.LINE, null, null, null, isSingleShot, StudyPeriodHelper.isAutoSubscribe(symbol), TimeSeriesPan.NONE);
    }

    @Override
    public void persistSymbol(String symbol) {

    }

    @Override
    public String getLoggerTag() {
        return "PostTradeExperienceChartSubscription";
    }
}
