package atws.shared.chart;

public interface ChartPaintCallback {
}
