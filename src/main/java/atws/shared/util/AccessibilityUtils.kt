/*
 * Helpers that query screen-reader state and attach accessibility delegates to views. Each
 * delegate setter has a post variant that does nothing for a null view and otherwise queues the
 * same setter with View.post, so it runs later on the UI thread. The service lookups accept a null
 * context and then do nothing or report false, so callers need no null checks of their own.
 */
package atws.shared.util

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityManager
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import atws.shared.ui.table.TableColumn
import atws.shared.util.accessibility.ButtonAccessibilityDelegate
import atws.shared.util.accessibility.ColumnAccessibilityDelegate
import atws.shared.util.accessibility.ColumnSortAccessibilityDelegate
import atws.shared.util.accessibility.NoTooltipContentDescriptionAccessibilityDelegate
import atws.shared.util.accessibility.OrderedAccessibilityDelegate
import atws.shared.util.accessibility.PausedMarketDataAccessibilityDelegate
import app.ids.StringIds
import app.resources.AndroidResources

object AccessibilityUtils {

    @JvmStatic
    fun isScreenReaderActive(context: Context?): Boolean {
        // The safe cast turns a null context or an unexpected service object into null, which
        // makes the result false.
        val accessibilityService =
            context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        // Both checks must pass: the manager must be enabled and at least one enabled service must
        // give spoken feedback, so services with only other feedback types do not count.
        return accessibilityService?.isEnabled == true && accessibilityService.getEnabledAccessibilityServiceList(
            AccessibilityServiceInfo.FEEDBACK_SPOKEN
        ).isNotEmpty()
    }

    @JvmStatic
    fun addStateListener(
        context: Context?,
        listener: AccessibilityManager.AccessibilityStateChangeListener
    ) {
        // With a null context nothing is registered, and no error is raised.
        val accessibilityService =
            context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        accessibilityService?.addAccessibilityStateChangeListener(listener)
    }

    @JvmStatic
    fun removeStateListener(
        context: Context?,
        listener: AccessibilityManager.AccessibilityStateChangeListener
    ) {
        // Removal needs the same listener instance that was passed to addStateListener.
        val accessibilityService =
            context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        accessibilityService?.removeAccessibilityStateChangeListener(listener)
    }

    @JvmStatic
    fun postButtonDelegate(view: View?) {
        view?.post { setButtonDelegate(view) }
    }

    @JvmStatic
    fun setButtonDelegate(view: View) {
        ViewCompat.setAccessibilityDelegate(view, ButtonAccessibilityDelegate())
    }

    @JvmStatic
    fun postColumnSortDelegate(view: View?) {
        view?.post { setColumnSortDelegate(view) }
    }

    @JvmStatic
    fun setColumnSortDelegate(view: View) {
        ViewCompat.setAccessibilityDelegate(view, ColumnSortAccessibilityDelegate())
    }

    @JvmStatic
    fun postNoTooltipDelegate(view: View?) {
        view?.post { setNoTooltipDelegate(view) }
    }

    @JvmStatic
    fun setNoTooltipDelegate(view: View) {
        ViewCompat.setAccessibilityDelegate(view, NoTooltipContentDescriptionAccessibilityDelegate())
    }

    @JvmStatic
    fun postDefaultDelegate(view: View?) {
        view?.post { setDefaultDelegate(view) }
    }

    @JvmStatic
    fun setDefaultDelegate(view: View) {
        // A plain AccessibilityDelegateCompat replaces any custom delegate set by the other
        // helpers, which restores default behaviour.
        ViewCompat.setAccessibilityDelegate(view, AccessibilityDelegateCompat())
    }

    @JvmStatic
    fun setOrderedDelegate(view: View?, idsOrderForScreenReader: List<Int>) {
        // Each listed child is marked not important for accessibility, so it is not visited on its
        // own, and the same ordered id list goes to OrderedAccessibilityDelegate; ids not found
        // under the view are skipped.
        view?.let {
            idsOrderForScreenReader.forEach { idRes ->
                it.findViewById<View>(idRes)?.importantForAccessibility =
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            ViewCompat.setAccessibilityDelegate(it, OrderedAccessibilityDelegate(idsOrderForScreenReader))
        }
    }

    @JvmStatic
    fun postPausedMarketDataDelegate(view: View?) {
        view?.post { setPausedMarketDataDelegate(view) }
    }

    @JvmStatic
    fun setPausedMarketDataDelegate(view: View) {
        ViewCompat.setAccessibilityDelegate(view, PausedMarketDataAccessibilityDelegate())
    }

    @JvmStatic
    fun postColumnDelegate(view: View?) {
        view?.post { setColumnDelegate(view) }
    }

    @JvmStatic
    fun setColumnDelegate(view: View) {
        ViewCompat.setAccessibilityDelegate(view, ColumnAccessibilityDelegate())
    }

    /**
     * A header cell is read out as its column's name; a sortable column adds the sort hint.
     */
    @JvmStatic
    fun setHeaderDescription(view: View?, column: TableColumn<*>) {
        // Any existing description is overwritten before the hint is appended, so a repeated call
        // does not stack the hint.
        view?.apply {
            contentDescription = column.getName()
            appendSortHint(this, column)
        }
    }

    @JvmStatic
    fun appendSortHint(view: View?, column: TableColumn<*>) {
        // For a non-sortable column takeIf yields null and the view is untouched; otherwise the
        // hint follows after a space, e.g. "Price" becomes "Price" plus a space and the hint, and
        // each further call appends it again.
        view?.takeIf { column.isSortable() }?.apply {
            contentDescription =
                "$contentDescription ${AndroidResources.getString(StringIds.sort_hint)}"
        }
    }
}
