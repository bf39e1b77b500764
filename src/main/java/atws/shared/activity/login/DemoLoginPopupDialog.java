package atws.shared.activity.login;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.ids.StringIds;
import atws.app.R;
import atws.shared.persistent.MiscUrlStorage;
import login.UserCredentialsForDemoEmail;

/**
 * Popup asking for the email (and, where the demo needs one, the password) of a demo login, with the
 * consent box; the login button hands the entered credentials to its {@link DemoLoginHost}.
 */
public class DemoLoginPopupDialog extends Dialog {
    public enum DemoLoginType {
        EMAIL_ONLY,
        EMAIL_AND_PASSWORD
    }

    public final DemoLoginHost host;
    public final EditText emailField;
    public final EditText passwordField;
    public final CheckBox consentBox;
    public DemoLoginType loginType;

    public final DemoLoginLogic.UiProvider uiProvider = new DemoLoginLogic.UiProvider() {
        @Override
        public void showToast(int strResId, int duration) {
            Toast.makeText(getContext(), strResId, duration).show();
        }

        @Override
        public boolean showDialog(int id, Bundle args) {
            // this popup is the demo dialog: reopening it only refreshes its fields
            restoreFromBundle(args);
            if (!isShowing()) {
                show();
            }
            return true;
        }
    };

    public DemoLoginPopupDialog(DemoLoginHost host, Bundle bundle) {
        super(host.context());
        this.host = host;
        setTitle(StringIds.login_title);
        LinearLayout content = new LinearLayout(host.context());
        content.setOrientation(LinearLayout.VERTICAL);
        emailField = new EditText(host.context());
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setHint(R.string.demo_login_email_hint);
        content.addView(emailField);
        passwordField = new EditText(host.context());
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setHint(StringIds.password_hint);
        content.addView(passwordField);
        consentBox = new CheckBox(host.context());
        consentBox.setText(R.string.demo_login_gdpr_consent);
        content.addView(consentBox);
        Button loginButton = new Button(host.context());
        loginButton.setText(StringIds.loginButtonText);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClick();
            }
        });
        content.addView(loginButton);
        setContentView(content);
        restoreFromBundle(bundle);
    }

    /**
     * Applies the login type and the email that the bundle carries; a missing bundle or key keeps the
     * current values, and without a type the password is asked when the demo needs one.
     */
    public void restoreFromBundle(Bundle bundle) {
        String type = bundle != null ? bundle.getString("atws.demo.user.email.login.type") : null;
        if (type != null) {
            loginType = DemoLoginType.valueOf(type);
        } else if (loginType == null) {
            loginType = MiscUrlStorage.isDemoWithPwd() ? DemoLoginType.EMAIL_AND_PASSWORD : DemoLoginType.EMAIL_ONLY;
        }
        String email = bundle != null ? bundle.getString("atws.demo.user.email") : null;
        if (email != null) {
            emailField.setText(email);
        }
        passwordField.setVisibility(loginType == DemoLoginType.EMAIL_AND_PASSWORD ? View.VISIBLE : View.GONE);
    }

    public void onLoginClick() {
        String password = loginType == DemoLoginType.EMAIL_AND_PASSWORD ? passwordField.getText().toString() : null;
        UserCredentialsForDemoEmail credentials = new UserCredentialsForDemoEmail(emailField.getText().toString(), password, null, consentBox.isChecked() ? Boolean.TRUE : null);
        if (host.tryDemoLogin(credentials, uiProvider)) {
            dismiss();
        }
    }
}
