package atws.activity.contractdetails2;

import app.records.RecordRouter;

/**
 * Keeps the chart router of a contract details screen, so that its sections share one router.
 */
public interface ContractDetailsChartHost {

    RecordRouter getChartController();

    void setChartController(RecordRouter controller);
}
