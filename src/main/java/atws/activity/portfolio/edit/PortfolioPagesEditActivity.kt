/*
 * Lets the user reorder portfolio pages and choose which ones are shown, then saves the result.
 * fillAdapter builds the row list and hands it to PortfolioPagesAdapter. On first open the rows
 * come from PortfolioPages.itemsForManageTabs(), and that order is recorded. When restoring, the
 * rows come from the given tab names and flags. The adapter's view holders show a checkbox only
 * for pages whose visibility can change, and they refuse to drag pages whose position is fixed.
 * onSaveAndExit turns the rows into symbol/visible pairs and appends stored pages that have no
 * row. It writes to UserPersistentStorage and broadcasts EDITOR_CLOSED only when that list differs
 * from what is stored.
 */
package atws.activity.portfolio.edit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.portfolio.pages.PortfolioPageItem
import atws.activity.portfolio.PortfolioPages
import atws.activity.quotes.edit.BaseEditAdapter
import atws.activity.quotes.edit.BasePageEditActivity2
import atws.activity.quotes.edit.ItemTouchCallback
import atws.app.R
import atws.shared.activity.configmenu.ConfigMenuHost
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.table.ExpandableHolder
import control.AllowedFeatures
import debug.ping.NavigationListener
import utils.CommonUtils2
import java.util.stream.Collectors

/**
 * Implements reorder and hide\show of portfolio pages.
 * After save it sends broadcast if new settings differs from previous.
 */
internal class PortfolioPagesEditActivity : BasePageEditActivity2<PortfolioPageItem>(), NavigationListener, ConfigMenuHost {
    /**
     * Stays null until fillAdapter runs; onSaveAndExit checks for null before saving anything.
     */
    private var m_adapter: PortfolioPagesAdapter? = null

    override fun contentRes() = R.layout.quote_page_edit

    override fun supportsTheming(): Boolean {
        return true
    }

    override fun loggerName() = "PortfolioPagesEditActivity"

    override fun notifyActivity() {
    }

    override fun navigateAway(onNavigateAwayRunnable: Runnable?) {
        onNavigateAwayRunnable?.run()
    }

    override fun configItemsPresent() = AllowedFeatures.isNotWhiteLabelOrCesRating()

    override fun dismissPageConfigurationDialog() {
        super<BasePageEditActivity2>.dismissPageConfigurationDialog()
    }

    override fun customTitleLayoutId() = R.layout.window_title_nofyi_back

    override fun titleResId() = R.string.MANAGE_TABS

    /**
     * Saving is never held back by a change check or a confirmation prompt, because onSaveAndExit
     * itself compares against storage before writing.
     */
    override fun isChanged() = true

    override fun needSaveConfirmation() = false

    override fun adapter() = m_adapter

    override fun fillAdapter(extras: Bundle?, defaultTabOrder: String?, tabNames: Array<String>?, tabsHiddenStatus: BooleanArray?) {
        val dataList: ArrayList<PortfolioPageItem> = ArrayList()
        val pagesSymbols = ArrayList<String>()
        if (tabNames == null) { //initial
            PortfolioPages.itemsForManageTabs().map { PortfolioPageItem(it.first, it.second) }.forEach {
                dataList.add(it)
                pagesSymbols.add(it.key) //need in order to preserve original order of elements.
            }

            // Records the symbol order as first built, before the user moves anything.
            originalOrder(pagesSymbols.toTypedArray())
        } else { // restoring
            tabNames.forEachIndexed { index, key ->
                val page = PortfolioPages.bySymbol(key)
                if (page != null) {
                    // Whenever tabNames is given, tabsHiddenStatus must be non-null and at least
                    // as long, or this throws. The index comes from tabNames, so skipping a symbol
                    // that bySymbol cannot resolve does not shift the flags of later names.
                    val hidden = !tabsHiddenStatus!![index]
                    dataList.add(PortfolioPageItem(page, hidden))
                }
            }
        }
        // Replaces any earlier adapter, so a restore rebuilds the rows from scratch.
        m_adapter = PortfolioPagesAdapter(dataList, this)
    }

    /**
     * Uses whatever m_adapter holds at the time of the call.
     */
    override fun itemMoveCallback() = ItemTouchCallback(adapter())

