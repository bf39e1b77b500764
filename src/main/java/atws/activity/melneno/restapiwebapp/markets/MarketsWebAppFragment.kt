/*
 * The Markets web-app fragment. Much of its behaviour depends on
 * subscription().attachHelper.isOpen(). While an attached page is open, back presses and nav menu
 * clicks close that page instead of leaving. In that state the title shows the subscription's
 * status text, the toolbar shows a close icon, the parent container hides its account selector,
 * and the customize entry leaves the config menu. A markets tooltip anchored to the overflow icon
 * is shown on resume when its type allows. It is cancelled on pause, repositioned on layout
 * changes and dismissed before the three-dot menu acts.
 */
package atws.activity.melneno.restapiwebapp.markets

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import atws.activity.base.BaseActivity
import atws.activity.base.PageMode
import atws.activity.melneno.WebappConfigureMenuState
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.configmenu.PageConfigContext
import atws.shared.ui.TwsToolbar
import atws.shared.ui.tooltip.Tooltip
import atws.shared.ui.tooltip.TooltipFactory
import atws.shared.ui.tooltip.TooltipType
import atws.shared.web.WebRequestParams
import app.markets.MarketsWebAppSubscription
import app.resources.AndroidResources
import utils.CommonUtils2
import app.ui.AppUiUtil
import melneno.WebAppType

class MarketsWebAppFragment : RestWebAppFragment<MarketsWebAppSubscription>() {

    private var marketsTooltip: Tooltip? = null
    /**
     * A detached fragment logs an error and returns null, so callers skip the tooltip.
     */
    private fun tooltipAnchor(): View? {
        val activity: Activity? = this.activity
        if (activity == null) {
            logger().err("FragmentActivity was null inside " + loggerName())
        }
        return activity?.findViewById(R.id.vertical_ellipsis_icon_id)
    }

    private fun tryShowMarketsPageTooltip() {
        val tooltipType = TooltipType.MARKETS_PAGE
        // A tooltip is created only when the type allows it, the activity is usable and the anchor
        // view exists. The factory may return null, which leaves marketsTooltip null.
        if (tooltipType.shouldBeShown()) {

            val activity = activityIfSafe ?: return
            val anchor: View = tooltipAnchor() ?: return
            marketsTooltip = TooltipFactory.getInstance().let { factory ->
                factory.create(activity, tooltipType, Gravity.TOP or Gravity.END)?.also { tooltip ->
                    (activity as BaseActivity<*>).showTooltip(tooltip, anchor)
                }
            }
        }
    }

    /**
     * Only a non-root screen closes when the nav menu is clicked.
     */
    override fun closeOnNavMenuClick() = !isNavigationRoot()
    override fun onNavMenuClick(view: View?): Boolean? {
        // Returning true consumes the click, so the open attached page closes instead of running
        // the default navigation.
        return if (subscription().attachHelper.isOpen()) {
            subscription().attachHelper.requestClose()
            true
        } else {
            super.onNavMenuClick(view)
        }
    }

    override fun onLayoutChanged(layout: View, l: Int, t: Int, r: Int, b: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        super.onLayoutChanged(layout, l, t, r, b, oldLeft, oldTop, oldRight, oldBottom)
        // Only a tooltip that is currently showing is moved, because a layout change can shift its
        // anchor icon.
        marketsTooltip?.apply {
            if (state == Tooltip.State.SHOWING) {
                tooltipAnchor()?.apply {
                    reposition(layout as FrameLayout?, this)
                }
            }
        }
    }

    override fun backPressActionForLoadedWebApp(): PageMode = backPressAction

    override fun onCreateGuarded(bundle: Bundle?) {
        super.onCreateGuarded(bundle)
        retainInstance = true
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        tryShowMarketsPageTooltip()
    }

