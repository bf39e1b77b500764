/*
 * Base for bond sections that show bond fields in a RecyclerView, switching between a collapsed
 * and an expanded field list. Subclasses supply both lists, the item layout, the layout manager,
 * whether items can expand and a title resource. The collapsed flag is saved in the instance state
 * and restored in onViewCreatedGuarded before the adapter receives its first list. The adapter's
 * callback flips the flag, swaps the list and refills values from the subscription's record.
 */
package atws.activity.contractdetails4.section.bonds

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import atws.activity.contractdetails.BondDataField
import atws.activity.contractdetails4.ContractDetails4BaseFragment
import atws.app.R
import midania.BondFieldsAdapter
import control.MktDataChangeSet
import control.Record
import subscriptions.AsxSubscription

abstract class ContractDetails4BondBaseSectionFragment<T : AsxSubscription>
    : ContractDetails4BaseFragment<T>() {

    /**
     * Created while the base part of the object is constructed, so the subclass overrides called
     * here run before the subclass's own properties are initialised and must not depend on them.
     */
    private val m_fieldsAdapter = BondFieldsAdapter(expandingFields(), bondFieldLayoutRes(), ::changeExpandedState)
    private var m_listCollapsed: Boolean = true

    private lateinit var m_sectionTitleTV: TextView


    /**
     * Adapter callback: toggles the state, hands the matching list to the adapter, then refills it
     * from the current record so the new fields show values without waiting for a market data
     * change; throws if no subscription exists yet.
     */
    internal fun changeExpandedState() {
        m_listCollapsed = !m_listCollapsed
        val list = if (m_listCollapsed) collapsedFields() else expandedFields()
        m_fieldsAdapter.setBondFields(list, m_listCollapsed)
        subscription!!.contractDetailsData.record.let { record ->
            updateFromRecordUi(record, null)
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.contract_details_4_bond_description, container, false)

    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)
        outState.putBoolean("STATE_LIST_COLLAPSED", m_listCollapsed)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        // Falls back to collapsed (true) when the key is absent, matching the field's initial
        // value.
        savedInstanceState?.let { m_listCollapsed = it.getBoolean("STATE_LIST_COLLAPSED", true) }

        m_sectionTitleTV = view.findViewById(R.id.section_title)
        // A resource of 0 means no static title; the layout's text is kept and a subclass may call
        // setSectionTitle instead.
        if (sectionTitleRes() != 0) {
            m_sectionTitleTV.setText(sectionTitleRes())
        }

        view.findViewById<RecyclerView>(R.id.bond_fields_list).let {
            it.layoutManager = rvLayoutManager(it.context)
            it.adapter = m_fieldsAdapter
            m_fieldsAdapter.setBondFields(if (m_listCollapsed) collapsedFields() else expandedFields(), m_listCollapsed)
        }
    }

    fun setSectionTitle(title: String) {
        m_sectionTitleTV.text = title
    }

    abstract fun rvLayoutManager(context: Context): RecyclerView.LayoutManager

    override fun updateFromRecordUi(record: Record, changeSet: MktDataChangeSet?) {
        m_fieldsAdapter.updateFromRecord(record)
    }

    abstract fun expandedFields(): List<BondDataField>

    abstract fun collapsedFields(): List<BondDataField>

    abstract fun bondFieldLayoutRes(): Int


    abstract fun expandingFields(): Boolean

    abstract fun sectionTitleRes(): Int
}
