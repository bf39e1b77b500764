/*
 * Shows up to three icons per row: an impact effect, an impact flag and a market data status
 * indicator. ImpactColumn maps each record to an effect string (from providerStatus) and a flag
 * string. ImpactCell caches the values it last displayed, so each update method touches its view
 * only when the value changes. bindRow resets everything when the row's record changes, and asks
 * the indicator's parent to drop its cached measurement whenever any icon changed.
 */
package app.impact.columns

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.columnids.MarketField
import app.model.BaseRow
import app.model.DisplayItem
import portfoliodata.Descriptor
import app.resources.AndroidResources
import atws.app.R
import atws.shared.columnchooser.ColorRuleRegistry
import atws.shared.ui.component.MeasureCacheOwner
import atws.shared.ui.table.AbstractRecordColumn
import atws.shared.ui.table.CellHolderInterface
import atws.shared.ui.table.TableColumn
import atws.shared.util.BaseUIUtil
import control.ColumnDataSource
import control.Record

/**
 * Column showing the impact effect and flag icons together with the market data indicator
 */
class ImpactColumn : AbstractRecordColumn("no", 95, Gravity.START, R.id.COLUMN_0, *arrayOf("")) {

    override fun setupTextView(textView: TextView?) {
        textView?.apply {
            text = this@ImpactColumn.title
            gravity = this@ImpactColumn.gravity
        }
    }

    override fun getFieldIds() = arrayOf(MarketField.IMPACT_EFFECT, MarketField.IMPACT_FLAGS)

    /**
     * Both this and getSecondaryValue cast to Record; the effect drawable name comes from
     * providerStatus.
     */
    override fun extractText(record: ColumnDataSource) = (record as Record).providerStatus
    fun getSecondaryValue(record: ColumnDataSource) = (record as Record).impactFlag()

    override fun createHolder(view: View?) = ImpactCell(view, this)

    open class ImpactCell(view: View?, val column: TableColumn<*>) : CellHolderInterface<BaseRow<Descriptor,Any>, Descriptor>(view) {
        private var lastRecord: ColumnDataSource? = null

        // Caches of what is currently shown; clearImages restores these starting values, so the
        // next update compares against an empty state.
        var effectValue: String? = ""
        var flagValue: String? = ""
        var indicatorValue: Int = -1

        val indicatorView = view?.findViewById<ImageView>(R.id.mkt_data_indicator)
        val flagView = view?.findViewById<ImageView>(R.id.impact_flag)
        val effectView = view?.findViewById<ImageView>(R.id.impact_effect)

        val indicatorParent = indicatorView?.parent as? MeasureCacheOwner

        // Resets the caches and hides all three views in one step.
        fun clearImages() {
            effectValue = ""
            flagValue = ""
            indicatorValue = -1
            effectView?.apply {
                setImageDrawable(null)
                visibility = View.GONE
            }
            flagView?.apply {
                setImageDrawable(null)
                visibility = View.GONE
            }
            indicatorView?.apply {
                setImageDrawable(null)
                visibility = View.GONE
            }
        }

        // Returns true only when the value differed and effectView exists. If the view is null,
        // the cache is not updated, so the same value keeps comparing as changed and the method
        // still returns false.
        fun updateEffect(newEffect: String?): Boolean {
            if (newEffect != effectValue) {
                effectView?.apply {
                    // the neutral effect is shown with its small icon variant
                    val image = if (newEffect != null) ColorRuleRegistry.resolveDrawable(context,
                            if (newEffect != "impact_neutral") newEffect else "impact_neutral_small") else null
                    setImageDrawable(image)
                    // When no drawable is produced, the view is hidden.
                    visibility = if (image == null) View.GONE else View.VISIBLE
                    effectValue = newEffect
                    return true
                }
            }
            return false
        }

        // Same pattern as updateEffect, without the small-icon substitution.
        fun updateFlag(newFlag: String?): Boolean {
            if (newFlag != flagValue) {
                flagView?.apply {
                    val image = if (newFlag != null) ColorRuleRegistry.resolveDrawable(context, newFlag) else null
                    setImageDrawable(image)
                    visibility = if (image == null) View.GONE else View.VISIBLE
                    flagValue = newFlag
                    return true
                }
            }
            return false
        }

        // Compares the resolved icon resource, not the raw status, so two statuses that share an
        // icon count as unchanged. Unlike the other updaters, it writes the cache even when
        // indicatorView is null. It leaves the content description as it was when the icon is
        // hidden.
        fun updateIndicator(value: Int): Boolean {
            val newVal = BaseUIUtil.getIconResForType(value)
            if (newVal != indicatorValue) {
                indicatorValue = newVal
                // A resource of 0 or below means there is no icon to show.
                if (newVal <= 0) {
                    indicatorView?.apply {
                        setImageDrawable(null)
                        visibility = View.GONE
                    }
                } else {
                    indicatorView?.apply {
                        setImageDrawable(AndroidResources.getDrawable(newVal))
                        contentDescription = AndroidResources.getString(BaseUIUtil.getStatusLabelRes(value))
                        visibility = View.VISIBLE
                    }
                }
                indicatorValue = newVal
                return true
            }
            return false
        }

        // Collects whether any icon changed, so the measure cache is invalidated at most once per
        // bind.
        override fun bindRow(row: BaseRow<Descriptor, Any>?) {
            val record = AbstractRecordColumn.getRecord(row)
            if (record != null) {
                var invalidate = false
                // A different record starts from the cleared state, so icons from the previous
                // record are never left showing.
                if (record != lastRecord) {
                    clearImages()
                    invalidate = true
                }
                val column = this@ImpactCell.column as ImpactColumn
                val effect = column.extractText(record)
                // The update call comes first so it runs even when invalidate is already true;
                // with the operands swapped, short-circuiting would skip it.
                invalidate = updateEffect(effect) || invalidate
                val flag = column.getSecondaryValue(record)
                invalidate = updateFlag(flag) || invalidate
                // Assumes the row is a DisplayItem that holds a Record; the status color depends
                // on that record's market data availability.
                val indicator = BaseUIUtil.getStatusColor((row as DisplayItem).record() as Record, ((row as DisplayItem).record() as Record).marketDataAvailability, true)
                invalidate = updateIndicator(indicator) || invalidate
                if (invalidate) indicatorParent?.invalidateMeasureCache()
            } else {
                // With no record, the icons are cleared and the measure cache is always
                // invalidated.
                clearImages()
                indicatorParent?.invalidateMeasureCache()
            }
            // Stored even when null, so the next non-null record is treated as new and triggers
            // clearImages.
            lastRecord = record
        }
    }
}
