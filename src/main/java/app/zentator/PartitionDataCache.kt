/*
 * Keeps an in-memory cache of partition data keyed by id and fills it through an SSO-authenticated
 * REST request. fetchPartitionData answers from a valid entry if there is one. Otherwise it builds
 * a URL from the configured link, or a default base, plus the path and the id, and starts the SSO
 * parameter request. The response callback parses the JSON, stores it under the id found in the
 * response, and then reports success. Entries go stale once a daily 23:00 local cutoff passes
 * after they were created; getValidEntry drops a stale entry when it is looked up, and
 * evictExpired sweeps the whole map.
 */
package app.zentator

import android.content.Context
import app.remote.ResponseData
import app.remote.ResponseListener
import app.sso.DelegatingCallback
import app.sso.SsoAuthCallback
import app.sso.SsoRequest
import utils.StringUtils
import control.LinksManager
import app.ssorequest.HttpRequestExecutorProvider
import org.json.JSONException
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import utils.Callback
import utils.CommonUtils2
import java.util.Calendar
import java.util.Date

object PartitionDataCache {

    private val BASE_URL = "https://api.example/"

    private val PARTITION_PATH = "tws.proxy/impact/model/"

    /**
     * Hour of day in local time for the daily cutoff. An entry created before the most recent
     * cutoff is stale.
     */
    private val INVALIDATION_HOUR = 23

    private val entries = hashMapOf<String, CacheEntry>()

    /**
     * Returns stored data even if it is past the cutoff; getValidEntry is the lookup that checks
     * expiry.
     */
    fun getData(partitionId: String): PartitionData? {
        return entries[partitionId]?.data
    }

    /**
     * Returns the most recent cutoff that is not in the future. At 22:10 today's 23:00 is still
     * ahead, so the result steps back to yesterday at 23:00; at 23:30 the result is today at
     * 23:00.
     */
    fun getInvalidationDate(): Date {
        val now = Calendar.getInstance()
        val invalidationDate = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, PartitionDataCache.INVALIDATION_HOUR)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        if(invalidationDate.after(now)) {
            invalidationDate.add(Calendar.DAY_OF_YEAR, -1)
        }
        return invalidationDate.time
    }

    fun fetchPartitionData(context: Context, partitionId: String, callback: Callback<PartitionData>) {
        // On a hit the callback runs directly on the caller's thread. On a miss the answer comes
        // only through the request's callback.
        val cacheHit = getValidEntry(partitionId)
        if(cacheHit != null) {
            callback.onSuccess(cacheHit)
        } else {
            val link = LinksManager.instance().getLink("rest_api")
            // The configured rest_api link is used when its resolved URL is not empty; otherwise
            // the built-in base is used. In both cases the path and the partition id are appended.
            val url = (if(link != null && StringUtils.isNotEmpty(link.resolvedUrl)){
                link.resolvedUrl
            } else {
                BASE_URL
            }) + PARTITION_PATH + partitionId
            val request = PartitionDataRequest(url, callback)
            CommonUtils2.logMessageWithFlag("Requesting ZentaTorData for "+partitionId, true)
            RestWebAppSsoParamsMgr.requestSsoParams(context, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, request)
        }
    }

    fun getValidEntry(partitionId: String): PartitionData? {
        val entry = entries[partitionId]
        if(entry == null) {
            return null
        }
        // An entry created before the latest cutoff is removed on its first lookup after that
        // cutoff, so a later getData call no longer sees it.
        if(entry.isExpired(getInvalidationDate())) {
            entries.remove(partitionId)
            return null
        } else {
            return entry.data
        }
    }

    fun evictExpired() {
        val invalidationDate = getInvalidationDate()
        // Removes entries through the iterator, because removing them from the map directly while
        // looping over it would throw ConcurrentModificationException.
        entries.iterator().run {
            while (this.hasNext()) {
                val entry = this.next()
                if(entry.value.isExpired(invalidationDate)) {
                    this.remove()
                }
            }
        }
    }

    /**
     * Wraps the caller's callback in a DelegatingCallback. createRequest then supplies the
     * listener that parses the response and fills the cache.
     */
    class PartitionDataRequest(url: String, callback: Callback<PartitionData>) : SsoRequest<PartitionData>("ZentaTorDataRequest", url, null, null, DelegatingCallback(callback), HttpRequestExecutorProvider.RequestType.IA_PARTITION) {

        override fun createRequest(callbackOfTheWholeRequest: Callback<PartitionData>): ResponseListener {
            return PartitionDataCallback(callbackOfTheWholeRequest, this)
        }

        class PartitionDataCallback(callback: Callback<PartitionData>, request: PartitionDataRequest) : SsoAuthCallback<PartitionData>("ZentaTorDataSSOCallback", callback, request) {

            /**
             * The entry is keyed by the id inside the JSON, not by the partitionId that was
             * requested, and it is stored before onSuccess runs, so getData already returns it
             * inside the callback. If parsing throws JSONException, the error goes to the delegate
             * and nothing is cached.
             */
            override fun applySsoParameters(result: ResponseData) {
                super.applySsoParameters(result)
                try {
                    val json = result.getResponseData()
                    val data = PartitionData(json)
                    entries.put(data.id, CacheEntry(Date(), data))
                    delegate.onSuccess(data)
                    CommonUtils2.logMessage("Received JSON: ${result.getResponseData()}")
                } catch (ex:JSONException) {
                    delegate.onError("Service response (${result.getResponseData()}) processing error: ${ex.message}")
                }
            }

            override fun isSsoRequired(): Boolean {
                return true
            }
        }
    }

    private class CacheEntry(val createdDate: Date, val data: PartitionData) {
        /**
         * Stale only if the entry was created strictly before the cutoff, so an entry made at
         * exactly the cutoff instant stays valid.
         */
        fun isExpired(invalidationDate: Date): Boolean {
            return createdDate.before(invalidationDate)
        }
    }

    /**
     * Every field defaults to a value read from the parsed JSON, and optString gives an empty
     * string rather than throwing for a missing key. Malformed text makes JSONObject throw
     * JSONException, which the response callback catches.
     */
    class PartitionData(jsonString: String,
                        val json:JSONObject = JSONObject(jsonString),
                        val id: String = json.optString("id"),
                        val name: String = json.optString("name"),
                        val description: String = json.optString("description"),
                        val iconUrl:String = json.optString("icon"),
                        val url:String = json.optString("url"),
                        val managerName:String = json.optString("managerName"),
                        val fee: String = json.optString("fee"),
                        val riskScore:String = json.optString("riskScore"),
                        val positionCount:String = json.optString("position_count"),
                        val lastRebalance: String = json.optString("rebalance")) {
        companion object {
            @JvmStatic
            fun fromJson(json:String):PartitionData {
                return PartitionData(json)
            }
        }

    }
}
