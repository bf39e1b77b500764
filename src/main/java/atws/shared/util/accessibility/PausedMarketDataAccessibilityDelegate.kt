package atws.shared.util.accessibility

import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import java.util.concurrent.atomic.AtomicBoolean
import app.ids.StringIds
import app.resources.AndroidResources

//Suppress a lot of content changing announcements in case of streaming quotes
//by ignoring announcements while a view has focus. Current view's task is to
//read a quote one time and don't break that process by further announcements.
//View's announcements can interrupt a current view reader's task cycle. So to
//handle possible state of having paused data and be able to 
//notify a user about it we send one-time announcements while view has a focus.
open class PausedMarketDataAccessibilityDelegate : LoggedAccessibilityDelegate() {
    /**
     * Both flags change on focus events and are read when content-change events arrive.
     */
    private val isFocused = AtomicBoolean(false)
    private val isContentChangedAnnouncementSent = AtomicBoolean(false)
    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        if (event.eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            if (logger().logAll()) logger().log(".onPopulateAccessibilityEvent $event", true)
            isFocused.set(true)
            // Gaining focus resets the flag so each new focus can hear the paused-data message
            // once.
            isContentChangedAnnouncementSent.set(false)
        }

        if (event.eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
            if (logger().logAll()) logger().log(".onPopulateAccessibilityEvent $event", true)
            isFocused.set(false)
            // Losing focus also resets the flag, so the next focus starts fresh.
            isContentChangedAnnouncementSent.set(false)
        }
        super.onPopulateAccessibilityEvent(host, event)
    }

    override fun onRequestSendAccessibilityEvent(host: ViewGroup, child: View, event: AccessibilityEvent): Boolean {
        // While focused, content changes are swallowed so streaming updates don't interrupt what
        // the screen reader is saying about the view.
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED &&
                isFocused.get()) {
            if (logger().logAll()) logger().log("Get event about changed content while holding focus. Suppress event processing.", true)
            // At most one announcement is made per focus period, however many content changes
            // follow.
            if (!isContentChangedAnnouncementSent.get()) {
                if (logger().logAll()) logger().log("Announcement about paused data hasn't sent yet. Sending it", true)
                isContentChangedAnnouncementSent.set(true)
                host.announceForAccessibility(AndroidResources.getString(StringIds.TIMESTAMP_TYPEREALTIME_PAUSED))
            }
            // Returning false stops the event from going further up the hierarchy.
            return false
        }
        return super.onRequestSendAccessibilityEvent(host, child, event)
    }

    /**
     * Fixes the name whatever the constructor got; the base logger reads this while being built.
     */
    override fun loggerName() = "PausedMarketDataAccessibilityDelegate"
}
