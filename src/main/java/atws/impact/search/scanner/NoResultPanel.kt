/*
 * Wraps the no-result area of a screen: it looks up a message text, a details text and an image
 * inside the given container, then lets callers fill the two texts, hiding whichever is null, and
 * set the image from a theme attribute.
 */
package atws.impact.search.scanner

import android.content.res.Resources
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import utils.CommonUtils2

class NoResultPanel(container: View, messageTVId: Int, detailsTVId: Int, imageIVId: Int) {

    val messageView: TextView = container.findViewById(messageTVId)
    val detailsView: TextView = container.findViewById(detailsTVId)
    val imageView: ImageView = container.findViewById(imageIVId)

    /**
     * Resolves the attribute against the image view's context theme and shows the drawable at
     * index 0; a missing resource or an unsupported lookup is logged and leaves the current image
     * unchanged.
     */
    fun setImageFromAttribute(attributeId: Int) {
        try {
            val context = imageView.context
            val a = context.obtainStyledAttributes(intArrayOf(attributeId))
            try {
                imageView.setImageDrawable(a.getDrawable(0))
            } catch (e: UnsupportedOperationException) {
                CommonUtils2.logErrorWithCause("Skip setting image from attributeId in NoResult panel.", e)
            } finally {
                // The styled attributes are recycled even when getDrawable threw,
                // whichever exception it was.
                a.recycle()
            }
        } catch (nf: Resources.NotFoundException) {
            CommonUtils2.logErrorWithCause("Skip setting image from attributeId in NoResult panel.", nf)
        }
    }

    /**
     * A null text sets its view to GONE, so the view takes no layout space.
     */
    fun setMessageAndDetails(message: String?, details: String?) {
        messageView.text = message
        messageView.visibility = if (message != null) View.VISIBLE else View.GONE
        detailsView.text = details
        detailsView.visibility = if (details != null) View.VISIBLE else View.GONE
    }
}
