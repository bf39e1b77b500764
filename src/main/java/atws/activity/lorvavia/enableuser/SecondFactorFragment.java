/*
 * Shows one second-factor challenge screen and collects the user's response. createBundle stores
 * the factor type as a string, optional challenge text or image, and whether changing device is
 * allowed. onCreateViewGuarded reads these back, hides or fills the content views for each factor
 * type, and wires the enter key and submit button to the listener. The SMS type gets extra label,
 * hint and layout changes after the per-type setup, and streamline mode also changes its button
 * text and label colour. Error state on the response field is set through setResponseValidity and
 * cleared by a text watcher added when view state is restored.
 */
package atws.activity.lorvavia.enableuser;

import AlvoVik.SecondFactorType;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import lorvavia.ResponseInputFilter;
import app.resources.AndroidResources;
import app.validation.ErrorText;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.textfield.TextInputLayout;

import utils.CommonUtils2;

public class SecondFactorFragment extends LorvaViaBaseFragment {

    private static final String SECOND_FACTOR_TYPE = "secondFactorType";
    private static final String CONTENT_TEXT = "contentText";
    private static final String CONTENT_IMAGE = "contentImage";

    /**
     * A null type leaves the type key out of the bundle. Text and image are stored as given, so
     * either may be null for factor types that do not use them.
     */
    public static Bundle createBundle(SecondFactorType secondFactorType, String text, Bitmap image, boolean allowChangeDevice) {
        Bundle arg = new Bundle();
        if (secondFactorType != null) {
            arg.putString(SECOND_FACTOR_TYPE, secondFactorType.getType());
        }
        arg.putString(CONTENT_TEXT, text);
        arg.putParcelable(CONTENT_IMAGE, image);
        // The change-device flag uses a literal key, which onCreateViewGuarded must read with the
        // same string.
        arg.putBoolean("atws.auth.second_factor.change_device", allowChangeDevice);
        return arg;
    }

    @Override
    public int getTitleTextResId() {
        // In streamline mode the title is the generic verification string; otherwise it is the
        // enable-user default title.
        return LorvaViaEnableUserActivity.isStreamlineMode(getActivity())
                ? R.string.VERIFICATION
                : LorvaViaEnableUserActivity.getDefTitle();
    }

    /**
     * Implemented by the host; the fragment calls these methods only when a listener has been set.
     */
    public interface SecondFactorListener {
        void onResponseSubmitted(SecondFactorType secondFactorType, String response);
        void onChangeDeviceRequested();
    }
    
    /**
     * Set in onCreateViewGuarded from the text input layout; both submit paths read its text at
     * the moment of submission.
     */
    private EditText m_responseET;
    
