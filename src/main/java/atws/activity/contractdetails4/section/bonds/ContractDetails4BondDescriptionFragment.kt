/*
 * Description section for a bond: a vertical list of horizontal field items that can expand,
 * titled with the BOND_DESCRIPTION string. The collapsed and expanded field sets are the reduced
 * and extended description lists built with EXCLUDE_NEXT_OPTION.
 */
package atws.activity.contractdetails4.section.bonds

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.contractdetails.BondDataField
import atws.activity.contractdetails.ContractDetailsModel
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import subscriptions.AsxSubscription

class ContractDetails4BondDescriptionFragment
    : ContractDetails4BondBaseSectionFragment<AsxSubscription>() {

    override fun loggerName(): String = "ContractDetails4BondDescriptionFragment"

    // Both lists get the same EXCLUDE_NEXT_OPTION argument, so toggling only switches between the
    // reduced and extended set.
    override fun collapsedFields(): List<BondDataField> = BondDataField.descriptionSectionReducedList(BondDataField.EXCLUDE_NEXT_OPTION)

    override fun expandedFields(): List<BondDataField> = BondDataField.descriptionSectionExtendedList(BondDataField.EXCLUDE_NEXT_OPTION)

    // One field per row, scrolling vertically.
    override fun rvLayoutManager(context: Context): RecyclerView.LayoutManager = LinearLayoutManager(context)

    override fun createSubscriptionImpl(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, contractDetailsData: ContractDetailsModel, vararg extraData: Any?): AsxSubscription {
        return AsxSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor)
    }

    override fun bondFieldLayoutRes() = R.layout.contract_details_4_bond_horizontal_field

    override fun expandingFields() = true

    override fun sectionTitleRes() = R.string.BOND_DESCRIPTION
}
