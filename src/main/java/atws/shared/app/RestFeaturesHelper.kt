package atws.shared.app

import atws.shared.activity.login.LoginState
import atws.shared.persistent.TwsPersistentSettings
import common.BaseUtils
import control.AllowedFeatures
import control.AppServiceType
import control.AppType
import app.http.HttpRequestTask
import app.http.HttpRequester
import org.json.JSONObject
import utils.AppConfig
import utils.Callback
import utils.FeatureToggle
import utils.FeaturesHelper
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Loads A/B feature values from a remote service into a concurrent map, and persists the raw
 * response and the time of the last successful check. refreshFeatures is the usual entry. For
 * non-Impact apps it completes at once; otherwise it merges saved features and, when the last
 * check is over a day old, queues requestFeatures on the background worker. requestFeatures sends
 * at most one request at a time and queues listeners while it is pending. The shared callback
 * stores the result, enables the toggle and notifies listeners. On error it resets the check time,
 * so the next refresh asks again.
 */
object RestFeaturesHelper : FeatureToggle("RestFeaturesHelper->") {
    /**
     * One day, 86,400,000 ms, is how long a successful check stays fresh.
     */
    private val cacheDurationMillis = TimeUnit.DAYS.toMillis(1)
    /**
     * The time zone is set to UTC so that the literal 'Z' suffix matches the formatted time.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", LoginState.getLocale()).apply { timeZone = TimeZone.getTimeZone("UTC") }
    /**
     * Written from the network callback and from loadSavedFeatures; putAll merges new values, and
     * keys are removed only by clearAll.
     */
    private val features = ConcurrentHashMap<String, String>()

    private val abFeaturesCallback = object : Callback<ByteArray> {
        override fun onError(errDesc: String?) {
            logger.err("Failed to load AB features, reason: $errDesc")
            inProgress.set(false)
            // A check time of 0 always looks older than a day, so the next refreshFeatures sends a
            // new request.
            TwsPersistentSettings.instance.renriRioAbFeatureCheckTime = 0
            notifyListeners(true)
        }

        override fun onSuccess(data: ByteArray?) {
            val body = data?.let { String(it, Charset.defaultCharset()) }
            logger.log("received A/B features (raw):" + if (body == null) "Null" else body, true)
            // A body that parses to no features still clears the in-progress flag, is saved and
            // enables the toggle, but leaves the check time unchanged.
            if (body != null) {
                val parsedFeatures = parseFeaturesJson(body)
                if (!BaseUtils.isEmptyMap(parsedFeatures)) {
                    features.putAll(parsedFeatures)
                    TwsPersistentSettings.instance.renriRioAbFeatureCheckTime = System.currentTimeMillis()
                    logger.log("received A/B features (parsed):")
                    parsedFeatures.forEach { (k, v) -> logger.log("\t$k = $v") }
                }
                inProgress.set(false)
                TwsPersistentSettings.instance.abFeatures = body
                setEnabled(true)
            }
            notifyListeners(true)
        }
    }

    /** Clears the stored features, the listeners and the loaded state. */
    fun clearAll() {
        TwsPersistentSettings.instance.abFeatures = ""
        TwsPersistentSettings.instance.renriRioAbFeatureCheckTime = 0
        features.clear()
        setEnabled(false)
        clearListeners()
    }

    /**
     * Requests AB features from the service, or adds the callback to a pending request.
     * The callback is invoked at once when features are already available.
     */
    fun requestFeatures(callback: FeaturesHelper.FeatureListener) {
        try {
            // A fresh request is only sent when nothing is loaded nor loading; while one is pending the listener is queued
            // instead of sending a duplicate.
            when {
                isNotLoadedNorLoading -> {
                    inProgress.set(true)
                    addListener(callback)
                    sendFeaturesRequest()
                }
                inProgress.get() -> {
                    logger.log("Adding AB features listener for pending request", true)
                    addListener(callback)
                }
            }

            // Runs in addition to the queuing above, so an already enabled helper answers right
            // away.
            if (isEnabled) {
                logger.log("Returning saved AB features", true)
                callback.onFeaturesLoaded()
            }
        } catch (e: Throwable) {
            logger.err("Failed.", e)
            callback.onFeaturesLoaded()
            clearAll()
        }
    }

