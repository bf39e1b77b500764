/*
 * Base bottom sheet dialog fragment that logs each lifecycle callback and keeps a
 * FragmentStateMask in step with attach, create, resume, pause, save, destroy and detach. A
 * RoRwSwitchLogic exists only between onAttach and onDetach, telemetry records the dialog as
 * opened on each resume and closed on each pause, and dismiss listeners are called once on
 * dismissal and then dropped. Subclasses supply content through onCreateViewGuarded, which the
 * final onCreateView may wrap, and the sheet opens fully expanded.
 */
package atws.shared.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.ids.LayoutIds2;
import app.lifecycle.LoggerNameProvider;
import app.navigation.AppPlatformHolder;

import atws.activity.base.BaseActivityDelegate;
import atws.activity.base.FragmentLogic;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.FragmentStateMask;
import atws.shared.activity.base.RoRwSwitchContext;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.util.PrivacyModeUtil;

import com.google.android.material.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import utils.Logger;

import control.AllowedFeatures;
import control.Control;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


/**
 * Base parent fragment for Bottom Sheet Dialog
 */
public abstract class TwsBottomSheetDialogFragment
        extends BottomSheetDialogFragment
        implements RoRwSwitchContext, LoggerNameProvider {

    /**
     * Iteration runs over a snapshot, so a listener added while onDismiss is notifying is not
     * called in that pass and is then removed by the clear.
     */
    private final List<DialogInterface.OnDismissListener> m_dismissListeners = new CopyOnWriteArrayList<>();
    private RoRwSwitchLogic m_roRwSwitchLogic;
    /**
     * True when onCreate received saved state; privacyMode() reads it.
     */
    private boolean m_recreated;
    private final FragmentStateMask m_states = new FragmentStateMask(this);
    /**
     * loggerName() runs during field initialisation, before any subclass constructor body; the
     * hash code tells instances of one class apart in the log.
     */
    private final Logger m_logger = new utils.Logger(loggerName() + "@" + hashCode());

    public abstract View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Called on every onAttach, so an override yields a fresh instance per attachment.
     */
    public RoRwSwitchLogic createRoRwSwitchLogic() {
        return new RoRwSwitchLogic(this);
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        // The key is the concrete class name, so all instances of one subclass share it.
        return new BaseSubscription.SubscriptionKey(getClass().getName());
    }

    /**
     * Locates the subscription of this sheet by its key.
     *
     * @see #createSubscriptionKey()
     */
    public BaseSubscription<?> locateSubscription() {
        return AppPlatformHolder.getSubscriptionManager().createSubscription(createSubscriptionKey());
    }

    public void logState(String methodName) {
        FragmentLogic.logFragmentState(this, methodName);
    }

    public final Logger logger() {
        return m_logger;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        logState("onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        logState("onAttach()");
        super.onAttach(context);
        m_states.attach();
        m_roRwSwitchLogic = createRoRwSwitchLogic();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logState("onCreate()");
        super.onCreate(savedInstanceState);
        m_states.onCreate();
        m_recreated = savedInstanceState != null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Open the bottom sheet fully expanded, skipping the collapsed state
        Dialog result = super.onCreateDialog(savedInstanceState);

        result.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The sheet view is looked up by the Material library's id once the dialog is
                // shown; if it is absent the sheet keeps its default behaviour.
                FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                    // With skipCollapsed, a downward drag from expanded hides the sheet instead of
                    // stopping at the collapsed height.
                    behavior.setSkipCollapsed(true);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        return result;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logState("onCreateView()");

        View view = onCreateViewGuarded(inflater, container, savedInstanceState);

        // Only for the Impact feature set and a cancelable sheet is the subclass view placed
        // inside an extra wrapper layout, inflated without attaching to the container.
        if (AllowedFeatures.isImpact() && isCancelable()) {
            ViewGroup wrapperLayout = (ViewGroup) inflater.inflate(LayoutIds2.wrapperLayout, container, false);
            wrapperLayout.addView(view);
            return wrapperLayout;
        }

        return view;
    }

    @Override
    public void onDestroy() {
        logState("onDestroy()");
        super.onDestroy();
        m_states.onDestroy();
    }

    @Override
    public void onDestroyView() {
        logState("onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        logState("onDetach()");
        super.onDetach();
        m_states.detach();
        // Releasing and clearing here makes roRwSwitchLogic() throw after detach until the next
        // onAttach.
        if (m_roRwSwitchLogic != null) m_roRwSwitchLogic.release();
        m_roRwSwitchLogic = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        for (DialogInterface.OnDismissListener listener : m_dismissListeners) {
            listener.onDismiss(dialog);
        }
        // Clearing after notifying makes each registration fire at most once.
        m_dismissListeners.clear();
    }

    @Override
    public void onPause() {
        logState("onPause()");
        super.onPause();
        m_states.onPause();
        // Paired with trackDialogOpen in onResume, so a sheet that is paused and resumed is
        // reported closed and opened again.
        Control.getInstance().getTelemetryManager().trackDialogClose(this);
    }

    @Override
    public void onResume() {
        logState("onResume()");
        super.onResume();
        m_states.onResume();
        Control.getInstance().getTelemetryManager().trackDialogOpen(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        logState("onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        m_states.onSaveInstanceState();
    }

    @Override
    public void onStart() {
        logState("onStart()");
        super.onStart();
    }

    @Override
    public void onStop() {
        logState("onStop()");
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        logState("onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        logState("onViewStateRestored()");
        super.onViewStateRestored(savedInstanceState);
    }

    public boolean privacyMode() {
        // Privacy mode applies only to a sheet created fresh; after recreation from saved state
        // this returns false.
        return PrivacyModeUtil.isPrivacyModeActive(getActivity()) && !m_recreated;
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        // A listener already registered, compared by equals, is not added again.
        if (!m_dismissListeners.contains(listener))
            m_dismissListeners.add(listener);
    }

    public void showDialog(int dialogId) {
        Activity parentActivity = getActivity();
        if (parentActivity != null) {
            // Nothing happens when the fragment has no activity.
            parentActivity.showDialog(dialogId);
        }
    }

    @Override
    public ActivityStateMask states() {
        return m_states;
    }

    public void storagePermissionsChanged(boolean granted) {
        FragmentManager childFragmentManager = getChildFragmentManager();
        // Only direct child fragments that are BaseActivityDelegate instances are notified.
        for (Fragment fragment : childFragmentManager.getFragments()) {
            if (fragment instanceof BaseActivityDelegate) {
                ((BaseActivityDelegate) fragment).storagePermissionsChanged(granted);
            }
        }
    }

    @Override
    public RoRwSwitchLogic roRwSwitchLogic() {
        // Valid only between onAttach and onDetach.
        if (m_roRwSwitchLogic == null) throw new IllegalStateException("RoRw switch logic was not initialized");
        return m_roRwSwitchLogic;
    }
}
