package control;

/**
 * Login failures that send the user back to the login screen with a hint of what failed.
 */
public class HintTransitions {
    public static final ErrorReason LOCKED = new ErrorReason("account locked");
    public static final ErrorReason PRIMARY_TOKEN_FAILED = new ErrorReason("primary token failed");
    public static final ErrorReason SECONDARY_TOKEN_FAILED = new ErrorReason("secondary token failed");
    public static final ErrorReason SEAMLESS_AUTH_EXPIRED = new ErrorReason("seamless auth expired");
}
