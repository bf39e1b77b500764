/*
 * Shows a bottom sheet where the user picks a feedback type and then types feedback in an embedded
 * TwsFeedbackFragment. Picking like, dislike or bug stores the emoji in this dialog's own
 * arguments bundle. It then replaces the child fragment with a new one that shares that bundle,
 * carrying the typed text along. Suggestion instead hands off to the activity's feedback logic and
 * closes the sheet. Send and cancel both dismiss, and send first passes the text and screenshot
 * choice to the feedback logic. When the dialog's view is created with an emoji in its arguments,
 * the child fragment is rebuilt from it.
 */
package atws.activity.feedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import atws.activity.base.BaseActivity
import atws.app.R
import atws.impact.feedback.EmojIcon
import atws.shared.ui.TwsBottomSheetDialogFragment

open class TwsFeedbackBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    private var m_header: LinearLayout? = null
    private var m_like: Button? = null
    private var m_disllike: Button? = null
    private var m_suggestion: Button? = null
    private var m_bug: Button? = null
    private var m_send: Button? = null
    private var m_cancel: Button? = null

    /**
     * This is null until a type is picked. A new fragment replaces it on each pick rather than the
     * old one being reused.
     */
    private var m_feedbackFragment: TwsFeedbackFragment? = null

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.feedback_bottom_sheet_dialog, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the current text under the key the child fragment loads into its input, so a
        // rebuilt fragment can show the text again.
        arguments?.putString("atws.activity.text", m_feedbackFragment?.feedbackText())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        m_header = view.findViewById(R.id.header)

        m_like = view.findViewById(R.id.like)
        m_disllike = view.findViewById(R.id.do_not_like)
        m_suggestion = view.findViewById(R.id.suggestion)
        m_bug = view.findViewById(R.id.bug)

        // The branches compare view ids. The fields used with !! were assigned just above from
        // this same view.
        val listener = View.OnClickListener {
            val id = it.id
            when (id) {
                m_like!!.id -> updateFeedbackFragment(EmojIcon.LIKE)
                m_disllike!!.id -> updateFeedbackFragment(EmojIcon.DISLIKE)
                m_suggestion!!.id -> {
                    // Suggestion opens the feedback screen (FeedbackLogic.startFeedback) and closes
                    // the sheet instead of opening the input fragment.
                    activity?.also { a -> (a as? BaseActivity<*>)?.getOrCreateFeedbackLogic()?.startFeedback(EmojIcon.SUGGESSTION, null) }
                    dismiss()
                }
                m_bug!!.id -> updateFeedbackFragment(EmojIcon.BUG)
            }
        }

        m_like?.setOnClickListener(listener)
        m_disllike?.setOnClickListener(listener)
        m_suggestion?.setOnClickListener(listener)
        m_bug?.setOnClickListener(listener)

        m_send = view.findViewById(R.id.send)
        m_cancel = view.findViewById(R.id.cancel)

        m_send?.setOnClickListener {
            m_feedbackFragment?.sendUserFeedback()
            dismiss()
        }
        m_cancel?.setOnClickListener {
            dismiss()
        }

        // An emoji present here, whether from the caller or from an earlier pick, rebuilds the
        // child fragment with the same type and text.
        if (arguments != null) {
            if (requireArguments().containsKey("impact.feedback.emojicon")) {
                val emoji = requireArguments().getSerializable("impact.feedback.emojicon")
                updateFeedbackFragment(emoji as EmojIcon)
            }
        }
    }

    private fun updateFeedbackFragment(emoji: EmojIcon) {
        if (arguments == null) {
            arguments = Bundle()
        }
        arguments?.putSerializable("impact.feedback.emojicon", emoji)
        arguments?.putBoolean(TwsFeedbackFragment.IS_NEW_UI, true)
        // carry the text typed so far over to the new fragment
        if (m_feedbackFragment != null) {
            arguments?.putString("atws.activity.text", m_feedbackFragment?.feedbackText())
        }

        m_feedbackFragment = createFeedbackFragment()
        m_feedbackFragment!!.arguments = arguments

        // Replace removes the previous child from the holder, and the fixed tag lets the current
        // one be looked up under FEEDBACK_TAG.
        childFragmentManager.beginTransaction()
                .replace(R.id.fragment_holder, m_feedbackFragment!!, FEEDBACK_TAG)
                .commit()

        m_send?.visibility = View.VISIBLE
        m_cancel?.visibility = View.VISIBLE

        // Only the button that matches the picked emoji ends up activated.
        m_like?.isActivated = emoji === EmojIcon.LIKE
        m_disllike?.isActivated = emoji === EmojIcon.DISLIKE
        m_suggestion?.isActivated = emoji === EmojIcon.SUGGESSTION
        m_bug?.isActivated = emoji === EmojIcon.BUG
    }

    /**
     * This is open so a subclass can supply its own fragment type, which receives the same shared
     * arguments bundle.
     */
    open fun createFeedbackFragment(): TwsFeedbackFragment {
        return TwsFeedbackFragment()
    }

    companion object {
        const val FEEDBACK_TAG = "TwsFeedbackFragment"
        const val TAG = "TwsFeedbackBottomSheetDialogFragment"

        @JvmStatic
        fun show(activity: AppCompatActivity) {
            TwsFeedbackBottomSheetDialogFragment().show(activity.supportFragmentManager, TAG)
        }
    }
}