    override fun onSaveAndExit(iToHome: Intent?) {
        val adapter = m_adapter
        if (adapter == null) {
            logger().err(".onSaveAndExit values were not saved. Adapter is not initialized")
            finish()
            return
        }

        val appSettings = UserPersistentStorage.getInstance()
        if (appSettings == null) {
            logger().err(".onSaveAndExit values were not saved. Storage is not initialized")
            finish()
            return
        }

        // Each row becomes (symbol, visible), with visible as the inverse of collapsed; the
        // checkbox shows the same inversion.
        val dataFromAdapter: List<Pair<String, Boolean>> = adapter.rows.stream().map { Pair(it.key, !it.collapsed) }.collect(Collectors.toList())
        val savedValues: List<Pair<PortfolioPages, Boolean>> = PortfolioPages.userOrderedPages().collect(Collectors.toList())

        // Only logs; the save goes on with whatever pages storage holds.
        if (savedValues.size != PortfolioPages.values().size) {
            CommonUtils2.logErrorMessage("Not all portfolio pages are in storage. Should reinstall or clear shared prefs.")
        }

        //check if there items that are not in the adapter, but in saved values (i.e. storage).
        val pagesFromAdapterocId = dataFromAdapter.map { it.first }.toSet()
        // Stored pages with no adapter row keep their stored flag and are appended after the
        // edited rows, so a save never drops them from storage.
        val missingPages = savedValues.filter { !pagesFromAdapterocId.contains(it.first.symbol()) }

        val newValuesToSave: MutableList<Pair<String, Boolean>> = ArrayList()
        newValuesToSave.addAll(dataFromAdapter)
        val missingPageSymbolsToHidden = missingPages.map { Pair(it.first.symbol(), it.second) }
        newValuesToSave.addAll(missingPageSymbolsToHidden)

        // The comparison is element by element, order included. For example, swapping two rows
        // makes the lists differ, so storage is rewritten and EDITOR_CLOSED is sent. An unchanged
        // list writes and sends nothing.
        if (appSettings.pairStream.collect(Collectors.toList()) != newValuesToSave) {
            appSettings.setPairStream(newValuesToSave.stream())
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(EDITOR_CLOSED))
        }

        // Reached whether or not anything was written, so leaving the editor does not depend on a
        // change.
        finish()
    }

    internal class PortfolioPagesAdapter(rows: ArrayList<PortfolioPageItem>, listener: BaseEditAdapter.AdapterHost) : BaseEditAdapter<PortfolioPageItem>(rows, listener) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.column_editor_row, parent, false)
            return PortfolioPageViewHolder(view, host)
        }

        override fun onBindViewHolder(holder: BaseEditAdapter<ExpandableHolder>.RowViewHolder, position: Int) {
            holder.bindRow(getRow2(position))
        }

        override fun onRowSwiped(pos: Int, viewHolder: BaseEditAdapter<ExpandableHolder>.RowViewHolder) {
            //no-op
        }

        /**
         * Only the target is adjusted. For example, dragging the row at index 3 to the top places
         * it at index 1.
         */
        override fun onRowMoved(fromPosition: Int, toPosition: Int) {
            //first tab stays at the 1st position, so a row moved to position 0 goes to position 1.
            val toPositionAccountForSummaryPageAtStart = if (toPosition == 0) 1 else toPosition
            super.onRowMoved(fromPosition, toPositionAccountForSummaryPageAtStart)
        }

        inner class PortfolioPageViewHolder(view: View, listener: BaseEditAdapter.AdapterHost) : RowViewHolder(view, listener) {
            private val text: TextView
            private val checkBox: CheckBox


            init {
                text = view.findViewById(R.id.row_text)
                checkBox = view.findViewById(R.id.check_id)
            }

            override fun bindRow(rowItem: PortfolioPageItem) {
                super.bindRow(rowItem)
                text.setText(rowItem.title)
                if (rowItem.canChangeVisibility()) { //checkbox present only for hideable pages
                    //inverse value (checkbox shows if tab is NOT hidden)
                    checkBox.isChecked = !rowItem.collapsed
                }
                // For pages that cannot be hidden, the checked state is left as it was. The box is
                // made INVISIBLE rather than GONE, so it still keeps its space in the row.
                checkBox.visibility = if (rowItem.canChangeVisibility()) View.VISIBLE else View.INVISIBLE
            }

            override fun toggleSelection(rowItem: PortfolioPageItem) {
                super.toggleSelection(rowItem)
                //toggles checkbox
                checkBox.isChecked = !checkBox.isChecked
            }

            override fun isDraggable(rowItem: PortfolioPageItem?): Boolean {
                // Pages that cannot change position are never draggable; every other case, null
                // included, is left to the base class.
                if (rowItem != null && !rowItem.canChangePosition()) return false
                return super.isDraggable(rowItem)
            }
        }
    }

    internal companion object {
        /**
         * Action of the local broadcast that onSaveAndExit sends only when the stored page list
         * changed.
         */
        const val EDITOR_CLOSED = "PortfolioPagesEditorClosed"

        @JvmStatic
        fun createStartIntent(ctx: Context): Intent {
            return Intent(ctx, PortfolioPagesEditActivity::class.java)
        }
    }
}
