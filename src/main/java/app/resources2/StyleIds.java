package app.resources2;

public final class StyleIds {
    /**
     * Resolved once when the class is initialised.
     */
    public static final int styleId;

    static {
        styleId = R.style.WoSideMenu;
    }
}
