/*
 * Fills the notification pager with FYI and Bulletin tabs, plus a TWS push tab when the allowed
 * features permit it. Each tab picks its title and fragment by mode.
 */
package atws.shared.fyi

import androidx.fragment.app.Fragment
import app.locale.LocalizedStrings

class NotificationPagerAdapter2(
    provider: INotificationFragmentProvider,
    fragment: Fragment
) : NotificationPagerAdapter(provider, fragment) {

    inner class ModePage(
        mode: NotificationMode
    ) : NotificationPagerAdapter.TabItem(mode) {

        override fun getTitle(): String =
            when (mode) {
                NotificationMode.FYI -> FYI_TITLE
                NotificationMode.BULLETIN -> BULLETIN_TITLE
                // The push tab's title comes from substituting the companyName placeholder through
                // LocalizedStrings.
                NotificationMode.TWS_PUSH -> LocalizedStrings.getBrandSubstitution("\${companyName}")
                else -> ""
            }

        override fun createFragment(): Fragment {
            // The cast runs before the mode check, so host must implement
            // INotificationFragmentProvider even for FYI tabs.
            val twsNotificationFragmentProvider = host as INotificationFragmentProvider
            return when (mode) {
                NotificationMode.FYI -> super.createFragment()
                NotificationMode.BULLETIN -> twsNotificationFragmentProvider.bulletinFragment().getFragment()
                NotificationMode.TWS_PUSH -> twsNotificationFragmentProvider.twsPushFragment().getFragment()
                else -> super.createFragment()
            }
        }
    }

    init {
        // The order of adding fixes the page positions: FYI is 0, Bulletin is 1, and push is 2
        // when present.
        tabs.add(ModePage(NotificationMode.FYI))
        tabs.add(ModePage(NotificationMode.BULLETIN))
        if (control.Control.getInstance().getAllowedFeatures().allowTwsPush()) {
            tabs.add(ModePage(NotificationMode.TWS_PUSH))
        }
    }
}
