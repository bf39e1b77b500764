package atws.shared.auth;

public class AuthTypes {
}
