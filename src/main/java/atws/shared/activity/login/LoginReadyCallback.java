/*
 * String-result callback with an added onReady notification method.
 */
package atws.shared.activity.login;

import utils.Callback;

public interface LoginReadyCallback extends Callback<String> {
    void onReady();
}
