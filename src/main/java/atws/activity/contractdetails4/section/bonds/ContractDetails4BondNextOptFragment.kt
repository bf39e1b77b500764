/*
 * Shows the bond's next option date in a view that stays hidden until a non-empty value arrives.
 * updateFromRecordUi compares the NEXT_OPTION value with the last one stored in optNextDate and
 * touches the view only when it differs. onCreateViewGuarded clears the stored value so a newly
 * created view is filled by the first update.
 */
package atws.activity.contractdetails4.section.bonds

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import atws.activity.contractdetails.BondDataField
import atws.activity.contractdetails.ContractDetailsModel
import atws.activity.contractdetails4.ContractDetails4BaseFragment
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.BaseUIUtil
import control.MktDataChangeSet
import control.Record
import subscriptions.AsxSubscription
import utils.CommonUtils2
class ContractDetails4BondNextOptFragment : ContractDetails4BaseFragment<AsxSubscription>() {

    var optNextDate: String? = null

    var contentView: View? = null

    var textView: TextView? = null

    override fun loggerName(): String = "ContractDetails4BondNextOptFragment"

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.contract_details_4_bond_next_option, container, false)
        textView = view.findViewById<TextView>(R.id.text_next_option_value)
        // Hidden until updateFromRecordUi sees a non-empty date.
        BaseUIUtil.setVisible(view, false)
        contentView = view
        // Without this reset, an unchanged date after the view is recreated would be skipped and
        // the new view would stay hidden.
        optNextDate = null
        return view
    }

    override fun updateFromRecordUi(record: Record, changeSet: MktDataChangeSet?) {
        BondDataField.NEXT_OPTION.value(record).let {
            // Repeated values are skipped: "A" followed by "A" leaves the view as it is.
            if (!CommonUtils2.equalStrings(optNextDate, it)) {
                optNextDate = it
                // optNextDate is updated even when no view exists yet; onCreateViewGuarded clears
                // it again, so the date is applied once a view is created.
                contentView?.let { view ->
                    if (CommonUtils2.isNotEmpty(it)) {
                        textView?.text = optNextDate
                        BaseUIUtil.setVisible(view, true)
                    } else {
                        BaseUIUtil.setVisible(view, false)
                    }
                }
            }
        }
    }

    override fun createSubscriptionImpl(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        contractDetailsData: ContractDetailsModel,
        vararg extraData: Any?
    ) = AsxSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor)
}
