/*
 * Exposes one Android style resource id as a constant, assigned in a static initializer.
 */
package app.resources2;

import atws.app.R;

public final class StyleIds {
    public static final int styleId;

    static {
        styleId = R.style.WoSideMenu;
    }
}
