package atws.shared.chart;

import control.Record;

/**
 * Whether a contract's details can show the chart integrated in the page.
 */
public class ChartAvailability {

    /** The integrated chart needs a record whose chart periods can be chosen. */
    public static boolean isIntegratedChartAvailable(Record record) {
        return record != null && StudyPeriodHelper.isRecordEditable(record);
    }
}
