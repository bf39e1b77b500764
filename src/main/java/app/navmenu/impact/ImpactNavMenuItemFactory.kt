/*
 * Builds the keyed map of navigation menu entries for the NavMenuDataProvider base class.
 * ImpactNavMenuController reads it through getMenuItems and uses only its IMPACT_MENU_ITEM_* keys
 * for the bottom bar. Fragment entries come from the base class's createSimpleItem and createItem.
 * Activity and plain-intent entries go through createActivityItem, which wraps an Intent in an
 * IntentMenuItem. Many entries depend on feature flags, account state or launch configuration, so
 * the map's contents can differ between calls.
 */
package app.navmenu.impact

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import atws.activity.homepage.HomepageFragment
import atws.activity.navmenu.MenuItemTwoFactorHolder
import atws.activity.navmenu.NavMenuDataProvider
import atws.activity.navmenu.NavMenuItemDescriptor
import atws.activity.melneno.restapiwebapp.faq.FAQWebAppActivity
import atws.app.R
import atws.impact.account.details.AccountDetailsActivity
import atws.impact.explore.ExploreContainerFragment
import atws.impact.legal.ImpactLegalActivity
import atws.impact.portfolio.ImpactPortfolioContainerFragment
import atws.impact.quotes.ImpactQuotesFragment
import atws.impact.setting.ImpactSettingsActivity
import atws.shared.util.BaseUIUtil
import atws.shared.util.LinksUtils
import atws.shared.util.QuoteFormatUtil
import atws.shared.web.WebRequestParams
import control.AllowedFeatures
import control.Control
import app.remote.CqeManager
import app.melneto.LorvaViaPlatformAccessor
import lorvavia.model.LorvaViaModel
import app.launch.LaunchConfig
import app.navigation.AppPlatformHolder
import app.resources.AndroidResources
import app.web.ShowContactUsAction
import app.locale.LocalizedStrings

object ImpactNavMenuItemFactory : NavMenuDataProvider() {

