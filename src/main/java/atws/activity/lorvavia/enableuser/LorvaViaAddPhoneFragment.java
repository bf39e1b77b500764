package atws.activity.lorvavia.enableuser;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;

import com.ib.lorvavia.model.enableuser.PhoneNumber;

/**
 * Screen for entering a phone number that is not in the list yet: country code and number, then
 * send the SMS to it. A message under the fields tells what is wrong with the number.
 */
public class LorvaViaAddPhoneFragment extends LorvaViaBaseFragment {

    private EditText m_countryCode;
    private EditText m_number;
    private TextView m_validity;

    private AddPhoneListener m_listener;

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        m_countryCode = new EditText(inflater.getContext());
        m_countryCode.setInputType(InputType.TYPE_CLASS_PHONE);
        content.addView(m_countryCode);
        m_number = new EditText(inflater.getContext());
        m_number.setInputType(InputType.TYPE_CLASS_PHONE);
        m_number.setHint(R.string.LORVAVIA_ADD_PHONE_NUMBER);
        content.addView(m_number);
        m_validity = new TextView(inflater.getContext());
        m_validity.setVisibility(View.GONE);
        content.addView(m_validity);
        Button sendSmsButton = new Button(inflater.getContext());
        sendSmsButton.setText(R.string.SMS_CODE);
        sendSmsButton.setOnClickListener(view -> {
            if (m_listener != null) {
                m_listener.onSendSms(new PhoneNumber(m_countryCode.getText().toString().trim(), m_number.getText().toString().trim(),
                        PhoneNumber.PhoneType.MOBILE));
            }
        });
        content.addView(sendSmsButton);
        return content;
    }

    public void setOnLorvaViaAddPhoneFragmentListener(AddPhoneListener listener) {
        m_listener = listener;
    }

    /**
     * Shows the message under the fields; null or empty hides it.
     */
    public void phoneNumberValidity(String message) {
        if (m_validity != null) {
            m_validity.setText(message);
            m_validity.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    public interface AddPhoneListener {
        void onSendSms(PhoneNumber number);
    }
}
