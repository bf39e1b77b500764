package atws.shared.chart;

public class ChartTheme {
}
