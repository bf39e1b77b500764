/*
 * Collects rendering timers and counters from table rows, cells, the quotes adapter and charts
 * into one error-level log message, then resets them for the next measurement window.
 */
package atws.shared.ui.component;

import atws.shared.chart.ChartView;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.TableCellTextView;

import utils.CommonUtils2;

public class RenderStats {
    public static boolean enabled;

    /**
     * Start of the current window, set when the class loads and on each reset.
     */
    public static long startTime = System.nanoTime();

    public static void logStats(String tag) {
        long endTime = System.nanoTime();
        // Elapsed nanoseconds divided by 1e6 give milliseconds: 2,500,000 ns logs as 2.5 ms.
        CommonUtils2.logErrorMessage(tag + ": (" + (endTime - startTime) / 1e6f + " ms)" +
                " \n TableRowCellContainerLayout.measure" + TableRowCellContainerLayout.measureTimer.summary() +
                "\n TableRowCellContainerLayout.superMeasure" + TableRowCellContainerLayout.superMeasureTimer.summary() +
                "\n TableRowCellContainerLayout.sameMesuredDim=" + TableRowCellContainerLayout.sameSizeCount +
                "\n TableRowCellContainerLayout.diffMesuredDim=" + TableRowCellContainerLayout.sizeChangeCount +
                "\n TableRowCellContainerLayout.measureSkipped=" + TableRowCellContainerLayout.cacheHitCount +
                "\n TableCellTextView.measure" + TableCellTextView.s_measureStat.summary() +
                "\n TableCellTextView.measureSkipped=" + TableCellTextView.s_measureSkipped +

                "\n BaseQuotesAdapter.notifyChange=" + BaseFixedColumnTableRowAdapter.changeTimerStart.summary() +
                "\n BaseQuotesAdapter.notifyChangeUi=" + BaseFixedColumnTableRowAdapter.changeTimerEnd.summary() +
                "\n BaseQuotesAdapter.invisibleRowUpdate=" + BaseFixedColumnTableRowAdapter.pooledCount +

                "\n ChartView.draw=" + ChartView.s_drawStat.summary() +

                "\n");
    }

    public static void logAndReset(String tag) {
        // Logging comes first so the summary covers the window being closed.
        logStats(tag);
        resetStats();
    }

    public static void resetStats() {
        TableRowCellContainerLayout.resetMeasureStats();
        TableCellTextView.resetStat();
        BaseFixedColumnTableRowAdapter.resetChangeTimers();
        ChartView.resetStat();
        // The clock restarts after all counters are cleared, so the next window starts from zero.
        startTime = System.nanoTime();
    }
}
