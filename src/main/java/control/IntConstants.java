package control;

/**
 * Boxed zero, shared to avoid repeated boxing.
 */
public class IntConstants {
    public static final Integer ZERO = Integer.valueOf(0);

    /**
     * The bit of a login message's field set that closes the login (FixDispatcher); placeholder
     * until the server's is known: it is none of the login message codes.
     */
    public static final int CLOSE_FLAG = 167;
}
