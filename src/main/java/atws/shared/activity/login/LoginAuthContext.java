package atws.shared.activity.login;

/**
 * The authentication context of the login flow, as its host hands it out.
 */
public interface LoginAuthContext {
}
