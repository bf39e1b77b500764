/*
 * Bottom sheet variant of the feedback dialog that embeds ImpactFeedbackFragment. show attaches a
 * new instance to the activity's support fragment manager under a fixed tag.
 */
package atws.impact.feedback

import androidx.appcompat.app.AppCompatActivity
import atws.activity.feedback.TwsFeedbackBottomSheetDialogFragment
import atws.activity.feedback.TwsFeedbackFragment

class ImpactFeedbackBottomSheetDialogFragment : TwsFeedbackBottomSheetDialogFragment() {
    override fun createFeedbackFragment(): TwsFeedbackFragment = ImpactFeedbackFragment()

    companion object {
        @JvmStatic
        fun show(activity: AppCompatActivity) = ImpactFeedbackBottomSheetDialogFragment().show(activity.supportFragmentManager, "TwsFeedbackBottomSheetDialogFragment")
    }
}
