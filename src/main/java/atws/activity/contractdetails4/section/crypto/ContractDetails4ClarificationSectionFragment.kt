/*
 * Shows a clarification notice in a contract details section, driven by market-data record
 * updates. The fragment creates an AsxSubscription for its section descriptor, and each record
 * update decides whether a clarification is shown. A clarification needs a non-empty paxosFlag and
 * an origin derived from the held position and the section's placement; otherwise the notice is
 * cleared. BelreLiaUi exists only between view creation and view destruction, so record updates
 * arriving without a view do nothing through the null-safe calls.
 */
package atws.activity.contractdetails4.section.crypto

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import atws.activity.contractdetails.ContractDetailsModel
import atws.activity.contractdetails4.ContractDetails4BaseFragment
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import app.belrelia.BelreLiaUi
import control.MktDataChangeSet
import control.Record
import crypto.BelreLiaOrigin
import portfolio.PositionUtils
import subscriptions.AsxSubscription
import utils.CommonUtils2

class ContractDetails4ClarificationSectionFragment : ContractDetails4BaseFragment<AsxSubscription>() {

    override fun loggerName() = "ContractDetails4ClarificationSectionFragment"

    private var m_belreLiaLogic: BelreLiaUi? = null

    override fun createSubscriptionImpl(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        contractDetailsData: ContractDetailsModel,
        vararg extraData: Any?
    ): AsxSubscription = AsxSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor)

    override fun updateFromRecordUi(
        record: Record,
        changeSet: MktDataChangeSet?
    ) {
        val paxosFlag = record.paxosFlag
        // The origin depends on both whether the record's position is non-zero and where this
        // section sits, so the same record can show a clarification in one section and clear it in
        // another.
        val origin = getBelreLiaOrigin(PositionUtils.isNonZero(record.position), fragmentLogic().sectionPosition)
        if (CommonUtils2.isNotEmpty(paxosFlag) && origin != null) {
            m_belreLiaLogic?.addClarification(paxosFlag!!, origin)
        } else {
            m_belreLiaLogic?.clear()
        }
    }

    /**
     * Maps position presence and section placement to an origin. For example, no position on MAIN
     * gives CONTRACT, a position in BOTTOM_SHEET gives POSITION, and a position on MAIN gives
     * null, so the caller clears the notice.
     */
    private fun getBelreLiaOrigin(hasSizePositionSelection: Boolean, position: ContractDetails4SectionDescriptor.SectionPosition): BelreLiaOrigin? {
        return when {
            !hasSizePositionSelection && position == ContractDetails4SectionDescriptor.SectionPosition.MAIN -> BelreLiaOrigin.CONTRACT
            hasSizePositionSelection && position == ContractDetails4SectionDescriptor.SectionPosition.BOTTOM_SHEET -> BelreLiaOrigin.POSITION
            else -> null
        }
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(
            R.layout.contract_details_4_clarification_section,
            container,
            false
        )

        m_belreLiaLogic = BelreLiaUi(
            contentView = view,
            containerId = R.id.cd_contract_clarification_container
        )

        return view
    }

    override fun onDestroyViewGuarded() {
        m_belreLiaLogic?.unsubscribe()
        // Unsubscribes first and then drops the reference, so later record updates skip the UI
        // until a new view is created.
        m_belreLiaLogic = null
        super.onDestroyViewGuarded()
    }

}
