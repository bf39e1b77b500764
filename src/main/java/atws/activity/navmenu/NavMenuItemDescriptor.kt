/*
 * Describes one navigation menu entry: its key, label, icons, launch target (intent, fragment
 * class, action or SSO option), badge and link data. Identity is the key alone. The two matches
 * methods compare the descriptor against a running activity, either by fragment class and extra
 * data or by activity class name. The nested badge types supply counter text and icon for display,
 * and the badge tracker remembers which items are still new.
 */
package atws.activity.navmenu

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import atws.activity.base.BaseSingleFragmentActivity
import atws.app.R
import atws.shared.app.FyiCounterHandler
import links.LinksDescriptor
import app.navigation.AppPlatformHolder
import app.platform.ClientController
import app.remote.CqeManager
import app.resources.AndroidResources
import ssoserver.SsoAction
import app.text.CommonUtils2

open class NavMenuItemDescriptor  @JvmOverloads constructor(
        private val key: String? = null,
        private val label: String? = null,
        private val iconRes: Int? = null,
        private val intent: Intent? = null,
        private val badge: Badge? = null,
        private val fragmentClass: Class<out Fragment>? = null,
        private val ssoOption: SsoAction? = null,
        private val tag: String? = "NULL",
        private val badgeRes: Int? = null,
        private val extraData: String? = null,
        private val requestCode: Int? = null,
        private val localClassName: String? = null,
        private val links: LinksDescriptor? = null,
        private val action: Runnable? = null,
        private val selectedIconRes: Int? = null,
        private val linkIndex: Int? = null,
        private val description: String? = null
) {

    fun getTag(): String? {
        return tag
    }

    fun getKey(): String? {
        return key
    }

    fun getBadge(): Badge? {
        return badge
    }

    fun getExtraData(): String? {
        return extraData
    }

    fun getFragmentClass(): Class<out Fragment>? {
        return fragmentClass
    }

    /**
     * Only the key is compared, so two descriptors with different intents or icons but the same
     * key are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is NavMenuItemDescriptor) {
            return false
        }
        return CommonUtils2.equalStrings(key, other.key)
    }

    fun getAction(): Runnable? {
        return action
    }

    fun getBadgeRes(): Int? {
        return badgeRes
    }

    /**
     * Derived from the key alone to stay consistent with equals; a null key gives 31.
     */
    override fun hashCode(): Int {
        return 31 + (key?.hashCode() ?: 0)
    }

    fun getLinks(): LinksDescriptor? {
        return links
    }

    fun getLocalClassName(): String? {
        return localClassName
    }

    /**
     * Returns the key, whereas getDisplayName prefers the label.
     */
    fun getTitle(): String? {
        return key
    }

    fun getIntent(): Intent? {
        return intent
    }

    /**
     * For a single-fragment activity, the shown fragment's class name must equal fragmentClass.
     * When extraData is set, it must also equal the fragment's persistent extra data, so two items
     * sharing a fragment can be told apart. Any other activity is matched by comparing its
     * localClassName with the intent component's class name.
     */
    fun matchesActivity(activity: Activity): Boolean {
        return if (activity is BaseSingleFragmentActivity<*>) {
            val fragment = activity.fragment()
            if (fragment != null) {
                val fragmentClassName = fragment.javaClass.name
                if (fragmentClassName == fragmentClass?.name) {
                    extraData == null || extraData == fragment.extraDataForPersistent()
                } else false
            } else false
        } else {
            val activityName = activity.localClassName
            activityName == intent?.component?.className
        }
    }

    /**
     * Like matchesActivity, but ignores extraData, so every item using this fragment class
     * matches.
     */
    fun matchesFragment(activity: Activity): Boolean {
        return if (activity is BaseSingleFragmentActivity<*>) {
            val fragment = activity.fragment()
            if (fragment != null) {
                return fragment.javaClass.name == fragmentClass?.name
            }
            false
        } else {
            val activityName = activity.localClassName
            activityName == intent?.component?.className
        }
    }

    /**
     * Delivers the drawable synchronously; with no icon resource the observer receives null.
     * Subclasses may override this.
     */
    open fun loadIcon(context: Context, observer: Observer<Drawable?>?) {
        observer?.onChanged(getIconRes()?.let { ContextCompat.getDrawable(context, it) })
    }

    fun getDisplayName(): String? {
        return label ?: key
    }

    fun getIconRes(): Int? {
        return iconRes
    }

    fun getSelectedIconRes(): Int? {
        return selectedIconRes
    }

    /**
     * The index of the link this descriptor stands for, or null for a plain menu item.
     */
    fun getLinkIndex(): Int? {
        return linkIndex
    }

    fun getDescription(): String? {
        return description
    }

    fun getRequestCode(): Int? {
        return requestCode
    }

    fun getSsoOption(): SsoAction? {
        return ssoOption
    }

    /**
     * A null counterText means no text is shown.
     */
    interface Badge {
        val counterText: String?
        val icon: Drawable?
            get() = null
    }

    class TradeWorldwideBadge : BaseBadge("TRADE_WORLDWIDE") {
        override fun isActive(): Boolean {
            return ClientController.getInstance().badgeTracker().isNew(getKey())
        }
    }

    class DescriptorBadge(descriptorId: String) : BaseBadge(descriptorId) {
        override fun isActive(): Boolean {
            return ClientController.getInstance().badgeTracker().isNew(getKey())
        }
    }

    /**
     * The key is null, so markSeen does nothing. The badge is active and shows the CQE status code
     * only while that code is above zero.
     */
    class UnreadCountBadge : BaseBadge(null) {
        override val counterText: String?
            get() = if (isActive()) CqeManager.getInstance().status.code.toString() else null

        override fun isActive(): Boolean {
            return CqeManager.getInstance().status.code > 0
        }
    }

    /**
     * Implements Badge directly and re-reads the FYI counter on every access. A count of zero or
     * less yields null.
     */
    class CounterBadge : Badge {
        override val counterText: String?
            get() {
                val handler: FyiCounterHandler = AppPlatformHolder.getSessionController().configManager.dialogHost.fyiHandler
                val count = handler.fyiCounter
                return if (count > 0) count.toString() else null
            }


        override val icon: Drawable?
            get() = AndroidResources.getDrawable(R.drawable.nav_counter_red_bg)
    }

    /**
     * Shows the "new" string only while isActive is true. The icon is fetched once, at
     * construction.
     */
    abstract class BaseBadge(private val key: String?) : Badge {

        abstract fun isActive(): Boolean
        override val counterText: String?
            get() = if (isActive()) AndroidResources.getString(R.string.NEW_ALL_CAPS) else null

        override val icon: Drawable? = AndroidResources.getDrawable(R.drawable.nav_yellow_dot)

        fun getKey(): String? {
            return key
        }

        /**
         * Records the key with the badge tracker, so later isActive checks in the subclasses
         * return false.
         */
        fun markSeen() {
            key?.let { ClientController.getInstance().badgeTracker().markSeen(it) }
        }
    }
}
