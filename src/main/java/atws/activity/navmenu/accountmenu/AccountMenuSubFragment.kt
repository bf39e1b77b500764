/*
 * Serves as the base for account menu sub-screens, turning a links subscription into a preference
 * screen. Subclasses supply the link type and helper for the subscription, fill a SettingItem list
 * in addPreferencesImpl and bind clicks in setClickListeners. Both onCreatePreferences and
 * notifyChange rebuild the whole screen before rebinding clicks, because listeners can only attach
 * to Preference objects that rendering has created. addItemsFromLinks and setClicksFromLinks walk
 * the helper's items the same way and use each link title as the preference key, which ties each
 * item to its click handler.
 */
package atws.activity.navmenu.accountmenu

import android.os.Bundle
import androidx.preference.Preference
import atws.activity.config.CommonSettingFragmentWithSubscription
import atws.activity.navmenu.MenuIcons
import atws.activity.navmenu.NavMenuLinksLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.config.SettingsBuilder
import atws.shared.activity.config.SettingsBuilder.SettingItem
import atws.shared.activity.config.SettingsBuilder.SettingType
import atws.shared.activity.links.BaseLinksLogic
import atws.shared.activity.links.LinksHost
import app.navmenu.items.NavLinksSubscription

abstract class AccountMenuSubFragment : CommonSettingFragmentWithSubscription<NavLinksSubscription>(), LinksHost {

    /**
     * Always reports OK; no loading or error state is exposed.
     */
    fun state() = BaseLinksLogic.STATE.OK

    override fun hasBulletins(): Boolean = false

    abstract fun linksType(): String

    abstract fun helper(): NavMenuLinksLogic

    abstract fun setClickListeners()

    abstract fun addPreferencesImpl(prefList: ArrayList<SettingItem>)

    private fun addPreferences() {
        // A fresh screen is built on each call, so a rebuild discards the old preferences together
        // with their listeners.
        val screen = preferenceManager.createPreferenceScreen(preferenceManager.context)
        val data = ArrayList<SettingItem>()
        addPreferencesImpl(data)
        SettingsBuilder.render(preferenceManager.context, screen, data)
        preferenceScreen = screen
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferences()
        setClickListeners()
    }

    override fun notifyChange() {
        // The old screen is dropped, a new one is rendered, and only then are listeners attached
        // to the new preferences.
        preferenceScreen = null
        addPreferences()
        setClickListeners()
    }

    /**
     * Each call builds a NavLinksSubscription from the subclass's helper and link type.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey) = NavLinksSubscription(key, helper(), linksType())

    fun addItemsFromLinks(list: ArrayList<SettingItem>) {
        val helper = getOrCreateSubscription().getHelper()
        // If the helper is not expandable, no link items are added; on the help screen this also
        // means no Help category.
        if (helper.isExpandable()) {
            for (i in 0 until helper.itemCount) {
                helper.getItem(i)?.let { link ->
                    if (link.getTitle() != null) {
                        list.add(
                            SettingItem(
                                link.getTitle(), link.getDisplayName(), MenuIcons.iconResFor(link.getTitle()), SettingType.TINTED
                            )
                        )
                    }
                }
            }
        }
    }

    fun setClicksFromLinks() {
        val helper = getOrCreateSubscription().getHelper()
        if (helper.isExpandable()) {
            for (i in 0 until helper.itemCount) {
                helper.getItem(i)?.let { link ->
                    if (link.getTitle() != null) {
                        // Only finds preferences that addItemsFromLinks created under the same
                        // title; a click opens the link through the helper and returns true to
                        // consume the event.
                        findPreference<Preference>(link.getTitle())?.setOnPreferenceClickListener {
                            helper.openLink(it.context, link)
                            true
                        }
                    }
                }
            }
        }
    }
}
