package atws.activity.base;

/**
 *  Listens for state changes.
 */
public interface StateChangeListener {
    /**
     *  Invoked when the state changes.
     */
    void onStateChanged(boolean newState);
}
