package atws.shared.chart;

public class ChartPaintData {
}
