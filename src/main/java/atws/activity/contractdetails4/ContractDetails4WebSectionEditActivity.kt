/*
 * Activity that lets the user reorder and check the sections of one contract details section
 * group, named by the sectionId intent extra. fillAdapter builds rows either from loadAllItems or
 * from a restored tag order with per-row flags. SectionEditAdapter shows each row with a checkbox
 * when the row is selectable. On save, the keys of rows whose isVisible is false are stored comma
 * separated under that section id, and a SECTIONS_EDITOR_CLOSED broadcast carrying the id is sent
 * before the activity finishes.
 */
package atws.activity.contractdetails4

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import atws.activity.quotes.edit.BaseEditAdapter
import atws.activity.quotes.edit.BasePageEditActivity2
import atws.activity.quotes.edit.ItemTouchCallback
import atws.app.R
import atws.shared.activity.configmenu.ConfigMenuHost
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.table.ExpandableHolder
import control.AllowedFeatures
import debug.ping.NavigationListener

class ContractDetails4WebSectionEditActivity : BasePageEditActivity2<TaggedItem>(), NavigationListener,
    ConfigMenuHost {
    private var m_adapter: SectionEditAdapter? = null
    private var m_sectionId: String? = null

    override fun notifyActivity() {
        // changes are broadcast in onSaveAndExit
    }

    override fun adapter(): BaseEditAdapter<TaggedItem>? = m_adapter

    /**
     * The title resource comes from the launching intent, and is 0 when the extra is absent.
     */
    override fun titleResId(): Int = intent.getIntExtra("atws.activity.title", 0)

    override fun contentRes(): Int = R.layout.quote_page_edit

    override fun customTitleLayoutId(): Int = R.layout.window_title_nofyi_back

    override fun configItemsPresent(): Boolean = AllowedFeatures.isNotWhiteLabelOrCesRating()

    override fun dismissPageConfigurationDialog() {
        super<BasePageEditActivity2>.dismissPageConfigurationDialog()
    }

    override fun fillAdapter(state: Bundle?, selectedRow: String?, charCodes: Array<out String>?, ints: BooleanArray?) {
        // Read first, since both branches below load sections for this id.
        m_sectionId = intent.getStringExtra("atws.contractdetails4.sectionId")

        val allItems: MutableList<TaggedItem> = mutableListOf()

        if (charCodes == null) {
            val dataSources = loadAllItems()

            val orderAsSet: MutableList<String> = mutableListOf()
            for ((key, value) in dataSources) {
                allItems.add(makeRow(key, value))
                orderAsSet.add(key.tag)
            }
            originalOrder(orderAsSet.toTypedArray())
        } else {
            val allSections = loadTabWidgets(m_sectionId)
            val predefinedSectionsMap: MutableMap<String, WebAppSection> = mutableMapOf()
            for (sec in allSections) predefinedSectionsMap.put(sec.tag, sec)

            // Each restored tag must exist among the loaded sections, and ints must be non-null
            // with an entry for every tag; otherwise the !! operators throw.
            for (code in charCodes.indices) {
                val taggedItem = predefinedSectionsMap[charCodes[code]]!!
                val isVisible = ints!![code]
                allItems.add(makeRow(taggedItem, !isVisible))
            }
        }

        this.m_adapter = SectionEditAdapter(allItems as ArrayList<TaggedItem>, this)
    }

    override fun itemMoveCallback(): ItemTouchCallback = ItemTouchCallback(adapter())

    override fun loggerName(): String = "ContractDetails4WebSectionEditActivity"

    override fun onSaveAndExit(data: Intent?) {
        val tabsToSave = StringBuilder()
        for (y in this.m_adapter!!.rows) {
            // Each kept key gets a comma after it; for example, keys a and c build "a,c," and the
            // trailing comma is cut below. With no such rows an empty string is saved.
            if (!y.isVisible) {
                tabsToSave.append(y.key).append(",")
            }
        }
        if (tabsToSave.isNotEmpty()) {
            tabsToSave.setLength(tabsToSave.length - 1)
        }

        // Storage is keyed by the section id, so each group keeps its own list; nothing is stored
        // when no storage instance exists.
        UserPersistentStorage.getInstance()?.saveContractDetails4Sections(m_sectionId, tabsToSave.toString())

        val lbm = LocalBroadcastManager.getInstance(this)
        val intent = Intent("SECTIONS_EDITOR_CLOSED").apply {
            this.putExtra("atws.contractdetails4.sectionId", m_sectionId)
        }
        lbm.sendBroadcast(intent)

        finish()
    }

    override fun navigateAway(runnable: Runnable?) {
        runnable?.run()
    }

    override fun isChanged(): Boolean = true

    override fun needSaveConfirmation(): Boolean = false

    override fun supportsTheming(): Boolean = true

    /**
     * Returns the saved sections first, in the user's saved order and paired with true, skipping
     * saved tags that have no matching section. Every remaining section follows in loadTabWidgets
     * order, paired with false. For example, sections x, y and z with saved tags z and q give
     * (z,true), (x,false), (y,false).
     */
    fun loadAllItems(): List<Pair<WebAppSection, Boolean>> {
        val allSections: List<WebAppSection> = loadTabWidgets(m_sectionId)
        // fill internal map of widgets
        val predefinedSectionsMap: MutableMap<String, WebAppSection> = mutableMapOf()
        for (sec in allSections) predefinedSectionsMap.put(sec.tag, sec)

        val savedTabs = getUserSections(m_sectionId)

        val items2: MutableList<Pair<WebAppSection, Boolean>> = mutableListOf()

        for (item in savedTabs) {
            if (predefinedSectionsMap.containsKey(item)) {
                items2.add(Pair(predefinedSectionsMap[item]!!, true))
            }
        }

        for (sect in allSections) {
            if (!savedTabs.contains(sect.tag)) {
                items2.add(Pair(sect, false))
            }
        }

        return items2
    }

    private fun makeRow(desc: WebAppSection, visible: Boolean): TaggedItem {
        return TaggedItem(desc.name, desc.tag, visible)
    }

    class SectionEditAdapter(listRows: ArrayList<TaggedItem>, listener: BaseEditAdapter.AdapterHost) :
        BaseEditAdapter<TaggedItem>(listRows, listener) {

        override fun onBindViewHolder(holder: BaseEditAdapter<ExpandableHolder?>.RowViewHolder, position: Int) {
            holder.bindRow(getRow2(position))
        }

        override fun onCreateViewHolder(parent: ViewGroup, groupId: Int): RowViewHolder {
            val inflate = (LayoutInflater.from(parent.context).inflate(R.layout.column_editor_row, parent, false))
            return CheckRowViewHolder(inflate, host)
        }

        override fun onRowChecked(position: Int, holder: BaseEditAdapter<ExpandableHolder?>.RowViewHolder?) {
            // not need
        }

        inner class CheckRowViewHolder(v: View, host: AdapterHost) : RowViewHolder(v, host) {
            private val label: TextView = v.findViewById(R.id.row_text)
            private val checkBox: CheckBox = v.findViewById(R.id.check_id)

            override fun bindRow(row: TaggedItem) {
                super.bindRow(row)
                label.text = row.getsTitle()
                // The checkbox shows the inverse of isVisible and is set only for selectable rows;
                // for other rows it is hidden.
                if (row.isSelectable) {
                    checkBox.isChecked = !row.isVisible
                }
                checkBox.visibility = if (row.isSelectable) View.VISIBLE else View.GONE
            }

            override fun toggleSelection(row: TaggedItem) {
                super.toggleSelection(row)
                // The checkbox is flipped directly after the base toggle rather than rebound from
                // the row.
                checkBox.isChecked = !checkBox.isChecked
            }
        }
    }
}
