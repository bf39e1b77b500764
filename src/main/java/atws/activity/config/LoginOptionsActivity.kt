/*
 * Hosts login options in a preference screen with the navigation menu and launchpad turned off,
 * and offers a hidden multi-click trigger that opens it.
 */
package atws.activity.config

import android.content.Intent
import android.view.View
import atws.app.R
import atws.shared.app.DeviceInfo
import utils.CommonUtils2
import utils.ThresholdTrigger

class LoginOptionsActivity : PreferenceFragmentActivity<ProdLoginOptionsFragment>() {
    override fun createFragment(): ProdLoginOptionsFragment {
        // Simulator-flagged devices get LoginOptionsFragment, which the return type requires to
        // extend ProdLoginOptionsFragment.
        return if (DeviceInfo.isSimulatorFlagged()) {
            LoginOptionsFragment()
        } else {
            ProdLoginOptionsFragment()
        }
    }

    override fun allowShowNavMenu(): Boolean = false

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_nofyi_back
    }

    override fun enableImpactTradeLaunchpad(): Boolean = false

    companion object {
        @JvmStatic
        fun addBackdoorClickListener(view: View?) {
            if (view != null) {
                // Replaces any existing click listener; a null view is ignored, and each call
                // starts a new counter.
                view.setOnClickListener(
                    BackdoorClickListener(view)
                )
            }
        }

        class BackdoorClickListener(view: View) : View.OnClickListener {
            // opens the login options after 5 clicks within 2 seconds
            @JvmField
            val clickCounter =
                ThresholdTrigger(5, {
                    view.context.startActivity( Intent(view.context, LoginOptionsActivity::class.java) )
                }, 2000L)

            override fun onClick(v: View) {
                clickCounter.tick()
                // Logs the count after this click has been counted.
                CommonUtils2.logDebug("header right icon click. m_count=" + clickCounter.getCount())
            }
        }
    }
}
