/*
 * Shows or hides the chart disclaimer in a contract-details section, depending on whether
 * StudyPeriodHelper treats the current record as editable; the TextView is held only between view
 * creation and view destruction.
 */
package atws.impact.contractdetails3.sections

import android.os.Bundle
import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.chart.StudyPeriodHelper
import control.Record
import org.json.JSONException

class ContractDetails3ChartDisclamerFragment : BaseContractDetailsFragment<BaseSubscription<*>>() {
    override fun loggerName() = "ContractDetails3ChartDisclamerFragment"
    var chartDisclaimer: TextView? = null
    override fun onDestroyViewGuarded() {
        chartDisclaimer = null
        super.onDestroyViewGuarded()
    }

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        chartDisclaimer = view.findViewById(R.id.chartDisclaimer)
    }

    override fun updateUiFromRecord(record: Record) {
        super.updateUiFromRecord(record)
        // The safe call means a record update that arrives after onDestroyViewGuarded finds
        // chartDisclaimer null and does nothing.
        chartDisclaimer?.visibility = if (StudyPeriodHelper.isRecordEditable(record)) View.VISIBLE else View.GONE
    }
}