    /**
     * Each call builds a new HashMap and reads every flag again, so the result reflects state at
     * call time; a repeated key would replace the earlier entry.
     */
    override fun buildMenuItems(context: Context): Map<String, NavMenuItemDescriptor> {
        val items = HashMap<String, NavMenuItemDescriptor>()
        // Home is the only bottom-bar entry here that can be left out; the controller then
        // rebuilds its bar without it.
        if (HomepageFragment.isHomePageAllowed()) {
            val homeTitle = AndroidResources.getString(R.string.HOMEPAGE_SHORT)
            items["IMPACT_MENU_ITEM_HOME"] = createSimpleItem(
                context,
                homeTitle,
                AndroidResources.getString(R.string.HOMEPAGE_SHORT),
                R.drawable.global_home_selector,
                null,
                "Home",
                AppPlatformHolder.getActivityRouter().getHomeFragmentClass()
            )
        }

        // positions
        items["IMPACT_MENU_ITEM_PORTFOLIO"] = createSimpleItem(
            context, AndroidResources.getString(R.string.PORTFOLIO), AndroidResources.getString(R.string.PORTFOLIO), R.drawable.impact_portfolio_selector,
            null,
            "Portfolio", ImpactPortfolioContainerFragment::class.java
        )

        // watchlist
        items["IMPACT_MENU_ITEM_WATCHLIST"] = createSimpleItem(
            context, AndroidResources.getString(R.string.WATCHLIST), AndroidResources.getString(R.string.WATCHLIST), R.drawable.impact_watchlist_selector,
            null,
            "Watchlist", ImpactQuotesFragment::class.java
        )

        // explore
        items["IMPACT_MENU_ITEM_EXPLORE"] = createItem(
            context, AndroidResources.getString(R.string.IMPACT_EXPLORE_),
            AndroidResources.getString(R.string.IMPACT_EXPLORE_), R.drawable.impact_explore_selector, null, null,
            Bundle().apply { putParcelable("atws.activity.webapp.url.data", WebRequestParams().setRelUrl("explore")) },
            "Explore", ExploreContainerFragment::class.java
        )

        // Added only while CqeManager reports a valid status. It shows an unread-count badge, and
        // most other descriptor arguments are left null.
        if (CqeManager.getInstance().status.isValid) {
            items["PENDING_PORTAL_TASKS"] = createItemWithExtra(
                context,
                AndroidResources.getString(R.string.IMPACT_CQE_PENDING_TASKS_HELP),
                AndroidResources.getString(R.string.CQE_PENDING_TASKS),
                R.drawable.ic_impact_pending_tasks,
                NavMenuItemDescriptor.UnreadCountBadge(),
                null, null, null, null, null,
                true,
                null, null,
                -2147483647
            )
        }

        if (AllowedFeatures.isInteractiveAdvisors()) {
            // No activity class is passed for this entry, so its intent has no target. It is
            // marked only by this key with an empty value, plus no_collapse.
            val extras = Bundle()
            extras.putString("INTERACTIVE_ADVISORS_ID", "")
            items["INTERACTIVE_ADVISORS_ID"] = createActivityItem(
                AndroidResources.getString(R.string.IMPACT_NAVMENU_IA_TITLE),
                R.drawable.ic_impact_interactiveadvisors,
                AndroidResources.getString(R.string.IMPACT_NAVMENU_IA_DETAILS),
                context,
                null,
                extras
            )
        }

        // account details
        items["ACCOUNT"] = createActivityItem(
            AndroidResources.getString(R.string.IMPACT_ACCOUNT_TITLE), R.drawable.ic_impact_account, null, context, AccountDetailsActivity::class.java, null
        )

        // orders/trades
        items["ORDERS_TRADES"] = createActivityItem(AndroidResources.getString(R.string.NAVMENU_TRANSACTION_HISTORY), R.drawable.ic_impact_orders_trades,
            AndroidResources.getString(if (AllowedFeatures.isHsbcGlobalTraderForPartition()) R.string.IMPACT_NAVMENU_ORDERS_TRADES_DETAILS_LIMITED else R.string.IMPACT_NAVMENU_ORDERS_TRADES_DETAILS),
            context,
            AppPlatformHolder.getActivityRouter().getTransactionHistoryActivity(),
            null
        )

        // Support is built only when QuoteFormatUtil reports the current user as restricted. It
        // opens the FAQ web app on the page chosen by isGlobalTrader, with the contact-us display
        // rule.
        if (QuoteFormatUtil.isRestrictedForCurrentUser()) {

            // support
            val params = WebRequestParams()
                .setBaseUrl(LinksUtils.getFaqUrlFromMisc())
                .setRelUrl(if (AllowedFeatures.isGlobalTrader()) "globaltrader_support" else "impact_support")
                .setDisplayRules(listOf(ShowContactUsAction.SHOW_CONTACT_US.key()))
            items["HELP"] = createActivityItem(
                AndroidResources.getString(R.string.SUPPORT), R.drawable.ic_impact_help, AndroidResources.getString(R.string.IMPACT_NAVMENU_SUPPORT_DETAILS),
                context, FAQWebAppActivity::class.java, Bundle().apply { putParcelable("atws.activity.webapp.url.data", params) }
            )
        }

        // legal if not global trader
        if (!AllowedFeatures.isGlobalTrader()) {
            items["LEGAL_ID"] = createActivityItem(
                AndroidResources.getString(R.string.IMPACT_LEGAL_TITLE), R.drawable.ic_impact_legal, AndroidResources.getString(R.string.IMPACT_NAVMENU_LEGAL_DETAILS),
                context, ImpactLegalActivity::class.java, null
            )
        }

        // settings
        items["CONFIG"] = createActivityItem(
            AndroidResources.getString(R.string.SETTINGS), R.drawable.ic_impact_config,
            AndroidResources.getString(if (AllowedFeatures.isHsbcGlobalTraderForPartition()) R.string.IMPACT_NAVMENU_CONFIGURATION_DETAILS_LIMITED else R.string.IMPACT_NAVMENU_CONFIGURATION_DETAILS),
            context, ImpactSettingsActivity::class.java, null
        )

        if (AllowedFeatures.isImpactCyneFen()) { // add carbon offset menu item
            // Needs both the feature flag and a linked account. A null account counts as unlinked,
            // because ?.isLinked == true is false for null.
            if (control.Control.getInstance().getAccount()?.isLinked == true) {
                items["CARBON_OFFSETS_ID"] = createActivityItem(
                    AndroidResources.getString(R.string.CARBON_OFFSETS),
                    R.drawable.ic_co2, null,
                    context,
                    AppPlatformHolder.getActivityRouter().getCyneFenActivity(),
                    Bundle().apply { putBoolean("FULLAUTH_CUSTOM_NAV_EXTRA", true) }
                )
            }
        }

        // send feedback/report
        if (AllowedFeatures.isNotWhiteLabelOrCesRating()) {
            // Built directly rather than through createActivityItem, so its target-less intent
            // carries only the FEEDBACK extra and no no_collapse.
            items["FEEDBACK"] = IntentMenuItem(
                AndroidResources.getString(R.string.SEND_FEEDBACK_REPORT_BUG),
                R.drawable.ic_impact_feedback, AndroidResources.getString(R.string.IMPACT_NAVMENU_FEEDBACK_DETAILS), Intent().putExtra("FEEDBACK", true)
            )
        }

        // When a launch intent is configured, it gets no_collapse and becomes the FRIEND_REFERRAL
        // entry.
        with(LaunchConfig(context)) {
            if (hasLaunchIntent()) {
                startIntent.putExtra("no_collapse", "true")
                // A captionResId of 0 means no caption and gives an empty string, since 0 is never
                // a valid Android resource id.
                val caption = if (captionResId != 0)
                    AndroidResources.getString(captionResId)
                else
                    ""
                items["FRIEND_REFERRAL"] = IntentMenuItem(caption, resultCode, null, startIntent, caption)
            }
        }

        // Activation state is checked once, while the map is built, using the same platform
        // accessor instance that is then handed to the holder. The icon depends on isGlobalTrader.
        if (AllowedFeatures.isExcludingHsbcGlobalTrader()) {
            val isDebugLogging = LorvaViaModel.isDebugLogging()
            val lorvaviaPlatformAccessorImplement = LorvaViaPlatformAccessor(AppPlatformHolder.getApplicationHolder().getApplication())
            val activated = AlvoVik.AlvoVikClient.isAppActivatedLite2(isDebugLogging, lorvaviaPlatformAccessorImplement)
            items["LORVAVIA_TWO_FACTOR"] = MenuItemTwoFactorHolder(
                lorvaviaPlatformAccessorImplement, isDebugLogging, activated,
                LocalizedStrings.getBrandSubstitution("\${keyApp}"),
                if (AllowedFeatures.isGlobalTrader()) R.drawable.ib_key_icon else R.drawable.ic_impact_ib_key,
                AndroidResources.getString(R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE)
            )
        }
        return items
    }

    /**
     * The short caption is always the same as caption. With cls null the intent has no target.
     * no_collapse is always set to "true", and extras are copied in afterwards, so a bundle with
     * its own no_collapse key would replace it.
     */
    fun createActivityItem(
        caption: String, icon: Int?, summary: String?, context: Context, cls: Class<out Activity>? = null, extras: Bundle? = null
    ): IntentMenuItem {
        val intent = if (cls != null) BaseUIUtil.createIntent(context, cls) else Intent()
        intent.putExtra("no_collapse", "true")
        if (extras != null) {
            intent.putExtras(extras)
        }
        return IntentMenuItem(caption, icon, summary, intent, caption)
    }
}
