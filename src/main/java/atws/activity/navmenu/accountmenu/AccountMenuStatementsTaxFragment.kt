/*
 * Shows the account menu's statements and tax links as a flat list with no category header. The
 * items come from the STATEMENTS_AND_TAX link subscription, and clicks are bound through the base
 * class using each link title as the key.
 */
package atws.activity.navmenu.accountmenu

import atws.activity.navmenu.NavMenuLinksLogic
import atws.app.R
import atws.shared.activity.config.SettingsBuilder.SettingItem
import links.LinkType

class AccountMenuStatementsTaxFragment : AccountMenuSubFragment() {
    override fun layoutResId(): Int = R.layout.simple_setting_fragment

    override fun linksType(): String = LinkType.STATEMENTS_AND_TAX.linkType()

    override fun helper() = NavMenuLinksLogic()

    override fun addPreferencesImpl(prefList: ArrayList<SettingItem>) {
        ArrayList<SettingItem>().apply {
            addItemsFromLinks(this)
        }.forEach {
            prefList.add(it)
        }
    }

    override fun setClickListeners() {
        setClicksFromLinks()
    }
}
