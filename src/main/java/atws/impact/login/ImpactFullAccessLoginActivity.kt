/*
 * Full-access login screen built on the shared base activity, using the simulated login logic. It
 * takes its theme from ThemeUtils and uses the impact login layout. Its overrides do nothing for
 * the background color filter and version text, and it returns 0 as the window background. The
 * status bar is tinted with the theme's content color, passing true to tintStatusBar only outside
 * dark mode, and the toolbar's navigation view triggers back handling.
 */
package atws.impact.login

import android.os.Bundle
import android.view.View

import atws.activity.login.BaseFullAccessLoginActivity
import atws.app.R
import atws.shared.ui.TwsToolbar
import atws.shared.util.BaseUIUtil
import atws.shared.util.ThemeUtils

import hsbc.login.SimulatedLoginLogic

class ImpactFullAccessLoginActivity : BaseFullAccessLoginActivity<SimulatedLoginLogic>() {

    override fun getThemeId(): Int = ThemeUtils.resolveThemeResId(this)

    override fun contentLayoutId(): Int = R.layout.impact_login_activity

    override fun applyBackgroundColorFilter(isCheckingTokens: Boolean) { }

    override fun setVersion(version: CharSequence?) { }

    override fun windowBackground(): Int = 0

    override fun initStatusBar() {
        tintStatusBar(
                BaseUIUtil.getThemeColor(this, R.attr.impact_content),
                !ThemeUtils.isDarkMode(this)
        )
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        val toolbar = contentView().findViewById<TwsToolbar>(R.id.impact_login_toolbar)
        // If the toolbar has no navigation view, no listener is attached.
        toolbar.navigationView?.setOnClickListener { onBackPressed() }
    }

    override fun provideLoginLogic(): SimulatedLoginLogic {
        return SimulatedLoginLogic(this)
    }
}
