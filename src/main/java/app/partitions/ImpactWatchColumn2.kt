/*
 * Defines a table column whose header shows the watch title and whose cells hold a "more" icon.
 * The constructor flag decides which background each cell's icon gets. Visibility is decided per
 * row from the active features and the row's target.
 */
package app.partitions

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.model.BaseRow
import app.resources.AndroidResources
import atws.app.R
import atws.shared.ui.table.ColumnHolder
import atws.shared.ui.table.TableColumn
import control.Control
import portfolio.AccountSummary
import portfoliodata.Descriptor

/**
 * The header text and the name reported by getName() come from the same string resource, so
 * they always match.
 */
class ImpactWatchColumn2(name: String, index: Int, private val moreEnabled: Boolean) : TableColumn<BaseRow<*, *>>(name, index, 17, R.id.COLUMN_1, AndroidResources.getString(R.string.IMPACT_SEARCH_HEADER_WATCH)) {
    override fun setupTextView(view: TextView?) {
        // A null view is left untouched.
        if (view != null) {
            view.text = title
            view.gravity = gravity
        }
    }

    override fun createHolder(view: View?): ColumnHolder<*, *>? {
        return MoreCellHolder(view, moreEnabled)
    }

    override fun getName(): String = AndroidResources.getString(R.string.IMPACT_SEARCH_HEADER_WATCH)

    /**
     * Sets the cell and header layouts that the column's holder and header use.
     */
    init {
        setCellLayout(R.layout.impact_column_more_cell)
        setHeaderLayout(R.layout.impact_table_header_cell)
    }

    private class MoreCellHolder(view: View?, val forPortfolio: Boolean) : ColumnHolder<BaseRow<Descriptor, Any>, Descriptor>(view) {
        /**
         * With a null view there is no icon, so bindRow changes nothing.
         */
        private val moreIcon: ImageView? = if (view != null) view!!.findViewById(R.id.MORE) else null

        /**
         * The cast assumes AccountSummary rows, so any other row type throws.
         */
        override fun bindRow(row: BaseRow<Descriptor, Any>?) {
            (row as AccountSummary).let { portfolioRow ->
                moreIcon?.let {
                    // The icon is shown only when features are active and the target exists
                    // without flag T. A null target hides it because of ?: true.
                    it.visibility = if (Control.getInstance().allowedFeatures.isActive() && !(portfolioRow.target?.hasFlagT()
                                    ?: true)) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }
                // The background is set on every bind, whether or not the icon is visible.
                moreIcon?.setBackgroundResource(if (forPortfolio) {
                    R.drawable.impact_quotes_more_bg_for_pp
                } else {
                    R.drawable.impact_quotes_more_bg
                })
            }
        }
    }
}
