package carbon

import android.content.Context
import atws.app.R
import carbon.CyneFenDataManager.ActivitySummary
import control.LinksManager
import org.json.JSONArray
import org.json.JSONObject
import utils.Callback
import java.util.Date

/**
 * Carbon Offsets data of an account: its transactions, the library of offset types and the tons
 * offset in a year, each asked from the REST API whose url the "rest_api" link gives.
 */
object CarbonOffsetModels {
    private const val REST_API_LINK = "rest_api"
    private const val SUMMARY_PAGE_SIZE = 1

    /** Loads the tons that an account offset in a year. */
    @JvmField
    val loader = Loader()

    @JvmStatic
    fun requestTransactionHistory(context: Context, accountId: String, callback: Callback<CarbonTransactionList>) {
        LinksManager.getInstance().requestLinks(REST_API_LINK, TransactionHistoryLinksCallback(context, accountId, DelegatingCallback(callback)))
    }

    @JvmStatic
    fun requestCarbonLibrary(context: Context, accountId: String, callback: Callback<CarbonLibrary>) {
        LinksManager.getInstance().requestLinks(REST_API_LINK, CarbonLibraryLinksCallback(context, accountId, DelegatingCallback(callback)))
    }

    /** Hands a result on to a callback that takes no null; a missing result is an error. */
    private class DelegatingCallback<T : Any>(private val callback: Callback<T>) : Callback<T?> {
        override fun onSuccess(result: T?) {
            if (result != null) callback.onSuccess(result) else callback.onError("Carbon Offsets: empty response")
        }

        override fun onError(error: String?) {
            callback.onError(error)
        }
    }

    class Loader {
        fun load(context: Context, accountId: String, year: Int, callback: Callback<CyneFen>) {
            LinksManager.getInstance().requestLinks(REST_API_LINK, ActivitySummaryLinksCallback(context, accountId, SUMMARY_PAGE_SIZE,
                DelegatingCallback(object : Callback<ActivitySummary> {
                    override fun onSuccess(result: ActivitySummary) {
                        callback.onSuccess(CyneFen(result, year))
                    }

                    override fun onError(error: String?) {
                        callback.onError(error)
                    }
                })))
        }
    }

    /** The tons offset in one year; NaN when the summary has no figure for that year. */
    class CyneFen(summary: ActivitySummary, year: Int) {
        val tons: Double = summary.data.optJSONObject("offsetsByYear")?.optDouble(year.toString(), Double.NaN) ?: Double.NaN
    }

    /** One offset purchase; the constructor throws JSONException on a malformed body. */
    class CarbonTransaction(json: JSONObject) {
        constructor(json: String) : this(JSONObject(json))

        val type: String = json.optString("type")
        val status: String = json.optString("status")
        val amountTons: Double = json.optDouble("amountTons")
        val currency: String? = json.optString("currency", null)
        val date: Date = Date(json.optLong("date"))
        val pricePerTon: String? = json.optString("pricePerTon", null)
        val fee: String? = json.optString("fee", null)
        val totalCost: String? = json.optString("totalCost", null)
        val description: String? = json.optString("description", null)
    }

    /** The Transaction History response; the constructor throws JSONException on a malformed body. */
    class CarbonTransactionList(json: String) {
        val data = JSONObject(json)

        val transactions: List<CarbonTransaction> = parseTransactions(data.optJSONArray("transactions"))

        /**
         * The service's error code; null when the request succeeded.
         */
        fun getCode(): String? = data.optString("code", null)

        /**
         * The service's error message; null when the request succeeded.
         */
        fun getMessage(): String? = data.optString("message", null)

        private fun parseTransactions(array: JSONArray?): List<CarbonTransaction> =
            if (array == null) emptyList() else (0 until array.length()).map { CarbonTransaction(array.getJSONObject(it)) }
    }

    /** The offset types by key; the constructor throws JSONException on a malformed body. */
    class CarbonLibrary(json: String) {
        val types: Map<String, CarbonType> = JSONObject(json).optJSONObject("types")?.let { types ->
            types.keys().asSequence().associateWith { CarbonType(types.getJSONObject(it)) }
        } ?: emptyMap()
    }

    /** An offset type: the string naming it and how many tons one unit of it offsets. */
    class CarbonType(json: JSONObject) {
        val stringResId: Int? = json.optString("label", null)?.let { label ->
            runCatching { R.string::class.java.getField(label).getInt(null) }.getOrNull()
        }
        val tonsPerUnit: Double = json.optDouble("tonsPerUnit", 1.0)
    }
}
