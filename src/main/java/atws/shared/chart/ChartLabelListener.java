package atws.shared.chart;

/**
 * Told when a label of the chart is tapped, and when the chart is panned back to its start.
 */
public interface ChartLabelListener {
    void onLabelClick(String label);

    void onPanBack();
}
