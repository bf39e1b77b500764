package atws.shared.chart;

public class ChartOrderEditor {
}
