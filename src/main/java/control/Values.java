package control;

/**
 * Helpers for values that may be missing.
 */
public final class Values {

    private Values() {
    }

    /**
     * The value, or the default when the value is null.
     */
    public static <T> T orDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
}
