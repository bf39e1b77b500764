/*
 * Hosts one ManageItemsFragment. The storage key goes from start() into the intent extras and is
 * read back in createFragment(). The screen opts into theming and wide screen, hides the nav menu
 * and trade launchpad, and makes the nav button act as back.
 */
package atws.ui.manageitems

import android.app.Activity
import android.content.Intent
import android.view.View
import atws.activity.base.BaseSingleFragmentActivity
import atws.app.R

class ManageItemsActivity : BaseSingleFragmentActivity<ManageItemsFragment>() {

    companion object {
        @JvmStatic
        fun start(activity: Activity, storageKey: String, isTransparent: Boolean) {
            val intent = Intent(activity, ManageItemsActivity::class.java)
            // The transparent extra is added only when requested; otherwise it is left out of the
            // intent.
            if (isTransparent) {
                intent.putExtra("atws.activity.transparent", true)
            }
            intent.putExtra(ManageItemsFragment.STORAGE_KEY_ARGUMENT, storageKey)
            activity.startActivity(intent)
        }
    }

    override fun supportsTheming() = true
    override fun supportsWideScreen() = true
    override fun createFragment(): ManageItemsFragment {
        // A missing extras bundle or key throws IllegalArgumentException, so this screen needs the
        // key that start() puts in.
        val key = intent.extras?.getString(ManageItemsFragment.STORAGE_KEY_ARGUMENT)
        if (key != null) {
            return ManageItemsFragment.newInstance(key)
        } else {
            throw IllegalArgumentException("ManageItemsActivity needs a storage key.")
        }
    }

    override fun enableImpactTradeLaunchpad(): Boolean = false
    override fun allowShowNavMenu(): Boolean = false
    override fun onNavMenuClick(view: View) = onBackPressed()
    override fun customTitleLayoutId(): Int = R.layout.window_title_nofyi_back
}
