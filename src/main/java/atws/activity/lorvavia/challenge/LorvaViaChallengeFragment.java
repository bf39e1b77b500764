/*
 * Fragment for the challenge screen. It forwards user actions to a ChallengeListener, only while
 * it is resumed. The mode in its arguments decides which controls are visible. A generated
 * passcode is shown for one minute, measured from a SystemClock.elapsedRealtime timestamp. The
 * passcode and timestamp live in fields so they can be set without a view and saved across
 * recreation. A CountDownTimer hides the passcode holder when the minute is up. A timestamp of
 * -VISIBILITY_TIME means there is no visible passcode.
 */
package atws.activity.lorvavia.challenge;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.textfield.TextInputLayout;

import app.resources.AndroidResources;

import utils.CommonUtils2;


import app.validation.ErrorText;

public class LorvaViaChallengeFragment extends LorvaViaBaseFragment {

    private TextView m_passcodeTV;
    private TextView m_addEnableUser;
    /**
     * Kept so that a value set before the view exists is applied once onCreateViewGuarded runs.
     */
    private boolean m_firstUser;
    private View m_enableUserBtn;
    private View m_changePinBtn;
    private TextInputLayout m_challengeIL;
    private View m_responseStringHolder;
    private ChallengeListener m_listener;

    private CountDownTimer m_timer;
    /**
     * Passcode as displayed, with a space after the fourth character; null when cleared.
     */
    private CharSequence m_passcode;
    /**
     * elapsedRealtime at the time setPasscode ran. The value -VISIBILITY_TIME means expired,
     * because the expiry formula then gives -now, which is never positive.
     */
    private long m_timeStamp;
    private Button m_passcodeBtn;

    /**
     * Visible time of the passcode in milliseconds (1 min)
     */
    private static final long VISIBILITY_TIME = DateUtils.MINUTE_IN_MILLIS;

    private static final String CHALLENGE_MODE = "challengeMode";
    private static final String CHANGE_DEVICE = "changeDevice";
    private static final String READ_ONLY = "readOnly";
    private static final String PASSCODE = "passcode";
    private static final String TIMESTAMP = "timeStamp";

    /**
     * Callbacks for user actions. Each is fired only when the listener is set and the fragment is
     * resumed.
     */
    public interface ChallengeListener {

        void onNamePlateClicked();

        void onChallengeEntered(String challenge);

        void onEnableUserRequested();

        void onChangeDeviceRequested();

        void onReadOnlyRequested();

