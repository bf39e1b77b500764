/*
 * Shows a contract's overall position and its per-allocation partitions as a contract-details
 * section. It supplies the base position fragment with this section's layouts, row holders and
 * currency-formatted texts. On attach it builds a ContractDetailsSection from the fragment
 * arguments, and that object then answers sectionData and sectionName; both return null before
 * attach. Two inner wrappers share the same row setup: one for the whole position, and one for
 * each allocation. That setup means uncoloured cost basis and market value, a realized P&L row
 * that hides itself, no average price row, no account row, and a roll button that opens the option
 * chain.
 */
package atws.impact.contractdetails3.sections

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import atws.activity.contractdetails.BottomSheetToHeaderViewModel
import atws.activity.contractdetails.ContractDetailsActUtils
import atws.activity.contractdetails.ContractDetailsBasePositionFragment
import atws.activity.contractdetails.ContractDetailsBasePositionFragment.PositionSubscription
import atws.app.R
import atws.impact.contractdetails3.config.SectionConfig
import atws.shared.util.AccessibilityUtils
import atws.shared.util.BaseUIUtil
import atws.shared.util.QuoteFormatUtil
import control.Record
import portfolio.PositionUtils
import app.snapshot.IconTextCell
import v3.SectionPage
import app.bottomsheet.ButtonsDecoration
import app.bottomsheet.ContractDetailsSection

