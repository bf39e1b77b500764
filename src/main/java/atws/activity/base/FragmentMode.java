/*
 * A process-wide switch between single- and multi-fragment activity layouts, held in a static
 * field that starts as SINGLE_FRAGMENT. Only MULTI_FRAGMENT overrides isMultiFragment to return
 * true, and flipFragmentMode toggles between the two.
 */
package atws.activity.base;

/**
 * Defines the standard modes (multi-, single fragments) of activity architecture
 */
public enum FragmentMode {
    SINGLE_FRAGMENT,
    MULTI_FRAGMENT {
        @Override
        public boolean isMultiFragment() {
            return true;
        }
    };

    private static FragmentMode s_fragmentMode = SINGLE_FRAGMENT;

    public static void flipFragmentMode() {
        s_fragmentMode = s_fragmentMode.isMultiFragment() ? SINGLE_FRAGMENT : MULTI_FRAGMENT;
    }

    public static FragmentMode fragmentMode() { return s_fragmentMode; }

    public static boolean isMultiFragmentMode() { return s_fragmentMode.isMultiFragment(); }

    public static boolean isSingleFragmentMode() { return !s_fragmentMode.isMultiFragment(); }

    public boolean isMultiFragment() { return false; }
}
