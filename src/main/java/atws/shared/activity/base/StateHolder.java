package atws.shared.activity.base;

/**
 * Provides access to the internal state mask.
*/
public interface StateHolder {
    /**
     * Returns the state mask of the holder.
     */
    ActivityStateMask states();
}