    fun refreshFeatures(callback: FeaturesHelper.FeatureListener) {
        if (!AllowedFeatures.isImpact()) {
            callback.onFeaturesLoaded()
            return
        }
        loadSavedFeatures()
        // For example, after clearAll or an error the check time is 0, the difference exceeds one
        // day and a request is queued. If BackgroundWorker has no instance, nothing is queued and
        // the callback is not called.
        if (System.currentTimeMillis() - TwsPersistentSettings.instance.renriRioAbFeatureCheckTime > cacheDurationMillis) {
            BackgroundWorker.getInstance()?.enqueue(Runnable { requestFeatures(callback) })
        } else {
            callback.onFeaturesLoaded()
        }
    }

    /** Build JSON request body with application context and filters. */
    private fun buildRequestBody(): String {
        val locale = LoginState.getLocale()
        val body = JSONObject()
        body.put("type", "featuresMsg")
        body.put("datetime", dateFormat.format(Date()))

        val context = JSONObject()
        context.put("applicationId", AppType.currentApp().nameForExternalService(AppServiceType.AB_FEATURE_REST))
        context.put("userId", TwsPersistentSettings.instance.adid)
        body.put("context", context)

        val appFilters = JSONObject()
        appFilters.put("language", locale.language)
        appFilters.put("country", getCountryCode(locale))
        appFilters.put("buildVersion", AppConfig.getInstance().buildIdForExtSrv())
        body.put("applicationFilters", appFilters)

        return body.toString()
    }

    /** Send request for features to the remote service. */
    private fun sendFeaturesRequest() {
        // The endpoint path depends on the public-network setting.
        val path = if (TwsPersistentSettings.instance.isPublicNetwork) "/tws.proxy/abtesting2/features" else "/public/abtesting/features"
        val fullUrl = "https://api.tradingapp.example$path"
        val body = buildRequestBody()
        val bytes = body.toByteArray(StandardCharsets.UTF_8)
        // Content-Length uses the UTF-8 byte count, which differs from the string length when the
        // body has non-ASCII characters.
        val headers = mapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/json",
            "User-Agent" to "Mozilla/5.0",
            "Content-Length" to bytes.size.toString()
        )

        logger.log("requestABFeatures: $fullUrl->$body", true)
        val httpRequester = HttpRequester.getInstance()
        httpRequester.submit(HttpRequestTask(httpRequester, fullUrl, body, headers, null), abFeaturesCallback)
    }

    /**
     * Locale.getISO3Country throws when no three-letter code exists for the locale's country, and
     * "USA" is used then.
     */
    private fun getCountryCode(locale: Locale): String {
        return try {
            locale.isO3Country
        } catch (e: Exception) {
            logger.warning(e.toString())
            "USA"
        }
    }

    /**
     * Only merges the saved values into the map; it does not enable the toggle or notify
     * listeners.
     */
    private fun loadSavedFeatures() {
        val savedFeaturesString = TwsPersistentSettings.instance.abFeatures
        if (!BaseUtils.isEmpty(savedFeaturesString)) {
            val parsed = parseFeaturesJson(savedFeaturesString)
            if (!BaseUtils.isEmptyMap(parsed)) {
                features.putAll(parsed)
            }
        }
    }

    /**
     * Expects the features as string values under context.features. On any error the entries read
     * so far are kept, so the result may be partial or empty.
     */
    private fun parseFeaturesJson(body: String): Map<String, String> {
        val parsedFeatures = HashMap<String, String>()
        try {
            val root = JSONObject(body)
            val context = root.getJSONObject("context")
            val featuresJson = context.getJSONObject("features")
            val it = featuresJson.keys()
            while (it.hasNext()) {
                val k = it.next()
                parsedFeatures[k] = featuresJson.getString(k)
            }
        } catch (e: Throwable) {
            logger.err("Failed to parse $body", e)
        }
        return parsedFeatures
    }
}