    private SecondFactorListener m_listener;
    private TextInputLayout m_responseTIL;
    
    
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {}

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.second_factor_fragment, container, false);
        View changeAuthButton = view.findViewById(R.id.changeAuthButton);
        // Defaults to false, so the change-device button is hidden unless the bundle asks for it.
        boolean allowChangeDevice = getArguments().getBoolean("atws.auth.second_factor.change_device", false);
        if (allowChangeDevice) {
            changeAuthButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (m_listener != null) {
                        m_listener.onChangeDeviceRequested();
                    }
                }
            });
        } else {
            changeAuthButton.setVisibility(View.GONE);
        }
        TextView contentTextView = (TextView) view.findViewById(R.id.contentTextView);
        ImageView contentImageView = (ImageView) view.findViewById(R.id.contentImageView);
        TextView imageTitleTextView = (TextView) view.findViewById(R.id.imageTitleTextView);
        m_responseTIL = (TextInputLayout) view.findViewById(R.id.responseHolder);
        m_responseET = m_responseTIL.getEditText();
        
        String secondFactorTypeString = getArguments().getString(SECOND_FACTOR_TYPE);
        // The type is rebuilt from the stored string, and the log line shows both the raw string
        // and the parsed value.
        final SecondFactorType type = SecondFactorType.fromString(secondFactorTypeString); 
        CommonUtils2.logMessageWithFlag("SecondFactorFragment.onCreateViewGuarded() type=" + secondFactorTypeString + "; secondFactorType=" + type, true);
        
        // Each case decides which of the content text, image title and image views stay visible
        // and how the response field filters input. A type with no case leaves the inflated layout
        // unchanged.
        switch (type) {
        case BINGO:
            Bitmap image = (Bitmap) getArguments().getParcelable(CONTENT_IMAGE);
            // Only BINGO reads the image, which is shown under the index-numbers title.
            initBingo(contentTextView, imageTitleTextView, contentImageView, m_responseET, image);
            break;
        case IBKEYa:
        case IBKEYi:
            String uniqueNumber = getArguments().getString(CONTENT_TEXT);
            // The challenge string from the bundle is shown after a challenge label.
            initLorvaVia(contentTextView, imageTitleTextView, contentImageView, m_responseET, uniqueNumber);
            break;
        case SMS:
            initOneTimePasscode(contentTextView, imageTitleTextView, contentImageView, m_responseET);
            break;
        case IBTK:
            initTemporary(contentTextView, imageTitleTextView, contentImageView, m_responseET);
            break;
        case SWCR:
            // Reuses the local declared in the LORVAVIA case, since all switch cases share one scope.
            uniqueNumber = getArguments().getString(CONTENT_TEXT);
            initPlatinum(contentTextView, imageTitleTextView, contentImageView, m_responseET, uniqueNumber);
            break;
        case SWTK:
            initAlpine(contentTextView, imageTitleTextView, contentImageView, m_responseET);
            break;
        default:
            break;
        }
        
        // Pressing enter submits the same type and current text as the submit button, but does not
        // hide the keyboard.
        BaseUIUtil.setupEnterKeySubmit(getContext(), m_responseET, new Runnable() {
            @Override
            public void run() {
                if (m_listener != null) {
                    m_listener.onResponseSubmitted(type, m_responseET.getText().toString());
                }
            }
        });
        
        Button submitButton = (Button) view.findViewById(R.id.submitButton);
        View.OnClickListener submitOcl = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks made before a listener is set are dropped, and the keyboard stays open.
                if (m_listener != null) {
                    m_listener.onResponseSubmitted(type, m_responseET.getText().toString());
                    BaseUIUtil.hideKeyboardFromBinder(getActivity(), view.getWindowToken());
                }
            }
        };
        submitButton.setOnClickListener(submitOcl);
        
        boolean isStreamline = LorvaViaEnableUserActivity.isStreamlineMode(getActivity());
        // Runs after the switch and adds SMS-only changes: a label, a hint, a full-width field and
        // a visible note.
        if (type == SecondFactorType.SMS) {
            TextView enterSmsTextView = (TextView) view.findViewById(R.id.enterCode);
            enterSmsTextView.setText(R.string.ENTER_SMS_CODE);
            m_responseTIL.setHint(AndroidResources.getString(R.string.SMS_CODE));
            // The layout params are changed in place, widening the field to match its parent.
            ViewGroup.LayoutParams lp = m_responseTIL.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            view.findViewById(R.id.earl_note).setVisibility(View.VISIBLE);
            // Streamline mode changes only the button text and the label colour.
            if (isStreamline) {
                submitButton.setText(R.string.VERIFY);
                enterSmsTextView.setTextColor(BaseUIUtil.getThemeColorForView(view, R.attr.secondary_text));
            }
        }
        return view;
    }

    private void initAlpine(TextView contentTextView, TextView imageTitleTextView, ImageView contentImageView,
            EditText responseET) {
        // Hides all content views and restricts the response to numbers, with the card-values
        // hint.
        contentTextView.setVisibility(View.GONE);
        imageTitleTextView.setVisibility(View.GONE);
        contentImageView.setVisibility(View.GONE);
        responseET.setInputType(InputType.TYPE_CLASS_NUMBER);
        responseET.setHint(R.string.CARD_VALUES);
    }

    private void initBingo(TextView contentTextView, TextView imageTitleTextView, ImageView contentImageView, EditText responseET, Bitmap image) {
        contentTextView.setText(R.string.BINGO_LOGIN_INFO_MESSAGE);
        imageTitleTextView.setText(R.string.INDEX_NUMBERS);
        contentImageView.setImageBitmap(image);
        // Input goes through ResponseInputFilter, as in the LorvaVia, temporary and Platinum
        // setups.
        responseET.setFilters(new InputFilter[] {new ResponseInputFilter()});
    }

    private void initLorvaVia(TextView contentTextView, TextView imageTitleTextView, ImageView contentImageView, EditText responseET, String uniqueNumber) {
        // The challenge number goes through applyBidi before it is joined to the localized
        // challenge label.
        CharSequence bidiNumber = BaseUIUtil.applyBidi(uniqueNumber);
        contentTextView.setText(AndroidResources.getString(R.string.CHALLENGE) + ": " + bidiNumber);
        imageTitleTextView.setVisibility(View.GONE);
        contentImageView.setVisibility(View.GONE);
        responseET.setFilters(new InputFilter[] {new ResponseInputFilter()});
        responseET.setHint(R.string.RESPONSE_STRING);
    }

    private void initOneTimePasscode(TextView contentTextView, TextView imageTitleTextView, ImageView contentImageView,
            EditText responseET) {
        // Content text is emptied rather than hidden; the SMS block in onCreateViewGuarded
        // supplies the prompt label.
        contentTextView.setText("");
        imageTitleTextView.setVisibility(View.GONE);
        contentImageView.setVisibility(View.GONE);
        responseET.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    private void initTemporary(TextView contentTextView, TextView imageTitleTextView, ImageView contentImageView,
            EditText responseET) {
        // Shows a fixed prompt for a temporary code; input is filtered and hinted like card
        // values.
        contentTextView.setText(R.string.ENTER_TEMPORARY_CODE);
        imageTitleTextView.setVisibility(View.GONE);
        contentImageView.setVisibility(View.GONE);
        responseET.setFilters(new InputFilter[] {new ResponseInputFilter()});
        responseET.setHint(R.string.CARD_VALUES);
    }
    
    private void initPlatinum(TextView contentTextView, TextView imageTitleTextView, ImageView contentImageView,
            EditText responseET, String uniqueNumber) {
        // Same as initLorvaVia except for the card-values hint.
        CharSequence bidiNumber = BaseUIUtil.applyBidi(uniqueNumber);
        contentTextView.setText(AndroidResources.getString(R.string.CHALLENGE) + ": " + bidiNumber);
        imageTitleTextView.setVisibility(View.GONE);
        contentImageView.setVisibility(View.GONE);
        responseET.setFilters(new InputFilter[] {new ResponseInputFilter()});
        responseET.setHint(R.string.CARD_VALUES);
    }
    
    @Override
    public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
        
        // Any edit clears and disables the error on the response layout, so an error set by
        // setResponseValidity lasts only until the user types. This relies on m_responseET having
        // been set in onCreateViewGuarded.
        m_responseET.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                m_responseTIL.setError(null);
                m_responseTIL.setErrorEnabled(false);
            }
        });
    }

    public void setOnSecondFactorFragmentListener(SecondFactorListener listener) {
        m_listener = listener;
    }

    public void setResponseValidity(ErrorText text) {
        // Passes the validation result to setEditTextErrorState for the response layout. Call it
        // only after the view exists, since m_responseTIL is set in onCreateViewGuarded.
        setEditTextErrorState(m_responseTIL, text);
    }
}
