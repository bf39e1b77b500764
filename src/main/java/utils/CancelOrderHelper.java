package utils;

/**
 * The mutual fund swap's own switch, which enables the feature whatever the server's feature list
 * says. No message or setting of the code turns it on, so it stays off.
 */
public class CancelOrderHelper {

    public static boolean isAllowed() {
        return false;
    }
}
