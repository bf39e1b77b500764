package atws.shared.chart;

public interface ChartLabelListener {
}
