/*
 * Adds the notification-list tab to the pager's tabs when the controller is built.
 */
package app.impact.fyi

import androidx.fragment.app.Fragment
import atws.shared.fyi.HasFyiFragment
import atws.shared.fyi.NotificationMode
import atws.shared.fyi.NotificationPagerAdapter

class ImpactFyiListController(provider: HasFyiFragment, fragment: Fragment) : NotificationPagerAdapter(provider, fragment) {

    init {
        tabs.add(TabItem(NotificationMode.FYI))
    }
}
