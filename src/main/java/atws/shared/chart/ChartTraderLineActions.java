package atws.shared.chart;

public class ChartTraderLineActions {
}
