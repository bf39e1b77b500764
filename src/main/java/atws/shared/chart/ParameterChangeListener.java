package atws.shared.chart;

public interface ParameterChangeListener {
}
