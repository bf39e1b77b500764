package atws.activity.lorvavia.debitcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.validation.ErrorText;
import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Base of the PIN entry screens: the subclass supplies the layout and its action button, this class
 * reads the PIN from the pin_holder field and hands it to the listener.
 */
public abstract class LorvaViaBasePinFragment extends LorvaViaBaseFragment {

    public interface OnLorvaViaPinFragmentListener {
        void onPinEntered(String input);
    }

    private TextInputLayout m_pinHolder;
    private OnLorvaViaPinFragmentListener m_listener;

    public abstract int getFragmentResId();

    public abstract int getActionButtonId();

    /**
     * Binds the subclass's own views of the inflated layout.
     */
    public abstract void onCreateViewGuardedInt(View v);

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(getFragmentResId(), container, false);
        m_pinHolder = content.findViewById(R.id.pin_holder);
        EditText pinEditText = m_pinHolder.getEditText();
        pinEditText.setFilters(createPinFilter());
        // The keyboard "done" action submits like the action button.
        BaseUIUtil.setupEnterKeySubmit(getContext(), pinEditText, this::submitPin);
        content.findViewById(getActionButtonId()).setOnClickListener(v -> submitPin());
        onCreateViewGuardedInt(content);
        return content;
    }

    private void submitPin() {
        // A click with no listener or on a paused fragment submits nothing.
        if (m_listener != null && isResumed()) {
            m_listener.onPinEntered(m_pinHolder.getEditText().getText().toString());
        }
    }

    @Override
    public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
        addClearingTextChangedListener(m_pinHolder);
    }

    public void setOnLorvaViaPinFragmentListener(OnLorvaViaPinFragmentListener listener) {
        m_listener = listener;
    }

    public void setPinValidity(ErrorText validity) {
        setEditTextErrorState(m_pinHolder, validity);
    }
}
