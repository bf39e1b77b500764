package atws.shared.chart;

public class ChartHelper {
}
