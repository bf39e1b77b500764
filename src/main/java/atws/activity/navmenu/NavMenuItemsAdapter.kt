/*
 * Binds the navigation drawer's item tree to a RecyclerView and turns each NavMenuItem into a row.
 * getItemViewType reads the item's type value, and onCreateViewHolder maps that value to one of
 * the nested holder classes, each of which inflates its own layout and binds one kind of row. Most
 * clicks leave through the NavMenuListener set with setNavMenuListener, or through the NavMenuBase
 * drawer, which opens screens and closes itself. Holders that need updates after binding add
 * themselves to adapter-owned lists: onRefreshAll refreshes them, onHeaderResume resets them and
 * releaseWebApps releases them. One hot-key listener is shared by several rows, and a retained
 * headless fragment found by tag serves the debit card rows.
 */
package atws.activity.navmenu

import utils.CommonUtils2
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import atws.activity.account.AccountActivity
import atws.activity.account.AccountFragment
import atws.activity.base.CollapseManager
import atws.activity.base.BaseActivity
import atws.activity.base.PrivateHotKeyManager
import atws.activity.lorvavia.debitcard.BitmapFragment
import atws.activity.lorvavia.debitcard.CardAdapter
import atws.activity.navmenu.NavMenuItem.Type
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.ads.AdsFragment
import atws.app.R
import app.navmenu.impact.AccountSummaryMenuItem
import app.navmenu.impact.BasicNavMenuItem
import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import atws.shared.activity.base.RoRwSwitchLogic
import atws.shared.activity.links.LinksHost
import atws.shared.fyi.TwsNotificationButton
import atws.shared.persistent.TwsPersistentSettings
import atws.shared.uar.UserAccessRight
import atws.shared.ui.ComplianceAnnotationBinder
import atws.shared.ui.CheckableImageView
import atws.shared.ui.SelectableAdapter
import atws.shared.ui.TreeAdapter
import atws.shared.ui.ViewHolderAdapter.ViewHolder
import atws.shared.ui.component.AccountChoicerHolder
import atws.shared.ui.component.LinkTextView
import atws.shared.ui.component.PrivacyModeTextView
import atws.shared.util.BaseUIUtil

import account.sheet.AccountSelectorButton.AccountTextBinder
import app.ActivityRegistry
import app.platform.ClientController
import control.AllowedFeatures
import control.Control
import app.locale.LocalizedStrings
import debug.ping.NavigationListener
import app.resources.AndroidResources
import utils.StringUtils
import app.navmenu.items.AccountNavMenuItem
import app.uar.UarDataManager
import app.ui.AppUiUtil
import utils.FinancialPermissions
import utils.ThresholdTrigger

import kotlin.math.roundToInt

/**
 * Nav menu RecyclerView adapter
 */
internal class NavMenuItemsAdapter(activity: BaseActivity<*>, private val navDrawer: NavMenuBase) : TreeAdapter<ViewHolder<NavMenuItem>, NavMenuItem>(true) {

    companion object {}

    /**
     * Base for rows that show the current account. Subclasses only say how to draw the account
     * through bindAccount, and refresh() calls it again, so onRefreshAll can redraw these rows
     * without rebinding the whole list.
     */
    abstract inner class BaseAccountHolder(content: View, adapter: SelectableAdapter<ViewHolder<NavMenuItem>, NavMenuItem>)
        : ViewHolder<NavMenuItem>(content, adapter), Refreshable {

        /**
         * Redraws only the account part of the row. An item is not needed because the account is
         * read from the global Control and ClientController state.
         */
        override fun refresh() {
            bindAccount()
        }

        /**
         * The icon is only clickable while the session is read-only (see bindAccount), so in
         * practice this listener fires only in that state.
         */
        fun setupAccountIconClick(accountIcon: View) {
            accountIcon.setOnClickListener { v -> openLogin(v) }
        }

        /**
         * Opens the login screen from the drawer. The drawer layout's state saving is switched off
         * before the drawer closes, so its open state is not restored when the login screen takes
         * over.
         */
        private fun openLogin(view: View) {
            val intent = AppUiUtil.createIntentWithExtra(view.context, ActivityRegistry.instance().loginActivity(), null, null)
            // The "no_collapse" extra travels with the login intent; the receiving screen decides
            // what it means.
            intent.putExtra("no_collapse", "true")
            navDrawer.openScreen(null, intent)
            navDrawer.drawerLayout().isSaveEnabled = false
            navDrawer.closeDrawer()
        }

        // The applied resource is remembered as a tag so the image is only reloaded when it changes
        fun setImageIfChanged(imageView: ImageView, tagId: Int, resId: Int) {
            // The view's own id is used as the tag key, so each ImageView stores its last resource
            // under a separate key. A missing tag or a non-Int tag always counts as changed.
            val tag = imageView.getTag(tagId)
            if (tag !is Int || resId != tag) {
                imageView.setImageResource(resId)
                imageView.setTag(tagId, resId)
            }
        }

        abstract fun bindAccount()
    }

    /**
     * Shared account row for the drawer header and for the summary card. The caller passes view
     * ids and icon resources, so one bind routine serves layouts whose ids differ. If
     * m_accountIconRes is 0, the account icon is hidden while the session is read-write.
     */
    open inner class AccountInfoHolder(
        content: View,
        adapter: SelectableAdapter<ViewHolder<NavMenuItem>, NavMenuItem>,
        accountTvId: Int,
        accountTypeTvId: Int,
        private val m_accountIconIvId: Int,
        private val m_ibkrIvId: Int,
        private val m_readOnlyIconRes: Int,
        private val m_accountIconRes: Int
    ) : BaseAccountHolder(content, adapter) {
        private val m_accountText: PrivacyModeTextView = itemView.findViewById(accountTvId)
        /**
         * Nullable because some layouts pass an id for which no type label exists.
         */
        private val m_accountTypeText: TextView? = itemView.findViewById(accountTypeTvId)
        private val m_accountIcon: ImageView = itemView.findViewById(m_accountIconIvId)
        private val m_ibkrIcon: ImageView = itemView.findViewById(m_ibkrIvId)
        /**
         * Worked out once at construction time. It is 0, which means no icon, when the persisted
         * setting turns the icon off or the app is a private-label build.
         */
        private val m_ibkrIconRes: Int

        init {
            setupAccountIconClick(m_accountIcon)
            // Both conditions must hold. A private-label build never gets the resource from
            // BaseUIUtil.getIconRes, whatever the setting says.
            m_ibkrIconRes = if (TwsPersistentSettings.instance.isIbkrIconEnabled() && !Control.isPrivateLabel()) {
                BaseUIUtil.getIconRes(content.context)
            } else {
                0
            }
        }

        private fun showAccountSelector() {
            Oe2AccountBottomSheetDialogFragment.showSystemAccountChooser(m_activity.supportFragmentManager)
        }

        /**
         * Reads the read-only flag and the current account on every call, so repeated refreshes
         * pick up account switches and read-write changes without a rebind.
         */
        override fun bindAccount() {
            val readOnly = ClientController.getInstance().isReadOnly()
            // Example: HeaderHolder passes R.drawable.readonly and 0. A read-only session shows
            // the readonly icon. A read-write session yields 0, and setVisible below hides the
            // icon.
            val iconRes = if (readOnly) m_readOnlyIconRes else m_accountIconRes
            setImageIfChanged(m_accountIcon, m_accountIconIvId, iconRes)
            BaseUIUtil.setVisible(m_accountIcon, iconRes != 0)
            // Clickable only while read-only, so tapping the read-only icon opens login through
            // setupAccountIconClick and tapping it otherwise does nothing.
            m_accountIcon.isClickable = readOnly
            val account = Control.getInstance().account
            AccountTextBinder.applyAccountTexts(m_accountTypeText, m_accountText, account, null, AllowedFeatures.isDemo())
            // An explicit layout request after the texts change, so the privacy-mode text view
            // re-measures itself for the new content.
            m_accountText.requestLayout()
        }

        /**
         * The account-selector wiring runs only when the feature flag is on. With several
         * accounts, tapping the account panel opens the system account chooser and the spinner
         * arrow is shown. With a single account, only the arrow is hidden.
         */
        override fun bindItem(item: NavMenuItem?) {
            if (AllowedFeatures.isOe2AccountSelector()) {
                // In the single-account case no click listener is set here, so a listener left
                // from an earlier multi-account bind can stay on the panel.
                if (!Control.getInstance().allocationDataHolder.isSingleAccount()) {
                    itemView.findViewById<View>(R.id.accountPanel).setOnClickListener { showAccountSelector() }
                    itemView.findViewById<View>(R.id.SpinnerAccount)?.visibility = View.VISIBLE
                } else {
                    itemView.findViewById<View>(R.id.SpinnerAccount)?.visibility = View.GONE
                }
            }
            setImageIfChanged(m_ibkrIcon, m_ibkrIvId, m_ibkrIconRes)
            BaseUIUtil.setVisible(m_accountIcon, m_ibkrIconRes != 0)
            bindAccount()
        }
    }

    /**
     * Drawer header row. It reuses AccountInfoHolder with the header's view ids and passes 0 as
     * the account icon, so the account icon only shows, as the readonly icon, while the session is
     * read-only.
     */
    inner class HeaderHolder(parent: ViewGroup) : AccountInfoHolder(
        m_layoutInflater.inflate(R.layout.nav_menu_header, parent, false), this@NavMenuItemsAdapter,
        R.id.account_text, R.id.account_type_text, R.id.account_icon_readonly, R.id.ibkr_icon, R.drawable.readonly, 0
    ) {
        private val m_accountMenuSwitchPanel: View = itemView.findViewById(R.id.new_account_menu_switch)
        private val m_logoCompanyContainer: View = itemView.findViewById(R.id.logo_company_container)
        private val m_servicesButton: TextView = itemView.findViewById(R.id.servicesButton)
        private val m_ibText: TextView = itemView.findViewById(R.id.ib_text)
        private val m_ibIcon: ImageView = itemView.findViewById(R.id.ib_icon)
        private val m_simTradingSign: TextView = itemView.findViewById(R.id.sim_trading_sign)
        private val m_accountClickArea: LinearLayout = itemView.findViewById(R.id.account_click_area)
        private val m_accountSwitch: SwitchCompat

        init {
            // The logo area feeds the shared hot-key counter, so repeated taps on the logo can
            // open the private hot-key screen.
            m_logoCompanyContainer.setOnClickListener(hotKeyClickListener)
            m_accountClickArea.setOnClickListener { v -> openAccountMenu(v) }
            LorvaViaServicesFragment.attachToButton(m_servicesButton, m_activity.supportFragmentManager)
            // With no white-label logo, the default logo image is shown, the caption is hidden and
            // the image width becomes wrap-content. With a logo set, the caption is shown instead.
            if (ClientController.getInstance().whiteLabelLogo == null) {
                m_ibIcon.setImageResource(R.drawable.ib_logo)
                BaseUIUtil.setVisible(m_ibText, false)
                val ibIconLayoutParams = m_ibIcon.layoutParams as RelativeLayout.LayoutParams
                ibIconLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                m_ibIcon.layoutParams = ibIconLayoutParams
            } else {
                BaseUIUtil.setVisible(m_ibText, true)
                // A private-label build shows the app name and any other build shows a fixed
                // caption.
                m_ibText.text = if (Control.isPrivateLabel()) Control.getAppName() else "IBKR"
                // The logo bitmap replaces the image only in private-label builds. Other builds
                // that have a white-label logo keep whatever image the layout sets.
                if (Control.isPrivateLabel() && ClientController.getInstance().whiteLabelLogo != null) {
                    m_ibIcon.setImageBitmap(ClientController.getInstance().whiteLabelLogo)
                }
            }
            // The switch lives inside its panel, so the whole panel is the touch target and
            // toggleAccountMenu flips the switch itself.
            m_accountSwitch = m_accountMenuSwitchPanel.findViewById(R.id.item_switch)
            m_accountMenuSwitchPanel.setOnClickListener { v -> toggleAccountMenu(v) }
        }

        /**
         * Does nothing if AccountActivity is already the current screen, so the same screen is not
         * pushed twice. The drawer is closed either way.
         */
        private fun openAccountMenu(v: View) {
            // "open_in_root" is put on the intent together with the AccountFragment class for the
            // drawer to open.
            if (!CollapseManager.isActivityOfClass(m_activity, AccountActivity::class.java)) {
                val ia = Intent(m_activity, AccountActivity::class.java)
                ia.putExtra("open_in_root", true)
                navDrawer.openScreen(AccountFragment::class.java, ia)
            }
            navDrawer.closeDrawer()
        }

        /**
         * Saves the switch's new state before recreating the activity, so the recreated activity
         * reads the saved setting and builds the matching menu.
         */
        private fun toggleAccountMenu(v: View) {
            m_accountSwitch.toggle()
            AppUiUtil.setNewAccountMenu(m_accountSwitch.isChecked)
            // Recreating the activity is what applies the change; the adapter is not rebuilt in
            // place.
            m_activity.recreate()
        }

        /**
         * Runs after the shared account binding, so the simulated-trading label is refreshed each
         * time the account is redrawn by a bind or by onRefreshAll.
         */
        override fun bindAccount() {
            super.bindAccount()
            BaseUIUtil.updateVisibilityText(m_simTradingSign)
        }

        /**
         * Registers the header as refreshable on every bind. m_refreshables is an ArrayList and
         * does not filter out repeats.
         */
        override fun bindItem(item: NavMenuItem?) {
            Log.d("Lumo", "HeaderViewHolder.onBindViewHolder() - $this")
            m_refreshables.add(this)
            super.bindItem(item)
            // Visibility of the services button is updated after the account has been bound.
            LorvaViaServicesFragment.updateVisibility(m_servicesButton)
        }
    }

