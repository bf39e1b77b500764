/*
 * Alert fragment that supplies the concrete layout and view ids for the base alert fragment.
 * createFragment packs all display values into the arguments bundle through the base helper. The
 * overrides map each role (title, image, content, note and the two buttons) to a view in
 * lorvavia_alert_fragment.
 */
package atws.activity.lorvavia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.app.R;

public class LorvaViaSimpleAlertFragment extends LorvaViaAlertFragment {

    public static LorvaViaSimpleAlertFragment createFragment(int alertId, int titleTvId, String title, boolean isFinal, String content,
                                                   String listItems, int contentTvId, int alertIvId, int positiveBtnId, int ngtvId) {
        LorvaViaSimpleAlertFragment fragment = new LorvaViaSimpleAlertFragment();
        // Arguments set through setArguments are kept by the FragmentManager, so the values
        // survive recreation.
        Bundle fragmentArguments = LorvaViaAlertFragment.createFragmentBundle(alertId, titleTvId, title, isFinal, content, listItems,
                contentTvId, alertIvId, positiveBtnId, ngtvId);
        fragment.setArguments(fragmentArguments);
        return fragment;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lorvavia_alert_fragment, container, false);
    }

    @Override
    public int getTitleTvId() {
        return R.id.titleTextView;
    }

    @Override
    public int getAlertIvId() {
        return R.id.image;
    }

    @Override
    public int getContentTvId() {
        return R.id.contentTextView;
    }

    @Override
    public int getNoteTvId() {
        return R.id.noteTextView;
    }

    @Override
    public int getPositiveBtnId() {
        return R.id.positiveButton;
    }

    @Override
    public int getNegativeBtnId() {
        return R.id.negativeButton;
    }
}
