/*
 * Defines an impact table column that shows an icon per row for the IMPACT_EFFECT market field.
 * The column reads the record's provider status as its text, and each EffectCell turns that status
 * into a drawable through ColorRuleRegistry, leaving the icon empty when there is no record or no
 * status.
 */
package app.contract2

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import atws.app.R
import atws.shared.columnchooser.ColorRuleRegistry
import atws.shared.ui.table.AbstractRecordColumn
import atws.shared.ui.table.ColumnHolder
import app.columnids.MarketField
import app.model.BaseRow
import app.resources.AndroidResources
import utils.StringUtils
import control.ColumnDataSource
import control.Record
import portfoliodata.Descriptor

class ImpactEffectColumn(
    title: String,
    width: Int,
) : AbstractRecordColumn(
    title,
    width,
    Gravity.CENTER,
    R.id.COLUMN_1,
    AndroidResources.getString(R.string.IMPACT_EFFECT)
) {

    init {
        setCellLayout(R.layout.impact_column_cell_icon)
        setHeaderLayout(R.layout.impact_table_header_cell)
    }

    /**
     * IMPACT_EFFECT is the only field id this column reports.
     */
    override fun getFieldIds(): Array<Int> {
        return arrayOf(MarketField.IMPACT_EFFECT)
    }

    /**
     * Casts to Record, so only Record data sources are accepted; the returned status is the key
     * for the icon lookup in EffectCell.
     */
    override fun extractText(record: ColumnDataSource): String {
        return (record as Record).providerStatus
    }

    override fun setupTextView(header: TextView?) {
        header?.let {
            header.text = title
            header.gravity = gravity
        }
    }

    override fun createHolder(cell: View?): ColumnHolder<*, *> {
        return EffectCell(cell, this)
    }

    class EffectCell(
        container: View?,
        private val column: ImpactEffectColumn
    ) : ColumnHolder<BaseRow<Descriptor, Any>, Descriptor>(container) {

        private val iconView: ImageView? = container?.findViewById(R.id.iconImageView)
        private val textView: TextView? = container?.findViewById(R.id.TEXT)

        /**
         * The text view is blanked once here and never set in bindRow, so only the icon carries
         * data.
         */
        init {
            textView?.text = ""
        }

        override fun bindRow(row: BaseRow<Descriptor, Any>) {
            val record = AbstractRecordColumn.getRecord(row)
            val status = record?.let { column.extractText(it) }

            iconView?.let {
                // An empty or null status sets a null drawable, clearing any icon from an earlier
                // bind.
                val drawable = if (StringUtils.isNotEmpty(status)) {
                    ColorRuleRegistry.resolveDrawable(it.context, status)
                } else {
                    null
                }
                it.setImageDrawable(drawable)
            }
        }
    }
}
