/*
 * Hosts the post-trade fragment and acts as its ActivityHost. The subscription comes from that
 * fragment, and dismissing routes to a back press. The intent extras become the fragment's
 * arguments. After a fragment is registered, this activity is set as the fragment's provider. The
 * order-submit counter is raised only when the screen is finishing.
 */
package atws.impact.orders.posttrade

import android.content.Context
import androidx.fragment.app.Fragment
import app.impact.posttrade.ActivityHost
import atws.activity.base.BaseActivity
import atws.activity.orders.BasePostTradeExperienceActivity
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.CounterMgr

class ImpactPostTradeExperienceActivity : BasePostTradeExperienceActivity<ImpactPostTradeExperienceFragment>(), ActivityHost {

    override fun getSubscription(): BaseSubscription<*> {
        // The subscription is owned by the fragment. The !! throws if no fragment is attached yet.
        return fragment()!!.getOrCreateSubscription()
    }

    override fun context(): Context {
        return super<ActivityHost>.context()
    }

    override fun onDismiss() {
        onBackPressed()
    }

    override fun createFragment(): ImpactPostTradeExperienceFragment {
        return ImpactPostTradeExperienceFragment.create().apply {
            arguments = intent.extras
        }
    }

    override fun registerFragment(childFragment: Fragment) {
        // The provider is set only after super has registered the fragment.
        super.registerFragment(childFragment)
        (fragment() as ImpactPostTradeExperienceFragment).m_provider = this
    }

    override fun allowShowNavMenu(): Boolean {
        return false
    }

    override fun supportsWideScreen(): Boolean {
        return true
    }

    override fun onPause() {
        super.onPause()
        // This skips plain backgrounding, so the counter goes up only when the screen is closing.
        if (isFinishing) {
            CounterMgr.increase(CounterMgr.CounterType.ORDER_SUBMIT)
        }
    }

    override fun activity(): BaseActivity<*> {
        return this
    }
}
