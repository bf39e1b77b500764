/*
 * Shows a bottom sheet listing partitions from the fragment arguments and lets the user pick one
 * through a PartitionAdapter. The caller supplies the list under PARTITION_DATA_LIST and may add
 * an initial choice under SELECTED_PARTITION. A selection listener can be set before or after the
 * view exists. The current choice is saved across recreation under the same SELECTED_PARTITION key
 * and takes precedence over the argument. Hiding the sheet removes the fragment from its parent
 * manager.
 */
package atws.shared.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.shared.ui.SelectableAdapter
import atws.shared.ui.TwsBottomSheetDialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.ids.LayoutIds2
import app.ids.ViewIds
import java.io.Serializable

class PartitionDataBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {
    /**
     * Null until onViewCreated builds the adapter; each view creation replaces it with a new one.
     */
    var m_partitionAdapter: PartitionAdapter? = null
    private val m_dismissListener: BottomSheetBehavior.BottomSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    // When the sheet reaches the hidden state, this fragment is removed from its
                    // parent fragment manager in a separate transaction.
                    val transaction: FragmentTransaction = parentFragmentManager.beginTransaction()
                    transaction.remove(this@PartitionDataBottomSheetDialogFragment).commit()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        }

    /**
     * Kept here so that a listener set before the view exists is applied when the adapter is
     * created.
     */
    var m_partitionSelectListener: SelectableAdapter.OnItemClickListener<PartitionDataHolder>? = null

    private fun show(manager: FragmentManager) {
        super.show(manager, "PartitionBottomSheetDialogFragment")
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds2.partitionDataBottomSheet, container)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the adapter's current choice, which onViewCreated checks before the argument
        // value.
        outState.putSerializable(SELECTED_PARTITION, m_partitionAdapter?.selectedItem)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Requires the dialog to be a BottomSheetDialog; the callback is registered so that hiding
        // the sheet triggers removal.
        val bottomSheetDialog = dialog as BottomSheetDialog
        bottomSheetDialog.behavior.addBottomSheetCallback(m_dismissListener)
        val cancel_btn: Button = view.findViewById(ViewIds.cancelButton)
        cancel_btn.setOnClickListener { v: View? -> dismiss() }
        val recyclerView: RecyclerView = view.findViewById(ViewIds.partitionList)
        recyclerView.layoutManager = LinearLayoutManager(view.context)
        val allocations: List<PartitionDataHolder> =
            arguments?.getSerializable(PARTITION_DATA_LIST) as List<PartitionDataHolder>
        m_partitionAdapter = PartitionAdapter(context)
        // Applies any listener that setOnPartitionSelectListener stored before the view existed.
        m_partitionAdapter?.setItemClickListener(m_partitionSelectListener)
        m_partitionAdapter?.setPartitions(allocations)
        recyclerView.adapter = m_partitionAdapter
        // Example: if B was selected before a rotation, saved state yields B and the argument's A
        // is ignored; on first show saved state is null, so A from the arguments is selected; with
        // neither, no selection is made.
        var selectedItem: Serializable? = null
        if (savedInstanceState != null) {
            selectedItem = savedInstanceState.getSerializable(SELECTED_PARTITION)
        }
        if (selectedItem == null) {
            selectedItem = arguments?.getSerializable(SELECTED_PARTITION)
        }
        if (selectedItem != null) m_partitionAdapter?.selectPartition(selectedItem as PartitionDataHolder)
    }

    fun setOnPartitionSelectListener(listener: SelectableAdapter.OnItemClickListener<PartitionDataHolder>) {
        m_partitionSelectListener = listener
        // If the view already exists, the adapter gets the listener directly; otherwise
        // onViewCreated picks it up from the field.
        if (m_partitionAdapter != null) {
            m_partitionAdapter!!.setItemClickListener(listener)
        }
    }

    companion object {
        /**
         * Keys for the arguments and the saved state; SELECTED_PARTITION serves both.
         */
        const val PARTITION_DATA_LIST: String = "PARTITION_DATA_BOTTOMSHEETDIALOGFRAGMENT.LIST"
        const val SELECTED_PARTITION =
            "PARTITION_DATA_BOTTOMSHEETDIALOGFRAGMENT.SELECTED"
    }
}
