package atws.shared.chart;

public class PriceFormatter {
}
