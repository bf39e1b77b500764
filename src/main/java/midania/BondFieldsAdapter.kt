/*
 * Shows bond data fields in a RecyclerView, with an optional show-more/less button row.
 * setBondFields stores the full list, adding a field-less wrapper at the end when show-more is
 * enabled. updateFromRecord then filters that list into the visible list, and only the visible
 * list drives the item count, view types and binding. Until updateFromRecord has run, the adapter
 * reports no rows. Tapping the button only calls the caller's listener, so the caller must then
 * call setBondFields again with its new field list and expanded flag.
 */
package midania

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import app.resources.AndroidResources
import utils.CommonUtils2
import atws.activity.contractdetails.BondDataField
import atws.app.R
import control.Record
import utils.inflate2

internal class BondFieldsAdapter(
        private val showMoreEnabled: Boolean,
        @param:LayoutRes private val labelLayoutResId: Int,
        private val expandListener: () -> Unit
) : RecyclerView.Adapter<BondFieldsAdapter.BondFieldBaseViewHolder>() {
    /**
     * The full row list in display order, including the trailing show-more placeholder when it is
     * enabled.
     */
    val bondFieldWrappers: MutableList<BondFieldWrapper> = ArrayList()
    /**
     * The rows actually displayed, rebuilt from bondFieldWrappers on each updateFromRecord.
     */
    val visibleBondFieldWrappers: MutableList<BondFieldWrapper> = ArrayList()
    private var record: Record? = null
    /**
     * This flag is passed to every bind; only the show-more row uses it, to pick its label.
     */
    private var expanded: Boolean = true
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BondFieldBaseViewHolder {
        return when (viewType) {
            TYPE_BOND_FIELD -> BondFieldValueViewHolder(parent, labelLayoutResId)
            TYPE_SHOW_MORE -> ShowMoreViewHolder(parent, this)
            else -> throw IllegalArgumentException("View type $viewType is not supported.")
        }
    }

    override fun onBindViewHolder(holder: BondFieldBaseViewHolder, position: Int) {
        holder.bind(visibleBondFieldWrappers[position], record, expanded)
    }

    private fun invokeExpandListener() {
        expandListener.invoke()
    }

    /**
     * The visible list is not rebuilt here, so new fields appear only after the next
     * updateFromRecord call.
     */
    fun setBondFields(bondFields: List<BondDataField>, expanded: Boolean) {
        this.expanded = expanded
        bondFieldWrappers.clear()
        bondFieldWrappers.addAll(bondFields.map { BondFieldWrapper(bondField = it) })
        if (showMoreEnabled) {
            // A wrapper with a null field stands for the show-more row and is always placed last.
            bondFieldWrappers.add(BondFieldWrapper())
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = visibleBondFieldWrappers.size

    /**
     * The view type depends only on whether the wrapper has a field, which is also why the value
     * holder can safely assert bondField non-null.
     */
    override fun getItemViewType(position: Int): Int =
            when {
                visibleBondFieldWrappers[position].bondField != null -> TYPE_BOND_FIELD
                else -> TYPE_SHOW_MORE
            }

    fun updateFromRecord(record: Record) {
        this.record = record
        visibleBondFieldWrappers.clear()
        // The show-more row is always kept; a field wrapper is kept only when CommonUtils2.isNotEmpty
        // holds for its value for this record.
        for (bondFieldWrapper in bondFieldWrappers) {
            if (bondFieldWrapper.bondField == null) {
                visibleBondFieldWrappers.add(bondFieldWrapper)
            } else if (CommonUtils2.isNotEmpty(bondFieldWrapper.bondField.value(record))) {
                visibleBondFieldWrappers.add(bondFieldWrapper)
            }
        }
        notifyDataSetChanged()
    }

    class BondFieldWrapper internal constructor(val bondField: BondDataField? = null)
    abstract class BondFieldBaseViewHolder internal constructor(rootView: View) : RecyclerView.ViewHolder(rootView) {
        abstract fun bind(bondFieldWrapper: BondFieldWrapper, record: Record?, expanded: Boolean)
    }

    // A view holder for show more/less button.
    private class ShowMoreViewHolder internal constructor(parent: ViewGroup, adapter: BondFieldsAdapter) : BondFieldBaseViewHolder(parent.inflate2(R.layout.contract_details_4_bond_show_more)) {
        private val showMoreButton: Button = itemView.findViewById(R.id.show_more)
        override fun bind(bondField: BondFieldWrapper, record: Record?, expanded: Boolean) {
            // When expanded is true the label reads SHOW_MORE, and when it is false it reads
            // SHOW_LESS.
            showMoreButton.setText(if (expanded) R.string.SHOW_MORE else R.string.SHOW_LESS)
        }

        init {
            // The click goes through the adapter's private method to reach the listener given to
            // the adapter's constructor.
            showMoreButton.setOnClickListener { adapter.invokeExpandListener() }
        }
    }

    private class BondFieldValueViewHolder internal constructor(parent: ViewGroup, @LayoutRes labelLayoutResId: Int) : BondFieldBaseViewHolder(parent.inflate2(labelLayoutResId)) {
        val labelView: TextView
        private val valueView: TextView
        override fun bind(bondFieldWrapper: BondFieldWrapper, record: Record?, expanded: Boolean) {
            // "-" is shown when no record has arrived yet or when the field's value for this
            // record is null.
            var text = "-"
            if (record != null) {
                val value = bondFieldWrapper.bondField!!.value(record)
                if (value != null) {
                    text = value
                }
            }
            valueView.text = text
            labelView.text = AndroidResources.getString(bondFieldWrapper.bondField!!.labelResourceId())
        }

        init {
            labelView = itemView.findViewById(R.id.bond_field_label)
            valueView = itemView.findViewById(R.id.bond_field_value)
        }
    }

    companion object {
        private const val TYPE_BOND_FIELD = 0
        private const val TYPE_SHOW_MORE = 1
    }
}