    /**
     * Drawer footer with only a logout button; bindItem is empty because nothing in it depends on
     * the item.
     */
    inner class FooterHolder(parent: ViewGroup) : ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.nav_menu_footer, parent, false), this@NavMenuItemsAdapter) {
        private val m_logoutButton: Button

        init {
            m_logoutButton = itemView.findViewById(R.id.logout_btn)
            m_logoutButton.setOnClickListener { v -> showLogout(v) }
        }

        /**
         * Asks the activity to show its dialog with id 3 and closes the drawer, so the dialog
         * appears over the screen and not over the menu.
         */
        private fun showLogout(v: View) {
            m_activity.showDialog(3)
            navDrawer.closeDrawer()
        }

        override fun bindItem(item: NavMenuItem?) {}
    }

    /**
     * Standard icon-and-caption row. The view ids come from overridable methods, so subclasses
     * such as ImpactCounterItemHolder can reuse the binding with layouts whose ids differ. The
     * fields are looked up while the superclass constructor runs, so overrides must return
     * constant ids.
     */
    open inner class BasicItemHolder(layoutId: Int, parent: ViewGroup) : ViewHolder<NavMenuItem>(m_layoutInflater.inflate(layoutId, parent, false), this@NavMenuItemsAdapter) {
        private val icon: ImageView = itemView.findViewById(iconImageResId())
        private val caption: TextView = itemView.findViewById(captionTextResId())
        private val badge: TextView? = itemView.findViewById(badgeResId())

        /**
         * A null item leaves the row as it is. Otherwise the item must be a BaseNavMenuItem
         * holding a descriptor; the !! below throws if the descriptor is missing.
         */
        override fun bindItem(item: NavMenuItem?) {
            if (item != null) {
                val navItem = item as BaseNavMenuItem
                caption.text = navItem.getItem()?.getDisplayName()
                // A row is activated when its descriptor matches the current activity, so the open
                // screen is highlighted in the menu.
                val selected = navItem.getItem()?.matchesActivity(m_activity)!!
                itemView.isActivated = selected
                navItem.getItem()?.let {
                    it.getIconRes()?.let { res -> icon.setImageResource(res) }

                    // When selected, the selected icon replaces the normal one set just before. If
                    // there is no selected icon, the normal icon stays.
                    if (selected) {
                        it.getSelectedIconRes()?.let { res -> icon.setImageResource(res) }
                    }
                }

                // The listener comes from clickListenerFor, so subclasses can change what a tap
                // does without rebinding the rest of the row.
                itemView.setOnClickListener(clickListenerFor(navItem))

                bindBadge(navItem)
            }
        }

        /**
         * The badge shows when the descriptor has a counter text or when the debug-badges flag is
         * on. Layouts without a badge view skip this entirely.
         */
        protected open fun bindBadge(navItem: BaseNavMenuItem?) {
            if (badge != null && navItem != null) {
                // Only the presence of a counter matters here; the text itself is shown by
                // CounterItemHolder's override.
                val show = (navItem.getItem()?.getBadge()?.counterText != null) || AllowedFeatures.DEBUG_BADGES.isEnabled()
                BaseUIUtil.setVisible(badge, show)
            }
        }

        fun counterView() = caption

        fun badgeView() = badge

        /**
         * Default tap behaviour: mark the badge seen and hand the descriptor to the menu listener.
         */
        open fun clickListenerFor(navItem: BaseNavMenuItem?): View.OnClickListener = View.OnClickListener { v ->
            openClick(navItem, v)
        }

        /**
         * The badge is marked seen before the listener runs, so a screen opened by the click
         * already sees the badge as read. Nothing happens if the item or its descriptor is null.
         */
        private fun openClick(navItem: BaseNavMenuItem?, v: View) {
            navItem?.getItem()?.let {
                (it.getBadge() as? NavMenuItemDescriptor.BaseBadge)?.markSeen()
                menuListener?.onMenuItemClick(it)
            }
        }

        protected open fun iconImageResId() = R.id.nav_icon_image

        protected open fun captionTextResId() = R.id.nav_text

        protected open fun badgeResId() = R.id.new_badge
    }

    /**
     * Friend referral row. It adds nothing to BasicItemHolder but gets its own layout from
     * onCreateViewHolder.
     */
    inner class ReferFriendHolder(layoutId: Int, parent: ViewGroup) : BasicItemHolder(layoutId, parent)

    /**
     * Row of up to four action tiles filled from the item's alt item list in order. Slots 1 and 2
     * are only filled when an entry exists and are never hidden. Slots 3 and 4 are hidden when the
     * list is too short.
     */
    inner class TopActionsHolder(parent: ViewGroup) : ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.nav_menu_top_actions, parent, false), this@NavMenuItemsAdapter) {
        private val action1: View = itemView.findViewById(R.id.action_1_container)
        private val action1Icon: ImageView = action1.findViewById(R.id.action_icon_image)
        private val action1Caption: TextView = action1.findViewById(R.id.action_text)
        private val action1Badge: View = action1.findViewById(R.id.notification_dot)
        private val action1NotificationButton: TwsNotificationButton = action1.findViewById(R.id.twsNotificationButton)

        private val action2: View = itemView.findViewById(R.id.action_2_container)
        private val action2Icon: ImageView = action2.findViewById(R.id.action_icon_image)
        private val action2Caption: TextView = action2.findViewById(R.id.action_text)
        private val action2Badge: View = action2.findViewById(R.id.notification_dot)
        private val action2NotificationButton: TwsNotificationButton = action2.findViewById(R.id.twsNotificationButton)

        private val action3: View = itemView.findViewById(R.id.action_3_container)
        private val action3Icon: ImageView = action3.findViewById(R.id.action_icon_image)
        private val action3Caption: TextView = action3.findViewById(R.id.action_text)
        private val action3Badge: View = action3.findViewById(R.id.notification_dot)
        private val action3NotificationButton: TwsNotificationButton = action3.findViewById(R.id.twsNotificationButton)

        private val action4: View = itemView.findViewById(R.id.action_4_container)
        private val action4Icon: ImageView = action4.findViewById(R.id.action_icon_image)
        private val action4Caption: TextView = action4.findViewById(R.id.action_text)
        private val action4Badge: View = action4.findViewById(R.id.notification_dot)
        private val action4NotificationButton: TwsNotificationButton = action4.findViewById(R.id.twsNotificationButton)

        /**
         * Tiles that are not notification tiles go straight to the menu listener, with no badge
         * marking.
         */
        private fun openAction(dataHolder: NavMenuItemDescriptor) {
            menuListener?.onMenuItemClick(dataHolder)
        }

        /**
         * Decides whether the small dot shows on a tile. Example: counter "3" on a "Settings" key
         * gives true. Counter "0" or null gives false. The "Notifications" key always gives false,
         * because its own notification button shows its state.
         */
        private fun hasBadgeText(it: NavMenuItemDescriptor): Boolean {
            return it.getBadge()?.counterText != "0" && it.getBadge()?.counterText != "" && it.getBadge()?.counterText != null && it.getKey() != "Notifications"
        }

        /**
         * Notification buttons are reset to zero padding on every bind, before any slot is filled.
         */
        override fun bindItem(item: NavMenuItem?) {
            if (item != null) {
                listOf(action1NotificationButton, action2NotificationButton, action3NotificationButton, action4NotificationButton).forEach {
                    it.setPadding(0, 0, 0, 0)
                }
                val navItem = item as BaseNavMenuItem
                // Each slot follows the same steps. A descriptor whose key is "Notifications"
                // shows the notification button in place of the icon, and a tap on the tile is
                // forwarded as performClick to that button. Any other descriptor shows its icon
                // and opens through the listener. Caption, activated state and dot are set in both
                // cases.
                if (navItem.getAltItemList().size > 0) {
                    val descriptor = navItem.getAltItemList()[0]
                    action1NotificationButton.visibility = if (descriptor.getKey() == "Notifications") View.VISIBLE else View.GONE
                    action1Icon.visibility = if (descriptor.getKey() != "Notifications") View.VISIBLE else View.GONE
                    if (descriptor.getKey() == "Notifications") {
                        action1NotificationButton.updateNotificationButton()
                        action1.setOnClickListener { action1NotificationButton.performClick() }
                    } else {
                        // Requires an icon resource for every tile that is not the notifications
                        // tile; the !! throws if it is null.
                        action1Icon.setImageResource(descriptor.getIconRes()!!)
                        action1.setOnClickListener { openAction(descriptor) }
                    }
                    action1Caption.text = descriptor.getDisplayName()
                    action1.isActivated = descriptor.matchesActivity(m_activity)
                    action1Badge.visibility = if (hasBadgeText(descriptor)) View.VISIBLE else View.GONE
                }
                if (navItem.getAltItemList().size > 1) {
                    val descriptor = navItem.getAltItemList()[1]
                    action2NotificationButton.visibility = if (descriptor.getKey() == "Notifications") View.VISIBLE else View.GONE
                    action2Icon.visibility = if (descriptor.getKey() != "Notifications") View.VISIBLE else View.GONE
                    if (descriptor.getKey() == "Notifications") {
                        action2NotificationButton.updateNotificationButton()
                        action2.setOnClickListener { action2NotificationButton.performClick() }
                    } else {
                        action2Icon.setImageResource(descriptor.getIconRes()!!)
                        action2.setOnClickListener { openAction(descriptor) }
                    }
                    action2Caption.text = descriptor.getDisplayName()
                    action2.isActivated = descriptor.matchesActivity(m_activity)
                    action2Badge.visibility = if (hasBadgeText(descriptor)) View.VISIBLE else View.GONE
                }
                // Unlike the first two slots, slots 3 and 4 are set visible again here. A row
                // recycled from a shorter list does not keep them hidden.
                if (navItem.getAltItemList().size > 2) {
                    val descriptor = navItem.getAltItemList()[2]
                    action3.visibility = View.VISIBLE
                    action3NotificationButton.visibility = if (descriptor.getKey() == "Notifications") View.VISIBLE else View.GONE
                    action3Icon.visibility = if (descriptor.getKey() != "Notifications") View.VISIBLE else View.GONE
                    if (descriptor.getKey() == "Notifications") {
                        action3NotificationButton.updateNotificationButton()
                        action3.setOnClickListener { action3NotificationButton.performClick() }
                    } else {
                        action3Icon.setImageResource(descriptor.getIconRes()!!)
                        action3.setOnClickListener { openAction(descriptor) }
                    }
                    action3Caption.text = descriptor.getDisplayName()
                    action3.isActivated = descriptor.matchesActivity(m_activity)
                    action3Badge.visibility = if (hasBadgeText(descriptor)) View.VISIBLE else View.GONE
                } else {
                    action3.visibility = View.GONE
                }
                if (navItem.getAltItemList().size > 3) {
                    val descriptor = navItem.getAltItemList()[3]
                    action4.visibility = View.VISIBLE
                    action4NotificationButton.visibility = if (descriptor.getKey() == "Notifications") View.VISIBLE else View.GONE
                    action4Icon.visibility = if (descriptor.getKey() != "Notifications") View.VISIBLE else View.GONE
                    if (descriptor.getKey() == "Notifications") {
                        action4NotificationButton.updateNotificationButton()
                        action4.setOnClickListener { action4NotificationButton.performClick() }
                    } else {
                        action4Icon.setImageResource(descriptor.getIconRes()!!)
                        action4.setOnClickListener { openAction(descriptor) }
                    }
                    action4Caption.text = descriptor.getDisplayName()
                    action4.isActivated = descriptor.matchesActivity(m_activity)
                    action4Badge.visibility = if (hasBadgeText(descriptor)) View.VISIBLE else View.GONE
                } else {
                    action4.visibility = View.GONE
                }
            }
        }

        /**
         * Left empty so the adapter's selection state never changes how this row looks.
         */
        override fun setSelectedState(selected: Boolean) {}
    }

    /**
     * Collapsed group row. Its badge looks ahead into the first child, so a counter inside the
     * group shows on the collapsed header.
     */
    inner class ExpandableHolder(parent: ViewGroup) : ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.nav_menu_item_expandable, parent, false), this@NavMenuItemsAdapter) {
        private val caption: TextView = itemView.findViewById(R.id.nav_text)
        private val badge: View = itemView.findViewById(R.id.new_badge)

        override fun bindItem(item: NavMenuItem?) {
            val generalItem = item as BaseNavMenuItem
            caption.text = generalItem.getItem()?.getDisplayName()
            // Only the first child is checked. Example: if the first child's alt items hold one
            // descriptor with counter "2", the badge shows; counters on later children are
            // ignored.
            val firstItem = generalItem.children.firstOrNull()
            if (firstItem is BaseNavMenuItem) {
                val hasBadge = firstItem.getAltItemList().any { it.getBadge()?.counterText != null }
                BaseUIUtil.setVisible(badge, hasBadge || AllowedFeatures.DEBUG_BADGES.isEnabled())
            } else {
                BaseUIUtil.setVisible(badge, false)
            }
        }
    }

    /**
     * Expanded group content: the inflated layout is itself a RecyclerView, shown as a
     * three-column grid of the item's alt descriptors. Subclasses change what a tap does by
     * overriding onItemClick.
     */
    open inner class ExpandedHolder(parent: ViewGroup) : ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.nav_menu_item_expand, parent, false), this@NavMenuItemsAdapter) {
        private val recycler = itemView as RecyclerView
        private val adapter: ExpandedAdapter = ExpandedAdapter()

        init {
            // Three columns; a list of seven descriptors gives rows of 3, 3 and 1.
            recycler.layoutManager = GridLayoutManager(m_activity, 3)
            recycler.adapter = adapter
        }

        /**
         * Inner adapter for the grid. It holds only the list handed to submit and sends taps back
         * to the enclosing holder's onItemClick.
         */
        inner class ExpandedAdapter : RecyclerView.Adapter<ExpandedAdapter.ExpandedItemHolder>() {
            /**
             * Starts empty, so the grid draws nothing until submit is called from bindItem or
             * notifyChange.
             */
            private var items: List<NavMenuItemDescriptor> = ArrayList()

            override fun onCreateViewHolder(parent: ViewGroup, type: Int): ExpandedItemHolder {
                val view = m_layoutInflater.inflate(R.layout.nav_menu_action_item, parent, false)
                return ExpandedItemHolder(view)
            }

            /**
             * A fixed icon resource is set at once. Otherwise loadIcon is asked to deliver a
             * drawable to this cell's observer, which sets the image later.
             */
            override fun onBindViewHolder(holder: ExpandedItemHolder, pos: Int) {
                val descriptor = items[pos]
                val iconRes = descriptor.getIconRes()
                if (iconRes != null) {
                    holder.iconView.setImageResource(iconRes)
                } else {
                    descriptor.loadIcon(holder.iconView.context, holder.observer)
                }
                holder.captionView.text = descriptor.getDisplayName()
                holder.root.setOnClickListener { onClick(descriptor) }
                val show = (descriptor.getBadge()?.counterText != null) || AllowedFeatures.DEBUG_BADGES.isEnabled()
                BaseUIUtil.setVisible(holder.dotView, show)
                // With debug badges on, the dot always uses the yellow drawable. Otherwise it
                // takes the badge's own icon as its background.
                if (show) {
                    holder.dotView.background = if (AllowedFeatures.DEBUG_BADGES.isEnabled()) AndroidResources.getDrawable(R.drawable.nav_yellow_dot) else descriptor.getBadge()?.icon
                }
            }

            /**
             * Replaces the whole list and redraws every cell; there is no item-level diffing.
             */
            fun submit(data: List<NavMenuItemDescriptor>) {
                items = data
                notifyDataSetChanged()
            }

            /**
             * Marks the badge seen before forwarding, so the dot is cleared by the next bind after
             * the click.
             */
            private fun onClick(descriptor: NavMenuItemDescriptor) {
                (descriptor.getBadge() as? NavMenuItemDescriptor.BaseBadge)?.markSeen()
                onItemClick(descriptor)
            }

            override fun getItemCount() = items.size

            inner class ExpandedItemHolder(view: View) : RecyclerView.ViewHolder(view) {
                val root = view
                val iconView: ImageView = view.findViewById(R.id.action_icon_image)
                val captionView: TextView = view.findViewById(R.id.action_text)
                val dotView: View = view.findViewById(R.id.notification_dot)
                /**
                 * One observer per cell, created with the holder, so loadIcon can deliver a
                 * drawable to this particular cell.
                 */
                val observer = Observer<Drawable?> { d -> post(this, d) }

                /**
                 * Posts to the view so setImageDrawable runs on the view's UI thread, whichever
                 * thread the observer is called on. A null drawable clears the image.
                 */
                private fun post(expandedItemHolder: ExpandedItemHolder, d: Drawable?) {
                    expandedItemHolder.iconView.post { expandedItemHolder.iconView.setImageDrawable(d) }
                }
            }
        }

        /**
         * Default tap handling passes the descriptor to the menu listener. LinksExpandedHolder
         * overrides it to handle link entries.
         */
        protected open fun onItemClick(item: NavMenuItemDescriptor) {
            menuListener?.onMenuItemClick(item)
        }

        fun adapterView() = adapter

        /**
         * Hands the item's alt item list to the grid; the list object itself is passed to submit.
         */
        override fun bindItem(item: NavMenuItem?) {
            adapter.submit((item as BaseNavMenuItem).getAltItemList())
        }
    }

    inner class SpacingHolder(parent: ViewGroup) : ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.nav_menu_item_spacing, parent, false), this@NavMenuItemsAdapter) {
        override fun bindItem(item: NavMenuItem?) {}
    }

    /**
     * Debit card row. The card binding lives in CardAdapter.CardViewHolder, which gets the
     * adapter's retained bitmap fragment.
     */
    class DebitCardHolder(inflater: LayoutInflater, parent: ViewGroup, adapter: SelectableAdapter<ViewHolder<NavMenuItem>, NavMenuItem>, bitmapFragment: BitmapFragment)
        : CardAdapter.CardViewHolder<DebitCardItem>(inflater, parent, adapter, bitmapFragment)

    /**
     * Two-factor prompt row. It is a nested class, not an inner one, so it reaches the adapter
     * through its adapter property, cast to NavMenuItemsAdapter.
     */
    class TwoFactorHolder(inflater: LayoutInflater, parent: ViewGroup, adapter: SelectableAdapter<ViewHolder<NavMenuItem>, NavMenuItem>)
        : ViewHolder<NavMenuItem>(inflater.inflate(R.layout.nav_menu_item_twofactor, parent, false), adapter) {

        private val icon: ImageView = itemView.findViewById(R.id.iconImageView)
        private val content: LinkTextView = itemView.findViewById(R.id.contentTextView)
        private val primaryButton: TextView = itemView.findViewById(R.id.primaryActionButton)
        private val secondaryButton: TextView = itemView.findViewById(R.id.secondaryActionButton)

        /**
         * The constraints from a second layout resource are applied over the inflated
         * ConstraintLayout, so the row uses that positioning.
         */
        init {
            ConstraintSet().run {
                load(itemView.context, R.layout.nav_menu_item_twofactor_constraints)
                applyTo(itemView as ConstraintLayout)
            }
            // The row itself takes no clicks; only the help link and the two buttons react.
            itemView.setOnClickListener(null)

            val navMenuAdapter = adapter as NavMenuItemsAdapter
            content.linkClickCallback({ onHelp() }, true)
            primaryButton.setOnClickListener { onPrimary(it) }
            secondaryButton.setOnClickListener { onSecondary(it) }
        }

        /**
         * adapterPosition may be NO_POSITION during layout changes; openTwoFactorUrl logs that
         * case and does nothing.
         */
        private fun onHelp() {
            (adapter as NavMenuItemsAdapter).openTwoFactorUrl(adapterPosition)
        }

        /**
         * The primary button always sends the primary action.
         */
        private fun onPrimary(v: View) {
            (adapter as NavMenuItemsAdapter).notifyTwoFactorClick(adapterPosition, true)
        }

        /**
         * When the primary button is hidden, the secondary button is the only button and sends the
         * primary action. Example: buttonIconId is 0, so the primary button is GONE, primary
         * becomes true, and a tap runs primaryAction.
         */
        private fun onSecondary(v: View) {
            val primary = primaryButton.visibility == View.GONE
            (adapter as NavMenuItemsAdapter).notifyTwoFactorClick(adapterPosition, primary)
        }

        /**
         * buttonIconId is used as a string resource for the secondary button. When it is non-zero,
         * both buttons show: the secondary gets that string and the primary gets buttonCaption.
         * When it is 0, only the secondary shows, carrying buttonCaption.
         */
        override fun bindItem(item: NavMenuItem?) {
            (item as TwoFactorMenuItem).let {
                icon.setImageResource(it.iconId)
                icon.imageTintList = it.iconColorFilter
                content.text = it.description
                content.stripUnderLines()

                val secondaryText = it.buttonIconId
                if (secondaryText != 0) {
                    secondaryButton.setText(secondaryText)
                    primaryButton.visibility = View.VISIBLE
                    primaryButton.text = it.buttonCaption
                } else {
                    secondaryButton.text = it.buttonCaption
                    primaryButton.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Logout and privacy row. It registers itself as refreshable once, at construction, so
     * onRefreshAll keeps the privacy checkbox in step with the activity.
     */
    inner class LogoutHolder(inflater: LayoutInflater, parent: ViewGroup, adapter: SelectableAdapter<ViewHolder<NavMenuItem>, NavMenuItem>)
        : ViewHolder<NavMenuItem>(inflater.inflate(R.layout.nav_menu_item_logout, parent, false), adapter), Refreshable {

        private val privacyCheck: CheckBox = itemView.findViewById(R.id.privacyModeToggleButton)
        private val logoutButton: Button = itemView.findViewById(R.id.logoutButton)
        private val hotKeyButton: View = itemView.findViewById(R.id.privateHotkeyButton)

        init {
            logoutButton.setOnClickListener { onLogout(it) }
            hotKeyButton.setOnClickListener(hotKeyClickListener)
            privacyCheck.setOnClickListener { togglePrivacy(it) }

            // Registered in init and not in bindItem, so each holder instance is added once.
            m_refreshables.add(this)
        }

        /**
         * Calls the base class's click handling directly. The override below is a no-op, so only
         * the button, and not a tap on the row, triggers the item click.
         */
        private fun onLogout(v: View) {
            super.onItemClickedInternal()
        }

        private fun togglePrivacy(v: View) {
            if (m_activity is BaseActivity<*>) {
                m_activity.togglePrivacyMode()
            }
        }

        override fun refresh() {
            updatePrivacy()
        }

        override fun bindItem(item: NavMenuItem?) {
            updatePrivacy()
        }

        /**
         * The checkbox shows only when privacy mode is available, and its checked state is read
         * back from the activity each time. Because togglePrivacy changes the mode in the
         * activity, the next refresh draws the new state.
         */
        fun updatePrivacy() {
            BaseUIUtil.setVisible(privacyCheck, TwsPersistentSettings.instance.isPrivacyModeAvailable())
            if (m_activity is BaseActivity<*>) {
                privacyCheck.isChecked = m_activity.privacyMode()
            }
        }

        // Clicking the item itself does nothing; only the logout button triggers the item click
        override fun onItemClickedInternal() {}
    }

    /**
     * Account summary card. The account-text view ids are picked when the holder is created: with
     * a single account it uses the single-account primary and secondary texts; with several
     * accounts it uses accountTextPrimary and passes 0 for the type text. Subclasses decide how
     * net liquidation, cash, the invested/cash chart and the extra field are shown.
     */
    abstract inner class ImpactAccountSummaryHolder(inflater: LayoutInflater, parent: ViewGroup, adapter: SelectableAdapter<ViewHolder<NavMenuItem>, NavMenuItem>)
        : AccountInfoHolder(inflater.inflate(R.layout.nav_menu_item_account_summary, parent, false), adapter,
            if (Control.getInstance().allocationDataHolder.isSingleAccount()) R.id.accountTextPrimarySingle else R.id.accountTextPrimary,
            if (Control.getInstance().allocationDataHolder.isSingleAccount()) R.id.accountTextSecondary else 0,
            R.id.accountIcon, R.id.accountIbkrIcon, R.drawable.ic_impact_readonly, R.drawable.ic_impact_account_2) {
        private val timeStamp: TextView = itemView.findViewById(R.id.timeStamp)
        private val netLiqLabelSecondary: View = itemView.findViewById(R.id.netLiqLabelSecondary)
        private val netLiqValue: PrivacyModeTextView = itemView.findViewById(R.id.netLiqValue)
        protected val investedLabel: TextView = itemView.findViewById(R.id.investedLabel)
        private val investedValue: PrivacyModeTextView = itemView.findViewById(R.id.investedValue)
        private val cashLabel: TextView = itemView.findViewById(R.id.cashLabel)
        private val cashValue: PrivacyModeTextView = itemView.findViewById(R.id.cashValue)
        private val cashOnHoldLabel: TextView = itemView.findViewById(R.id.cashOnHoldLabel)
        private val cashOnHoldValue: PrivacyModeTextView = itemView.findViewById(R.id.cashOnHoldValue)
        private val cashOnHoldWarning: ImageView = itemView.findViewById(R.id.cashOnHoldWarning)
        protected val buyingPowerValue: PrivacyModeTextView = itemView.findViewById(R.id.buyingPowerValue)
        private val investedAndCashStackChartGroup: Group = itemView.findViewById(R.id.investedAndCashStackChartGroup)
        private val investedAndCashStackChart: ProgressBar = itemView.findViewById(R.id.investedAndCashStackChart)
        val depositButton: Button = itemView.findViewById(R.id.depositButton)
        val withdrawButton: Button = itemView.findViewById(R.id.withdrawButton)
        private val accountMetrics: ImageView = itemView.findViewById(R.id.accountMetrics)
        private val watermarkText: TextView = itemView.findViewById(R.id.watermarkTextView)
        /**
         * Theme colours are read once per holder. bindCash switches the cash text between them.
         */
        private val negativeColor = BaseUIUtil.getThemeColor(itemView.context, R.attr.negative)
        private val primaryTextColor = BaseUIUtil.getThemeColor(itemView.context, android.R.attr.textColorPrimary)
        private val singleAccountPanel: View = itemView.findViewById(R.id.single_account_panel)
        private val multiAccountPanel: View = itemView.findViewById(R.id.multi_account_panel)

        /**
         * Registers for onRefreshAll and starts an AccountSummaryObserver bound to this holder,
         * the adapter and the fragment manager. The single- or multi-account panel is chosen once
         * here and is not re-checked on bind.
         */
        init {
            m_refreshables.add(this)
            AccountSummaryObserver(this, this@NavMenuItemsAdapter, m_activity.supportFragmentManager).start()
            BaseUIUtil.updateVisibilityText(watermarkText)
            val singleAccount = Control.getInstance().allocationDataHolder.isSingleAccount()
            BaseUIUtil.setVisible(singleAccountPanel, singleAccount)
            BaseUIUtil.setVisible(multiAccountPanel, !singleAccount)
        }

        private fun openSummary(v: View) {
            menuListener?.onAccountMetricsClick()
        }

        /**
         * Both checks require a non-demo session and the matching user access right from
         * UarDataManager.
         */
        fun canFinancialInbound(): Boolean {
            return !AllowedFeatures.isDemo() && UarDataManager.hasRight(UserAccessRight.FINANCIAL_INBOUND)
        }

        fun canFinancialOutbound(): Boolean {
            return !AllowedFeatures.isDemo() && UarDataManager.hasRight(UserAccessRight.FINANCIAL_OUTBOUND)
        }

        /**
         * The shared account binding runs first, then the summary fields. Texts are only
         * overwritten when the new value is real text, so an empty update keeps the last value
         * shown.
         */
        override fun bindItem(item: NavMenuItem?) {
            super.bindItem(item)
            val impactSummaryItem = item as AccountSummaryMenuItem
            timeStamp.text = impactSummaryItem.timeStamp()

            // The subclass decides whether the secondary net-liquidation label shows.
            bindNetLiqLabel(netLiqLabelSecondary, impactSummaryItem)

            // No else branch, so an empty net liquidation keeps the previous text and does not
            // blank it.
            if (StringUtils.isRealText(impactSummaryItem.netLiquidation())) {
                netLiqValue.text = impactSummaryItem.netLiquidation()
            }

            val hasInvested = StringUtils.isRealText(impactSummaryItem.invested())
            if (hasInvested) {
                investedValue.text = impactSummaryItem.invested()
            }
            investedLabel.visibility = if (hasInvested) View.VISIBLE else View.GONE
            investedValue.visibility = if (hasInvested) View.VISIBLE else View.GONE

            bindCash(cashLabel, cashValue, primaryTextColor, negativeColor, impactSummaryItem)

            // The on-hold label, value and warning appear together only when the item has a
            // cash-on-hold text. Otherwise all three are hidden, including the warning icon that
            // bindAnnotation may have shown earlier.
            if (StringUtils.isNotEmpty(impactSummaryItem.cashOnHold())) {
                cashOnHoldLabel.visibility = View.VISIBLE
                cashOnHoldValue.visibility = View.VISIBLE
                ComplianceAnnotationBinder.bindAnnotation(impactSummaryItem.cashOnHoldNotice(), cashOnHoldWarning, cashOnHoldWarning, "AccountPage", R.string.FUNDS_ON_HOLD_FAQ_TITLE)
                cashOnHoldValue.text = impactSummaryItem.cashOnHold()
            } else {
                cashOnHoldLabel.visibility = View.GONE
                cashOnHoldValue.visibility = View.GONE
                cashOnHoldWarning.visibility = View.GONE
            }

            // Runs after the shared fields, so a subclass's extra binding can overwrite what
            // bindExtra would set by default.
            bindExtra(impactSummaryItem)

            bindInvestedStack(investedAndCashStackChartGroup, investedAndCashStackChart, impactSummaryItem)

            accountMetrics.setOnClickListener { v ->
                openSummary(v)
            }
        }

        /**
         * Hooks filled in by the two summary variants; bindItem calls them in the order
         * net-liquidation label, cash, extra field, invested stack.
         */
        protected abstract fun bindNetLiqLabel(netLiqLabelSecondary: View, impactSummaryItem: AccountSummaryMenuItem)

        protected abstract fun bindCash(cashLabel: TextView, cashValue: TextView, primaryTextColor: Int, error: Int, item: AccountSummaryMenuItem)

        protected abstract fun bindInvestedStack(investedAndCashChartGroup: Group, investedAndCashChartPB: ProgressBar, item: AccountSummaryMenuItem)

        /**
         * By default the buying-power field shows buying power; the other summary variant puts
         * cash there.
         */
        protected open fun bindExtra(item: AccountSummaryMenuItem) {
            if (StringUtils.isRealText(item.buyingPower())) {
                buyingPowerValue.text = item.buyingPower()
            }
        }
    }

    /**
     * Default summary variant: a negative cash balance changes the cash label and colours it with
     * the negative colour, and the invested/cash chart shows the invested share.
     */
    private inner class StandardAccountSummaryHolder(inflater: LayoutInflater, parent: ViewGroup, adapter: SelectableAdapter<ViewHolder<NavMenuItem>, NavMenuItem>)
        : ImpactAccountSummaryHolder(inflater, parent, adapter) {

        /**
         * The chart shows only when both values are real numbers and neither is negative. Any NaN
         * or negative value hides the whole chart group.
         */
        override fun bindInvestedStack(investedAndCashChartGroup: Group, investedAndCashChartPB: ProgressBar, item: AccountSummaryMenuItem) {
            with(item) {
                if (!investedValue().isNaN() && investedValue() >= 0.0 && !cashValue().isNaN() && cashValue() >= 0.0) {
                    investedAndCashChartGroup.visibility = View.VISIBLE
                    val sum = investedValue() + cashValue()
                    // Progress is the invested share as a whole percentage. Example: invested 750
                    // and cash 250 give 750/1000*100 = 75. When both are 0, the division is
                    // skipped and progress is 0.
                    investedAndCashChartPB.progress = if (sum == 0.0) 0 else ((investedValue() / sum) * 100).roundToInt()
                } else {
                    investedAndCashChartGroup.visibility = View.GONE
                }
            }
        }

        /**
         * A NaN cash value counts as non-negative for the label and colour choice. The text is
         * only replaced when the item has real cash text.
         */
        override fun bindCash(cashLabel: TextView, cashValue: TextView, primaryTextColor: Int, error: Int, item: AccountSummaryMenuItem) {
            if (!item.cashValue().isNaN() && item.cashValue() < 0.0) {
                cashLabel.setText(R.string.IMPACT_NAVMENU_ACCOUNT_CASH_2)
                cashValue.setTextColor(error)
            } else {
                cashLabel.setText(R.string.PORTFOLIO_CASH_ROW_CASH)
                cashValue.setTextColor(primaryTextColor)
            }
            if (StringUtils.isRealText(item.cash())) {
                cashValue.text = item.cash()
            }
        }

        /**
         * The secondary label shows only when net liquidation is a real number below zero.
         */
        override fun bindNetLiqLabel(netLiqLabelSecondary: View, impactSummaryItem: AccountSummaryMenuItem) {
            netLiqLabelSecondary.visibility = if ((!impactSummaryItem.netLiquidationValue().isNaN() && impactSummaryItem.netLiquidationValue() < 0.0)) View.VISIBLE else View.GONE
        }
    }

    /**
     * Alternative summary variant used when the feature check in onCreateViewHolder holds: the
     * invested label gets its own text, the chart and the net-liquidation label are always hidden,
     * and the cash row is hidden.
     */
    private inner class HsbcAccountSummaryHolder(inflater: LayoutInflater, parent: ViewGroup, adapter: SelectableAdapter<ViewHolder<NavMenuItem>, NavMenuItem>)
        : ImpactAccountSummaryHolder(inflater, parent, adapter) {
        init {
            investedLabel.setText(R.string.IMPACT_NAVMENU_ACCOUNT_INVESTED_HSBC)
        }

        /**
         * Always hidden in this variant, whatever the values are.
         */
        override fun bindInvestedStack(investedAndCashChartGroup: Group, investedAndCashChartPB: ProgressBar, item: AccountSummaryMenuItem) {
            investedAndCashChartGroup.visibility = View.GONE
        }

        override fun bindExtra(item: AccountSummaryMenuItem) {
            // The buying power field shows the cash value here
            if (StringUtils.isRealText(item.cash())) {
                buyingPowerValue.text = item.cash()
            }
        }

        /**
         * Cash is moved into the buying-power field by bindExtra, so the separate cash row stays
         * hidden.
         */
        override fun bindCash(cashLabel: TextView, cashValue: TextView, primaryTextColor: Int, error: Int, item: AccountSummaryMenuItem) {
            cashLabel.visibility = View.GONE
            cashValue.visibility = View.GONE
        }

        override fun bindNetLiqLabel(netLiqLabelSecondary: View, impactSummaryItem: AccountSummaryMenuItem) {
            netLiqLabelSecondary.visibility = View.GONE
        }
    }

    /**
     * Generic icon-caption-details row. It is a nested class, so the tap reaches the drawer
     * through the adapter cast to NavMenuItemsAdapter. A layout can be passed in, but the views
     * are found by fixed ids.
     */
    open class BasicImpactHolder(inflater: LayoutInflater, parent: ViewGroup, adapter: SelectableAdapter<ViewHolder<NavMenuItem>, NavMenuItem>,
                                 layoutId: Int = R.layout.nav_menu_item_basic_impact)
        : ViewHolder<NavMenuItem>(inflater.inflate(layoutId, parent, false), adapter) {
        private val icon: ImageView = itemView.findViewById(R.id.iconImageView)
        private val caption: TextView = itemView.findViewById(R.id.captionTextView)
        private val details: TextView = itemView.findViewById(R.id.detailsTextView)

        fun captionView() = caption
        fun detailsView() = details

        override fun bindItem(item: NavMenuItem?) {
            (item as BasicNavMenuItem).apply {
                // a tap opens the row's descriptor, as the other rows' taps do
                itemView.setOnClickListener { (adapter as NavMenuItemsAdapter).navDrawer.openMenuItem(menuItemBasicHolder) }
                // Falls back to the help icon when the descriptor has no icon resource.
                icon.setImageResource(menuItemBasicHolder.getIconRes() ?: R.drawable.ic_impact_help)
                caption.text = menuItemBasicHolder.getDisplayName()
                // The details line is shown with the summary text when there is one, and hidden
                // when the summary is null.
                menuItemBasicHolder.summary?.let {
                    details.visibility = View.VISIBLE
                    details.text = it
                } ?: kotlin.run {
                    details.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Row that hosts a REST web-app fragment inside R.id.webapp_root. bindItem does nothing; the
     * fragment is created in attachFragment, which runs when the view is attached to the window,
     * and removed in release.
     */
    inner class WebAppHolder<TSub : RestWebAppSubscription, TFrag : RestWebAppFragment<TSub>>
    (parent: ViewGroup, private val m_tag: String, private val m_fragmentClass: Class<TFrag>)
        : ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.nav_menu_item_webapp, parent, false), this@NavMenuItemsAdapter), Releasable {

        /**
         * Null until attachFragment creates it and again after release. This is what stops a
         * second fragment from being created for the same holder.
         */
        private var fragment: TFrag? = null

        override fun bindItem(item: NavMenuItem?) {
        }

        /**
         * Removes the fragment at once, allowing state loss, so a release while the activity is
         * saving state does not throw.
         */
        override fun release() {
            if (fragment != null) {
                val tr = m_activity.supportFragmentManager.beginTransaction()
                tr.remove(fragment!!).commitNowAllowingStateLoss()
                fragment = null
            }
        }

        /**
         * Creates the fragment only when none exists and the drawer is visible at its start edge,
         * so a row laid out while the drawer is closed creates no fragment. The class must have a
         * no-argument constructor for newInstance.
         */
        fun attachFragment() {
            // If the drawer is closed at attach time, nothing is created until the row is attached
            // again.
            if (fragment == null && navDrawer.drawerLayout().isDrawerVisible(Gravity.START)) {
                fragment = m_fragmentClass.newInstance()
                m_activity.supportFragmentManager.beginTransaction()
                        .replace(R.id.webapp_root, fragment!!, m_tag)
                        .commitNowAllowingStateLoss()
                // Added each time a fragment is created, so releaseWebApps can remove it. The list
                // is cleared after each release pass.
                m_webAppHolders.add(this)
            }
        }
    }

    /**
     * Low excess-liquidity warning row. It binds only when the item is an ExcessLiquidityItem and
     * leaves the row as it is otherwise.
     */
    private inner class ExcessLiquidityHolder(parent: ViewGroup)
        : ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.nav_menu_item_ex_liq, parent, false), this@NavMenuItemsAdapter) {

        private val icon: ImageView = itemView.findViewById(R.id.iconImageView)
        private val details: TextView = itemView.findViewById(R.id.detailsTextView)

        override fun bindItem(item: NavMenuItem?) {
            // The annotation binder is given the whole row as its target and the icon as the
            // indicator.
            if (item is ExcessLiquidityItem) {
                ComplianceAnnotationBinder.bindAnnotation(item.annotateData, itemView, icon, "SideMenu", R.string.EXCESS_LIQUIDITY_FAQ_TITLE)
                val subtitle = item.annotateData.subtitle
                // Without a subtitle in the annotation data, the default localized subtitle is
                // shown.
                details.text = subtitle ?: AndroidResources.getString(R.string.IMPACT_LOW_EXCESS_LIQUIDITY_DEFAULT_SUBTITLE)
            }
        }
    }

    inner class CompleteApplicationHolder(parent: ViewGroup) : ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.nav_menu_item_complete_application, parent, false), this@NavMenuItemsAdapter) {
        override fun bindItem(item: NavMenuItem?) {}
    }

    /**
     * Account-menu entry with icon, title, subtitle and counter. A tap opens the descriptor
     * straight through the drawer, not through the menu listener.
     */
    inner class AccountMenuGeneralHolder(parent: ViewGroup) : ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.account_menu_general_item, parent, false), this@NavMenuItemsAdapter) {
        private val icon: ImageView = itemView.findViewById(R.id.ivIcon)
        private val title: TextView = itemView.findViewById(R.id.tvTitle)
        private val subTitle: TextView = itemView.findViewById(R.id.tvSubTitle)
        private val counter: TextView = itemView.findViewById(R.id.tvCounter)
        private val container: ViewGroup = itemView.findViewById(R.id.container)

        private fun openItem(dataHolder: NavMenuItemDescriptor, v: View) {
            navDrawer.openMenuItem(dataHolder)
        }

        /**
         * A non-BaseNavMenuItem or an item without a descriptor leaves the row as it was last
         * bound.
         */
        override fun bindItem(item: NavMenuItem?) {
            val navItem = item as? BaseNavMenuItem
            navItem?.getItem()?.let { descriptor ->
                descriptor.getIconRes()?.let { icon.setImageResource(it) }
                title.text = StringUtils.nullToEmpty(descriptor.getTitle())
                subTitle.text = StringUtils.nullToEmpty(descriptor.getDisplayName())
                container.setOnClickListener { v -> openItem(descriptor, v) }
                // The counter text is set only when present. Its visibility follows the same null
                // check, so a null counter hides the view and keeps the old text inside it.
                val text = descriptor.getBadge()?.counterText?.also {
                    counter.text = it
                }
                counter.visibility = if (text != null) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Account selector in the account menu. It builds an AccountChoicerHolder into its panel on
     * every bind. It registers as Resettable, so onHeaderResume clears the choicer, and as
     * Releasable, so releaseWebApps clears it too.
     */
    private inner class AccountSelectorHolder(parent: ViewGroup) : ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.account_menu_account_selector, parent, false), this@NavMenuItemsAdapter), Resettable, Releasable {
        private var choicer: AccountChoicerHolder? = null
        private val versionIcon: ImageView = itemView.findViewById(R.id.ivAccountVersion)
        private val panel: ViewGroup = itemView.findViewById(R.id.accChooserPanel)
        private val nameText: TextView = itemView.findViewById(R.id.tvSingleAccountNameOrId)
        private val codeText: TextView = itemView.findViewById(R.id.tvAccountCode)
        private val selectorContainer: ViewGroup = itemView.findViewById(R.id.accountMenuAccSelectorContainer)
        private val hotKeysOpener: View = itemView.findViewById(R.id.hotKeysOpener)

        /**
         * m_resettables is a LinkedHashSet, so the holder is held there once. m_webAppHolders is a
         * list, and attachChoicer re-adds the holder after releaseWebApps has cleared it.
         */
        init {
            m_resettables.add(this)
            m_webAppHolders.add(this)
            // The version icon is hidden in private-label builds. Otherwise its drawable is read
            // from a theme attribute that depends on whether the user is a lite user.
            versionIcon.visibility = if (Control.isPrivateLabel()) View.GONE else View.VISIBLE
            if (!Control.isPrivateLabel()) {
                val tv = TypedValue()
                itemView.context.theme.resolveAttribute(
                        if (TwsPersistentSettings.instance.isLiteUser()) R.attr.lite_account_version_icon else R.attr.pro_account_version_icon, tv, true)
                versionIcon.setImageResource(tv.resourceId)
            }
        }

        /**
         * Missing account data becomes empty strings. The name line shows only for a single
         * account, and the code line is hidden when it equals the name. Example: code "ABC" with
         * alias "ABC" shows only the name; alias "Main" shows both.
         */
        override fun bindItem(item: NavMenuItem?) {
            val code = Control.getInstance().account?.accountCode ?: ""
            val name = Control.getInstance().account?.displayAlias ?: ""

            nameText.visibility = if (Control.getInstance().allocationDataHolder.isSingleAccount()) View.VISIBLE else View.GONE
            nameText.text = name

            codeText.visibility = if (code == name) View.GONE else View.VISIBLE
            codeText.text = code

            // Once BaseUIUtil.initialized is set, the hot-key opener is hidden. The shared
            // listener only acts while the flag is false, and it sets the flag when opening the
            // hot-key screen fails.
            if (BaseUIUtil.initialized) {
                hotKeysOpener.visibility = View.GONE
            } else {
                hotKeysOpener.setOnClickListener(hotKeyClickListener)
            }

            // The old choicer is paused and its views removed before a new one is attached, so
            // repeated binds do not stack choicer views in the panel.
            clearChoicer()
            attachChoicer()
        }

        private fun onChooserClick(v: View) {
            choicer?.accountChoicer?.showAllocationDialog()
        }

        /**
         * Called from onHeaderResume. It leaves the panel empty until the next bindItem attaches a
         * choicer again.
         */
        override fun reset() {
            clearChoicer()
        }

        /**
         * Only a multi-account setup makes the container clickable and opens the allocation
         * dialog. With a single account, the container takes no taps.
         */
        fun attachChoicer() {
            selectorContainer.isClickable = !Control.getInstance().allocationDataHolder.isSingleAccount()
            if (!Control.getInstance().allocationDataHolder.isSingleAccount()) {
                selectorContainer.setOnClickListener { onChooserClick(it) }
            }
            val holder = AccountChoicerHolder.createForLayout(
                itemView.context,
                R.layout.account_selector_account_menu, false, false, null
            )
            choicer = holder
            // Re-registers after releaseWebApps has cleared the list, so the next release pass
            // still reaches this holder.
            if (!m_webAppHolders.contains(this)) {
                m_webAppHolders.add(this)
            }
            holder.accountChoicer?.dropTouchEvents(true)
            holder.attachTo(panel)
            holder.resume()
        }

        override fun release() {
            clearChoicer()
        }

        /**
         * Pauses the current choicer, drops the reference and empties the panel. It is safe to
         * call when no choicer is attached.
         */
        fun clearChoicer() {
            choicer?.pause()
            choicer = null
            panel.removeAllViews()
        }
    }

    /**
     * Divider row whose only behaviour is feeding taps to the shared hot-key counter.
     */
    inner class DividerHolder(parent: ViewGroup) : ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.divider_with_vertical_spacing, parent, false), this@NavMenuItemsAdapter) {

        override fun bindItem(item: NavMenuItem?) {
            itemView.setOnClickListener(hotKeyClickListener)
        }

    }

    /**
     * Banner about the menu being deprecated, with three ways to dismiss it: acknowledge, close,
     * or restore the previous menu.
     */
    inner class DeprecationBannerHolder(parent: ViewGroup) : ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.nav_menu_deprecation_banner, parent, false), this@NavMenuItemsAdapter) {
        private val desc: TextView = itemView.findViewById(R.id.tvDesc)
        private val close: ImageButton = itemView.findViewById(R.id.ivClose)
        private val ack: Button = itemView.findViewById(R.id.btnAck)
        private val restore: Button = itemView.findViewById(R.id.btnRestoreNavMenu)

        init {
            // The backslash stops Kotlin string templating, so the literal placeholder text is
            // handed to substituteKeys.
            desc.text = LocalizedStrings.substituteKeys(AndroidResources.getString(R.string.NAV_MENU_DEPRECATION_BANNER_DESC), "\${mobileTws}")
            // In offline mode the acknowledge button reads as a learn-more action, and dismiss
            // gets debug set to true.
            ack.text = AndroidResources.getString(if (FinancialPermissions.isOfflineMode()) R.string.LEARN_MORE_TITLE_CASE else R.string.GOT_IT)
        }

        /**
         * The listeners capture this bind's item, so a recycled holder reports the item it
         * currently shows.
         */
        override fun bindItem(item: NavMenuItem?) {
            item?.let {
                ack.setOnClickListener { dismiss(item, debug = FinancialPermissions.isOfflineMode()) }
                close.setOnClickListener { dismiss(item) }
                restore.setOnClickListener { dismiss(item, restore = true) }
            }
        }

        /**
         * The dismissed flag is saved before the fade starts, so the banner stays dismissed even
         * if the animation never finishes. If the settings instance is null, nothing happens: no
         * save, no fade and no callback.
         */
        fun dismiss(item: NavMenuItem, restore: Boolean = false, debug: Boolean = false) {
            TwsPersistentSettings.instance?.let { settings ->
                settings.setNavMenuDeprecationBannerDismissed(true)
                // The drawer is told only when the 500 ms fade to transparent ends, so the row is
                // removed after it has become invisible.
                itemView.animate()
                        .alpha(0f).setDuration(500L)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                navDrawer.onDeprecationBannerDismissed(item, restore, debug)
                            }
                        })
            }
        }
    }

    /**
     * Row built with a separate themed inflater from onCreateViewHolder, so it uses the account
     * menu's background theme and not the activity's.
     */
    protected inner class WhatIsNewHolder(parent: ViewGroup, layoutInflater: LayoutInflater) : ViewHolder<NavMenuItem>(layoutInflater.inflate(R.layout.home_config_what_is_new, parent, false), this@NavMenuItemsAdapter) {
        val desc: TextView = itemView.findViewById(R.id.tvDesc)
        override fun bindItem(item: NavMenuItem?) {
            val generalItem = item as BaseNavMenuItem
            // Its own clickListenerFor sends the descriptor to the menu listener without marking
            // any badge seen.
            itemView.setOnClickListener(clickListenerFor(generalItem))
            desc.text = generalItem.getItem()?.getDescription()
        }

        private fun openWhatIsNew(data: BaseNavMenuItem, v: View) {
            data.getItem()?.let {
                menuListener?.onMenuItemClick(it)
            }
        }

        fun clickListenerFor(navItem: BaseNavMenuItem) = View.OnClickListener { v ->
            openWhatIsNew(navItem, v)
        }
    }

    /**
     * Referral row for the impact layout. The click goes to the menu listener, and the fee text
     * depends on whether global referral is enabled.
     */
    protected inner class ReferFriendImpactHolder(parent: ViewGroup)
        : ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.nav_menu_item_impact_refer_a_friend, parent, false), this@NavMenuItemsAdapter) {
        private val getText: TextView = itemView.findViewById(R.id.get_text)

        override fun bindItem(item: NavMenuItem?) {
            itemView.setOnClickListener(clickListenerFor(item as BaseNavMenuItem))
            // The string is picked on every bind, so a change of the flag shows up the next time
            // the row binds.
            val getTextResId = if (AllowedFeatures.isGlobalReferral()) R.string.GLOBAL_REFERRAL_FEE else R.string.IMPACT_REFERRAL_FEE
            getText.setText(getTextResId)
        }

        private fun openReferral(data: BaseNavMenuItem, v: View) {
            data.getItem()?.let {
                menuListener?.onMenuItemClick(it)
            }
        }

        fun clickListenerFor(navItem: BaseNavMenuItem) = View.OnClickListener { v ->
            openReferral(navItem, v)
        }

    }

    /**
     * Single full-width button. A tap opens the descriptor through the drawer, and the label is
     * the display name.
     */
    private inner class TopActionButtonHolder(parent: ViewGroup) : ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.account_menu_top_action_button, parent, false), this@NavMenuItemsAdapter) {
        private val button: Button = itemView.findViewById(R.id.btnTopAction)

        private fun openTopAction(dataHolder: NavMenuItemDescriptor, v: View) {
            navDrawer.openMenuItem(dataHolder)
        }

        override fun bindItem(item: NavMenuItem?) {
            (item as? BaseNavMenuItem)?.getItem()?.let { descriptor ->
                button.setOnClickListener { v ->
                    openTopAction(descriptor, v)
                }
                button.text = descriptor.getDisplayName()
            }
        }
    }

    /**
     * Row of three fixed buttons. Each looks up a hard-coded key in the MenuIcons map, and a
     * button whose key is missing is hidden.
     */
    private inner class ActionButtonsHolder(parent: ViewGroup) : ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.account_menu_horizontal_buttons, parent, false), this@NavMenuItemsAdapter) {
        private val container0: ViewGroup = itemView.findViewById(R.id.containerButton0)
        private val container1: ViewGroup = itemView.findViewById(R.id.containerButton1)
        private val container2: ViewGroup = itemView.findViewById(R.id.containerButton2)

        private val icon0: ImageView = itemView.findViewById(R.id.ivButton0)
        private val icon1: ImageView = itemView.findViewById(R.id.ivButton1)
        private val icon2: ImageView = itemView.findViewById(R.id.ivButton2)

        private val text0: TextView = itemView.findViewById(R.id.tvButton0)
        private val text1: TextView = itemView.findViewById(R.id.tvButton1)
        private val text2: TextView = itemView.findViewById(R.id.tvButton2)

        private fun openButton(dataHolder: NavMenuItemDescriptor, v: View) {
            navDrawer.openMenuItem(dataHolder)
        }

        /**
         * The map is built again on each bind, and the item is ignored; the buttons depend only on
         * MenuIcons.
         */
        override fun bindItem(item: NavMenuItem?) {
            val menuItems = MenuIcons.getMenuItems(m_activity, false)
            bindButton(container0, icon0, text0, menuItems["WITHDRAW_FUNDS"])
            bindButton(container1, icon1, text1, menuItems["CONVERT_CURRENCY"])
            bindButton(container2, icon2, text2, menuItems["CLOSE_ALL_POSITIONS"])
        }

        /**
         * Visibility follows whether a descriptor was found. Icon and text are only replaced when
         * they are non-null, so a missing name keeps the layout's default text.
         */
        fun bindButton(button: ViewGroup, icon: ImageView, text: TextView, descriptor: NavMenuItemDescriptor?) {
            button.visibility = if (descriptor != null) View.VISIBLE else View.GONE
            descriptor?.let {
                button.setOnClickListener { v -> openButton(descriptor, v) }

                descriptor.getIconRes()?.let { iconRes ->
                    icon.setImageResource(iconRes)
                }
                descriptor.getDisplayName()?.let { description ->
                    text.text = description
                }
            }
        }
    }

    /**
     * Paused-session row. The resume button restarts the session through RoRwSwitchLogic, and the
     * read-only text shows the descriptor's display name.
     */
    private inner class PausedSessionHolder(parent: ViewGroup) : ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.paused_session, parent, false), this@NavMenuItemsAdapter) {
        private val resume: Button = itemView.findViewById(R.id.btnResume)
        private val readOnlyText: TextView = itemView.findViewById(R.id.tvReadOnlyMode)

        init {
            resume.setOnClickListener { v -> resumeSession(v) }
        }

        /**
         * Passes an empty callback, so nothing extra runs when the start completes.
         */
        private fun resumeSession(v: View) {
            RoRwSwitchLogic.startIfLoggedIn(m_activity) { }
        }

        override fun bindItem(item: NavMenuItem?) {
            (item as? BaseNavMenuItem)?.getItem()?.let { descriptor ->
                readOnlyText.text = descriptor.getDisplayName()
            }
        }
    }

    /**
     * All-balances row; a tap on the row opens its descriptor through the drawer.
     */
    private inner class AllBalancesHolder(parent: ViewGroup) : ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.all_balances, parent, false), this@NavMenuItemsAdapter) {

        private fun openBalance(dataHolder: NavMenuItemDescriptor, v: View) {
            navDrawer.openMenuItem(dataHolder)
        }

        override fun bindItem(item: NavMenuItem?) {
            (item as? BaseNavMenuItem)?.getItem()?.let { descriptor ->
                itemView.setOnClickListener { v ->
                    openBalance(descriptor, v)
                }
            }
        }
    }

    /**
     * Account summary panel made of labelled elements. Each element is looked up by container id
     * and may be missing from the layout, and every binding step is skipped for elements that are
     * missing.
     */
    private inner class AccountSummaryMenuHolder(parent: ViewGroup) : ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.account_summary, parent, false), this@NavMenuItemsAdapter) {
        private val netLiq = findElement(R.id.net_liq_element, R.string.NET_LIQ_VALUE)
        private val buyingPower = findElement(R.id.buying_power_element, R.string.BUYING_POWER)
        private val totalCash = findElement(R.id.total_cash_element, R.string.TOTAL_CASH)
        private val dailyPnl = findElement(R.id.daily_pnl_element, R.string.DAILY_P_L)
        private val fundsOnHold = findElement(R.id.funds_on_hold_element, R.string.FUNDS_ON_HOLD)

        private val privacyIcon: CheckableImageView = itemView.findViewById(R.id.privacy_mode_icon)

        override fun bindItem(item: NavMenuItem?) {
            if (item != null) {
                val data = item as AccountNavMenuItem
                netLiq?.let { (view, value, warning) ->
                    value.text = data.accountId
                    ComplianceAnnotationBinder.bindAnnotationText(data.netLiquidation, view, warning, "Portfolio", null)
                }

                buyingPower?.let { it.second.text = data.availableFunds }

                totalCash?.let { (view, value, warning) ->
                    value.text = data.buyingPower
                    ComplianceAnnotationBinder.bindAnnotationText(data.totalCashValue, view, warning, "Portfolio", null)
                }

                dailyPnl?.let {
                    with(it) {
                        second.setTextColor(BaseUIUtil.getSignColor(data.equityWithLoan, second.context))
                        second.text = if (!data.equityWithLoan.isNullOrBlank() && !BaseUIUtil.isNegative(data.equityWithLoan)) "+" + data.equityWithLoan else data.equityWithLoan
                    }
                }

                fundsOnHold?.let { (view, value, warning) ->
                    view.visibility = if (!data.currencyCode.isNullOrBlank()) View.VISIBLE else View.GONE
                    value.text = data.currencyCode
                    ComplianceAnnotationBinder.bindAnnotationText(data.fohValue, view, warning, "Portfolio", null)
                }
            }
            // Privacy mode is wired to the icon even when the item is null.
            activity.setupPrivacyMode(true, privacyIcon)
        }

        /**
         * Returns the container, its value text and its warning icon, after setting the fixed
         * label. When the container id is missing from this layout, it returns null, so the
         * element is skipped during bind.
         */
        fun findElement(id: Int, label: Int): Triple<View, TextView, ImageView>? {
            val container: View? = itemView.findViewById(id)
            if (container != null) {
                val textFixed: TextView = container.findViewById(R.id.label_fixed)
                textFixed.setText(label)
                return Triple<View, TextView, ImageView>(container, container.findViewById(R.id.data), container.findViewById(R.id.warning))
            }
            return null
        }
    }

    /**
     * One inflater from the activity is shared by most holders, except WhatIsNewHolder, which
     * receives its own themed inflater.
     */
    private val m_layoutInflater: LayoutInflater = LayoutInflater.from(activity)

    private val m_activity: BaseActivity<*> = activity

    val activity: BaseActivity<*>
        get() = m_activity

    /**
     * Created on first use, which means when the first debit card row is built. No locking is
     * used, so access must stay on one thread.
     */
    private val bitmapFragment by lazy(LazyThreadSafetyMode.NONE) {
        findOrCreateBitmapFragment()
    }

    /**
     * Holders redrawn by onRefreshAll. Entries are added as holders register and are never removed
     * here.
     */
    private val m_refreshables = ArrayList<Refreshable>()
    /**
     * A set, so a holder registered more than once is reset only once by onHeaderResume.
     */
    private val m_resettables = LinkedHashSet<Resettable>()
    /**
     * Holders released by releaseWebApps: web-app fragments and account selectors. The list is
     * emptied after each pass.
     */
    private val m_webAppHolders = ArrayList<Releasable>()

    /**
     * Null until setNavMenuListener is called. Clicks that go through it are dropped while it is
     * null.
     */
    private var menuListener: NavMenuListener<NavMenuItemDescriptor>? = null

    /**
     * Callbacks the adapter makes outward: two-factor actions, item taps, the account metrics tap
     * and URL opening.
     */
    interface NavMenuListener<MenuItemDataHolder> {
        fun onTwoFactorAction(action: MenuItemTwoFactorHolder.Action)

        fun onMenuItemClick(item: MenuItemDataHolder)

        fun onAccountMetricsClick()

        fun onOpenUrl(url: String)
    }

    /**
     * Used by rows whose content comes from global state and must be redrawn without a full
     * rebind.
     */
    interface Refreshable {
        fun refresh()
    }

    /**
     * Used by rows that must drop built views when the header resumes.
     */
    interface Resettable {
        fun reset()
    }

    /**
     * Used by rows that own fragments or choicers and must free them when the web apps are
     * released.
     */
    interface Releasable {
        fun release()
    }

    /**
     * Replaces any earlier listener. Holders read the field when clicked, so rows that are already
     * bound pick up the new listener.
     */
    fun setNavMenuListener(v: NavMenuListener<NavMenuItemDescriptor>) {
        menuListener = v
    }

    /**
     * Resets every registered holder. For the account selector, this empties its panel until the
     * next bind.
     */
    fun onHeaderResume() {
        m_resettables.forEach { it.reset() }
    }

    /**
     * Redraws every registered holder in the order they registered.
     */
    fun onRefreshAll() {
        m_refreshables.forEach { it.refresh() }
    }

    /**
     * Releases every registered holder and then clears the list. Holders register again when they
     * next create a fragment or attach a choicer.
     */
    fun releaseWebApps() {
        m_webAppHolders.forEach { it.release() }
        m_webAppHolders.clear()
    }

    /**
     * Shared listener for the logo, divider, hot-key button and account-selector opener. Every tap
     * ticks one counter, and the ThresholdTrigger decides when handleHotKeyClick runs.
     */
    private val hotKeyClickListener: View.OnClickListener = object : View.OnClickListener {
        // Created once with the adapter, so taps on different rows count toward the same trigger.
        private val m_count: ThresholdTrigger = ThresholdTrigger(5, { handleHotKeyClick() }, 2000L)
        // Does nothing once BaseUIUtil.initialized is set. If opening the hot-key screen throws,
        // the flag is set, so later triggers stop trying and the account selector hides its
        // opener.
        private fun handleHotKeyClick() {
           if (!BaseUIUtil.initialized) {
               try {
                   PrivateHotKeyManager.open(m_activity)
               } catch (e1: Exception) {
                   BaseUIUtil.initialized = true
                   CommonUtils2.logErrorWithCause("PrivateHotKeyManager access error: $e1", e1)
               }
           }
        }

        // Every tap is counted and logged with the current count, whether or not it reaches the
        // trigger.
        override fun onClick(view: View) {
            m_count.tick()
            CommonUtils2.logMessage("header right icon click. m_count=${m_count.count}")
        }
    }

    /**
     * One links helper per expanded section type. These are kept by the adapter and passed to each
     * LinksExpandedHolder created for that type.
     */
    private val tradeLinks = NavMenuLinksLogic()
    private val taxOptimizerLinks = TaxOptimizerMenuItem()
    private val transferLinks = TransferLinksLogic(true)
    private val researchLinks = NavMenuLinksLogic()
    private val helpLinks = NavMenuLinksLogic()

    /**
     * Works only for a valid position and only when a listener is set. The item at that position
     * must be a TwoFactorMenuItem, or the cast throws.
     */
    private fun notifyTwoFactorClick(position: Int, primary: Boolean) {
        if (position != RecyclerView.NO_POSITION) {
            menuListener?.apply {
                (getItem(position) as TwoFactorMenuItem).menuItemTwoFactorHolder.let {
                    // primary picks the primary action and false picks the secondary. A missing
                    // action is logged and nothing else happens.
                    val action = if (primary) it.primaryAction else it.secondaryAction
                    if (action != null) {
                        onTwoFactorAction(action)
                    } else {
                        CommonUtils2.logWarning("${if (primary) "PrimaryAction" else "SecondaryAction"} in TwoFactor menu item has been clicked in NavMenu, but related Action is null")
                    }
                }
            }
        } else {
            CommonUtils2.logWarning("TwoFactor menu item has been clicked in NavMenu, but it's position is NO_POSITION")
        }
    }

    /**
     * Looks up the two-factor item at the position and hands its link to the menu listener. An
     * invalid position or a null link is logged and nothing else happens.
     */
    private fun openTwoFactorUrl(position: Int) {
        if (position != RecyclerView.NO_POSITION) {
            (getItem(position) as TwoFactorMenuItem).apply {
                val url = link
                if (url != null) {
                    openUrlFromMenu(url)
                } else {
                    CommonUtils2.logWarning("URL should be opened at TwoFactor menu item in NavMenu, but URL is null")
                }
            }
        } else {
            CommonUtils2.logWarning("URL should be opened at TwoFactor menu item in NavMenu, but item's position is NO_POSITION")
        }
    }

    /**
     * Web-app rows create their fragment each time they are attached, and attachFragment itself
     * skips the work if a fragment exists or the drawer is hidden.
     */
    override fun onViewAttachedToWindow(holder: ViewHolder<NavMenuItem>) {
        (holder as? WebAppHolder<*, *>)?.attachFragment()

        super.onViewAttachedToWindow(holder)
    }

    /**
     * Maps each Type value to a new holder. Any value not listed throws IllegalArgumentException,
     * so a new Type needs a branch here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder<NavMenuItem> {
        return when (type) {
            Type.HEADER.value -> HeaderHolder(parent)
            Type.FOOTER.value -> FooterHolder(parent)
            Type.BASIC_TWS.value -> BasicItemHolder(R.layout.nav_menu_item_basic, parent)
            Type.TOP_ACTIONS.value -> TopActionsHolder(parent)
            Type.EXPANDABLE.value -> ExpandableHolder(parent)
            Type.EXPANDED.value -> ExpandedHolder(parent)
            // Each links section gets an intent whose "atws.activity.links.linksType" extra names
            // the links set. LinksExpandedHolder passes the extras to its helper's init.
            Type.EXPANDED_TRADE.value -> LinksExpandedHolder(parent, Intent().apply {
                putExtra("atws.activity.links.linksType", "trade")
            }, tradeLinks)
            Type.EXPANDED_ACCOUNT.value -> LinksExpandedHolder(parent, Intent().apply {
                putExtra("atws.activity.links.linksType", if (AllowedFeatures.isCnBuild()) "ACCOUNT_CHINESE" else "ACCOUNT_NEW")
            }, taxOptimizerLinks)
            Type.EXPANDED_TRANSFERS.value -> LinksExpandedHolder(parent, Intent().apply {
                putExtra("atws.activity.links.linksType", "TRANSFERS")
            }, transferLinks)
            Type.EXPANDED_RESEARCH.value -> LinksExpandedHolder(parent, Intent().apply {
                putExtra("atws.activity.links.linksType", "RESEARCH")
            }, researchLinks)
            Type.EXPANDED_HELP.value -> LinksExpandedHolder(parent, Intent().apply {
                putExtra("atws.activity.links.linksType", if (Control.isPrivateLabel()) "private_label" else "about_new")
            }, helpLinks)
            Type.SPACING.value -> SpacingHolder(parent)
            // The debit card holder is cast to the adapter's holder type, and this branch is the
            // first use of the lazy bitmap fragment.
            Type.DEBIT_CARD.value -> DebitCardHolder(m_layoutInflater, parent, this, bitmapFragment) as ViewHolder<NavMenuItem>
            Type.TWO_FACTOR_TWS.value -> TwoFactorHolder(m_layoutInflater, parent, this)
            Type.FRIEND_REFERRAL.value -> ReferFriendHolder(R.layout.nav_menu_item_refer_a_friend, parent)
            Type.IMPACT_FRIEND_REFERRAL.value -> ReferFriendImpactHolder(parent)
            Type.PENDING_TASKS_OPEN_URL.value -> CounterItemHolder(parent)
            Type.PENDING_TASKS_OPEN_URL_IMPACT.value -> ImpactCounterItemHolder(parent)
            Type.LOG_OUT.value -> LogoutHolder(m_layoutInflater, parent, this)
            // The summary variant is chosen by a feature flag when each holder is created.
            Type.IMPACT_ACCOUNT_SUMMARY.value -> {
                if (AllowedFeatures.isHsbcGlobalTraderOnly()) {
                    HsbcAccountSummaryHolder(m_layoutInflater, parent, this)
                } else {
                    StandardAccountSummaryHolder(m_layoutInflater, parent, this)
                }
            }
            // The themed wrapper gives this row the account menu's background theme.
            Type.WHAT_IS_NEW.value -> WhatIsNewHolder(parent, LayoutInflater.from(ContextThemeWrapper(m_activity, R.style.AccountMenuBackgroundThemeOverlay)))
            Type.CARBON_OFFSETS.value -> CyneFenViewHolder(m_layoutInflater, parent, this)
            // Two types share one holder, so two-factor impact items are drawn as basic impact
            // rows.
            Type.BASIC_IMPACT.value, Type.TWO_FACTOR_IMPACT.value -> BasicImpactHolder(m_layoutInflater, parent, this)
            Type.ADS.value -> WebAppHolder(parent, "atws.activity.melneno.restapiwebapp.ads.AdsFragment", AdsFragment::class.java)
            Type.EXCESS_LIQUIDITY.value -> ExcessLiquidityHolder(parent)
            Type.COMPLETE_APPLICATION.value -> CompleteApplicationHolder(parent)
            Type.ACCOUNT_MENU_TOP_ACTION_BUTTON.value -> TopActionButtonHolder(parent)
            Type.ACCOUNT_MENU_ACTION_BUTTONS.value -> ActionButtonsHolder(parent)
            Type.SESSION_PAUSED.value -> PausedSessionHolder(parent)
            Type.ACCOUNT_MENU_GENERAL_ITEM.value -> AccountMenuGeneralHolder(parent)
            Type.DIVIDER.value -> DividerHolder(parent)
            Type.ACCOUNT_SELECTOR.value -> AccountSelectorHolder(parent)
            Type.NAV_MENU_DEPRECATION_BANNER.value -> DeprecationBannerHolder(parent)
            Type.ALL_BALANCES.value -> AllBalancesHolder(parent)
            Type.ACCOUNT_SUMMARY.value -> AccountSummaryMenuHolder(parent)
            else -> throw IllegalArgumentException("onCreateViewHolder() called with unknown viewType = $type")
        }
    }

    /**
     * The view type is the item's Type value, which onCreateViewHolder maps back to a holder
     * class.
     */
    override fun getItemViewType(position: Int) = getItem(position).type.value

    /**
     * Passes the URL to the listener; without a listener, nothing opens.
     */
    private fun openUrlFromMenu(url: String) {
        menuListener?.onOpenUrl(url)
    }

    /**
     * Expanded section backed by a links helper. Its grid holds pinned menu items first, then one
     * entry per helper link, each marked with a link index. Link entries open through the helper,
     * and other entries go to the menu listener.
     */
    internal inner class LinksExpandedHolder(parent: ViewGroup, intent: Intent, private val m_helper: NavMenuLinksLogic) : ExpandedHolder(parent), LinksHost {
        init {
            // The helper is initialized with this holder as its LinksHost and the intent's extras,
            // so it can call notifyChange later.
            m_helper.init(this, intent.extras)
        }

        /**
         * Exposes the adapter's activity to the links helper.
         */
        override fun getActivity(): Activity = m_activity

        override fun hasBulletins(): Boolean {
            return if (activity is BaseActivity<*>) m_activity.hasBulletins() else false
        }

        /**
         * The item's alt list is cleared and rebuilt on every bind. Pinned names missing from the
         * MenuIcons map are skipped. Example: pinned names A and B with only A in the map, plus
         * two helper links, give A then links 0 and 1.
         */
        override fun bindItem(item: NavMenuItem?) {
            val navItem = item as BaseNavMenuItem
            // Clearing first stops repeated binds from appending the same entries again.
            navItem.getAltItemList().clear()
            val everything = MenuIcons.getMenuItems(m_activity, false)
            val pinned = m_helper.getNames()
            pinned.forEach {
                if (everything.containsKey(it)) {
                    navItem.getAltItemList().add(everything[it]!!)
                }
            }

            // Link entries get no intent, their icon is chosen from the link title, and linkIndex
            // records their position for onItemClick.
            if (m_helper.itemCount > 0) {
                (0 until m_helper.itemCount).forEach {
                    navItem.getAltItemList().add(NavMenuItemDescriptor(m_helper.getItem(it)?.getDisplayName(), null,
                            MenuIcons.iconResFor(m_helper.getItem(it)?.getTitle()), linkIndex = it))
                }
            }
            super.bindItem(item)
        }

        /**
         * An entry with a link index closes the drawer and opens that link. An activity that is a
         * NavigationListener opens it through navigateAway, and any other activity opens it
         * directly. Entries without an index use the default listener path.
         */
        override fun onItemClick(item: NavMenuItemDescriptor) {
            item.getLinkIndex()?.let { idx ->
                navDrawer.drawerLayout().isSaveEnabled = false
                navDrawer.closeDrawer()
                // State saving is turned off and the drawer closed before navigating, as openLogin
                // does.
                m_activity.let {
                    if (it is NavigationListener) {
                        it.navigateAway { onLinkNavigate(idx) }
                    } else {
                        m_helper.openLink(m_activity, m_helper.getItem(idx))
                    }
                }
            } ?: super.onItemClick(item)
        }

        private fun onLinkNavigate(idx: Int) {
            m_helper.openLink(m_activity, m_helper.getItem(idx))
        }

        /**
         * Called by the links helper when its content changes. It builds the same
         * pinned-then-links list as bindItem but gives it only to the grid, leaving the item's alt
         * list untouched.
         */
        override fun notifyChange() {
            val cells = ArrayList<NavMenuItemDescriptor>()
            MenuIcons.getMenuItems(m_activity, false).run {
                val pinned = m_helper.getNames()
                pinned.forEach {
                    if (containsKey(it)) {
                        cells.add(this[it]!!)
                    }
                }
            }

            if (m_helper.itemCount > 0) {
                (0 until m_helper.itemCount).forEach {
                    cells.add(NavMenuItemDescriptor(m_helper.getItem(it)?.getDisplayName(), null,
                            MenuIcons.iconResFor(m_helper.getItem(it)?.getTitle()), linkIndex = it))
                }
            }

            // Only the grid is updated, so the item's alt list keeps the entries from the last
            // bind until the next bindItem.
            adapterView().submit(cells)
        }
    }

    /**
     * Row that shows a badge counter and opens its intent with the pending-tasks flag. By default
     * it uses the counter layout; a subclass can pass its own layout.
     */
    open inner class CounterItemHolder(parent: ViewGroup, layoutId: Int? = null)
        : BasicItemHolder(layoutId
            ?: R.layout.nav_menu_item_basic_with_counter, parent) {

        /**
         * Unlike the base version, this also writes the counter text into the badge. With debug
         * badges on and no counter, the badge shows with no text.
         */
        override fun bindBadge(navItem: BaseNavMenuItem?) {
            badgeView()?.let {
                if (navItem != null) {
                    val txt = navItem.getItem()?.getBadge()?.counterText
                    val show = (txt != null) || AllowedFeatures.DEBUG_BADGES.isEnabled()
                    BaseUIUtil.setVisible(it, show)
                    // set notification counter
                    it.text = txt
                }
            }
        }

        /**
         * Replaces the default tap with openPending, so the flag is added before the listener
         * runs.
         */
        override fun clickListenerFor(navItem: BaseNavMenuItem?): View.OnClickListener = View.OnClickListener { v ->
            openPending(navItem, v)
        }

        /**
         * Marks the badge seen, then puts the PENDING_PORTAL_TASKS extra on the descriptor's
         * intent if it has one, and forwards the descriptor to the menu listener.
         */
        private fun openPending(navItem: BaseNavMenuItem?, v: View) {
            (navItem?.getItem()?.getBadge() as? NavMenuItemDescriptor.BaseBadge)?.markSeen()

            navItem?.let { e ->
                e.getItem()?.let {
                    // The extra goes onto whatever intent getIntent returns, and nothing is done
                    // when it is null.
                    it.getIntent()?.apply { putExtra("PENDING_PORTAL_TASKS", true) }

                    menuListener?.onMenuItemClick(it)
                }
            }
        }
    }

    /**
     * Counter row on the impact layout. It points the caption and icon lookups at that layout's
     * ids and adds a details line.
     */
    inner class ImpactCounterItemHolder(parent: ViewGroup) : CounterItemHolder(parent, R.layout.nav_menu_item_with_counter_impact) {
        private val details: TextView = itemView.findViewById(R.id.detailsTextView)

        override fun captionTextResId() = R.id.captionTextView

        override fun iconImageResId() = R.id.iconImageView

        /**
         * After the base bind, the display name moves to the details line and the caption shows
         * the title. Example: display name "Tasks" and title "3 open" give details "Tasks" and
         * caption "3 open".
         */
        override fun bindItem(item: NavMenuItem?) {
            super.bindItem(item)
            if (item != null) {
                val navItem = item as BaseNavMenuItem
                details.text = navItem.getItem()?.getDisplayName()
                // counterView returns the caption view, so this overwrites the display name that
                // the base bind put there.
                counterView().text = navItem.getItem()?.getTitle()
            }
        }
    }

    /**
     * Selections are cleared before the new list is handed to the tree adapter, so no selection
     * carries over to the new positions.
     */
    override fun setItems(itemList: List<NavMenuItem>?, vararg expandedPositions: Int) {
        // clear selection, since dataset changes
        clearAllSelections()
        super.setItems(itemList, *expandedPositions)
    }

    /**
     * Reuses a BitmapFragment already added under the fixed tag. If none exists, a new one is
     * created, retained across configuration changes and added at once without a view, so it is
     * found by tag later.
     */
    private fun findOrCreateBitmapFragment() = with(m_activity.supportFragmentManager) {
        val tag = "atws.activity.navmenu.NavMenuItemsAdapter.bitmap"
        (findFragmentByTag(tag) as BitmapFragment? ?: run {
            BitmapFragment()
                    .also {
                        // Retaining the instance keeps the same fragment after the activity is
                        // recreated, and the lookup by tag returns it.
                        it.retainInstance = true
                        beginTransaction().add(it, tag).commitNow()
                    }
        })
    }
}
