/*
 * Shows a clarification for a contract through a BelreLiaUi helper bound to the clarification
 * container of the inflated view, when the record carries a non-empty paxosFlag string. The helper
 * is created in onCreateViewGuarded and dropped in onDestroyViewGuarded, so updateUiFromRecord
 * acts on it only while a view exists. On each record update the code picks an origin from two
 * things: whether the record's identifier is a nonzero position, and where the section sits. It
 * then either adds the clarification or clears it.
 */
package atws.impact.contractdetails3.sections

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import atws.app.R
import atws.impact.contractdetails3.config.ContractDetails3SectionDescriptor
import atws.impact.contractdetails3.config.SectionConfig
import atws.shared.activity.base.BaseSubscription
import control.Record
import crypto.BelreLiaOrigin
import app.text.CommonUtils2
import app.columnids.FlagSet
import app.columnids.MarketField
import portfolio.PositionUtils
import app.belrelia.BelreLiaUi

class ContractDetails3ClarificationFragment : BaseContractDetailsFragment<BaseSubscription<*>>() {
    override fun loggerName(): String = "ContractDetails3ClarificationFragment"
    private var belreLiaLogic: BelreLiaUi? = null

    override fun mktDataFlags(): FlagSet = FlagSet(MarketField.CONTRACT_CLARIFICATION)

    /**
     * Only two pairings give an origin: a non-position in MAIN gives CONTRACT, and a position in
     * BOTTOM_SHEET gives POSITION. For example, a position shown in MAIN, or any case with a null
     * position, returns null.
     */
    private fun getBelreLiaOrigin(isPosition: Boolean, position: ContractDetails3SectionDescriptor.SectionPosition?): BelreLiaOrigin? =
            if (!isPosition && position === ContractDetails3SectionDescriptor.SectionPosition.MAIN)
                BelreLiaOrigin.CONTRACT
            else if (isPosition && position === ContractDetails3SectionDescriptor.SectionPosition.BOTTOM_SHEET)
                BelreLiaOrigin.POSITION
            else null

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateViewGuarded(inflater, container, savedInstanceState)
        belreLiaLogic = BelreLiaUi(view, R.id.cd_contract_clarification_container)
        return view
    }

    override fun onDestroyViewGuarded() {
        // Clarification listeners are removed before the reference is dropped, so none outlives
        // the view.
        belreLiaLogic?.unsubscribe()
        belreLiaLogic = null
        super.onDestroyViewGuarded()
    }

    override fun updateUiFromRecord(record: Record) {
        val belreLiaString: String? = record.paxosFlag
        val isPosition = PositionUtils.isNonZero(record.getIdentifier())
        val descriptor : SectionConfig ?= sectionData()
        val belreLiaOrigin = getBelreLiaOrigin(isPosition, descriptor?.sectionPosition)
        // A null origin or an empty flag string leads to clear(), so a clarification shown for an
        // earlier record does not stay on screen.
        if (CommonUtils2.isNotEmpty(belreLiaString) && belreLiaOrigin != null) {
            belreLiaLogic?.addClarification(belreLiaString!!, belreLiaOrigin)
        } else
            belreLiaLogic?.clear()
    }
}