        void onChangePinRequested();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.lorvavia_challenge_fragment, container, false);
        final View namePlate = view.findViewById(R.id.namePlate);
        namePlate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null && isResumed()) {
                    m_listener.onNamePlateClicked();
                }
            }
        });

        m_responseStringHolder = view.findViewById(R.id.response_string_holder);
        m_passcodeTV = m_responseStringHolder.findViewById(R.id.passcodeTextView);
        // A selectable TextView lets the user copy the passcode by hand, as well as with the copy
        // button.
        m_passcodeTV.setTextIsSelectable(true);
        initPasscodeCopyButton();

        m_challengeIL = (TextInputLayout) view.findViewById(R.id.challengeInputLayout);

        m_addEnableUser = view.findViewById(R.id.addEnableUser);
        // Re-applies a first-user value that was set before the view existed.
        firstUser(m_firstUser);

        m_passcodeBtn = view.findViewById(R.id.generatePasscodeLoginButton);
        m_passcodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseUIUtil.hideKeyboard(v);
                doGenerate();
            }
        });

        m_enableUserBtn = view.findViewById(R.id.enableUserButton);
        m_enableUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null && isResumed()) {
                    m_listener.onEnableUserRequested();
                }
            }
        });

        m_changePinBtn = view.findViewById(R.id.changePinButton);
        m_changePinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null && isResumed()) {
                    m_listener.onChangePinRequested();
                }
            }
        });

        View changeDeviceButton = view.findViewById(R.id.changeDeviceButton);
        // Arguments built with the mode-only createBundle have no CHANGE_DEVICE or READ_ONLY keys,
        // so both buttons are hidden.
        if (getArguments().getBoolean(CHANGE_DEVICE, false)) {
            changeDeviceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_listener != null && isResumed()) {
                        m_listener.onChangeDeviceRequested();
                    }
                }
            });
        } else {
            changeDeviceButton.setVisibility(View.GONE);
        }

        View readOnlyButton = view.findViewById(R.id.readOnlyButton);
        if (getArguments().getBoolean(READ_ONLY, false)) {
            readOnlyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_listener != null && isResumed()) {
                        m_listener.onReadOnlyRequested();
                    }
                }
            });
        } else {
            readOnlyButton.setVisibility(View.GONE);
        }

        // applyMode dereferences the view fields, so it must run after all of them are looked up
        // above.
        applyMode(getChallengeMode());

        // A new fragment instance starts with a timestamp of 0, not the sentinel, so saved state
        // is restored. An instance whose passcode was cleared keeps the sentinel and ignores the
        // bundle. Without saved state the timestamp is reset to the sentinel, so the holder is
        // hidden.
        if (m_timeStamp != -VISIBILITY_TIME && savedInstanceState != null) {
            // restore the saved passcode and its timestamp
            m_passcode = savedInstanceState.getCharSequence(PASSCODE);
            m_timeStamp = savedInstanceState.getLong(TIMESTAMP);
        } else {
            m_timeStamp = -VISIBILITY_TIME;
        }
        m_passcodeTV.setText(m_passcode);
        // Selects the whole passcode so that a long-press copy takes all of it.
        Selection.selectAll((Spannable) m_passcodeTV.getText());
        // Example: a passcode set at 100000 ms and a view created at 130000 ms gives 100000 +
        // 60000 - 130000 = 30000. The holder stays visible for the remaining 30 s.
        long expiresIn = m_timeStamp + VISIBILITY_TIME - SystemClock.elapsedRealtime();
        if (expiresIn > 0) {
            m_responseStringHolder.setVisibility(View.VISIBLE);
            startTimer(expiresIn);
        } else {
            m_responseStringHolder.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Enlarges the copy button's touch area and copies the passcode without its separator space.
     */
    private void initPasscodeCopyButton() {
        final View copyButton = m_responseStringHolder.findViewById(R.id.passcodeCopyImageView);
        copyButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                final Rect buttonRect = new Rect();
                // The hit rect is read again on every layout change, because the button can move
                // or resize. A parent holds only one TouchDelegate, so it is replaced each time.
                v.getHitRect(buttonRect);
                final View parent = (View) v.getParent();
                if (!buttonRect.isEmpty()) {
                    // extend the touch area of the copy button
                    int touchExtension = v.getResources().getDimensionPixelSize(R.dimen.lorvaVia_touch_extension) * -1;
                    // A negative inset grows the rect. With an 8 px extension, (10,10,110,110)
                    // becomes (2,2,118,118).
                    buttonRect.inset(touchExtension, touchExtension);
                    parent.setTouchDelegate(new TouchDelegate(buttonRect, v));
                } else {
                    // A button with no size, such as one that is hidden, gets no enlarged area.
                    parent.setTouchDelegate(null);
                }
            }
        });

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the space that setPasscode inserted, so the clipboard gets "12345678"
                // rather than "1234 5678".
                final String challenge = m_passcodeTV.getText().toString().replace(" ", "");
                final String label = v.getResources().getString(R.string.RESPONSE_STRING);
                final Context context = v.getContext();
                BaseUIUtil.copyToClipboard(context, CommonUtils2.nullToEmpty(challenge), label);
                Toast.makeText(context, R.string.LORVAVIA_CHALLENGE_RESPONSE_COPIED, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDestroyViewGuarded() {
        // The timer is cancelled first so that it does not fire against released views. The view
        // fields are then nulled, and the null-checking setters below become no-ops until the view
        // is recreated.
        cancelTimer();
        m_challengeIL = null;
        m_responseStringHolder = null;
        m_passcodeTV = null;
        m_addEnableUser = null;
        m_enableUserBtn = null;
        m_changePinBtn = null;
        m_passcodeBtn = null;
        super.onDestroyViewGuarded();
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Uses the stored passcode, so this works whether or not the view still exists.
        outState.putCharSequence(PASSCODE, m_passcode);
        // Saving the sentinel timestamp makes the restored view stay hidden.
        outState.putLong(TIMESTAMP, m_timeStamp);
    }

    @Override
    public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
        addClearingTextChangedListener(m_challengeIL);
    }

    public void challengeValidity(ErrorText errorText) {
        // Shows or clears the error on the challenge input. It relies on m_challengeIL, so it is
        // only meaningful while the view exists.
        setEditTextErrorState(m_challengeIL, errorText);
    }

    /**
     * Can be called at any time. The label is updated now if the view exists; otherwise it is
     * applied on view creation.
     */
    public void firstUser(boolean firstUser) {
        CommonUtils2.logDebug("LorvaViaChallengeFragment.onResumeGuarded firstUser=" + firstUser);
        m_firstUser = firstUser;
        if (m_addEnableUser != null) {
            m_addEnableUser.setText(firstUser ? R.string.LORVAVIA_ENABLE_USER : R.string.ADD_USER);
        }
    }

    public void setOnLorvaViaChallengeFragmentListener(ChallengeListener listener) {
        m_listener = listener;
    }

    private LorvaViaChallengeMode getChallengeMode() {
        // The mode travels as its ordinal, so reordering LorvaViaChallengeMode constants breaks saved
        // or in-flight bundles.
        return LorvaViaChallengeMode.values()[getArguments().getInt(CHALLENGE_MODE)];
    }

    private void applyMode(LorvaViaChallengeMode mode) {
        // The three PIN modes hide every challenge-entry control and relabel the main button as
        // Log in. PIN_AND_CHALLENGE shows the input and the user and PIN buttons, and makes the
        // keyboard's enter key run doGenerate just like the button. The four enum constants are
        // all handled by these two branches.
        if (mode == LorvaViaChallengeMode.PIN || mode == LorvaViaChallengeMode.PIN_SEAMLESS || mode == LorvaViaChallengeMode.CONTACT_US_PIN) {
            m_responseStringHolder.setVisibility(View.GONE);
            m_challengeIL.setVisibility(View.GONE);
            m_addEnableUser.setVisibility(View.GONE);
            m_enableUserBtn.setVisibility(View.GONE);
            m_changePinBtn.setVisibility(View.GONE);
            m_passcodeBtn.setText(AndroidResources.getString(R.string.LOG_IN));
        } else if (mode == LorvaViaChallengeMode.PIN_AND_CHALLENGE) {
            m_responseStringHolder.setVisibility(View.GONE);
            m_challengeIL.setVisibility(View.VISIBLE);
            m_addEnableUser.setVisibility(View.VISIBLE);
            m_enableUserBtn.setVisibility(View.VISIBLE);
            m_changePinBtn.setVisibility(View.VISIBLE);
            m_passcodeBtn.setText(AndroidResources.getString(R.string.LORVAVIA_GENERATE_RESPONSE_));
            BaseUIUtil.setupEnterKeySubmit(getContext(), m_challengeIL.getEditText(),
                    new Runnable() {
                        @Override
                        public void run() {
                            doGenerate();
                        }
                    });
        } else {
            CommonUtils2.logErrorMessage("Unexpected Challenge Mode is applied to Challenge Fragment: " + mode.name() + ". It should be impossible.");
        }
    }

    /**
     * Forwards the challenge text only when a listener is set, the fragment is resumed and the
     * input has an Editable. In the PIN modes the input is hidden, so the text passed on is
     * whatever the hidden field holds, often empty.
     */
    private void doGenerate() {
        if (m_listener != null) {
            EditText challengeET = m_challengeIL.getEditText();
            Editable challengeEditable = null;
            if (challengeET != null) {
                challengeEditable = challengeET.getText();
            }
            if (isResumed() && challengeEditable != null) {
                CommonUtils2.logMessageWithFlag("doGenerate triggered by user event (e.g. enter at keyboard).", true);
                m_listener.onChallengeEntered(challengeEditable.toString());
            } else {
                CommonUtils2.logWarning("doGenerate triggered by user event (e.g. enter at keyboard) when fragment is not resumed or user input text is null, so it's ignored.");
            }
        } else {
            CommonUtils2.logWarning("doGenerate triggered by user event (e.g. enter at keyboard) when Fragment's listener is null, so it's ignored.");
        }
    }

    /**
     * Example: "12345678" becomes "1234 5678"; a code of four characters or fewer is kept as is.
     * The timestamp is taken first so that a later save and restore can compute the remaining
     * time. The timer is restarted for the full minute even if no view exists.
     */
    public void setPasscode(CharSequence passcode) {
        m_timeStamp = SystemClock.elapsedRealtime();
        final StringBuilder buf = new StringBuilder(passcode);
        if (buf.length() > 4) {
            buf.insert(4, ' ');
        }
        m_passcode = buf.toString();
        setPasscodeTV();
        setPasscodeHolderVisibility(View.VISIBLE);
        requestPasscodeHolderFocus();
        startTimer(VISIBILITY_TIME);
    }

    private void requestPasscodeHolderFocus() {
        if (m_responseStringHolder != null) {
            m_responseStringHolder.clearFocus();
            m_responseStringHolder.requestFocus();
        }
    }

    private void setPasscodeHolderVisibility(int visibility) {
        if (m_responseStringHolder != null) {
            m_responseStringHolder.setVisibility(visibility);
        }
    }

    public void clearPasscode() {
        // Clear the passcode, its timer and holder.
        cancelTimer();
        // The sentinel timestamp makes any later view creation or restore treat the passcode as
        // expired.
        m_timeStamp = -VISIBILITY_TIME;
        m_passcode = null;
        setPasscodeTV();
        setPasscodeHolderVisibility(View.GONE);
    }

    private void setPasscodeTV() {
        if (m_passcodeTV != null) {
            m_passcodeTV.setText(m_passcode);
            Selection.selectAll((Spannable) m_passcodeTV.getText());
        }
    }

    /**
     * Any running timer is cancelled, so only one timer is active at a time. The tick interval
     * equals the duration, so only onFinish matters.
     */
    private void startTimer(long duration) {
        cancelTimer();
        m_timer = new PasscodeCountDownTimer(duration, duration);
        m_timer.start();
    }

    private void cancelTimer() {
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
    }

    /**
     * Expiry hides the holder but leaves m_passcode and m_timeStamp as they are. A later restore
     * still sees an elapsed timestamp and keeps the holder hidden.
     */
    public class PasscodeCountDownTimer extends CountDownTimer {

        public PasscodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            setPasscodeHolderVisibility(View.GONE);
        }
    }


    /**
     * The mode is stored as its ordinal, and getChallengeMode indexes values() with it. The
     * change-device and read-only flags are left out, so both read as false.
     */
    public static Bundle createBundle(LorvaViaChallengeMode challengeMode) {
        Bundle bundle = new Bundle();
        bundle.putInt(CHALLENGE_MODE, challengeMode.ordinal());
        return bundle;
    }

    public static Bundle createBundle(LorvaViaChallengeMode challengeMode, boolean changeDevice, boolean readOnly) {
        Bundle bundle = new Bundle();
        bundle.putInt(CHALLENGE_MODE, challengeMode.ordinal());
        bundle.putBoolean(CHANGE_DEVICE, changeDevice);
        bundle.putBoolean(READ_ONLY, readOnly);
        return bundle;
    }

    @Override
    public boolean needOverflowMenu() {
        // Asks for an overflow menu, which matches the three-dot title layout used by the
        // challenge activity.
        return true;
    }
}
