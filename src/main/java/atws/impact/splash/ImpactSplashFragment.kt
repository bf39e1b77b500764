/*
 * Picks and inflates the launch splash layout according to whether the global-trader feature is
 * enabled.
 */
package atws.impact.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import atws.app.R
import control.AllowedFeatures
import control.Control

class ImpactSplashFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(if (AllowedFeatures.isGlobalTrader()) R.layout.global_trader_splash_fragment else R.layout.impact_splash_fragment, container, false).apply {
            // Only the global-trader layout switches logos: a custom brand hides the standard logo
            // and shows the white-label one; otherwise the reverse applies.
            if (AllowedFeatures.isGlobalTrader()) {
                findViewById<ImageView>(R.id.logo)?.visibility = if (Control.isCustomBrand()) View.GONE else View.VISIBLE
                findViewById<View>(R.id.wl_logo)?.visibility = if (Control.isCustomBrand()) View.VISIBLE else View.GONE
            }
        }
}
