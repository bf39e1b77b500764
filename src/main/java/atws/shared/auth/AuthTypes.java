package atws.shared.auth;

/**
 * The second factor authentication types that the app knows, and so reports when used.
 */
public class AuthTypes {

    public static boolean isTracked(int authType) {
        return AuthLogic.validAuthTypes.contains(authType);
    }
}
