/*
 * Shows a two-step progress screen, uploading then scanning, with each step held by a StepHolder
 * bound to one included layout. Each holder keeps its state apart from the views: setState stores
 * the state and applies it only once bind has attached views. bind applies whatever state is
 * current, so states set before the view exists appear when it is created. Both states are saved
 * as enum ordinals and restored in onCreateGuarded.
 */
package atws.activity.lorvavia.depositcheck;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;

public class LorvaViaCheckProcessingFragment extends LorvaViaBaseFragment {

    /**
     * Ordinals are written to the saved bundle, so reordering these constants would change the
     * meaning of previously saved values.
     */
    public enum StepState {SCHEDULED, IN_PROGRESS, COMPLETED}

    private static final String UPLOADING_STATE = "LorvaViaCheckProcessingFragment.updatingState";
    private static final String SCANNING_STATE = "LorvaViaCheckProcessingFragment.scanningState";

    public static class StepHolder {

        public View rootView;
        public final int stepTextRes;
        public TextView textView;
        public ViewFlipper flipper;

        public StepState state;

        public StepHolder(int stepTextRes) {
            this.stepTextRes = stepTextRes;
            state = StepState.SCHEDULED;
        }

        /**
         * SCHEDULED hides the step but keeps its layout space. IN_PROGRESS shows flipper child 1
         * and activates the text, and COMPLETED shows child 0 and deactivates it.
         */
        public final void applyState() {
            switch (state) {
                case SCHEDULED:
                    rootView.setVisibility(View.INVISIBLE);
                    break;
                case IN_PROGRESS:
                    rootView.setVisibility(View.VISIBLE);
                    flipper.setDisplayedChild(1);
                    textView.setActivated(true);
                    break;
                case COMPLETED:
                    rootView.setVisibility(View.VISIBLE);
                    flipper.setDisplayedChild(0);
                    textView.setActivated(false);
                    break;
            }
        }

        public StepState getState() {
            return state;
        }

        public void setState(StepState state) {
            this.state = state;
            // textView is null until bind runs, so before the view exists the state is only
            // recorded.
            if (textView != null) {
                applyState();
            }
        }

        public void bind(View root) {
            rootView = root;
            textView = root.findViewById(R.id.textView);
            textView.setText(stepTextRes);
            flipper = root.findViewById(R.id.viewFlipper);
            applyState();
        }
    }

    private final StepHolder m_uploading = new StepHolder(R.string.LORVAVIA_DEPOSITCHECK_PROCESSING_STEP_0);
    private final StepHolder m_scanning = new StepHolder(R.string.LORVAVIA_DEPOSITCHECK_PROCESSING_STEP_1);

    public StepState getScanningCheckState() {
        return m_scanning.getState();
    }

    public StepState getUploadingCheckState() {
        return m_uploading.getState();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        if (savedInstanceState != null) {
            // A missing key falls back to the holder's current ordinal, which is SCHEDULED for a
            // new holder. The stored int must be 0 to 2 because it indexes values() directly.
            StepState state = StepState.values()[savedInstanceState.getInt(UPLOADING_STATE, m_uploading.getState().ordinal())];
            m_uploading.setState(state);
            state = StepState.values()[savedInstanceState.getInt(SCANNING_STATE, m_scanning.getState().ordinal())];
            m_scanning.setState(state);
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lorvavia_check_processing_fragment, container, false);

        // The holders are fields that outlive the view, so each view creation rebinds them to the
        // new layout and reapplies their stored state.
        m_uploading.bind(view.findViewById(R.id.uploadingCheck));
        m_scanning.bind(view.findViewById(R.id.scanningCheck));

        return view;
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        outState.putInt(UPLOADING_STATE, m_uploading.getState().ordinal());
        outState.putInt(SCANNING_STATE, m_scanning.getState().ordinal());
    }

    public void setScanningCheckState(StepState state) {
        m_scanning.setState(state);
    }

    public void setUploadingCheckState(StepState state) {
        m_uploading.setState(state);
    }
}
