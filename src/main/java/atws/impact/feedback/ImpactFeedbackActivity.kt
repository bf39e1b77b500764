/*
 * Feedback activity variant with the impact fragment and title layout. The fragment receives the
 * intent's extras, and createIntent adds the chosen emoji to the launch intent via addExtras.
 */
package atws.impact.feedback

import android.content.Context
import android.content.Intent
import atws.activity.feedback.TwsFeedbackActivity
import atws.app.R

class ImpactFeedbackActivity : TwsFeedbackActivity() {
    override fun createFragment() = ImpactFeedbackFragment().apply { arguments = intent.extras }

    override fun customTitleLayoutId() = R.layout.impact_window_title_feedback

    companion object {
        fun createIntent(context: Context, emoji: EmojIcon): Intent {
            return addExtras(Intent(context, ImpactFeedbackActivity::class.java), emoji)
        }
    }
}
