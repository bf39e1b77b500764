/*
 * Homepage fragment that chooses its title text and title layout from feature flags, branding and
 * allocation-data state, and otherwise falls back to the base impact homepage.
 */
package atws.global.homepage

import atws.app.R
import atws.impact.homepage.BaseImpactHomepageFragment
import control.AllowedFeatures
import control.Control
import app.resources.AndroidResources

class GTHomepageFragment : BaseImpactHomepageFragment() {

    override fun loggerName(): String = "GTHomepageFragment"

    override fun getTitle(): String {
        // Only global-trader builds that are not custom-branded use the fixed homepage string.
        return if (AllowedFeatures.isGlobalTrader() && !Control.isCustomBrand()) {
            AndroidResources.getString(R.string.HOMEPAGE)
        } else {
            super.getTitle()
        }
    }

    override fun getTitleView(): Int {
        // With allocation data disabled, every branch except the last fails, so the root title
        // layout is used. With it enabled, partner edition takes precedence over custom brand.
        val enabled = Control.getInstance().allocationDataHolder.isEnabled()
        return if (enabled && AllowedFeatures.isPartnerEdition()) {
            R.layout.hsbc_home_screen_title
        } else if (enabled && Control.isCustomBrand()) {
            R.layout.global_trader_wl_home_screen_title
        } else if (enabled && !AllowedFeatures.isGlobalTrader()) {
            super.getTitleView()
        } else {
            R.layout.root_screen_title
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