class ContractDetails3PositionFragment :
    ContractDetailsBasePositionFragment<PositionSubscription, BottomSheetToHeaderViewModel>(),
    atws.impact.contractdetails3.sections.ContractDetailsSection
{
    private var fragLogic: ContractDetailsSection? = null
    private var container: SectionPage? = null
    override fun loggerName(): String = "ContractDetails3PositionFragment"

    companion object {
        /**
         * Maps each row container to the label and value ids it should announce, in that order.
         * The same five groups are applied by both the position wrapper and the partition wrapper.
         */
        private val itemGroupsAccessibility: Map<Int, List<Int>> = mapOf(
            R.id.unrealized_pnl_container to listOf(R.id.unrealized_pnl_label, R.id.unrl_pnl),
            R.id.total_return_container to listOf(R.id.total_return_label, R.id.pnl_perc),
            R.id.mkt_value_container to listOf(R.id.mkt_value_label, R.id.mkt_val),
            R.id.cost_bases_container to listOf(R.id.cost_basis_label, R.id.cst_bas),
            R.id.realized_pnl_container to listOf(R.id.realized_pnl_label, R.id.rrl_pnl)
        )

        // Makes each container focusable and reads its label and value together
        private fun setGroupAccessibility(itemView: View) {
            // A container id missing from a given inflated layout is skipped by the safe call, so
            // the loop never fails on a partial layout.
            for ((id, ids) in itemGroupsAccessibility) {
                itemView.findViewById<View>(id)?.let {
                    it.focusable = View.FOCUSABLE
                    AccessibilityUtils.setOrderedDelegate(it, ids)
                }
            }
        }
    }

    override fun headerViewModelClass(): Class<BottomSheetToHeaderViewModel> = BottomSheetToHeaderViewModel::class.java

    override fun sectionData(): SectionConfig? = fragLogic?.descriptor

    override fun buttonsDecoration(): ButtonsDecoration = ButtonsDecoration()

    override fun sectionName(): String? = fragLogic?.descriptorTitle

    override fun partitionHolderLayoutId(): Int {
        return R.layout.contract_details_3_partition_holder
    }

    override fun partitionHeaderLayoutId(): Int {
        return R.layout.contract_details_3_partition_header
    }

    override fun positionHolderLayoutId(): Int {
        return R.layout.contract_details_3_position_wrapper
    }

    // The base fragment calls this for an allocation id, and it gets back a PartitionWrapper built
    // with the fragment's own layoutInflater property.
    override fun createPartitionWrapper(parentView: View, inflater: LayoutInflater, allocationId: String): ContractDetailsBasePositionFragment<PositionSubscription, BottomSheetToHeaderViewModel>.PositionWrapper =
        PartitionWrapper(parentView, layoutInflater, allocationId)

    override fun createPositionWrapper(parentView: View, inflater: LayoutInflater): ContractDetailsBasePositionFragment<PositionSubscription, BottomSheetToHeaderViewModel>.PositionWrapper =
        SectionPositionWrapper(parentView, layoutInflater)

    override fun onAttachGuarded(context: Context?) {
        super.onAttachGuarded(context)
        // This ContractDetailsSection is the app.bottomsheet class imported above, not the
        // interface this fragment implements. It is built from the arguments and supplies the
        // descriptor and title.
        val f = ContractDetailsSection(arguments)
        fragLogic = f
    }

    override fun setContainer(container: SectionPage) { this.container = container }

    // A cell that shows or hides its label and its value together, based on whether the incoming
    // text counts as nonzero under PositionUtils.isNonZero.
    class LabelValueHolder(v: View?, valBarId: Int, labelId: Int) : BaseFieldHolder(v, valBarId) {
        val labelView : TextView? = v?.findViewById(labelId)
        override fun setText(value: CharSequence?) {
            val isVisible = PositionUtils.isNonZero(value.toString())
            // The xor means setVisible is called only when the current state differs from the
            // wanted one. For example, a visible label (true) xor isVisible false gives true, so
            // it is hidden; a hidden label (false) xor false gives false, so it is left alone.
            if ((labelView?.visibility == View.VISIBLE) xor isVisible) {
                BaseUIUtil.setVisible(labelView, isVisible)
            }
            val vb = textView
            if ((vb?.visibility == View.VISIBLE) xor isVisible) {
                BaseUIUtil.setVisible(vb, isVisible)
            }
            // Text is written only when the row is shown, so a hidden row keeps whatever text it
            // last held.
            if (isVisible)
                super.setText(value)
        }
    }

    // The base for cells that always keep the layout's default text colour, because setTextColor
    // ignores every colour passed to it.
    open class BaseFieldHolder(v: View?, id: Int) : IconTextCell(v, id, null) {
        override fun setTextColor(color: Int) {
            // no colors
        }
    }

    // The wrapper for the whole position, placed in the container the base fragment provides.
    inner class SectionPositionWrapper(container: View, layoutInflater: LayoutInflater) :
            ContractDetailsBasePositionFragment<PositionSubscription, BottomSheetToHeaderViewModel>.PositionWrapper(container, layoutInflater) {

        /**
         * Runs once for each wrapper, so the accessibility grouping applies to this wrapper's own
         * container.
         */
        init { setGroupAccessibility(container) }

        override fun createCstBasRow(itemView: View?): IconTextCell = BaseFieldHolder(itemView, R.id.cst_bas)
        override fun createMktValRow(itemView: View?): IconTextCell = BaseFieldHolder(itemView, R.id.mkt_val)
        /**
         * Unrealized P&L, daily P&L and the percent row use a plain IconTextCell. Unlike cost
         * basis and market value, they still accept text colours.
         */
        override fun createUnrlPnlRow(itemView: View?): IconTextCell = IconTextCell(itemView, R.id.unrl_pnl, null)
        override fun createDailyPnlRow(itemView: View?): IconTextCell = IconTextCell(itemView, getDailyPnlId(), null)
        override fun createRrlPnlRow(itemView: View?): IconTextCell = LabelValueHolder(itemView, R.id.rrl_pnl, R.id.realized_pnl_label)
        /**
         * Returning null leaves out the average price row.
         */
        override fun createAvgPxRow(itemView: View?): IconTextCell? = null
        override fun setTooltipClick() {}

        override fun createPnlRow(container: View): IconTextCell = IconTextCell(container, R.id.pnl_perc, null)
        override fun showAccountRow(): Boolean = false

        /**
         * Each text getter takes the base text and passes it through formatQuotePrice with the
         * record's currency.
         */
        override fun getDailyPnlText(record: Record, position: String?): String = QuoteFormatUtil.formatQuotePrice(super.getDailyPnlText(record, position), record.currency)
        override fun getAvgPxText(record: Record, position: String?): String = QuoteFormatUtil.formatQuotePrice(super.getAvgPxText(record, position), record.currency)
        /**
         * When the position is not nonzero, the realized P&L text is the empty string rather than
         * a formatted value, and LabelValueHolder receives that empty string.
         */
        override fun getRrlPnlText(record: Record, position: String?): String =
                if (PositionUtils.isNonZero(position)) QuoteFormatUtil.formatQuotePrice(super.getRrlPnlText(record, position), record.currency) else ""
        override fun getUnrlPnlText(record: Record, position: String?): String = QuoteFormatUtil.formatQuotePrice(super.getUnrlPnlText(record, position), record.currency)
        override fun getCstBasText(record: Record, position: String?): String = QuoteFormatUtil.formatQuotePrice(super.getCstBasText(record, position), record.currency)
        override fun getMktValText(record: Record, position: String?): String = QuoteFormatUtil.formatQuotePrice(super.getMktValText(record, position), record.currency)

        override fun getDailyPnlId(): Int = R.id.daily_pnl

        override val layoutId: Int get() = R.layout.contract_details_3_section_position_button

        override fun rollPosition() {
            // Opens the option chain for this fragment's contract details, passing true. If
            // getContractDetailsData returns null, an IllegalStateException is thrown instead of
            // the chain opening.
            ContractDetailsActUtils.openImpactOptionChain(this@ContractDetails3PositionFragment,
                this@ContractDetails3PositionFragment.getContractDetailsData() ?: throw IllegalStateException("Fragment was not properly initialized. CD is null"),
                true,
                this@ContractDetails3PositionFragment.logger())
        }

        /**
         * Pairs the roll button layout with the roll-position string resource. PartitionWrapper
         * returns the same pair.
         */
        override fun rollPair() = Pair(layoutId, R.string.IMPACT_ROLL_POSITION)
    }

    // The wrapper for one allocation id. It repeats SectionPositionWrapper's rows, text formatting
    // and roll action, and adds expand and collapse icons.
    inner class PartitionWrapper(container: View, layoutInflater: LayoutInflater, allocationId: String) :
            ContractDetailsBasePositionFragment<PositionSubscription, BottomSheetToHeaderViewModel>.AllocationWrapper(container, layoutInflater, allocationId) {
        init { setGroupAccessibility(container) }

        override fun createCstBasRow(itemView: View?): IconTextCell = BaseFieldHolder(itemView, R.id.cst_bas)
        override fun createMktValRow(itemView: View?): IconTextCell = BaseFieldHolder(itemView, R.id.mkt_val)
        override fun createUnrlPnlRow(itemView: View?): IconTextCell = IconTextCell(itemView, R.id.unrl_pnl, null)
        override fun createDailyPnlRow(itemView: View?): IconTextCell = IconTextCell(itemView, getDailyPnlId(), null)
        override fun createRrlPnlRow(itemView: View?): IconTextCell = LabelValueHolder(itemView, R.id.rrl_pnl, R.id.realized_pnl_label)
        override fun createPnlRow(container: View): IconTextCell = IconTextCell(container, R.id.pnl_perc, null)

        override fun getDailyPnlText(record: Record, position: String?): String = QuoteFormatUtil.formatQuotePrice(super.getDailyPnlText(record, position), record.currency)
        override fun getAvgPxText(record: Record, position: String?): String = QuoteFormatUtil.formatQuotePrice(super.getAvgPxText(record, position), record.currency)
        /**
         * Like the position wrapper, this gives an empty realized P&L text for a position that is
         * not nonzero.
         */
        override fun getRrlPnlText(record: Record, position: String?): String =
                if (PositionUtils.isNonZero(position)) QuoteFormatUtil.formatQuotePrice(super.getRrlPnlText(record, position), record.currency) else ""
        override fun getUnrlPnlText(record: Record, position: String?): String = QuoteFormatUtil.formatQuotePrice(super.getUnrlPnlText(record, position), record.currency)
        override fun showAccountRow(): Boolean = false
        override fun getCstBasText(record: Record, position: String?): String = QuoteFormatUtil.formatQuotePrice(super.getCstBasText(record, position), record.currency)
        override fun getMktValText(record: Record, position: String?): String = QuoteFormatUtil.formatQuotePrice(super.getMktValText(record, position), record.currency)

        override fun createAvgPxRow(itemView: View?): IconTextCell? = null

        override fun getDailyPnlId(): Int = R.id.daily_pnl

        /**
         * A minus icon is shown while the partition is expanded and a plus icon while it is
         * collapsed.
         */
        override fun expandedIconRes(): Int = R.drawable.circle_minus

        override fun collapsedIconRes(): Int = R.drawable.circle_plus

        override val layoutId: Int get() = R.layout.contract_details_3_section_position_button

        override fun setTooltipClick() {}

        override fun rollPosition() {
            ContractDetailsActUtils.openImpactOptionChain(this@ContractDetails3PositionFragment,
                this@ContractDetails3PositionFragment.getContractDetailsData() ?: throw IllegalStateException("Fragment was not properly initialized. CD is null"),
                true,
                this@ContractDetails3PositionFragment.logger())
        }

        override fun rollPair() = Pair(layoutId, R.string.IMPACT_ROLL_POSITION)
    }
}
