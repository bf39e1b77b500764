package app.resources2;

public final class LayoutIds {
    /**
     * Resolved once when the class is initialised.
     */
    public static final int layoutId;

    static {
        layoutId = R.layout.full_exchange_time_grid_cell;
    }
}
