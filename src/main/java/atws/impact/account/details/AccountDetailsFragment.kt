/*
 * Shows account details as a flat RecyclerView list built from a Sections model. The list is a top
 * header, then for each section a section header, its visible data rows, and a ShowMoreItem if the
 * section has hidden entries. updateModel rebuilds the whole list and keeps the model.
 * toggleHiddenEntries then splices that section's hidden rows into or out of the adapter's list.
 * Both act only through the adapter set up in onViewCreatedGuarded.
 */
package atws.impact.account.details

import impact.accountdetails.AccountDetailsAdapter
import impact.accountdetails.AccountDetailsSubscription
import impact.accountdetails.Sections
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseActivity
import atws.activity.base.SharedBaseFragment
import atws.app.R
import atws.shared.activity.base.ActivityStateMask
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.BaseUIUtil
import java.util.LinkedList

class AccountDetailsFragment: SharedBaseFragment<AccountDetailsSubscription>() {

    private var m_recyclerView: RecyclerView? = null
    /**
     * Holds the last model given to updateModel. toggleHiddenEntries reads hidden entries from it
     * by section index.
     */
    private var m_model: Sections? = null

    /**
     * Returns null until the view has been created, so calls made before that do nothing.
     */
    private fun getAdapter() = m_recyclerView?.adapter as AccountDetailsAdapter?

    override fun activityStateMask(): ActivityStateMask? {
        return when(activity) {
            is BaseActivity<*> -> (activity as BaseActivity<*>).states()
            else -> null
        }
    }

    override fun notifyRootContainerIfNeeded() {}

    fun onAccountChanged() {
        // Refreshes only the top header row. Section rows change only on the next updateModel.
        getAdapter()?.notifyFirstHeaderChanged()
    }

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ): AccountDetailsSubscription = AccountDetailsSubscription(key)

    override fun loggerName() = "AccountDetailsFragment"

    override fun activitySupportsWideScreen(): Boolean = true

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.impact_account_details, container, false)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        m_recyclerView = view.findViewById(R.id.recycler)
        m_recyclerView?.layoutManager = LinearLayoutManager(context)
        // Starts with just the header row, so something shows before a model arrives. A model the
        // subscription already holds replaces it at once.
        val items = LinkedList<AccountDetailsItem>().apply {
            add(AccountDetailsItem.HeaderItem())
        }
        m_recyclerView?.adapter = AccountDetailsAdapter(this@AccountDetailsFragment, items)
        getOrCreateSubscription().model?.let { updateModel(it) }
        BaseUIUtil.updateVisibilityText(view.findViewById<TextView>(R.id.watermark_text))
    }

    /**
     * When expanding, groupPosition is the adapter index where the hidden rows go. When
     * collapsing, it is the index just past them. Example: collapsing 3 hidden rows with
     * groupPosition 10 removes indices 7 to 9. Expanded rows are never marked lastInGroup.
     */
    fun toggleHiddenEntries(expand: Boolean, groupIndex: Int, groupPosition: Int) {
        val entries: ArrayList<AccountDetailsItem.DataRowItem>? = if (expand) {
            val list = m_model?.sections?.get(groupIndex)?.hiddenEntries?.map {
                AccountDetailsItem.DataRowItem(it.name, it.value, it.styles, it.baseCurrency, it.complianceAnnotate, false)
            }
            ArrayList(list as Collection<AccountDetailsItem.DataRowItem>)
        } else {
            null
        }

        val hiddenCount = if (!expand) m_model?.sections?.get(groupIndex)?.hiddenEntries?.size else null

        if (entries != null) {
            getAdapter()?.let {
                it.items.addAll(groupPosition, entries)
                it.notifyItemRangeInserted(groupPosition, entries.size)
            }
        } else if (hiddenCount != null && hiddenCount > 0) {
            getAdapter()?.let {
                // Clearing the subList view removes that range from the adapter's backing list.
                it.items.subList(groupPosition - hiddenCount, groupPosition).clear()
                it.notifyItemRangeRemoved(groupPosition - hiddenCount, hiddenCount)
            }
        }
    }

    fun updateModel(model: Sections?) {
        if (model == null) return

        m_model = model

        val items = LinkedList<AccountDetailsItem>().apply {
            add(AccountDetailsItem.HeaderItem())
            // For a section with 3 visible entries and no hidden ones, index 2 is marked last. If
            // the section has hidden entries, no visible row is marked, and a ShowMoreItem
            // carrying section index i ends the group.
            model.sections.forEachIndexed { i, section ->
                add(AccountDetailsItem.SectionHeaderItem(section.name))
                val hasHidden = section.hiddenEntries.isNotEmpty()
                addAll(section.entries.mapIndexed { idx, e ->
                    AccountDetailsItem.DataRowItem(e.name, e.value, e.styles, e.baseCurrency, e.complianceAnnotate,
                        !hasHidden && idx == (section.entries.size-1))
                })
                if (hasHidden) {
                    add(AccountDetailsItem.ShowMoreItem(i))
                }
            }
        }

        // Replaces the adapter's list outright and redraws everything, which drops any hidden rows
        // that were expanded.
        getAdapter()?.items = items
        getAdapter()?.notifyDataSetChanged()
    }
}
