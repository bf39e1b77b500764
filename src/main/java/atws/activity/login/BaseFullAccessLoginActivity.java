/*
 * Runs a login screen that re-authenticates the currently logged-in user for full access. The
 * username field is filled with the current user and locked, and the password gets focus. Paid
 * login proceeds only when the entered username matches the current one, ignoring case. Login goes
 * through reloginLive when auto-approval relogin is set and through the login subscription
 * otherwise, after which the screen finishes and the video task is brought forward.
 */
package atws.activity.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;

import atws.app.R;
import atws.shared.activity.login.BaseLoginActLogic;
import atws.shared.app.BaseClient;
import atws.shared.util.BaseUIUtil;

import app.platform.ClientController;

import authtoken.PaidLoginCallback;

import com.connection.auth2.LoadedTokenDataList;

import control.Control;

import login.LoginCredentials;

import utils.CommonUtils2;

abstract public class BaseFullAccessLoginActivity<T extends BaseLoginActLogic> extends LoginAbstractActivity<T> {
    private void startLogin(LoginCredentials credentials) {
        // Autofill is committed before finish() closes the activity.
        BaseUIUtil.commitAutofill(this);
        ClientController clientController = ClientController.getInstance();
        // Auto-approval relogin bypasses the subscription's normal login call.
        if (m_logic.getAutoApprovalRelogin()) {
            clientController.reloginLive(credentials);
        } else {
            clientController.getLoginSubscription().login(credentials);
        }
        finish(); // exit from login activity
        moveVideoTaskToFrontIfNeeded(); // move video to front
    }

    /**
     * Pre-fill the username with the current logged-in username
     * and disable editing
     */
    @Override
    public void initUsername() {
        editUsername().setText(ClientController.getInstance().getUserName());
        editUsername().setEnabled(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving the screen also drops any pending intent held by the client.
        BaseClient.getInstance().clearPendingIntent();
        moveVideoTaskToFrontIfNeeded();
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle bundle) {
        switch (id) {
            // Shown when the entered username differs from the current user; OK only dismisses it,
            // so the user can retry.
            case 44:
                return BaseUIUtil.createAlertBuilder(this).setMessage(R.string.ENTERED_USER_DOES_NOT_MATCH_CURRENT_USER).
                        setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();

        }
        return super.onCreateDialog(id, bundle);
    }

    @Override
    public void onCreateGuarded(Bundle bundle) {
        super.onCreateGuarded(bundle);
        editPassword().requestFocus();
        m_logic.checkDefaultInputMethod();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }  //we don't need options menu here

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        System.gc();
    }

    @Override
    public void onPaidLoginClick(LoadedTokenDataList list) {
        Control control = Control.getInstance();
        // When full access is allowed and auto-approval relogin is set, the screen closes before
        // validation; the callback still runs.
        if (!control.getAllowedFeatures().isReadOnly() && m_logic.getAutoApprovalRelogin()) { // exit immediately
            finish();
        }
        validatePaidUserCredentials(new PaidLoginCallback(null, this) {
            @Override
            public void onLogin(LoginCredentials credentials) {
                // Empty credentials send nothing.
                if (LoginCredentials.isEmpty(credentials)) {
                    return; // no credentials present - do NOT send login
                }
                String usernameFromCredentials = credentials.getUsername();
                String validUsername = ClientController.getInstance().getUserName();
                // Comparison ignores case and tolerates nulls, so "User" matches "user".
                if (CommonUtils2.equalsIgnoreCaseNullable(usernameFromCredentials, validUsername)) {
                    startLogin(credentials);
                } else {
                    showDialog(44, null);
                }
            }
        });
    }

    @Override
    public boolean isFullAccessLogin() {
        return true;
    }
}
