package atws.shared.chart;

public class ChartCache {
}
