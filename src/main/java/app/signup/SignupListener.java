/*
 * Callbacks for sign-up flow outcomes: login success, cancellation, terms acceptance, failure, a
 * required password and the chosen sign-up type.
 */
package app.signup;

import atws.shared.util.LinksUtils;

public interface SignupListener {

	public void onLoginSuccess();
	public void onSignupCancelled();
	public void onTermsAccepted();
	public void onSignupFailed();
	public void onPasswordRequired();
	public void onSignupTypeSelected(LinksUtils.TwsSignupType signupType);


}
