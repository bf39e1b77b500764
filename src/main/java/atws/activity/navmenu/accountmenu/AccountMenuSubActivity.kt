/*
 * Hosts one account menu sub-screen chosen by the SUB_SCREEN intent extra. The same extra drives
 * both the title and createFragment, so a new screen needs a case in both when blocks. A missing
 * or unknown value gives an empty title and a placeholder fragment that logs an error and renders
 * no items.
 */
package atws.activity.navmenu.accountmenu

import android.os.Bundle
import atws.activity.base.BaseSingleFragmentActivity
import atws.activity.navmenu.NavMenuLinksLogic
import atws.app.R
import atws.shared.activity.config.SettingsBuilder.SettingItem
import control.AllowedFeatures
import app.resources.AndroidResources
import utils.CommonUtils2

class AccountMenuSubActivity : BaseSingleFragmentActivity<AccountMenuSubFragment>() {
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)

        // Help and feedback gets the longer title only when isNotWhiteLabelOrCesRating holds,
        // which is the same flag that gates the Feedback category in its fragment.
        title = when (intent.getStringExtra("SUB_SCREEN")) {
            "STATEMENTS_AND_TAX" -> AndroidResources.getString(R.string.STATEMENTS_AND_TAX)
            "HELP_AND_FEEDBACK" ->
                if (AllowedFeatures.isNotWhiteLabelOrCesRating()) {
                    AndroidResources.getString(R.string.HELP_AND_FEEDBACK)
                } else {
                    AndroidResources.getString(R.string.HELP)
                }
            else -> ""
        }

        // The toolbar's navigation button acts as back; if the toolbar or its view is null, no
        // listener is set.
        twsToolbar?.navigationView?.setOnClickListener {
            onBackPressed()
        }
    }

    override fun createFragment(): AccountMenuSubFragment = when (intent.getStringExtra("SUB_SCREEN")) {
        "STATEMENTS_AND_TAX" -> AccountMenuStatementsTaxFragment()
        "HELP_AND_FEEDBACK" -> AccountMenuHelpFeedbackFragment()
        else -> object : AccountMenuSubFragment() {
            override fun layoutResId(): Int = R.layout.simple_setting_fragment
            override fun linksType(): String = ""
            override fun setClickListeners() {}

            override fun helper(): NavMenuLinksLogic = NavMenuLinksLogic()

            override fun addPreferencesImpl(prefList: ArrayList<SettingItem>) {
                CommonUtils2.logErrorMessage("Undefined sub screen for account menu")
            }
        }
    }

    override fun supportsTheming(): Boolean = true

    /**
     * The navigation menu is turned off on this screen.
     */
    override fun allowShowNavMenu(): Boolean = false

    override fun customTitleLayoutId(): Int = R.layout.window_title_tws_settings
}
