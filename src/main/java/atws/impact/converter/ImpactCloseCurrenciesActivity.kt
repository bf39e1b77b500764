/*
 * Hosts the close-currencies fragment and a toolbar sheet controller, and picks layouts and
 * toolbar behavior by whether allocation data holds a single account. Creation sets the container
 * type, runs base setup and seeds the controller from saved state. It then makes every toolbar's
 * navigation icon act as back, restores the toolbar's expanded state and inflates an extra FAQ
 * button. Later lifecycle callbacks forward to the controller. start() launches the screen for a
 * result and puts in an order-origin extra, which the fragment later reads from its arguments.
 */
package atws.impact.converter

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.widget.TextView
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragmentActivity
import atws.activity.base.CollapseManager
import atws.activity.converter.BaseCloseCurrenciesActivity
import atws.app.R
import atws.shared.activity.base.RoRwSwitchLogic
import atws.shared.util.BaseUIUtil
import atws.shared.util.LinksUtils
import atws.shared.util.QuoteFormatUtil
import atws.shared.util.RequestCodes
import control.Control
import app.text.Logger
import subscription2.ToolbarSheetController

class ImpactCloseCurrenciesActivity : BaseCloseCurrenciesActivity<ImpactCloseCurrenciesFragment>(), ToolbarSheetController.ActivityHost {

    /**
     * The controller takes this activity as host and follows it only through the calls made in the
     * lifecycle methods below.
     */
    private val logic = ToolbarSheetController(this)

    override fun customTitleLayoutId(): Int {
        // Single-account and multi-account users get different title layouts.
        return if (Control.getInstance().allocationDataHolder.isSingleAccount()) {
            R.layout.window_title_impact_close_currencies
        } else {
            R.layout.window_title_impact_close_currencies_multi_acc;
        }
    }

    override fun logger(): Logger = super.logger()

    override fun layout(): Int {
        // Multi-account users get a dedicated layout; single-account users keep the base one.
        return if (Control.getInstance().allocationDataHolder.isSingleAccount()) super.layout() else R.layout.close_currencies_multi_acc
    }

    override fun createFragment(): ImpactCloseCurrenciesFragment {
        // Intent extras become the fragment's arguments, which is how the order origin put in by
        // start() reaches the fragment.
        return ImpactCloseCurrenciesFragment().also { it.arguments = intent.extras }
    }

    override fun allowShowNavMenu() = false

    override fun activity() = this

    fun closePositionMode() = true

    override fun enableImpactTradeLaunchpad() = false

    override fun supportsWideScreen() = true

    override fun onCreateGuarded(bundle: Bundle?) {
        if (Control.getInstance().allocationDataHolder.isSingleAccount) {
            // The IMPACT container type is set only for single accounts, and before base creation
            // runs.
            setRootContainerType(BaseActivity.ContainerType.IMPACT)
        }

        super.onCreateGuarded(bundle)
        // The bundle is null on a fresh launch and holds saved state on re-creation.
        logic.updateFreshStart(bundle)

        twsToolbars.forEach {
            it.navigationView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    onBackPressed()
                }
            })
        }

        // The third argument is null on a fresh start, otherwise the saved flag, defaulting to
        // true when the key is absent; e.g. a bundle saved with toolbar_expanded=false passes
        // false.
        setBehaviors(if (Control.getInstance().allocationDataHolder.isSingleAccount) BaseFragmentActivity.ToolbarBehavior.SHRINK else BaseFragmentActivity.ToolbarBehavior.NONE, true, bundle?.getBoolean("toolbar_expanded", true))

        BaseUIUtil.updateVisibilityText(findViewById<TextView>(R.id.watermark_text))
        // The FAQ button is looked up only after inflating, since it comes from the layout set on
        // this stub.
        val stub: ViewStub = findViewById(R.id.extraBottomView) as ViewStub
        stub.layoutResource = R.layout.impact_close_currencies_extra_button
        stub.inflate()
        val faqButton: View = findViewById(R.id.convert_currency_faq_source)
        // The FAQ button is visible only for restricted accounts.
        faqButton.visibility = if (QuoteFormatUtil.isRestrictedAccount()) View.VISIBLE else View.GONE
        faqButton.setOnClickListener {
            LinksUtils.openFaqPageWithIcon("all_close_nominal_fx", R.string.CLOSE_CURRENCIES_FAQ_HEADER)
        }
    }

    override fun onDestroyGuarded() {
        logic.onStop()
        super.onDestroyGuarded()
    }

    override fun onPause() {
        super.onPause()
        logic.onDestroy()
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        logic.showDefault()
    }

    override fun onSaveInstanceStateGuarded(bundle: Bundle?) {
        super.onSaveInstanceStateGuarded(bundle)
        // State is saved only when a collapser exists; onCreateGuarded reads it back under the
        // same key.
        twsToolbarCollapser?.let {
            val expanded = it.isExpanded
            bundle?.putBoolean("toolbar_expanded", expanded)
        }
    }


    companion object {
        fun start(activity: BaseActivity<*>?, orderOrigin: String?) {
            // If the caller already is this activity, nothing is started, so a second copy is not
            // stacked.
            if (CollapseManager.isActivityOfClass(activity, ImpactCloseCurrenciesActivity::class.java)) {
                return
            }
            val intent = Intent(activity, ImpactCloseCurrenciesActivity::class.java).also {
                it.putExtra("atws.act.contractdetails.orderOrigin", orderOrigin)
            }
            // The result comes back under RequestCodes.CLOSE_CURRENCIES.
            RoRwSwitchLogic.startActivityWithResult(activity!!, intent, RequestCodes.CLOSE_CURRENCIES);
        }
    }
}
