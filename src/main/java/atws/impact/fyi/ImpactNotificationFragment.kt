/*
 * Builds the Impact notification center. An `ImpactFyiListController` serves as the pager adapter,
 * and `fyiFragment` creates the FYI list and stores it as `m_fyiProvider`. A toolbar configure
 * icon opens the FYI settings screen, first switching to read-write mode when needed. Swiping
 * between pager pages is disabled.
 */
package atws.impact.fyi

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import app.impact.fyi.ImpactFyiListController
import control.Control
import atws.activity.base.BaseActivityDelegate
import atws.activity.base.ToolbarHost
import atws.activity.fyi.BaseNotificationFragment
import atws.app.R
import atws.shared.fyi.NotificationPagerAdapter

class ImpactNotificationFragment : BaseNotificationFragment() {

    /**
     * This fragment is passed both as the data provider and as the host fragment.
     */
    public override fun createPagerAdapter(): NotificationPagerAdapter = ImpactFyiListController(
        provider = this,
        fragment = this
    )

    override fun fyiFragment(): BaseActivityDelegate<*> {
        return ImpactFyiFragment().also {
            // The FYI list gets the same arguments, so the intent extras passed on by the activity
            // reach it as well.
            it.arguments = arguments
            m_fyiProvider = it
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.impact_notification_center_fragment, container, false)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        // Disabling user input stops swipes from changing pages; the pager still changes pages
        // when code sets them.
        view.findViewById<ViewPager2>(R.id.viewpager).isUserInputEnabled = false
    }

    /**
     * Adds the settings icon under the `configure` view id with the tag "config".
     */
    override fun addConfigurationIcon(accessor: ToolbarHost): List<View> =
        accessor.addToolbarToolView(
            R.drawable.ic_impact_fyi_config,
            R.id.configure,
            "config"
        )

    override fun onConfigureClicked() {
        val intent = Intent(requireContext(), ImpactFyiSettingsActivity::class.java)
        // Settings may require switching to read-write mode before opening
        if (Control.getInstance().needsReadWriteSwitch()) {
            // The settings intent goes to the read-only/read-write switch logic, which starts it,
            // rather than being started directly.
            roRwSwitchLogic().startRoRwSwitch(intent)
        } else {
            requireContext().startActivity(intent)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
