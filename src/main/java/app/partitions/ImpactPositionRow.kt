/*
 * Binds row actions into a position row of the partitioned portfolio list, on top of the base
 * partition row binding. bindRow sets the background and enabled state and toggles an invest
 * button in place of market value and PnL. It also shows a go-to panel for collapsed groups and
 * loads a partition logo and position-count subtitle from PartitionDataCache. The invest button's
 * click reads positionData, which bindRow stores when the button becomes visible, while the go-to
 * panel opens the invest activity directly.
 */
package app.partitions

import android.graphics.Bitmap
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import atws.app.R
import atws.shared.activity.partitions.PartitionedPortfolioRowType
import app.ia.IAPortfolioUtils
import app.zentator.ZentaTorLogoLoader
import app.zentator.PartitionDataCache
import app.portfolio.rows.PartitionedPortfolioRow
import app.portfolio.rows.PartitionedPortfolioRow.RowActions
import partitions.PartitionRowBase
import app.resources.AndroidResources
import app.text.CommonUtils2
import app.ui.AppUiUtil

open class ImpactPositionRow(private val rowView: View) : PartitionRowBase(rowView) {
    /**
     * Written by bindRow when the invest button shows; openIaPage asserts it non-null.
     */
    private var positionData: RowActions? = null
    private val investButton: Button?
    private val goToIaPanel: View?
    private val iaLogo: ImageView?
    private val iaSubtitle: TextView?

    init {
        investButton = itemView.findViewById(R.id.ia_invest)
        investButton?.setOnClickListener { openIaPage() }
        val goToIa: View? = itemView.findViewById(R.id.go_to_ia)
        goToIa?.setOnClickListener { IAPortfolioUtils.openInvestActivity(goToIa.context) }
        goToIaPanel = itemView.findViewById(R.id.go_to_ia_panel)
        iaLogo = itemView.findViewById(R.id.ia_partition_logo)
        iaSubtitle = itemView.findViewById(R.id.ia_subsection_subtitle)
    }

    /**
     * A non-null bitmap shows the logo and a null one hides it; the logo view must exist, since it
     * is asserted non-null.
     */
    fun setLogoBitmap(it: Bitmap?) = iaLogo!!.run {
        setImageBitmap(it)
        if (it != null) {
            visibility = View.VISIBLE
        } else {
            visibility = View.GONE
        }
    }

    fun openIaPage() {
        val partitionId = positionData!!.partitionId
        IAPortfolioUtils.openInvestModel(partitionId)
    }

    fun shouldShowGoToIa(rowActions: RowActions?): Boolean {
        // Only collapsed groups can show the panel; expanded groups and non-group rows return
        // false.
        if (rowActions?.isGroup == true) {
            if (!rowActions.isExpanded) {
                // With isOpeningInvest set, two fixed names show the panel whatever their nested
                // content.
                if (if (IAPortfolioUtils.isOpeningInvest) {
                        (rowActions?.name == "TEST0001.AllTop10Bottom101" ||
                                rowActions?.name == "TEST0003.Core")
                    } else {
                        false
                    }) {
                    return true
                }

                // Otherwise the panel shows only when the nested summary has children.
                val summary = rowActions.nestedSummary
                if (summary != null && summary.hasChildren()) {
                    return true
                }
            }
        }
        return false
    }

    fun isInvestButtonVisible(rowActions: RowActions?): Boolean {
        // rowActions is dereferenced with !! here, so it must be non-null whenever isOpeningInvest
        // is set.
        if (if (IAPortfolioUtils.isOpeningInvest) {
              (rowActions !!.name == "TEST0001.AllTop10Bottom101" ||
                      rowActions !!.name == "TEST0003.MrktCpTp10Bttm0")
        } else {
            false
        }
        ) {
            return true
        }
        // Single rows show the button only when their value equals "0"; for example, "0" gives
        // true and "12.5" gives false.
        if (rowActions?.isSingleRow == true) {
            return CommonUtils2.equalStrings(rowActions.value, "0")
        }
        return false
    }

    override fun showsHeader(): Boolean = false

    override fun getRowView(listParent: View?, color: Int) : View = rowView

    override fun adjustTitle(s: String?): String {
        if (s != null) {
            // Drops everything through the first ": ", so "Group: Tech" becomes "Tech"; titles
            // without that separator go to the base adjustment.
            val pos = s.indexOf(": ")
            if (pos != -1) {
                return s.substring(pos + 2)
            }
        }
        return super.adjustTitle(s)
    }

    override fun bindRow(pRow: PartitionedPortfolioRow, type: PartitionedPortfolioRowType?): View? {
        val result = super.bindRow(pRow, type)

        val rowActions = pRow.rowActions

        // Also true for expanded rows, so expanded groups take the plain row background and only
        // collapsed, enabled groups get the section-bottom piece.
        val isDisabled = if (rowActions.isDisabled) true else rowActions.isExpanded

        val isGroup = rowActions.isGroup
        rowView.setBackgroundResource(
            if (isGroup && !isDisabled)
                R.drawable.impact_partitioned_portfolio_section_bottom
            else
                R.drawable.impact_partitioned_portfolio_row_bg)
        rowView.isEnabled = if (rowActions.isDisabled) false else true

        val isVisible = isInvestButtonVisible(rowActions)
        if (isVisible) {
            investButton!!.visibility = View.VISIBLE
            // Stored so openIaPage can read the partition id when the button is clicked.
            positionData = rowActions
        } else {
            investButton!!.visibility = View.GONE
        }
        AppUiUtil.setVisible(marketValueText, !isVisible) //hide market value
        AppUiUtil.setVisible(pnlText, !isVisible) //hide PnL

        val showGoToIa = shouldShowGoToIa(rowActions)
        if (showGoToIa) {
            goToIaPanel!!.visibility = View.VISIBLE
        } else {
            goToIaPanel!!.visibility = View.GONE
        }

        val partitionId = rowActions.partitionId
        // Logo and subtitle load only when isNotEmpty returns true for the id; a null id would fail
        // on the following non-null assertion.
        if (CommonUtils2.isNotEmpty(partitionId)) {
            val data = PartitionDataCache.getData(partitionId!!)
            if (data != null) {
                val iconUrl = data.iconUrl

                // The logo view's hash code is passed as the request key, or 0 with no logo view;
                // the loaded bitmap goes through setLogoBitmap.
                ZentaTorLogoLoader.imageLoader.loadImage(iconUrl, iaLogo?.hashCode() ?: 0) {
                    setLogoBitmap(it)
                }

                // Example: a cached entry with positionCount 7 fills IMPACT_X_POSITIONS with 7.
                iaSubtitle!!.text = AndroidResources.getFormattedString(R.string.IMPACT_X_POSITIONS, data.positionCount)
                iaSubtitle.visibility = View.VISIBLE
            } else {
                // Without cached data for the partition, the logo and subtitle are both hidden.
                iaLogo!!.visibility = View.GONE
                iaSubtitle!!.visibility = View.GONE
            }
        } else {
            iaLogo!!.visibility = View.GONE
            iaSubtitle!!.visibility = View.GONE
        }

        return result
    }
}
