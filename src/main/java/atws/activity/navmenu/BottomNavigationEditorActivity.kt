/*
 * Lets the user reorder and choose the entries of the bottom navigation bar, and writes the choice
 * back to user storage. The activity builds an ordered key-to-selected map from the saved or
 * default menu and turns it into KeyedMenuItem rows for EditorAdapter. The adapter lays these out
 * as a header, the selected rows, a "More" divider, the remaining rows and an optional
 * transactions toggle. A row's selected flag is set while it is bound, from the side of the
 * divider it sits on. The selected rows are saved in order on pause, on save-and-exit, and before
 * the toggle rebuilds the adapter.
 */
package atws.activity.navmenu

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.ImageViewCompat
import atws.activity.quotes.edit.BaseEditAdapter
import atws.activity.quotes.edit.BasePageEditActivity2
import atws.activity.quotes.edit.ItemTouchCallback
import atws.app.R
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.table.ExpandableHolder
import atws.shared.util.BaseUIUtil
import atws.activity.navmenu.MenuIcons
import debug.ping.NavigationListener
import java.util.Collections

class BottomNavigationEditorActivity : BasePageEditActivity2<KeyedMenuItem>(), NavigationListener {
    private var adapter: EditorAdapter? = null

    companion object {
        /**
         * Default cap on selected entries; maxItemsFor picks the six-item cap only when the menu
         * holds HOMEPAGE and the transactions option is on.
         */
        private const val MAX_ITEMS_COUNT: Int = 5
        private const val MAX_ITEMS_COUNT_WITH_TRANSACTIONS: Int = 6

        private fun hasHomepageItem(items: Map<String, Boolean>) = items.containsKey("HOMEPAGE")

        private fun maxItemsFor(homepageIncluded: Boolean, extraSlotAvailable: Boolean): Int =
            if (homepageIncluded && extraSlotAvailable) MAX_ITEMS_COUNT_WITH_TRANSACTIONS else MAX_ITEMS_COUNT
    }

    /**
     * Builds the ordered key-to-selected map: saved entries come first, in saved order and all
     * selected, then every other available key is appended, selected until the map reaches the
     * cap. LinkedHashMap keeps insertion order, so a saved key that appears twice keeps its first
     * position.
     */
    private fun loadAllItems(showTransactions: Boolean): MutableMap<String, Boolean> {
        val persistent = UserPersistentStorage.getInstance()
        val savedMenu = persistent?.getBottomMenuId()
        val items = LinkedHashMap<String, Boolean>()
        // Without a saved menu, the default items give the starting order.
        val menuOrder = if (savedMenu != null) {
            BottomNavMenu.parseIds(savedMenu)
        } else {
            BottomNavMenu.defaultItems(this)
        }
        // SEARCH is never offered as an entry of its own; a saved one can only come back as TRADE.
        val navListAll = BottomNavMenu.availableItems(this).also { it.remove("SEARCH") }

        for (menuKey in menuOrder) {
            // a saved "SEARCH" entry is replaced by "TRADE" when that item is available
            val key = if (menuKey == "SEARCH" && navListAll.contains("TRADE")) {
                "TRADE"
            } else {
                menuKey
            }
            // Saved keys that are no longer available are dropped.
            if (navListAll.contains(key)) {
                items[key] = true
            }
        }

        // The cap is applied only after the saved entries are in, so saved entries above the cap
        // stay selected and only appended ones are limited.
        val menuLimit = hasHomepageItem(items)
        val maxItemsCount = maxItemsFor(menuLimit, showTransactions)

        for (value in navListAll) {
            val itemsSize = items.size
            val itemAlreadyHave = items.containsKey(value)
            if (!itemAlreadyHave) {
                // Appended items are selected while the map holds fewer than the limit. With limit
                // 5 and 3 saved entries, the next two appended items are true (sizes 3, 4)
                // and later ones false.
                items[value] = itemsSize < maxItemsCount
            }
        }

        // With HOMEPAGE in the menu and transactions off, ORDERS_TRADES is removed even if it was
        // saved.
        if (menuLimit && !showTransactions) {
            items.remove("ORDERS_TRADES")
        }
        return items
    }

