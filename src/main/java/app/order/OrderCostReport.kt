/*
 * Reads a report id and an optional JSON cost report from a parsed message when the object is
 * constructed.
 */
package app.order

import app.message.MessageProxy
import app.text.tags.FixTags
import org.json.JSONObject

class OrderCostReport(private val message: MessageProxy) {
    val reportId: String? = FixTags.REPORT_ID.readFrom2(message.parsedMessage)
    private val costReportJson: String? = FixTags.COST_REPORT_DATA.readFrom2(message.parsedMessage)
    /**
     * A missing data field yields no JSON, so hasCostReport is false and euCostReport is null.
     * Malformed JSON makes JSONObject throw from the constructor.
     */
    private val costReport = costReportJson?.let { JSONObject(it) }
    val hasCostReport = costReport?.optBoolean(COST_REPORT) ?: false
    val euCostReport = costReport?.optJSONObject("eu_cost_report")

    companion object {
        private const val COST_REPORT = "COST_REPORT"
    }
}
