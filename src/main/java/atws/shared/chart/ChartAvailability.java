package atws.shared.chart;

public class ChartAvailability {
}
