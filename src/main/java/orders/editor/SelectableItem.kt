/*
 * List entry with title, description and icon; implementers may override getIconResource to choose
 * the icon by Context.
 */
package orders.editor

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

interface SelectableItem {
    val title: String
    @get:StringRes val descriptionResource: Int
    @get:DrawableRes val iconResource: Int

    fun getIconResource(context: Context) = iconResource
}
