/*
 * Hosts the notification center, a ViewPager2 of bulletin, FYI and push pages linked to a
 * TabLayout through TabLayoutMediator. NotificationPagerAdapter2 calls the factory methods here to
 * build each child with this fragment's arguments, and the references they keep let initFragments
 * reattach restored children. Bulletin and FYI updates all end in updateTabs, which refreshes the
 * toolbar navigation and then, in a posted task, retitles every tab and sets the bulletin badge
 * count. The bulletin viewer is told whether it is on screen when created and on each page change.
 */
package atws.activity.fyi

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import atws.activity.base.BaseActivity
import atws.activity.base.BaseActivityDelegate
import atws.activity.base.ToolbarHost
import atws.activity.bulletin.BulletinDetailsFragment
import atws.activity.config.SettingsActivity
import atws.activity.raltara.TwsPushFragment
import atws.app.R
import atws.shared.activity.config.SettingsBuilder
import atws.shared.app.BaseTwsPlatform
import atws.shared.bulletin.BulletinsMessageHandler
import atws.shared.fyi.NotificationMode
import atws.shared.fyi.NotificationPagerAdapter
import atws.shared.fyi.NotificationPagerAdapter2
import atws.shared.fyi.INotificationFragmentProvider
import atws.shared.ui.CounterBadgeTextView
import app.navigation.AppPlatformHolder
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import bulletinui.BulletinViewer

class NotificationFragment : BaseNotificationFragment(), INotificationFragmentProvider {
    private var m_tabs: TabLayout? = null
    private var m_bulletinViewer: BulletinViewer? = null
    private var m_twsPushFragment: TwsPushFragment? = null

    override fun bulletinFragment(): BaseActivityDelegate<*> {
        val bulletinFragment = BulletinDetailsFragment()
        bulletinFragment.arguments = arguments
        // Compares the selected tab with the bulletin tab index. If both the tabs and the adapter
        // are still null, the comparison is null == null, so the viewer starts out as on screen.
        bulletinFragment.onScreen(m_tabs?.selectedTabPosition == adapter?.findTabIndex(NotificationMode.BULLETIN))
        m_bulletinViewer = bulletinFragment
        return bulletinFragment
    }

    override fun createPagerAdapter(): NotificationPagerAdapter = NotificationPagerAdapter2(this, this)

    override fun onBulletinsUpdated(bulletinsMessageHandler: BulletinsMessageHandler?): Boolean {
        updateTabs()
        return true
    }

    override fun onFyisUpdated(): Boolean {
        updateTabs()
        return true
    }

    /**
     * A new FyiFragment is built on each call, and m_fyiProvider is pointed at the latest one.
     */
    override fun fyiFragment(): BaseActivityDelegate<*> {
        val fyiFragment = FyiFragment()
        fyiFragment.arguments = arguments
        m_fyiProvider = fyiFragment
        return fyiFragment
    }

    override fun fyiUpdateArrived(reason: Bundle?) {
        super.fyiUpdateArrived(reason)
        updateTabs()
    }

    override fun addConfigurationIcon(accessor: ToolbarHost) = accessor.addToolbarToolView(R.drawable.ic_settings, R.id.configure, "config")

    @SuppressLint("MissingSuperCall")
    override fun allowFeedback() = false

    override fun allowGlobalSearch() = false

    override fun initFragments(fragment: Fragment) {
        when (fragment) {
            is BulletinViewer -> {
                m_bulletinViewer = fragment
            }
            is TwsPushFragment -> {
                m_twsPushFragment = fragment
            }
            else -> {
                super.initFragments(fragment)
            }
        }
    }

    override fun loggerName() = "NotificationFragment"

    override fun onConfigureClicked() = SettingsActivity.startScreenWithAuth(requireActivity(), SettingsBuilder.SettingScreen.NOTIFICATION)

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.notification_center, container, false)
    }

    /**
     * Unlike at creation, an unknown bulletin tab index here counts as off screen.
     */
    override fun onPageSelectedInt(i: Int) {
        super.onPageSelectedInt(i)
        m_bulletinViewer?.let {
            val bulletinTabIndex = adapter?.findTabIndex(NotificationMode.BULLETIN)
            it.onScreen(bulletinTabIndex != null && i == bulletinTabIndex)
        }
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        m_tabs = view.findViewById(R.id.tabs)
        // m_tabs is assigned before the base setup runs, so it is available to overrides such as
        // setupTabLayoutMediator that the setup may invoke.
        super.onViewCreatedGuarded(view, savedInstanceState)
    }

    override fun setupTabLayoutMediator(pager: ViewPager2) {
        m_tabs?.let {
            // Each tab gets the custom item layout with a counter badge coloured by the bg_red
            // attribute, and its title comes from the adapter for that position.
            TabLayoutMediator(it, pager) { tab, position ->
                tab.setCustomView(R.layout.tws_tab_item)
                tab.text = adapter?.getTitle(position)
                tab.customView?.findViewById<CounterBadgeTextView>(R.id.counter)?.badgeColorAttr = R.attr.bg_red
            }.attach()
        }
    }

    override fun twsPushFragment(): BaseActivityDelegate<*> {
        // The push fragment is created lazily and reused, so repeated calls, or an instance
        // restored through initFragments, return the same object.
        if (m_twsPushFragment == null) {
            m_twsPushFragment = TwsPushFragment()
            m_twsPushFragment?.arguments = arguments
        }
        return m_twsPushFragment as TwsPushFragment
    }

    private fun updateBulletinsBadge() {
        m_tabs?.let { tabs ->
            adapter?.findTabIndex(NotificationMode.BULLETIN)?.let {
                // An index of -1 means there is no bulletin tab, so no badge is updated.
                if (it != -1) {
                    tabs.getTabAt(it)?.customView?.findViewById<CounterBadgeTextView>(R.id.counter)?.apply {
                        // The count comes from the dialog host handler's countVisible. A null
                        // anywhere in the chain yields empty text, which leaves the badge without
                        // a number.
                        text = AppPlatformHolder.getSessionController().configManager?.dialogHost?.handler?.countVisible()?.toString().orEmpty()
                    }
                }
            }
        }
    }

    fun updateTabs() {
        BaseActivity.updateToolbarNavigationView(activity)
        // Tabs are captured before posting, so the deferred task works on a non-null layout even
        // if m_tabs changes later.
        val tabs = m_tabs ?: return
        BaseTwsPlatform.post {
            // Every tab title is read again from the adapter for its index.
            for (index in 0 until tabs.getTabCount()) {
                tabs.getTabAt(index)?.text = adapter?.getTitle(index)
            }
            updateBulletinsBadge()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