    override fun onPauseGuarded() {
        super.onPauseGuarded()
        marketsTooltip?.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun beforeThreeDotMenuAction() {
        super.beforeThreeDotMenuAction()
        marketsTooltip?.apply {
            // The tooltip is dismissed only while the fragment is resumed.
            if (isResumed) dismiss()
        }
    }

    override fun onConfigureMenu(state: WebappConfigureMenuState) {
        // The parent container, if any, hides its account selector while an attached page is open.
        val isDetailsPageActive = subscription().attachHelper.isOpen()
        (parentFragment as ContainerForWebAppWithAccountSelector<*>?)?.getOrCreateSubscription()?.updateAccountSelectorVisible(!isDetailsPageActive)
        twsToolbarAccessor()?.apply {
            setTitle(title, titleView)
            // At the navigation root with no attached page open, the drawer icon shows. If an
            // attached page is open at the root, CLOSE shows instead.
            if (!isDetailsPageActive && isNavigationRoot()) {
                setNavigationType(TwsToolbar.defaultNavigationDrawable())
            } else {
                setNavigationType(TwsToolbar.NavDefaultDrawable.CLOSE)
            }
            refreshToolbar()
        }
        val fragmentActivity: FragmentActivity? = this.activity
        if (fragmentActivity == null) {
            logger().err("FragmentActivity was null inside " + loggerName())
        }
        (fragmentActivity as? BaseActivity<*>)?.setupPrivacyMode(isPrivacyModeToggleEnabled())
    }

    override fun getTitle(): String {
            val fixedTitle = subscription().statusText
            // With an attached page open and statusText "Options", the title is "Options". With
            // the page open but statusText empty, or with the page closed, the MARKETS string is
            // used.
            return if (subscription().attachHelper.isOpen() && CommonUtils2.isNotEmpty(fixedTitle)) {
                fixedTitle!!
            } else {
                AndroidResources.getString(R.string.MARKETS)
            }
        }

    override fun supportsAccountChange(): Boolean = true

    override fun webAppHasConfigPage() = true

    override fun configItemsList(): List<PageConfigContext<*>> {
        val pageConfigItems = mutableListOf<PageConfigContext<*>>()
        // The customize action is offered only when no attached page is already open.
        if (!subscription().attachHelper.isOpen()) {
            pageConfigItems += PageConfigContext(
                R.string.CUSTOMIZE_MARKETS,
                PageConfigContext.PageConfigType.ACTION,
                {
                    // The settings page is requested only once a web view exists and its page has
                    // loaded. The dialog is dismissed either way.
                    if (webView() != null && pageLoaded()) {
                        subscription().attachHelper.requestOpen(WebappConfigureMenuState.MARKETS_GENERAL)
                    }
                    dismissPageConfigurationDialog()
                },
                null,
                "MarketsSettings",
                R.drawable.ic_settings
            )
        }
        // Privacy options are appended whether or not the customize entry was added.
        AppUiUtil.addPrivacyConfig(activity as BaseActivity<*>?, pageConfigItems)
        return pageConfigItems
    }

    override fun scrollToTopInternal() {
        // Scrolling is delegated to the web app as a named action, not done on the native view.
        subscription().sendSimpleAction("scroll_to_top")
    }

    @SuppressLint("MissingSuperCall")
    override fun allowFeedback() = false

    override fun loggerName() = "MarketsWebappFragment"
    override fun webappType() = WebAppType.IServer_AccountSupport_SSO
    override fun newSubscriptionInstance(
        subscriptionKey: BaseSubscription.SubscriptionKey,
        webRequestParams: WebRequestParams?
    ) = MarketsWebAppSubscription(
        subscriptionKey,
        webRequestParams
    )

    /**
     * isStandard reads the attach state on every call, so the back behaviour follows whether an
     * attached page is open at that moment. isAlternate is always true.
     */
    private val backPressAction: PageMode = object : PageMode() {
        override fun isStandard(): Boolean = subscription().attachHelper.isOpen()
        override fun isAlternate(): Boolean = true
    }

    /**
     * This mirrors onNavMenuClick: an open attached page is closed and the press is consumed.
     */
    override fun onBackPressed(): Boolean = if (subscription().attachHelper.isOpen()) {
        subscription().attachHelper.requestClose()
        true
    } else super.onBackPressed()
}
