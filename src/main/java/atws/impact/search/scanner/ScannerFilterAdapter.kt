/*
 * A RecyclerView adapter that shows each scanner filter as a row with a label, an info indicator
 * and a group of option chips, and tracks which options are selected. Selection lives in each
 * FilterRow, in a SparseBooleanArray keyed by view ids generated for every OptionItem, and each
 * chip's id is set to its option's view id. When a user checks a chip, FilterCheckListener passes
 * the holder position and chip id through checkOption to setOptionChecked and the row's
 * setChecked. It then rebinds the row's chips so they match the model. setFilters replaces every
 * row, and getSelectedIds/getSelectedOptions read the selection back across all rows.
 */
package atws.impact.search.scanner

import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.impact.search.scanner.ScannerFiltersSubscription.ScannerFilter
import atws.impact.search.scanner.ScannerFiltersSubscription.ScannerFilterOption
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

class ScannerFilterAdapter : RecyclerView.Adapter<ScannerFilterAdapter.FilterViewHolder>() {
    companion object {
        /**
         * Routes a chip change to the private setOptionChecked; a NO_POSITION filterPosition is
         * ignored there.
         */
        fun checkOption(adapter: ScannerFilterAdapter, filterPosition: Int, optionViewId: Int, isChecked: Boolean) {
            adapter.setOptionChecked(filterPosition, optionViewId, isChecked)
        }
    }

    /**
     * Created from the first parent's context and then reused for every holder this adapter
     * creates.
     */
    private lateinit var inflater: LayoutInflater
    /**
     * One FilterRow per filter, replaced as a whole by setFilters; while empty the list shows no
     * rows.
     */
    private var filterItems: Array<FilterRow> = emptyArray()

    /**
     * Flattens the selection in row order, then option order: rows A {x} and B {y, z} give [x, y,
     * z]; with nothing selected the list is empty.
     */
    fun getSelectedIds() = mutableListOf<String>().also { allSelected ->
        filterItems.forEach { filter -> allSelected.addAll(filter.getSelectedIds()) }
    }

    /**
     * Same order as getSelectedIds, but returns the option objects instead of their ids.
     */
    fun getSelectedOptions() = arrayListOf<ScannerFilterOption>().also { allSelected ->
        filterItems.forEach { filter -> allSelected.addAll(filter.getSelectedOptions()) }
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) = holder.bind(filterItems[position])

