package atws.shared.chart.profit;

public class PerformanceChartView {
}
