package atws.shared.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.ids.LayoutIds2;
import app.ids.ResourceIds;
import app.ids.ViewIds;
import app.resources.AndroidResources;

import atws.shared.activity.launcher.BaseDialogFragment;
import atws.shared.util.BaseUIUtil;

import java.util.List;

/**
 * Implements an approach of creating a fragment dialog which contains another fragment.
 */
public abstract class SingleFragmentDialog extends BaseDialogFragment {

    private ViewGroup m_containerView;
    private Fragment m_fragment;

    private static final String DIALOG_TAG = "FRAGMENT_IN_DIALOG";

    public abstract Fragment createFragment(FragmentManager manager);

    public Fragment fragment() {
        return m_fragment;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_containerView = (ViewGroup) inflater.inflate(LayoutIds2.containerLayout, null);

        FragmentManager manager = getChildFragmentManager();

        // Search existing child fragment.
        // Recreate when state restored.
        List<Fragment> fragments = manager.getFragments();
        // On state restore the child fragment manager already holds the restored child, so reusing
        // it by tag avoids adding a second copy.
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (DIALOG_TAG.equals(fragment.getTag())) {
                    m_fragment = fragment;
                    break;
                }
            }
        }

        // If it does not exist, create one
        if (m_fragment == null) {
            // Only reached when no child with DIALOG_TAG exists, so the child is added at most
            // once per manager.
            m_fragment = createFragment(manager);
            if (getArguments() != null) m_fragment.setArguments(getArguments());
            manager.beginTransaction()
                    .add(ViewIds.containerId, m_fragment, DIALOG_TAG)
                    .commit();
        }

        return m_containerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (m_containerView != null) {
            // Sizes the container to 70% of screen height and 90% of screen width, capped at
            // dialogMaxWidth; e.g. a 1000x2000 px screen gives 1800 px high and min(900, max)
            // wide.
            m_containerView.getLayoutParams().height = (int) (BaseUIUtil.getDisplayMetricsForContext(getContext()).heightPixels * 0.7);
            m_containerView.getLayoutParams().width = Math.min((int) (BaseUIUtil.getDisplayMetricsForContext(getContext()).widthPixels * 0.9), AndroidResources.getDimensionPixels(ResourceIds.dialogMaxWidth));
        }
    }

    // Forward arguments to Fragment
    @Override
    public void setArguments(Bundle args) {
        // Arguments are kept by this dialog and passed to the child fragment when it is
        // created in onCreateViewGuarded, or directly if it already exists.
        super.setArguments(args);
        if (m_fragment != null) m_fragment.setArguments(args);
    }
}
