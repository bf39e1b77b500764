/*
 * Shows a non-cancelable bottom sheet that hosts the customer effort score web app when a pending
 * trigger matches, and expands it when the soft keyboard appears. showIfTriggerMatches picks the
 * subclass, stores the trigger in the arguments, marks the trigger shown and shows the sheet under
 * TAG. onViewCreated inflates the subclass header and adds the web app child fragment with the
 * same trigger. The dismiss button forwards to that child, and the child calls onFinishWebApp back
 * to close the sheet. The keyboard listener is attached only between onResume and onPause.
 */
package atws.activity.customereffortscore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager
import atws.app.R
import atws.impact.customereffortscore.ImpactCustomerEffortScoreBottomSheet
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import control.AllowedFeatures
import app.ces.CesConfigManager
import utils.FeaturesHelper
import java.util.concurrent.atomic.AtomicBoolean

abstract class BaseCustomerEffortScoreBottomSheet : TwsBottomSheetDialogFragment(), CustomerEffortScoreWebAppFragment.WebAppFinishListener {

    companion object {
        val TAG = BaseCustomerEffortScoreBottomSheet::class.java.name
        const val BUNDLE_KEY_TRIGGER_ID = "BUNDLE_KEY_TRIGGER_ID"
        const val CUSTOMER_EFFORT_WEB_APP_FRAGMENT_TAG = "CUSTOMER_EFFORT_WEB_APP_FRAGMENT_TAG"

        @JvmStatic
        fun showIfTriggerMatches(trigger: String, fragmentManager: FragmentManager): Boolean {
            val learnMoreRequestManager = CesConfigManager
            return if (learnMoreRequestManager.isTriggerPending(trigger) && fragmentManager.findFragmentByTag(TAG) == null && FeaturesHelper.getInstance().isCustomerEffortScore) {
                // Either subclass reads the trigger back from BUNDLE_KEY_TRIGGER_ID in
                // onViewCreated.
                val dialogFragment = if (AllowedFeatures.isImpact()) ImpactCustomerEffortScoreBottomSheet() else CustomerEffortScoreBottomSheet()
                Bundle().let {
                    it.putString(BUNDLE_KEY_TRIGGER_ID, trigger)
                    dialogFragment.arguments = it
                }

                learnMoreRequestManager.markShown(trigger)
                dialogFragment.show(fragmentManager, TAG)
                true
            } else {
                false
            }
        }
    }

    /**
     * Layout inflated into header_stub in onViewCreated, so each subclass supplies its own header.
     */
    abstract fun headerLayoutResource(): Int

    /**
     * Last keyboard state the listener saw; it starts as false. This lets the listener act only on
     * a change, not on every layout pass.
     */
    private val m_keboardVisible = AtomicBoolean()
    /**
     * Runs on every global layout of the activity content. On a hidden-to-shown change it expands
     * the sheet fully with collapsing skipped, then scrolls to the bottom of the content. On a
     * shown-to-hidden change it only updates the flag.
     */
    private val m_listener = ViewTreeObserver.OnGlobalLayoutListener {
        val isKeyboardVisible = isKeyboardVisible()

        if (m_keboardVisible.get() != isKeyboardVisible) {
            // keyboard visibility changed
            m_keboardVisible.set(isKeyboardVisible)
            if (isKeyboardVisible) {
                // Assumes the inflated root is a NestedScrollView and the dialog is a
                // BottomSheetDialog. The !! throws if design_bottom_sheet is missing.
                val view = view as NestedScrollView
                val d = dialog as BottomSheetDialog
                val sheet = d.findViewById<View>(atws.app.R.id.design_bottom_sheet)!!
                val behavior = BottomSheetBehavior.from(sheet)
                behavior.skipCollapsed = true
                behavior.state = BottomSheetBehavior.STATE_EXPANDED

                // Scrolls by the full height of the single child so the view ends at its bottom.
                // This runs 100 ms after the state change instead of inline.
                view.postDelayed({
                                     view.smoothScrollTo(0, view.getChildAt(0).height)
                                 }, 100)
            }
        }
    }

    private fun rootView(): View = requireActivity().findViewById(android.R.id.content)

    private fun isKeyboardVisible(): Boolean {
        // Gap between the window root and the content view. For example, a 2000 px root and 1300
        // px content give 700, which is compared against dpToPx(200) in pixels.
        val heightDiff = rootView().rootView.height - rootView().height
        // magical 200 ...
        return (heightDiff > BaseUIUtil.dpToPx(200))
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.ces_configuration_bottom_sheet_dialog_fragment, container, false)
    }

    /**
     * Called by the child web app fragment. The state-loss-tolerant dismiss also works after
     * onSaveInstanceState.
     */
    override fun onFinishWebApp() {
        dismissAllowingStateLoss()
    }

    override fun onPause() {
        super.onPause()
        // Paired with the add in onResume, so each resume adds the listener once and each pause
        // removes it.
        rootView().viewTreeObserver.removeOnGlobalLayoutListener(m_listener)
    }

    override fun onResume() {
        super.onResume()
        rootView().viewTreeObserver.addOnGlobalLayoutListener(m_listener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back and outside taps do not close the sheet; it closes only through the dismiss button
        // or the web app.
        isCancelable = false
        val stub = view.findViewById<ViewStub>(R.id.header_stub)
        stub.layoutResource = headerLayoutResource()
        stub.inflate()

        // Added only on first creation, because after recreation the child fragment manager
        // restores the existing child and a second add would duplicate it.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().add(R.id.fragment_holder,
                                                        CustomerEffortScoreWebAppFragment().apply {
                                                            arguments = Bundle().also {
                                                                // The child reads this with !!, so the trigger must
                                                                // be present in this sheet's arguments.
                                                                it.putString(BUNDLE_KEY_TRIGGER_ID, requireArguments().getString(BUNDLE_KEY_TRIGGER_ID))
                                                            }
                                                        }, CUSTOMER_EFFORT_WEB_APP_FRAGMENT_TAG
            ).commit()
        }

        // The web app gets to handle the dismiss first. If no child with the tag is found, the
        // click does nothing.
        view.findViewById<View>(R.id.dismiss).setOnClickListener {
            (childFragmentManager.findFragmentByTag(CUSTOMER_EFFORT_WEB_APP_FRAGMENT_TAG) as CustomerEffortScoreWebAppFragment?)?.let {
                it.onDismissClicked()
            }
        }
    }
}
