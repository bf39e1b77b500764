package atws.shared.activity.orders;

/**
 * The hint shown under an order param; it is recomputed from the param's current value.
 */
public interface ParamHint {
    void refresh();
}
