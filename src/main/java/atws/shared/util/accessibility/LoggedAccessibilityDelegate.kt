/*
 * Wraps each AccessibilityDelegateCompat callback it overrides so that, when the logger's logAll()
 * is on, the call is logged with its view id and event, node info or action, and then passed to
 * the base implementation unchanged. Every return value comes straight from super, so putting this
 * delegate on a view adds logging without changing accessibility behavior. Subclasses override the
 * callbacks they need and reach the private logger through logger().
 */
package atws.shared.util.accessibility

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat
import utils.Logger

/**
 * Just delegates and logs all called methods. Can be a
 * superclass for another delegates to debug their calls.
 */
open class LoggedAccessibilityDelegate @JvmOverloads constructor(private val loggerName: String? = null) : AccessibilityDelegateCompat() {
    /**
     * Built during construction from loggerName() plus the instance hash code. A subclass override
     * of loggerName() therefore sets the prefix, and two delegates with the same name still log
     * under distinct names, e.g. "PausedMarketDataAccessibilityDelegate@27469832".
     */
    private val logger: app.text.Logger = Logger(loggerName() + "@" + hashCode())

    override fun dispatchPopulateAccessibilityEvent(host: View, event: AccessibilityEvent): Boolean {
        if (logger.logAll()) logger.log(".dispatchPopulateAccessibilityEvent. viewId=${host.id}, event=$event", true)
        return super.dispatchPopulateAccessibilityEvent(host, event)
    }

    override fun getAccessibilityNodeProvider(host: View): AccessibilityNodeProviderCompat? {
        if (logger.logAll()) logger.log(".getAccessibilityNodeProvider. viewId=${host.id}", true)
        return super.getAccessibilityNodeProvider(host)
    }

    /**
     * Returns the constructor name, or the default constant when none was given. It is open so
     * that subclasses can supply a fixed name.
     */
    open fun loggerName(): String {
        return loggerName ?: DEFAULT_LOGGER_NAME
    }

    /**
     * Exposes the private logger to subclasses, which check logAll() before logging, as the
     * overrides here do.
     */
    open fun logger(): app.text.Logger = logger

    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
        if (logger.logAll()) logger.log(".onInitializeAccessibilityEvent. viewId=${host.id}, event=$event", true)
        super.onInitializeAccessibilityEvent(host, event)
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        if (logger.logAll()) logger.log(".onInitializeAccessibilityNodeInfo. viewId=${host.id}, info=$info", true)
        super.onInitializeAccessibilityNodeInfo(host, info)
    }

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        if (logger.logAll()) logger.log(".onPopulateAccessibilityEvent. viewId=${host.id}, event=$event", true)
        super.onPopulateAccessibilityEvent(host, event)
    }

    override fun onRequestSendAccessibilityEvent(host: ViewGroup, child: View, event: AccessibilityEvent): Boolean {
        if (logger.logAll()) logger.log(".onRequestSendAccessibilityEvent. viewId=${host.id}, childId=${child.id}, event=$event", true)
        return super.onRequestSendAccessibilityEvent(host, child, event)
    }

    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (logger.logAll()) logger.log(".performAccessibilityAction, viewId=${host.id}  action=$action, args=$args", true)
        return super.performAccessibilityAction(host, action, args)
    }

    override fun sendAccessibilityEvent(host: View, eventType: Int) {
        if (logger.logAll()) logger.log(".sendAccessibilityEvent, viewId=${host.id} eventType=$eventType", true)
        super.sendAccessibilityEvent(host, eventType)
    }

    override fun sendAccessibilityEventUnchecked(host: View, event: AccessibilityEvent) {
        if (logger.logAll()) logger.log(".sendAccessibilityEventUnchecked. viewId=${host.id}, event=$event", true)
        super.sendAccessibilityEventUnchecked(host, event)
    }

    companion object {
        private const val DEFAULT_LOGGER_NAME = "LoggedAccessibilityDelegate"
    }
}
