package atws.activity.lorvavia.challenge;

import android.content.Intent;
import android.os.Bundle;

import app.lorvavia.LorvaViaFragmentHost;

import atws.activity.lorvavia.LorvaViaActivity;

import challenge.ChallengeDataBuilder;

import lorvavia.model.LorvaViaModel;

import utils.CommonUtils2;

/**
 * Shows the challenge fragment in the mode that the challenge data asks for: a seamless-auth URL,
 * a challenge delivered by the server, the contact-us PIN, or else a challenge typed by the user.
 */
public class LorvaViaChallengeController extends LorvaViaFragmentHost<LorvaViaModel, LorvaViaChallengeFragment> {

    public final ChallengeDataBuilder m_challengeData;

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
    public LorvaViaModel createModel() {
        return null;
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
