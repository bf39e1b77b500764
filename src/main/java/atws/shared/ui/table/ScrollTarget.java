package atws.shared.ui.table;

/**
 * Hook to implement list scrolling in the table model adapter.
 */
public interface ScrollTarget {

    /**
     * No-op target used when the host cannot scroll.
     */
    ScrollTarget NONE = new ScrollTarget() {
        @Override
        public void scrollTo(int position) {
        }
    };

    /**
     * Scrolls to the given row.
     */
    void scrollTo(int position);
}
