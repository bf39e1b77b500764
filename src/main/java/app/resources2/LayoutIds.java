/*
 * Exposes one Android layout resource id as a constant, assigned in a static initializer.
 */
package app.resources2;

import atws.app.R;

public final class LayoutIds {
    public static final int layoutId;

    static {
        layoutId = R.layout.full_exchange_time_grid_cell;
    }
}
