package atws.shared.chart;

public class ParameterEditor {
}
