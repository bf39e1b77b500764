package atws.shared.chart;

public class ChartLookAndFeel {
}