    /**
     * Populate the adapter using given selected items.
     */
    override fun fillAdapter(
        savedInstanceState: Bundle?,
        prevData: String?,
        prevOrder: Array<String?>?,
        prevSelected: BooleanArray?
    ) {
        val keyedMenuItems = ArrayList<KeyedMenuItem>()
        val persistent = UserPersistentStorage.getInstance()
        val showTransactions = persistent?.hasBottomMenuTransactions() ?: false
        val allItems = loadAllItems(showTransactions)

        // A fresh start follows the loadAllItems order. A restored one follows prevOrder and takes
        // each row's selection from the saved boolean array at the same index, or false when there
        // is no array.
        if (prevOrder == null) {
            for (itemKey in allItems.keys) {
                keyedMenuItems.add(makeRow(itemKey, allItems[itemKey]!!))
            }
        } else {
            val bundle = savedInstanceState ?: intent.extras
            val selectedItems = bundle?.getBooleanArray("atws.selected_items")

            for (i in prevOrder.indices) {
                // Null keys and keys missing from the eligible map are skipped, so the row list
                // can be shorter than prevOrder.
                val item = prevOrder[i] ?: continue
                val selected = selectedItems?.get(i) ?: false
                val isEligibleItem = allItems.containsKey(item)
                if (isEligibleItem) {
                    keyedMenuItems.add(makeRow(item, selected))
                }
            }
        }

        // HOMEPAGE in the menu decides whether the adapter shows the transactions toggle row;
        // showTransactions separately decides which cap applies.
        val menuLimit = hasHomepageItem(allItems)
        adapter = EditorAdapter(keyedMenuItems, this, menuLimit, showTransactions)
    }

    private fun makeRow(itemKey: String, itemSelected: Boolean) =
        KeyedMenuItem(this, itemKey, itemSelected)

    /**
     * Stores the keys of rows marked visible, in the adapter's current row order, as the new
     * bottom menu.
     */
    private fun saveAdapterStateIntoPersistence() {
        // Skipped while finishing: onSaveAndExit saves before calling finish, so the onPause that
        // follows does not write a second time.
        if (isFinishing) return
        val selectedItemIds = ArrayList<String>()
        // With no adapter yet, nothing is written.
        adapter?.let { adapter ->
            for (keyedMenuItem in adapter.rows) {
                if (keyedMenuItem.isVisibleItem) {
                    selectedItemIds.add(keyedMenuItem.id)
                }
            }
        } ?: return
        val persistent = UserPersistentStorage.getInstance()
        persistent?.setBottomMenuId(BottomNavMenu.encodeIds(selectedItemIds))
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // Opening the editor marks the bottom menu as edited, whether or not anything is saved
        // later.
        UserPersistentStorage.getInstance()?.setBottomMenuEdited(true)
    }

    override fun onPause() {
        saveAdapterStateIntoPersistence()
        super.onPause()
    }

    override fun onSaveInstanceStateGuarded(outState: Bundle) {
        super.onSaveInstanceStateGuarded(outState)
        // Saves one flag per row in row order; fillAdapter reads it back under the same key and
        // pairs it by index with prevOrder.
        val rowCount = adapter()!!.rowCount()
        val selected = BooleanArray(rowCount)
        for (i in 0 until rowCount) {
            selected[i] = adapter()!!.getRow2(i)!!.isVisibleItem
        }
        outState.putBooleanArray("atws.selected_items", selected)
    }

    override fun onSaveAndExit(data: Intent?) {
        saveAdapterStateIntoPersistence()
        // A null result Intent is replaced by an empty one, so RESULT_OK always goes out with an
        // Intent.
        setResult(Activity.RESULT_OK, data ?: Intent())
        finish()
    }

    override fun adapter(): BaseEditAdapter<KeyedMenuItem>? {
        return adapter
    }

    /**
     * Always reports a change, and needSaveConfirmation returns false, so the editor saves without
     * asking.
     */
    override fun isChanged(): Boolean {
        return true
    }

    /**
     * @return resource id of the activity title
     */
    override fun titleResId(): Int {
        return R.string.CUSTOMIZE_NAVIGATION_BAR
    }

    override fun contentRes(): Int {
        return R.layout.bottom_menu_editor
    }

