/*
 * Shows a contract's dividend history in an impact-styled screen that hosts one DividendsFragment.
 * onCreateGuarded reads the contract from the intent extras to title every toolbar. It also
 * restores whether the shrinking toolbar was expanded, using the toolbar_expanded key that
 * onSaveInstanceStateGuarded writes.
 */
package atws.impact.dividends

import android.os.Bundle
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragmentActivity
import atws.activity.base.BaseSingleFragmentActivity
import atws.activity.contractdetails.ContractDetailsModel
import atws.app.R
import app.resources.AndroidResources

/**
 * Hosts a single DividendsFragment; the launching intent must carry extras readable by
 * ContractDetailsModel and the conidExchange key the fragment needs.
 */
class DividendsActivity : BaseSingleFragmentActivity<DividendsFragment>() {
    public override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Called before super.onCreateGuarded, so the IMPACT container type is already set when
        // the base setup runs.
        setRootContainerType(BaseActivity.ContainerType.IMPACT)
        super.onCreateGuarded(savedInstanceState)
        // Missing extras fail here with a clear message; createFragment also dereferences the same
        // extras with !!.
        val bundle = intent.extras ?: throw IllegalArgumentException("Activity has no extras in bundle")
        val contract = ContractDetailsModel(bundle, false)
        for (it in twsToolbars) {
            it.apply {
                navigationView?.setOnClickListener { onBackPressed() }
                setTitleText(AndroidResources.getFormattedString(R.string.DIVIDEND_HISTORY_TITLE, contract.contractName))
            }
        }
        // With no saved state the null flag is passed through as it stands, and a saved bundle
        // without the key gives true.
        setBehaviors(BaseFragmentActivity.ToolbarBehavior.SHRINK, true, savedInstanceState?.getBoolean("toolbar_expanded", true))
    }

    override fun onSaveInstanceStateGuarded(outState: Bundle?) {
        super.onSaveInstanceStateGuarded(outState)
        twsToolbarCollapser?.isExpanded?.let {
            outState?.putBoolean("toolbar_expanded", it)
        }
    }

    override fun createFragment() = DividendsFragment.create(intent.extras!!)

    override fun allowShowNavMenu() = false

    override fun customTitleLayoutId() = R.layout.window_title_impact_dividend_collapsible

    override fun enableImpactTradeLaunchpad() = false
    override fun supportsTheming() = true
}
