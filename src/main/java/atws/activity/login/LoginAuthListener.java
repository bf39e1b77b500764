/*
 * Callback for successful authentication and for whether it came from login.
 */
package atws.activity.login;

public interface LoginAuthListener {
    public void onAuthenticationOk();
    public boolean fromLoginActivity();
}