    private fun setOptionChecked(filterPosition: Int, optionViewId: Int, isChecked: Boolean) {
        // bindingAdapterPosition is NO_POSITION when the holder is not tied to adapter data;
        // indexing with it would fail, so the change is dropped.
        if (filterPosition != RecyclerView.NO_POSITION) {
            filterItems[filterPosition].setChecked(optionViewId, isChecked)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        if (!::inflater.isInitialized) {
            inflater = LayoutInflater.from(parent.context)
        }
        return FilterViewHolder(this, parent, inflater)
    }

    fun setFilters(filters: Array<ScannerFilter>, selectedOptions: List<String>?) {
        // Each row matches the given ids against its own options and ignores ids that no option
        // has; the new OptionItems get new view ids, so earlier chip state is not carried over.
        filterItems = Array(filters.size) { i -> FilterRow(filters.get(i), selectedOptions) }
        notifyDataSetChanged()
    }

    override fun getItemCount() = filterItems.size

    /**
     * Internal class which binds and manages single ScannerFilter item in the RecyclerView
     * backed by the ScannerFilterAdapter.
     */
    class FilterViewHolder(
            private val adapter: ScannerFilterAdapter,
            parent: ViewGroup, private val inflater: LayoutInflater
    ) : RecyclerView.ViewHolder(inflater.inflate(R.layout.scanner_filters_rv_filter, parent, false)) {

        companion object {
            fun getFilter(holder: FilterViewHolder) = holder.filter
            fun rebindOptions(holder: FilterViewHolder, row: FilterRow) = holder.bindOptions(row)
        }

        /**
         * Row currently bound; null until the first bind, which the listener checks before
         * rebinding.
         */
        private var filter: FilterRow? = null
        private val labelView: TextView = itemView.findViewById(R.id.labelTextView)
        private val infoView: View = itemView.findViewById(R.id.infoView)
        private val optionGroup: ChipGroup = itemView.findViewById(R.id.optionChipGroup)
        /**
         * One listener per holder, shared by all of its chips.
         */
        private val checkListener = FilterCheckListener(adapter, this)

        fun bind(filter: FilterRow) = filter.let { row ->
            this@FilterViewHolder.filter = row
            labelView.text = row.getName()
            infoView.visibility = if (row.getFaqTag() != null) View.VISIBLE else View.GONE

            // Setting chip state below fires the listener, so it is muted until bindOptions
            // finishes.
            checkListener.suppressed = true // Chip changes made while binding are not reported to the adapter.
            optionGroup.isSingleSelection = row.isSingleSelection()
            optionGroup.apply {
                val requiredChips = row.getOptionItems().size
                // Reconciles the chip count with the option count: 5 chips and 3 options removes
                // the last 2; 2 chips and 4 options inflates 2 more into the group. Reused chips
                // are then overwritten by bindOptions.
                val childDiff = childCount - requiredChips
                if (childDiff > 0) removeViews(requiredChips, childDiff)
                else if (childDiff < 0) { repeat(-childDiff) { inflater.inflate(R.layout.scanner_filters_option, this, true) } }
            }
            bindOptions(row)
            checkListener.suppressed = false
        }

        private fun bindOptions(row: FilterRow) {
            row.getOptionItems().forEachIndexed { i, option ->
                (optionGroup.getChildAt(i) as Chip).apply {
                    setOnCheckedChangeListener(checkListener)
                    // The chip id becomes the option's view id, which the listener sends back as
                    // button.id to find the option in the row.
                    id = option.getViewId()
                    text = option.getName()
                    // Assigning isChecked fires the listener, so callers mute it first.
                    isChecked = row.isChecked(option.getViewId())
                    contentDescription = "${row.getName()} $text"
                }
            }
        }

        /**
         * This listener attaches to the option Chips.
         */
        class FilterCheckListener(
                private val adapter: ScannerFilterAdapter,
                private val holder: FilterViewHolder
        ) : CompoundButton.OnCheckedChangeListener {
            /**
             * True while state is set in code, so those changes are not treated as user input.
             */
            var suppressed = false

            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                if (!suppressed) {
                    ScannerFilterAdapter.checkOption(adapter, holder.bindingAdapterPosition, button!!.id, isChecked)
                    getFilter(holder)?.let { filter ->
                        // Re-bind all option chips so they reflect the updated selection state.
                        suppressed = true
                        // In single selection, setChecked clears other options in the model;
                        // rebinding with the listener muted brings every chip in line with it.
                        rebindOptions(holder, filter)
                        suppressed = false
                    }
                }
            }
        }
    }

    /**
     * Internal class which aggregates the ScannerFilter and determines how
     * it is represented in the UI including the View IDs of all the Views.
     */
    class FilterRow(private val filter: ScannerFilter, initilaSelectedIds: List<String>?) {
        /**
         * Wraps each filter option in order, giving each its own generated view id.
         */
        private val options: Array<OptionItem> = Array(filter.getOptions().size) { i -> OptionItem(filter.getOptions()[i]) }
        /**
         * Keyed by option view id; a missing key reads as false.
         */
        private val selectedIds = SparseBooleanArray()

        init {
            // With null or empty initial ids, the row starts with nothing selected.
            if (initilaSelectedIds?.isNotEmpty() == true) {
                options.forEach { item ->
                    if (initilaSelectedIds.contains(item.getId())) {
                        selectedIds.put(item.getViewId(), true)
                    }
                }
            }
        }

        fun getFaqTag() = filter.getFaqTag()
        fun getName() = filter.getName()
        fun getOptionItems() = options
        fun getSelectedIds() = options.filter { selectedIds.get(it.getViewId()) }.map { it.getId() }
        fun getSelectedOptions() = options.filter { selectedIds.get(it.getViewId()) }.map { it.getOption() }
        fun isSingleSelection() = !filter.isMultiple()
        fun isChecked(id: Int) = selectedIds.get(id)
        fun setChecked(id: Int, isChecked: Boolean) {
            // In single selection at most one id stays: with {7} selected, setChecked(9, true)
            // leaves {9}; setChecked(9, false) leaves nothing selected.
            if (isSingleSelection()) selectedIds.clear()
            selectedIds.put(id, isChecked)
        }
    }

    /**
     * Internal class which represents each Option and maps it to the ViewID
     */
    class OptionItem(private val option: ScannerFilterOption) {
        /**
         * A new View.generateViewId value per OptionItem, so rows built by a later setFilters use
         * different ids.
         */
        private val viewId = View.generateViewId()
        fun getId() = option.getId()
        fun getOption() = option
        fun getName() = option.getName()
        fun getFullName() = option.getFullName()
        fun getViewId() = viewId
    }
}
