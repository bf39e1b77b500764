package control;

/**
 * Boxed zero, shared to avoid repeated boxing.
 */
public class IntConstants {
    public static final Integer ZERO = Integer.valueOf(0);
}
