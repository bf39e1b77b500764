/*
 * Hosts the feedback fragment as a full screen and passes the launch intent's extras straight
 * through as the fragment's arguments. The toolbar's send button hands the typed feedback to the
 * activity's feedback logic, which finishes with the result. The navigation view acts as back.
 */
package atws.activity.feedback

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import atws.activity.base.BaseSingleFragmentActivity
import atws.app.R
import atws.impact.feedback.EmojIcon

open class TwsFeedbackActivity : BaseSingleFragmentActivity<TwsFeedbackFragment>() {

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        val twsToolbar = this.twsToolbar
        twsToolbar?.apply {
            findViewById<View>(R.id.send).setOnClickListener {
                fragment()?.sendUserFeedbackAndCloseScreen()
            }
            navigationView?.setOnClickListener { onBackPressed() }
        }
    }

    override fun createFragment(): TwsFeedbackFragment {
        val fragment = TwsFeedbackFragment()
        // The fragment reads its emoji from these extras. IS_NEW_UI is not among them, so the
        // fragment shows the older formatted hint and hides the type label.
        fragment.arguments = intent.extras
        return fragment
    }

    override fun allowShowNavMenu() = false

    override fun customTitleLayoutId() = R.layout.window_title_feedback

    override fun enableImpactTradeLaunchpad() = false

    override fun supportsTheming() = true

    override fun supportsWideScreen() = true

    companion object {

        @JvmStatic
        fun addExtras(intent: Intent, emoji: EmojIcon): Intent {
            // This emoji key must match the one the fragment reads, because the fragment casts the
            // value without a null check.
            return intent
                    .putExtra("atws.activity.transparent", true)
                    .putExtra("impact.feedback.emojicon", emoji)
        }

        fun createIntent(context: Context, emoji: EmojIcon): Intent {
            return addExtras(Intent(context, TwsFeedbackActivity::class.java), emoji)
        }
    }
}
