package atws.shared.chart;

public class ChartInfoDialog {
}
