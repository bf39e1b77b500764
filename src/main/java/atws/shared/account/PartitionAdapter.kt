/*
 * Lists partition account names in a RecyclerView with a single selection marked by a check icon.
 * setPartitions replaces the whole list and refreshes it. selectPartition maps an outside value
 * onto the stored entry that matches it. Each row click goes through SelectableAdapter's internal
 * handling and then redraws every row so the check moves to the new selection.
 */
package atws.shared.account

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import atws.shared.ui.SelectableAdapter
import app.ids.LayoutIds2
import app.ids.ViewIds
import app.text.CommonUtils2

class PartitionAdapter (context: Context?) : SelectableAdapter<PartitionAdapter.PartitionViewHolder, PartitionDataHolder>(1, 1, true) {
    private val inflater: LayoutInflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private var partitions: List<PartitionDataHolder> = ArrayList()
    fun setPartitions(partitions: List<PartitionDataHolder>) {
        // The list is kept by reference, not copied, so later changes to it show only after
        // another refresh.
        this.partitions = partitions
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return partitions.size
    }

    override fun getItem(position: Int): PartitionDataHolder {
        return partitions[position]
    }

    override fun indexOfItem(item: PartitionDataHolder): Int {
        return partitions.indexOf(item)
    }

    /**
     * Selects the first stored entry that CommonUtils2.equalObjects matches; when nothing matches,
     * setSelectedItem is not called and the current selection stays.
     */
    fun selectPartition(selectedItem: PartitionDataHolder?) {
        for (partition in partitions) {
            if (CommonUtils2.equalObjects(partition, selectedItem)) {
                setSelectedItem(partition)
                break
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PartitionViewHolder {
        val content = inflater.inflate(LayoutIds2.partitionItem, parent, false)
        return PartitionViewHolder(content, this)
    }

    override fun onBindViewHolder(holder: PartitionViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val item = getItem(position)
        // The checked state is recomputed on every bind by comparing this row's item with
        // selectedItem.
        holder.bind(item, CommonUtils2.equalObjects(selectedItem, item))
    }

    class PartitionViewHolder(private val content: View, selectableAdapter: SelectableAdapter<*, *>?) :
        SelectableAdapter.SelectableViewHolder(content, selectableAdapter) {
        private val primaryText: TextView = content.findViewById(ViewIds.primaryText)
        private val checkIcon: ImageView = content.findViewById(ViewIds.selectedPartitionCheck)
        private val secondaryText: TextView = content.findViewById(ViewIds.secondaryText)
        fun bind(data: PartitionDataHolder, selected: Boolean) {
            primaryText.text = data.accountName
            content.isSelected = selected
            checkIcon.visibility = if (selected) View.VISIBLE else View.GONE
        }

        companion object {
            /**
             * The full refresh rebinds all rows, which clears the check on the old row as well as
             * setting it on the new one.
             */
            private fun handleItemClick(holder: PartitionViewHolder, selectableAdapter: SelectableAdapter<*, *>?, v: View?) {
                holder.onItemClickedInternal()
                selectableAdapter?.notifyDataSetChanged()
            }
        }

        init {
            // Only the primary text is used, so the secondary line is hidden on every row.
            secondaryText.visibility = View.GONE
            content.setOnClickListener { v ->  handleItemClick(this, selectableAdapter, v ) }
        }

    }
}
