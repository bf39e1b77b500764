/*
 * Table row keyed by a menu id, whose visibility flag is stored in the inherited isBusy field.
 */
package atws.activity.navmenu

import android.content.Context
import app.model.SimpleRow
import app.tablekeys.KeyedRow

class KeyedMenuItem(context: Context, val id: String, isVisibleItem: Boolean) : SimpleRow(), KeyedRow {

    init {
        isBusy = isVisibleItem
    }

    /**
     * Looked up by id in the MenuIcons map when the row is built; it is null when the id is not in
     * that map.
     */
    var item: NavMenuItemDescriptor? = MenuIcons.getMenuItems(context)[id]

    val title3: String?
    get() = item?.getKey()

    override fun getKey(): String = id

    fun getBadge() = item?.getIconRes()

    var isVisibleItem: Boolean
        get() = isBusy
        set(value) {
            isBusy = value
        }

    // Visibility is only set on construction
    override fun setExpanded(isVisible: Boolean) {}

    /**
     * Expanded state mirrors the visibility flag, so the row reads as expanded exactly when it is
     * visible.
     */
    override fun isExpanded(): Boolean = isBusy
}
