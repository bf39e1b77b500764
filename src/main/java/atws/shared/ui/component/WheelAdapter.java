package atws.shared.ui.component;

/**
 * Abstraction for functionality implemented by value wheel adapters.
 */
public interface WheelAdapter {

    /**
     * Gets actual index.
     *
     * @return actual index.
     */
    int getCurrentIndex();

    /**
     * Sets actual index.
     *
     * @param currentIndex
     *            actual index.
     */
    void setCurrentIndex(final int currentIndex);

    /**
     * Gets adapter value label specified by index.
     *
     * @param i
     *            index for label.
     * @return label for index.
     */
    String getItem(final int i);

    /**
     * Gets number of wheel elements.
     *
     * @return number of wheel elements.
     */
    int getCount();

    /**
     * Gets length of longest text representation in wheel elements.
     *
     * @return length of longest representation.
     */
    int getFixedTextLength();

}
