/*
 * Provides the chart subscription for the LorreVik activity. The constructor hands the activity
 * logic, a true flag and a chart trader model in lorreVik mode to the base class.
 * createTimeSeriesKey builds a key for each record, and the overrides for persisting the symbol
 * and the key have empty bodies, so nothing is stored through them.
 */
package app.lorrevik;

import atws.activity.orders.LorreVikActivity;
import atws.shared.activity.base.AbstractActivityLogic;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;
import atws.shared.chart.StudyPeriodHelper;
import atws.shared.persistent.PersistentSettings;

import control.Record;

import app.chart.model.CapabilityRegistry;
import app.chart.model.ChartType;
import app.chart.model.TimeSeriesKey;

import app.contract3.ComboContract;

import history.TimeSeriesPan;

public class LorreVikChartSubscription extends ChartSubscription<LorreVikActivity> {
    public LorreVikChartSubscription(AbstractActivityLogic activityLogic) {
        super(
                activityLogic,
                true,
                new ChartTraderModel(ChartView.Mode.lorreVik)
        );
    }

    @Override
    public TimeSeriesKey createTimeSeriesKey(Record record, ComboContract comboContract) {
        String symbol = record.getSymbol();
        CapabilityRegistry chartCapabilities = record.getChartCapabilities();
        // The orth flag is set only when the persistent chart setting is on and the record's chart
        // capabilities also report it as required.
        boolean isOtrChart = PersistentSettings.instance.isChartOrth() && chartCapabilities.isRequired();
        String chartName = chartCapabilities.getDefaultName(symbol);
        // Only the contract, chart name, orth flag and auto-subscribe flag vary per record; the
        // "2m" period, LINE type and NONE pan are the same for every key.
        return new TimeSeriesKey(
                comboContract,
                chartName,
                "2m", 
                null,
                ChartType.LINE, 
                null,
                null,
                null,
                isOtrChart,
                StudyPeriodHelper.isAutoSubscribe(symbol),
                TimeSeriesPan.NONE
        );
    }

    @Override
    public void persistSymbol(String symbol) {
    }

    @Override
    public void persistTimeSeriesKey(TimeSeriesKey timeSeriesKey) {
    }

    @Override
    public String getLoggerTag() {
        return "LorreVikChartSubscription";
    }
}
