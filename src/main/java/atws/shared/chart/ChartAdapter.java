package atws.shared.chart;

public class ChartAdapter {
}
