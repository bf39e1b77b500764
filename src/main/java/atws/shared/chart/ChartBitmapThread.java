package atws.shared.chart;

public class ChartBitmapThread {
}
