package atws.activity.lorvavia.challenge;

import android.content.Intent;
import android.os.Bundle;

import app.branezo.LorvaViaMessage;
import app.lorvavia.LorvaViaFragmentHost;
import app.validation.ErrorText;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.lorvavia.enableuser.LorvaViaEnableUserActivity;
import atws.app.R;
import app.platform.ClientController;

import challenge.ChallengeDataBuilder;

import lorvavia.model.LorvaViaModel;

import request.IbKeyRequestResult;

import utils.CommonUtils2;

/**
 * Shows the challenge fragment in the mode that the challenge data asks for: a seamless-auth URL,
 * a challenge delivered by the server, the contact-us PIN, or else a challenge typed by the user.
 */
public class LorvaViaChallengeController extends LorvaViaFragmentHost<LorvaViaModel, LorvaViaChallengeFragment>
        implements LorvaViaChallengeFragment.ChallengeListener {

    public final ChallengeDataBuilder m_challengeData;
    /** The challenge the user typed, answered once the PIN is entered. */
    public String m_challenge;

    public LorvaViaChallengeController(Bundle savedInstanceState, LorvaViaActivity activity, int containerId, ChallengeDataBuilder challengeData) {
        super(savedInstanceState, activity, containerId);
        m_challengeData = challengeData;
    }

    public LorvaViaChallengeMode getChallengeMode() {
        if (CommonUtils2.isNotBlank(m_challengeData.m_seamlessAuthUrl)) {
            return LorvaViaChallengeMode.PIN_SEAMLESS;
        }
        if (CommonUtils2.isNotBlank(m_challengeData.m_challenge)) {
            return LorvaViaChallengeMode.PIN;
        }
        return m_challengeData.m_contactUsPin ? LorvaViaChallengeMode.CONTACT_US_PIN : LorvaViaChallengeMode.PIN_AND_CHALLENGE;
    }

    @Override
    public LorvaViaChallengeFragment createFragment2() {
        LorvaViaChallengeFragment fragment = new LorvaViaChallengeFragment();
        fragment.setArguments(LorvaViaChallengeFragment.createBundle(getChallengeMode(), m_challengeData.m_multipleSecondFactor, m_challengeData.m_readOnlyLoginAllowed));
        return fragment;
    }

    public void showHelp() {
        getActivity2().startActivity(new Intent(getActivity2(), LorvaViaHelpActivity.class));
    }

    @Override
    public void onFragmentReady(LorvaViaChallengeFragment fragment, Bundle savedInstanceState) {
        super.onFragmentReady(fragment, savedInstanceState);
        fragment.setOnLorvaViaChallengeFragmentListener(this);
    }

    /**
     * The typed challenge (or the login's, which the PIN mode's screen hides) is answered with the
     * key after the PIN is asked (the PIN screen goes on the back stack).
     */
    @Override
    public void onChallengeEntered(String challenge) {
        if (getChallengeMode() == LorvaViaChallengeMode.PIN) {
            challenge = m_challengeData.m_challenge;
        }
        ErrorText validity = getModel().getPolicy().validateResponse(challenge);
        getFragment().challengeValidity(validity);
        if (validity == LorvaViaMessage.EMPTY) {
            m_challenge = challenge;
            requestPin(1, false, 0, R.string.LORVAVIA_PIN, R.string.LORVAVIA_GENERATE_RESPONSE_, true, null);
        }
    }

    /** Back on the challenge, the key's response shows (the login's goes to the login); a PIN that can't read the key shows its error. */
    @Override
    public void onPinResult(int requestCode, int backstack, String pin) {
        getFragmentManager().popBackStack();
        new IbKeyRequestResult(getModel().getApi(), pin, m_challenge, false, new IbKeyRequestResult.ResultCallback() {
            @Override
            public String getModelId() {
                return getModel().getModelId();
            }

            @Override
            public void onResult(IbKeyRequestResult.PinResponse result) {
                if (result.hasError()) {
                    handleError(result.getError());
                } else if (getChallengeMode() == LorvaViaChallengeMode.PIN) {
                    // the login's challenge: the response goes to the login
                    ClientController.getInstance().getLoginSubscription().submitAuthResponse(result.getValue().getDecryptedValue());
                    getActivity2().finish();
                } else {
                    getFragment().setPasscode(result.getValue().getDecryptedValue());
                }
            }

            @Override
            public void onFailure(String messageKey) {
                logger.err("challenge response failed: " + messageKey);
            }
        }).start();
    }

    @Override
    public void onNamePlateClicked() {
    }

    @Override
    public void onEnableUserRequested() {
        getActivity2().startActivity(new Intent(getActivity2(), LorvaViaEnableUserActivity.class));
    }

    @Override
    public void onChangeDeviceRequested() {
    }

    @Override
    public void onReadOnlyRequested() {
    }

    @Override
    public void onChangePinRequested() {
    }

    /** The app-wide model: the key's responses need no session of the screen's own. */
    @Override
    public LorvaViaModel createModel() {
        return LorvaViaModel.instance();
    }

    @Override
    public String getLogTag() {
        return getClass().getSimpleName();
    }

    @Override
    public void onResumeInternal() {
    }

    @Override
    public void onControllerPaused() {
    }
}
