/*
 * Declares what a chart host exposes: its subscription, its activity logic, and a record router
 * for chart data that can be read and replaced.
 */
package atws.shared.chart;

import atws.shared.activity.base.AbstractActivityLogic;
import atws.shared.activity.base.ChartSubscription;

import app.records.RecordRouter;

public interface ChartHost2 {
    ChartSubscription getMenuHandler();

    AbstractActivityLogic getHostSettings();

    RecordRouter getChartData();

    void setChartData(RecordRouter chartData);

}
