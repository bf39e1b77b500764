package atws.activity.navmenu

import android.content.Context
import app.model.SimpleRow
import app.tablekeys.KeyedRow

class KeyedMenuItem(context: Context, val id: String, isVisibleItem: Boolean) : SimpleRow(), KeyedRow {

    init {
        // isBusy is reused to store this row's visibility.
        isBusy = isVisibleItem
    }

    /**
     * Looks the item up in the shared provider's cache, which may build it on first use. It is
     * null when id has no entry.
     */
    var item: NavMenuItemDescriptor? = MenuIcons.getMenuItems(context)[id]

    val title3: String?
    get() = item?.key

    override fun getKey(): String = id

    fun getBadge() = item?.getIconRes()

    fun isVisibleItem(): Boolean {
        return isBusy
    }

    // Visibility is only set on construction
    override fun setRowVisible(isVisible: Boolean) {}

    override fun isRowVisible(): Boolean = isBusy
}
