package lorvavia.core;

/**
 * Receives what the recovery check found: whether the user has a dynamic authenticator and
 * whether the key was activated from the standalone app.
 */
public interface EligibilityCallback extends ErrorCallback {
	void onEligibilityResult(boolean hasDynamicAuthenticator, boolean fromStandalone);
}
