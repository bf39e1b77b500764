/*
 * Creates a DalbeDexLogic over the inflated chain_settings layout, passing it the conidex and
 * default section from the arguments, and then hands lifecycle events to it. Pause saves settings,
 * resume reloads them, instance saving stores state, and saveAndExit calls onExit. m_logic exists
 * only once the view has been created, so the pause, resume and exit hooks do nothing while it is
 * null.
 */
package atws.activity.combo.dalbedex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

import app.dalbedex.DalbeDexLogic;

/**
 * Settings screen whose state is owned by DalbeDexLogic; settings are saved on pause and
 * reloaded on resume.
 */
public class DalbeDexFragment extends BaseFragment {
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {

    }

    public static final String CONIDEX = "conidex";
    public static final String DEFAULT_SECTION = "default_section";

    private DalbeDexLogic m_logic;

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.chain_settings, container, false);
        // getArguments must be non-null; here it comes from the activity's intent extras, and a
        // missing key yields a null string.
        final String conidex = getArguments().getString(CONIDEX);
        final String defaultSection = getArguments().getString(DEFAULT_SECTION);
        // The saved state goes both to the constructor and to setup, so restored values are
        // available before and during setup.
        m_logic = new DalbeDexLogic(getActivity(), root, conidex, defaultSection, savedInstanceState);
        m_logic.setup(savedInstanceState);
        return root;
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        if (m_logic != null) {
            m_logic.saveSettings();
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        if (m_logic != null) {
            m_logic.loadSettings();
        }
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey subKey, Object... params) {
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        m_logic.saveState(outState);
    }

    /**
     * Both back paths in DalbeDexActivity end here; if the view was never created, the call does
     * nothing.
     */
    public void saveAndExit() {
        if (m_logic != null) {
            m_logic.onExit();
        }
    }
}
