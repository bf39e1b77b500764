/*
 * Speaks the texts of chosen child views as one node, in the order of the given ids, and then lets
 * the paused-data delegate run.
 */
package atws.shared.util.accessibility

import android.view.View
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import utils.StringUtils
import utils.CommonUtils2

open class OrderedAccessibilityDelegate(private val idsOrderForScreenReader: List<Int>) : PausedMarketDataAccessibilityDelegate() {

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        val text = StringBuilder()
        idsOrderForScreenReader.forEach { id ->
            (host.findViewById<View>(id)).let {
                // A TextView gives its content description when StringUtils.isNotNull accepts it,
                // otherwise its text. Any other view, or an id not found, gives its content
                // description or nothing.
                if (it is TextView) {
                    if (StringUtils.isNotNull(it.contentDescription)) {
                        text.append(it.contentDescription)
                    } else {
                        text.append(it.text)
                    }
                } else {
                    text.append(CommonUtils2.nullToEmpty(it?.contentDescription))
                }
                // Every entry, even the last or an empty one, ends with a comma: "AAPL" and "150"
                // give "AAPL,150,".
                text.append(",")
            }
        }
        info.text = text
        super.onInitializeAccessibilityNodeInfo(host, info)
    }
}
