/*
 * Binds a partition summary into a section header row of the partitioned portfolio list. It shows
 * the account id with privacy handling, picks a background and enabled state, and decides whether
 * an invest button replaces the market value and PnL columns. createRowView stores the summary in
 * sectionData only when the button is shown. openSelectedPortfolio is reached from the button or,
 * when shown, the whole row, and reads that stored summary to open the invest model for the first
 * row's partition id.
 */
package app.partitions

import android.view.View
import android.widget.Button
import atws.app.R
import atws.shared.activity.partitions.PartitionedPortfolioRowType
import atws.shared.ui.component.PrivacyModeTextView
import atws.shared.ui.table.AdjustableTextView
import app.ia.IAPortfolioUtils
import app.portfolio.rows.PartitionedPortfolioRow
import app.portfolio.rows.PartitionedPortfolioRow.PartitionSummary
import partitions.SectionViewHolder
import utils.CommonUtils2
import app.ui.AppUiUtil

class ImpactAccountSectionRow(private val rowView: View) : SectionViewHolder(rowView) {
    /**
     * Set by createRowView; it is non-null only while the invest button is visible.
     */
    private var sectionData: PartitionSummary? = null

    /**
     * Shared by the invest button and, when the button is visible, by the whole row's click.
     */
    private val investClickListener = View.OnClickListener {
        openSelectedPortfolio()
    }

    private val accountText: AdjustableTextView?
    private val investButton: Button?

    init {
        accountText = rowView.findViewById(R.id.acct) as AdjustableTextView?
        investButton = itemView.findViewById(R.id.ia_invest) as Button?
        investButton!!.setOnClickListener(investClickListener)
    }

    fun openSelectedPortfolio() {
        // sectionData is only held while the invest button is visible; a row bound without it
        // opens nothing.
        val actions = (sectionData ?: return).rows
        // Example: a summary whose rows list is null or empty opens the invest model with an empty
        // partition id.
        val partitionId = if (actions != null && actions.isNotEmpty()) {
            actions[0].partitionId
        } else {
            ""
        }
        IAPortfolioUtils.openInvestModel(partitionId)
    }

    fun isInvestButtonVisible(rowActions: PartitionSummary?): Boolean {
        // While isOpeningInvest is set, two fixed summary names show the button; rowActions must
        // then be non-null, since it is dereferenced with !!.
        if (if (IAPortfolioUtils.isOpeningInvest) {
              (rowActions !!.name == "TEST0001." || rowActions!!.name == "TEST0002.Core")
        } else {
            false
        }
        ) {
            return true
        }
        // Otherwise the button shows only for a single-row summary holding exactly one row whose
        // value equals "0"; for example, value "0" gives true and "0.00" gives false.
        if (rowActions != null && rowActions!!.isSingleRow) {
            val rows = rowActions.rows
            if (rows != null && rows!!.size == 1) {
                return CommonUtils2.equalStrings(rowActions.value, "0")
            }
        }
        return false
    }

    override fun getRowView(listParent: View?, color: Int) : View = rowView

    override fun createRowView(pRow: PartitionedPortfolioRow, type: PartitionedPortfolioRowType?): View? {
        val sectionData = pRow.summary
        bindSection(sectionData)

        val acct = CommonUtils2.nullToEmpty(sectionData.accountId)
        accountText?.setText(acct)
        PrivacyModeTextView.adjustPrivacyModeForAccount(accountText, acct)

        // Disabled or expanded sections use the top-piece background; collapsed, enabled sections
        // use the standalone section background.
        val isDisabledLookCase = if (sectionData.isDisabled) {
            true
        } else {
            sectionData.isExpanded
        }

        rowView.setBackgroundResource(
            if (isDisabledLookCase) {
                R.drawable.impact_partitioned_portfolio_section_top
            } else {
                R.drawable.impact_partitioned_portfolio_section_bg
            }
        )
        rowView.isEnabled = if (sectionData.isDisabled) {
            false
        } else {
            true
        }

        val isVisible = isInvestButtonVisible(sectionData)
        if (isVisible) {
            itemView.setOnClickListener(investClickListener)
            investButton!!.visibility = View.VISIBLE
            this.sectionData = sectionData
        } else {
            investButton!!.visibility = View.GONE
            this.sectionData = null
        }
        // Market value and PnL are hidden exactly when the invest button shows, so the two never
        // share the row.
        AppUiUtil.setVisible(marketValueText, !isVisible) //hide market value
        AppUiUtil.setVisible(pnlText, !isVisible) //hide PnL

        // Returns null; the row view itself is supplied through getRowView.
        return null
    }
}