    override fun supportsTheming(): Boolean {
        return true
    }

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_nofyi_back
    }

    override fun notifyActivity() {
    }

    override fun loggerName(): String {
        return "BottomNavigationEditor"
    }

    override fun needSaveConfirmation() = false

    override fun saveAdapter() {
        saveAdapterStateIntoPersistence()
    }

    /**
     * Called by the transactions toggle: the adapter is detached, rebuilt through fillAdapter,
     * given its touch callback again and reattached, and then the menu icons are refreshed
     * asynchronously.
     */
    override fun updateAdapter() {
        recyclerView().adapter = null
        fillAdapter(null, intent?.extras)
        setAdapterCallback()
        recyclerView().adapter = adapter()
        MenuIcons.invalidateAsync()
    }

    override fun itemMoveCallback(): ItemTouchCallback {
        return ItemTouchCallback(adapter())
    }

    /**
     * Leaves through the secured back path first, then runs the given task, if any.
     */
    override fun navigateAway(task: Runnable?) {
        onBackPressedSecured()
        task?.run()
    }

    /**
     * Adapter positions: 0 is the header and 1..maxItems() hold the first rows. Next comes a
     * "More" divider, present only when the rows exceed the cap, then the remaining rows, and last
     * the transactions toggle when showTransactionsRow is true. Example with cap 5, 8 rows and the
     * toggle: header 0, rows 1-5, divider 6, rows 7-9, toggle 10, itemCount 11.
     */
    class EditorAdapter(
        rows: ArrayList<KeyedMenuItem>,
        listener: BaseEditAdapter.AdapterHost,
        val showTransactionsRow: Boolean,
        private val transactionsToggleOn: Boolean
    ) : BaseEditAdapter<KeyedMenuItem>(rows, listener) {

        companion object {
            const val TYPE_HEADER = 1
            const val TYPE_MORE_DIVIDER = 2
            const val TYPE_TRANSACTIONS_TOGGLE = 3
            const val TYPE_ROW = 0
        }

        /**
         * The divider exists only when there are more rows than the cap.
         */
        fun hasOverFlowRow(): Boolean = rowCount() > maxItems()

        /**
         * True for rows below the divider: past the divider and, when the toggle is shown, before
         * it.
         */
        fun isRowPosition(adapterPosition: Int): Boolean {
            return hasOverFlowRow() &&
                    adapterPosition > moreRowPosition &&
                    (showTransactionsRow && adapterPosition < transactionsRowPosition || !showTransactionsRow)
        }

        /**
         * Same cap as loadAllItems uses: 6 only with HOMEPAGE and the toggle on, otherwise 5.
         */
        fun maxItems(): Int {
            return maxItemsFor(
                homepageIncluded = showTransactionsRow,
                extraSlotAvailable = transactionsToggleOn
            )
        }

        /**
         * The header takes position 0, so cap 5 puts the divider at 6; this value is computed even
         * when hasOverFlowRow is false.
         */
        val moreRowPosition get() = maxItems() + 1

        /**
         * The row index is position-1 above the divider and position-2 below it; the header,
         * divider and toggle bind null.
         */
        override fun onBindViewHolder(holder: BaseEditAdapter<ExpandableHolder>.RowViewHolder, position: Int) {
            val moreDividerPosition = moreRowPosition
            val row = when {
                // row items visible on top before "More" divider
                position in 1..maxItems() -> getRow2(position - 1)

                // other row items after "More" divider
                isRowPosition(position) -> getRow2(position - 2)
                else -> null
            }
            // Selection follows the layout: a row bound above the divider is selected and one
            // below it is not, so rebinding a dragged row changes what
            // saveAdapterStateIntoPersistence stores.
            row?.isVisibleItem = position < moreDividerPosition
            holder.bindRow(row)
        }

        /**
         * Draws a menu row, using the secondary color for text, icon and reorder handle when the
         * row is not selected.
         */
        inner class MenuRowViewHolder(view: View, listener: BaseEditAdapter.AdapterHost) : BaseEditAdapter<KeyedMenuItem>.RowViewHolder(view, listener) {
            private val titleView: TextView = view.findViewById(R.id.row_text)
            private val iconView: ImageView = view.findViewById(R.id.row_img)
            private val reorderButton: ImageView = view.findViewById(R.id.ImageButtonRearrange)
            private var primaryTextColor: Int = BaseUIUtil.getThemeColorForView(view, R.attr.primary_text)
            private var secondaryTextColor: Int = BaseUIUtil.getThemeColorForView(view, R.attr.secondary_text)

            override fun bindRow(item: KeyedMenuItem) {
                super.bindRow(item)
                titleView.text = item.title3
                iconView.setImageResource(item.getBadge()!!)
                if (item.isVisibleItem) {
                    titleView.setTextColor(primaryTextColor)
                    ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(primaryTextColor))
                    ImageViewCompat.setImageTintList(reorderButton, ColorStateList.valueOf(primaryTextColor))
                } else {
                    titleView.setTextColor(secondaryTextColor)
                    ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(secondaryTextColor))
                    ImageViewCompat.setImageTintList(reorderButton, ColorStateList.valueOf(secondaryTextColor))
                }
            }
        }

        /**
         * Holds the transactions switch. Its initial state comes from the adapter; changing it
         * saves the current rows, stores the new flag and asks the host to rebuild the adapter.
         */
        inner class ToggleViewHolder(view: View, listener: BaseEditAdapter.AdapterHost) : BaseEditAdapter<KeyedMenuItem>.RowViewHolder(view, listener) {
            init {
                val toggle = itemView.findViewById<SwitchCompat>(R.id.toggle)
                toggle.isChecked = transactionsToggleOn
                toggle.setOnCheckedChangeListener { _, isChecked ->
                    applyToggle(isChecked)
                }
            }

            fun applyToggle(transactionsOption: Boolean) {
                // Saving first puts the current order in storage before the flag changes and the
                // host rebuilds the rows.
                this@EditorAdapter.host.saveAdapter()
                UserPersistentStorage.getInstance()?.setBottomMenuHasTransactions(transactionsOption)
                this@EditorAdapter.host.updateAdapter()
            }
        }

        /**
         * The view type picks the layout; the divider and header use the plain holder, and
         * TYPE_ROW gets MenuRowViewHolder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseEditAdapter<KeyedMenuItem>.RowViewHolder {
            return when (viewType) {
                TYPE_MORE_DIVIDER -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.bottom_menu_editor_more, parent, false)
                    RowViewHolder(view, this@EditorAdapter.host)
                }
                TYPE_TRANSACTIONS_TOGGLE -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.bottom_menu_editor_transactions_toggle, parent, false)
                    ToggleViewHolder(view, this@EditorAdapter.host)
                }
                TYPE_HEADER -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.bottom_menu_editor_header, parent, false)
                    RowViewHolder(view, this@EditorAdapter.host)
                }
                else -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.bottom_menu_editor_row, parent, false)
                    MenuRowViewHolder(view, this@EditorAdapter.host)
                }
            }
        }

        override fun onRowSwiped(position: Int, holder: BaseEditAdapter<ExpandableHolder>.RowViewHolder) {
            // inactive
        }

        /**
         * Converts adapter positions to row indices by subtracting 1 above the divider (header) or
         * 2 below it (header and divider). It then moves the row by adjacent swaps, so the rows in
         * between shift by one. Example with divider 6: moving from 7 to 3 gives indices 5 and 2,
         * swaps 5-4, 4-3 and 3-2, and leaves the row at index 2.
         */
        fun moveRow(fromPosition: Int, toPosition: Int) {
            val dividerRow = moreRowPosition
            val fromNormPos = if (fromPosition < dividerRow) fromPosition - 1 else fromPosition - 2
            val toNormPos = if (toPosition < dividerRow) toPosition - 1 else toPosition - 2

            if (fromNormPos < toNormPos) {
                for (i in fromNormPos until toNormPos) {
                    Collections.swap(rows, i, i + 1)
                }
            } else {
                for (i in fromNormPos downTo toNormPos + 1) {
                    Collections.swap(rows, i, i - 1)
                }
            }
            notifyItemMoved(fromPosition, toPosition)
        }

        /**
         * When the toggle is shown, it is always the last position.
         */
        val transactionsRowPosition get() = itemCount - 1

        override fun getItemCount(): Int {
            var totalCount = rowCount() + 1  // + header
            if (hasOverFlowRow()) {
                totalCount += 1  // "More" divider
            }
            if (showTransactionsRow) {
                totalCount += 1  // transactions toggle row
            }
            return totalCount
        }

        /**
         * The header check comes first, then the divider, then the toggle; every other position is
         * a menu row.
         */
        override fun getItemViewType(position: Int) = when {
            position == 0 -> TYPE_HEADER
            hasOverFlowRow() && position == moreRowPosition -> TYPE_MORE_DIVIDER
            showTransactionsRow && position == transactionsRowPosition -> TYPE_TRANSACTIONS_TOGGLE
            else -> TYPE_ROW
        }

        /**
         * Drags that start or end on the toggle row, or past the last position, are ignored. Drops
         * onto the header or the divider are redirected to the nearest row slot. The affected
         * positions are rebound so their selection and colors follow the new side of the divider.
         */
        override fun onRowMoved(fromPosition: Int, toPosition: Int) {
            val lastPosition = if (showTransactionsRow) transactionsRowPosition else itemCount
            if (fromPosition > lastPosition - 1 || toPosition > lastPosition - 1) {
                return
            }

            val moreDividerPosition = moreRowPosition
            if (toPosition == 0) {
                // dropped onto the header: place the item at the top of the list
                moveRow(fromPosition, 1)
            } else if (toPosition == moreDividerPosition) {
                // dropped onto the "More" divider: keep the item next to it on its own side
                if (fromPosition > moreDividerPosition) {
                    // Example with divider 6: a row dragged up from 9 onto 6 lands at 7, the first
                    // slot below the divider, and stays unselected.
                    moveRow(fromPosition, moreDividerPosition + 1)
                    notifyItemChanged(moreDividerPosition + 1)
                } else if (fromPosition < moreDividerPosition) {
                    moveRow(fromPosition, moreDividerPosition - 1)
                    notifyItemChanged(moreDividerPosition - 1)
                }
            } else {
                // just regular reordering
                moveRow(fromPosition, toPosition)
                notifyItemChanged(toPosition)
            }
            // The origin is rebound too, since another row now sits there and may be on the other
            // side of the divider.
            notifyItemChanged(fromPosition)
        }
    }
}
