/*
 * Activity shell around IAPortfolioFragment. It creates the fragment with the launching intent's
 * extras as its arguments, uses a custom themed title layout, and wires that layout's close button
 * to finish the activity.
 */
package atws.impact.explore.iaportfolio

import android.os.Bundle
import android.widget.ImageView
import atws.activity.melneno.restapiwebapp.RestWebAppActivity
import atws.app.R

class IAPortfolioActivity : RestWebAppActivity<IAPortfolioFragment>() {
    override fun supportsTheming() = true

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        val twsToolbar = twsToolbar
        // The toolbar or the button may be null; in that case no close listener is set.
        val closeButton = twsToolbar?.findViewById<ImageView>(R.id.ia_close_button)
        closeButton?.setOnClickListener {
            finish()
        }
    }

    override fun createFragment(): IAPortfolioFragment = IAPortfolioFragment().apply { arguments = intent.extras }

    override fun customTitleLayoutId() = R.layout.impact_window_title_ia_portfolio

    override fun enableImpactTradeLaunchpad() = false

    override fun isNavigationRoot() = false
}
