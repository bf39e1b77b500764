/*
 * Shows bond features as check or cross icons arranged by a ConstraintLayout Flow.
 * onViewCreatedGuarded inflates one item per entry of BondDataField.CONTRACT_DETAILS_4_FEATURES
 * and stores it in a map keyed by field. updateFromRecordUi looks each item up, sets its label and
 * icon, and hides it while the record gives no value, so the map must be filled before the first
 * update.
 */
package atws.activity.contractdetails4.section.bonds

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import atws.activity.contractdetails.BondDataField
import atws.activity.contractdetails.ContractDetailsModel
import atws.activity.contractdetails4.ContractDetails4BaseFragment
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import control.MktDataChangeSet
import control.Record
import subscriptions.AsxSubscription

class ContractDetails4BondCharacteristicsFragment : ContractDetails4BaseFragment<AsxSubscription>() {

    /**
     * Insertion-ordered, so entries follow the order of CONTRACT_DETAILS_4_FEATURES.
     */
    private val m_featuresViewHolder: MutableMap<BondDataField, View> = LinkedHashMap()

    private lateinit var m_characteristicsFlow: Flow

    private lateinit var m_characteristicsContainer: ConstraintLayout

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.contract_details_4_bond_characteristic_section, container, false)

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        m_characteristicsContainer = view.findViewById<ConstraintLayout>(R.id.characteristic_container)
        m_characteristicsFlow = view.findViewById<Flow>(R.id.bond_characteristics_flow)

        for (field in BondDataField.CONTRACT_DETAILS_4_FEATURES) {
            // Each item gets a generated id because Flow refers to its children by id; it is added
            // both to the ConstraintLayout and to the Flow, since Flow only arranges views of its
            // own parent.
            val childView = LayoutInflater.from(view.context)
                    .inflate(R.layout.contract_details_4_bond_characteristic_item, m_characteristicsContainer, false)
                    .also { it.id = View.generateViewId() }

            m_characteristicsContainer.addView(childView)
            m_characteristicsFlow.addView(childView)
            m_featuresViewHolder[field] = childView
        }
    }

    override fun updateFromRecordUi(record: Record, data: MktDataChangeSet?) {
        for (field in BondDataField.CONTRACT_DETAILS_4_FEATURES) {
            // Relies on onViewCreatedGuarded having filled the map; a missing entry throws here.
            val item = m_featuresViewHolder[field]!!
            item.findViewById<TextView>(R.id.characteristic).setText(field.labelResourceId())
            // Without contract details the value counts as absent, so the item is hidden below.
            val fieldVal = if (record.contractDetails != null) field.value(record) else null
            fieldVal?.let {
                // String.toBoolean is true only for "true" in any case: "TRUE" gives a checkmark,
                // "1" or "yes" give a cross.
                item.findViewById<ImageView>(R.id.feature_enabled).setImageResource(
                        if (it.toBoolean()) R.drawable.ic_checkmark else R.drawable.ic_close
                )
            }
            // Only null hides the item; an empty string stays visible with a cross.
            item.isGone = fieldVal == null
        }
    }

    override fun createSubscriptionImpl(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, contractDetailsData: ContractDetailsModel, vararg extraData: Any?): AsxSubscription {
        return AsxSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor)
    }
}
