package atws.activity.lorvavia.enableuser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.validation.ErrorText;
import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Asks the user for the activation code (when the mode needs one) and the new PIN, and hands both
 * to the listener.
 */
public class LorvaViaEnableUserActivationFragment extends LorvaViaBaseFragment {

    private static final String MODE = "activationMode";
    private static final String PIN_REQUIRED = "pinRequired";
    private static final String ACTION_TEXT = "actionText";
    private static final String GUIDELINES_TEXT = "guidelinesText";
    private static final String NOTE_TEXT = "noteText";

    /**
     * How the activation code reaches the screen: NONE needs no code entry, SMS_CODE is typed from
     * the SMS, SESSION_ID is typed or read with the code reader.
     */
    public enum ActivationMode {
        NONE,
        SMS_CODE,
        SESSION_ID
    }

    public interface ActivationListener {
        void onReaderRequested();

        void activate(String activationCode, String pin);
    }

    /**
     * A zero guidelines or note id means no such text.
     */
    public static Bundle createBundle(int titleTextResId, ActivationMode mode, boolean pinRequired, int btnText, int guidelinesText, int noteText) {
        Bundle b = LorvaViaBaseFragment.createBundle(titleTextResId);
        b.putString(MODE, mode.name());
        b.putBoolean(PIN_REQUIRED, pinRequired);
        b.putInt(ACTION_TEXT, btnText);
        b.putInt(GUIDELINES_TEXT, guidelinesText);
        b.putInt(NOTE_TEXT, noteText);
        return b;
    }

    /**
     * A PIN is always asked for, without guidelines.
     */
    public static Bundle createBundle(int titleTextResId, ActivationMode mode, int btnText, int noteText) {
        return createBundle(titleTextResId, mode, true, btnText, 0, noteText);
    }

    private TextInputLayout m_activationCodeHolder;
    private TextInputLayout m_pinHolder;
    private Button m_actionButton;
    private ActivationListener m_listener;
    private ActivationMode m_mode = ActivationMode.NONE;
    private boolean m_pinRequired;

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.lorvavia_enable_user_activation_fragment, container, false);
        Bundle args = getArguments();
        m_mode = ActivationMode.valueOf(args.getString(MODE, ActivationMode.NONE.name()));
        m_pinRequired = args.getBoolean(PIN_REQUIRED, true);

        m_activationCodeHolder = content.findViewById(R.id.activation_code_holder);
        m_pinHolder = content.findViewById(R.id.pin_holder);
        m_actionButton = content.findViewById(R.id.actionButton);
        View readerButton = content.findViewById(R.id.code_reader_button);
        TextView guidelinesView = content.findViewById(R.id.guidelinesTextView);
        TextView noteView = content.findViewById(R.id.noteTextView);

        BaseUIUtil.setVisible(m_activationCodeHolder, m_mode != ActivationMode.NONE);
        // Only a session id can be read with the code reader.
        BaseUIUtil.setVisible(readerButton, m_mode == ActivationMode.SESSION_ID);
        BaseUIUtil.setVisible(m_pinHolder, m_pinRequired);
        m_pinHolder.getEditText().setFilters(createPinFilter());

        setOptionalHtml(guidelinesView, args.getInt(GUIDELINES_TEXT, 0));
        setOptionalHtml(noteView, args.getInt(NOTE_TEXT, 0));
        m_actionButton.setText(args.getInt(ACTION_TEXT, R.string.ACTIVATE));

        readerButton.setOnClickListener(v -> {
            if (m_listener != null) {
                m_listener.onReaderRequested();
            }
        });
        m_actionButton.setOnClickListener(v -> startActivation());
        return content;
    }

    private void setOptionalHtml(TextView view, int resId) {
        BaseUIUtil.setVisible(view, resId != 0);
        if (resId != 0) {
            preprocessHtmlAndSetText(view, resId);
        }
    }

    private void startActivation() {
        // A late click with no listener or a paused fragment starts nothing.
        if (m_listener != null && isResumed()) {
            String code = m_mode == ActivationMode.NONE ? null : text(m_activationCodeHolder);
            String pin = m_pinRequired ? text(m_pinHolder) : null;
            m_listener.activate(code, pin);
        }
    }

    private static String text(TextInputLayout holder) {
        EditText editText = holder.getEditText();
        return editText.getText().toString();
    }

    @Override
    public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
        addClearingTextChangedListener(m_activationCodeHolder);
        addClearingTextChangedListener(m_pinHolder);
    }

    public void setOnLorvaViaEnableUserActivationFragmentListener(ActivationListener listener) {
        m_listener = listener;
    }

    /**
     * Fills in a code read by the code reader; a null code leaves the field empty.
     */
    public void setActivationCode(String code) {
        m_activationCodeHolder.getEditText().setText(code);
    }

    public void setActivationCodeValidity(ErrorText validity) {
        setEditTextErrorState(m_activationCodeHolder, validity);
    }

    public void setPinValidity(ErrorText validity) {
        setEditTextErrorState(m_pinHolder, validity);
    }
}
