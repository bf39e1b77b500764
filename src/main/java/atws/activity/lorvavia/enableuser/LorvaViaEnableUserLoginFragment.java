/*
 * Collects a user name and password and hands them to a LoginListener. The host builds the
 * arguments with createBundle, which carries the title string and a string resource id for the
 * action button. onCreateViewGuarded reads both values, wires up the fields and, in streamline
 * mode, pre-fills the user name from the current session. A click on the action button and the
 * Enter key on the password field both go through startLogin, which reads the two fields and calls
 * the listener. The host reports problems back through usernameValidity and passwordValidity,
 * which mark the matching field.
 */
package atws.activity.lorvavia.enableuser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.platform.ClientController;
import app.session.UserSession;
import app.validation.ErrorText;
import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.textfield.TextInputLayout;

import login.LoginCredentials;

/**
 * Asks user to enter user name and password.
 */
public class LorvaViaEnableUserLoginFragment extends LorvaViaBaseFragment {

    private static final String TITLE_TEXT = "titleText";
    private static final String ACTION_TEXT = "actionText";

    /**
     * The button text is stored as a resource id rather than a string, so onCreateViewGuarded
     * passes it to setText(int).
     */
    public static Bundle createBundle(int id, String title, int btnText) {
        Bundle b = LorvaViaBaseFragment.createBundle(id);
        b.putString(TITLE_TEXT, title);
        b.putInt(ACTION_TEXT, btnText);
        return b;
    }

    private View m_content;
    private TextInputLayout m_userNameHolder;
    private View m_userNameHint;
    private TextInputLayout m_passwordHolder;
    private View m_passwordHint;
    private Button m_actionButton;
    /**
     * Set by the host through setOnLorvaViaEnableUserLoginFragmentListener; while it is null,
     * login attempts are ignored.
     */
    private LoginListener m_listener;

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    private void startLogin() {
        // Ignores calls made before a listener is set or while the fragment is not resumed, so a
        // late Enter key or click after pausing sends nothing.
        if (m_listener != null && isResumed()) {
            String username = m_userNameHolder.getEditText().getText().toString();
            String password = m_passwordHolder.getEditText().getText().toString();
            m_listener.login(username, password);
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean userNamePreFilled = false;
        m_content = inflater.inflate(R.layout.lorvavia_enable_user_login_fragment, container, false);
        TextView titleView = m_content.findViewById(R.id.titleTextView);
        titleView.setText(getArguments().getString(TITLE_TEXT, ""));
        m_userNameHolder = m_content.findViewById(R.id.username_holder);
        m_userNameHint = m_content.findViewById(R.id.username_hint);
        m_passwordHolder = m_content.findViewById(R.id.password_holder);
        m_passwordHint = m_content.findViewById(R.id.password_hint);
        m_actionButton = m_content.findViewById(R.id.actionButton);

        int enableBtnTextId = getArguments().getInt(ACTION_TEXT, 0);
        m_actionButton.setText(enableBtnTextId);

        EditText userEditText = m_userNameHolder.getEditText();
        // Pre-fills only in streamline mode, and only when a session with a login user exists;
        // otherwise the field stays empty and userNamePreFilled stays false.
        if (LorvaViaEnableUserActivity.isStreamlineMode(getActivity())) {
            UserSession session = ClientController.getInstance().getUserSession();
            if (session != null) {
                LoginCredentials loginUser = session.getLoginUser();
                if (loginUser != null) {
                    userEditText.setText(loginUser.getUsername());
                    userNamePreFilled = true;
                }
            }
        }
        userEditText.setFilters(createUsernameFilter());
        userEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The user name hint is visible only while its field has focus.
                BaseUIUtil.setVisible(m_userNameHint, hasFocus);
            }
        });

        EditText editText = m_passwordHolder.getEditText();
        editText.setFilters(createPasswordFilter());
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The password hint follows the same rule, visible only while the password field
                // has focus.
                BaseUIUtil.setVisible(m_passwordHint, hasFocus);
            }
        });
        BaseUIUtil.setupEnterKeySubmit(getContext(), editText, new Runnable() {
            @Override
            public void run() {
                // Enter submits only when the action button is enabled, so the keyboard cannot get
                // past whatever state disables the button.
                boolean shouldLogin = m_actionButton.isEnabled();
                if (shouldLogin) {
                    startLogin();
                }
            }
        });

        m_actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLogin();
            }
        });
        // When the user name is already filled in, focus starts on the password field instead.
        if (userNamePreFilled) {
            editText.requestFocus();
        }
        return m_content;
    }

    @Override
    public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
        // The clearing listeners are attached here, once the holders found in onCreateViewGuarded
        // exist.
        addClearingTextChangedListener(m_userNameHolder);
        addClearingTextChangedListener(m_passwordHolder);
    }

    @Override
    public boolean supportsAutofill() {
        return true;
    }

    /**
     * Sets error text for password field and highlight it if it's not null.
     */
    public void passwordValidity(ErrorText err) {
        setEditTextErrorState(m_passwordHolder, err);
    }

    public void setOnLorvaViaEnableUserLoginFragmentListener(LoginListener listener) {
        m_listener = listener;
    }

    /**
     * Sets error text for user name field and highlight it if it's not null.
     */
    public void usernameValidity(ErrorText err) {
        setEditTextErrorState(m_userNameHolder, err);
    }

    @Override
    public int getSoftInputMode() {
        // Asks for the soft keyboard to be shown when the window opens, so typing can start at
        // once.
        return WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
    }

    public static interface LoginListener {
        void login(String username, String password);
    }
}
