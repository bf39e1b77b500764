package app.lorvavia;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.lorvavia.LorvaViaFragmentController;
import lorvavia.model.LorvaViaModel;

/**
 * A controller that shows one fragment of its own in its container: the fragment is created, or
 * found again after the activity was recreated, when the controller first resumes, and then handed
 * to onFragmentReady.
 */
public abstract class LorvaViaFragmentHost<M extends LorvaViaModel, F extends Fragment> extends LorvaViaFragmentController<M> {

    private static final String FRAGMENT_TAG = "LorvaViaFragmentHost.fragment";

    public final Bundle m_savedInstanceState;
    public F m_fragment;

    public LorvaViaFragmentHost(Bundle savedInstanceState, LorvaViaActivity activity, int containerId) {
        this(savedInstanceState, activity, containerId, null);
    }

    public LorvaViaFragmentHost(Bundle savedInstanceState, LorvaViaActivity activity, int containerId, Bundle extras) {
        super(savedInstanceState, activity, containerId, extras);
        m_savedInstanceState = savedInstanceState;
    }

    /** The fragment this controller shows, or null until it first resumes. */
    public F getFragment() {
        return m_fragment;
    }

    /** Creates the fragment this controller shows. */
    public abstract F createFragment2();

    /**
     * Called once the fragment is in the container; savedInstanceState is the state the controller
     * was recreated with, or null.
     */
    public void onFragmentReady(F fragment, Bundle savedInstanceState) {
        logger.debug(getClass().getSimpleName() + ".onFragmentReady(" + fragment + ")");
    }

    @Override
    public void onResume2() {
        if (m_fragment == null) {
            @SuppressWarnings("unchecked")
            F fragment = (F) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (fragment == null) {
                fragment = createFragment2();
                // A fragment that brings no arguments of its own gets the ones the controller was
                // built with.
                if (fragment.getArguments() == null) {
                    fragment.setArguments(getArguments2());
                }
                getFragmentManager().beginTransaction().replace(getContainerId(), fragment, FRAGMENT_TAG).commitNow();
            }
            m_fragment = fragment;
            onFragmentReady(fragment, m_savedInstanceState);
        }
        super.onResume2();
    }
}
