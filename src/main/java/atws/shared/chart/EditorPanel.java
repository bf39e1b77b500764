package atws.shared.chart;

public class EditorPanel {
}
