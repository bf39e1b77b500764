package app.uar

import android.content.Context
import app.links.Link
import app.links.LinksListener
import atws.shared.persistent.UserPersistentStorage
import atws.shared.uar.UserAccessRight
import atws.shared.web.WebRequests
import control.Control
import control.LinksManager
import links.LinkType
import links.LinksDescriptor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import utils.StringUtils
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import utils.BaseUrlBuilder
import utils.Callback
import utils.CommonUtils2

/**
 * Setup, manage, and persist user access rights.
 *
 * Features can be checked against User Access Rights
 * using hasRight, and link requests are delayed with whenUarReady
 * until the User Access Rights request has resolved.
 *
 * Note that if we had to revert to using stored User Access Rights
 * data (because the resource failed to respond in time), we still
 * hold off on applying the User Access Rights until the request
 * has timed out/resolved.
 *
 * @see Callback
 * @see UarData
 * @see UserAccessRight
 * @see WebRequests.getUAR
 * @see scheduleTimeout
 * @see isUarApplicable
 * @see LinkType.isUarApplicable
 * @see filterLinks
 * @see whenUarReady
 */
object UarDataManager {
    /**
     * Data object that encapsulates the User Access Rights JSON
     * and all useful pieces of it so we don't need to keep parsing
     * it. If we have to fall back on persisted User Access Rights,
     * we can re-initialize this object with whatever is stored.
     *
     * @see initialize
     * @param rawJson the unparsed response from the User Access Rights request.
     * @param root the root object of the response.
     * @param success true if we were able to successfully resolve our User Access Rights request.
     * @param payload the workhorse piece of the response containing our user object.
     * @param user a user object containing our rights.
     * @param accessRightsArray the JSON array of the user's access rights.
     * @param accessRights the user's access rights.
     */
    class UarData(
            val rawJson: String? = null,
            val root: JSONObject? = rawJson?.let { JSONObject(it) },
            val success: Boolean = root?.optBoolean("success") ?: false,
            val payload: JSONObject? = root?.optJSONObject("payload"),
            val user: JSONObject? = payload?.optJSONObject("user"),
            accessRightsArray: JSONArray? = user?.optJSONArray("userHasAccessRights"),
            val accessRights: List<UserAccessRight> = readAccessRights(accessRightsArray)
    )

    /**
     * Null means no stored or fetched rights yet; hasRight and hasAccountManagementRight then
     * allow everything.
     */
    private var currentData: UarData? = null
    /**
     * False while a request is outstanding; set to true by whichever of success, failure or
     * timeout arrives first, so callbacks fire once.
     */
    private val requested = AtomicBoolean(false)

    /**
     * Queued callbacks are added to this list until the user access rights
     * request has returned and right data has been resolved. We iterate over
     * this list after the request has resolved, and clear the callbacks.
     *
     * @see [whenUarReady]
     * @see requested
     * @see currentData
     */
    private val pendingCallbacks = CopyOnWriteArrayList<Callback<UarData?>>()

    private var timeoutTimer: Timer? = null

    /**
     * Check if current user has the given [accessRight].
     *
     * If [UarData] hasn't been loaded, this defaults to true.
     *
     * @param accessRight the access right we're checking.
     * @return true if the user possesses the right.
     */
    fun hasRight(accessRight: UserAccessRight) = currentData.let {
        // With no data loaded every right is granted, so a missing response never blocks features.
        return@let it == null || it.accessRights.contains(accessRight)
    }

    /**
     * Resets all data so we can clear cache on logout.
     */
    fun reset() {
        // Locks on the same object as whenUarReady so a callback cannot be queued between clearing
        // the list and resetting the flag.
        synchronized(requested) {
            requested.set(false)
            pendingCallbacks.clear()
            currentData = null
        }
    }

    /**
     * Retrieves the requested links from the link manager.
     *
     * If links for a UAR-applicable linkType are returned, they will be filtered before
     * they are returned.
     *
     * @param linkType the link type to get
     * @return requested links for the given link type
     * @see isUarLink
     * @see links.LinkType.isUarApplicable
     */
    fun getLinks(linkType: String): List<Link>? {
        var result: List<Link>? = LinksManager.getInstance().links[linkType]
        // Only the first link decides whether the whole list is filtered; lists whose first link
        // has a URL pass through unfiltered.
        if (result != null && result.isNotEmpty() && result[0].isLinkUrlBlank && isUarLink(result[0].subType)) {
            // With no data, an unsuccessful response or no rights, filterLinks returns an empty
            // list, hiding every link.
            result = filterLinks(result, currentData)
        }
        return result
    }

    /**
     * Requests the links from [LinksManager], waiting for the UAR data first
     * when user access rights apply to the link type.
     *
     * Will filter any results from UAR-applicable links.
     *
     * @param linkType the link type to request
     * @param linkProcessor who will be notified when the links requested have been filled.
     *
     * @see isUarLink
     * @see links.LinkType.isUarApplicable
     * @see getLinks
     * @see filterLinks
     * @see LinksListener.onLinks
     */
    fun requestLinks(linkType: String, linkProcessor: LinksListener) {
        if (isUarLink(linkType)) {
            // If no response or stored data arrives, onError below logs and reports the message
            // to linkProcessor.
            whenUarReady(object : Callback<UarData?> {
                override fun onSuccess(t: UarData?) {
                    LinksManager.getInstance().requestLinks(linkType, true, object : LinksListener {
                        override fun onLinks(links: MutableMap<String, List<Link>>) {
                            val link = links[linkType]
                            if (CommonUtils2.isNotEmptyCollection(link)) {
                                // Replaces the entry in the map passed to the listener, so
                                // linkProcessor sees the filtered list under the same key.
                                links[linkType] = filterLinks(link!!, t)
                            }
                            linkProcessor.onLinks(links)
                        }

                        override fun report(message: String?) {
                            linkProcessor.report(message)
                        }
                    })
                }

                override fun onError(message: String?) {
                    CommonUtils2.logErrorMessage("UARDataManager: failed to getOrRequestLinks. Reason: $message")
                    linkProcessor.report(message)
                }
            })
        } else {
            LinksManager.getInstance().getOrRequestLinks(linkType, linkProcessor)
        }
    }

    /**
     * Queues the callback until the UAR request has resolved. If it has
     * already resolved, the callback is called right away with the
     * current data.
     *
     * @param callback the callback that will be processed after UAR data
     * has been fully loaded.
     */
    fun whenUarReady(callback: Callback<UarData?>) {
        synchronized(requested) {
            // Check and enqueue happen under the lock so a callback is not added after the
            // resolver has already drained the list.
            if (!requested.get()) {
                pendingCallbacks.add(callback)
                return
            }
        }
        // Called outside the lock so callback code cannot block reset or other queued calls.
        callback.onSuccess(currentData)
    }

    /**
     * Initializes UAR data manager.
     *
     * Loads any persisted User Access Rights data, then requests fresh data
     * from the service. If the request fails or times out, the persisted
     * data (if any) is used.
     *
     * @param context for web request
     * @see onFailure
     * @see WebRequests.getUAR
     * @see UserPersistentStorage.getInstance
     * @see scheduleTimeout
     */
    fun initialize(context: Context) {
        val control = Control.getInstance()
        if (control.allowedFeatures.marketDataRequest && Control.isDataFarmConnected()) {
            val persistentStorage = UserPersistentStorage.getInstance()
            val persistedUar = persistentStorage?.rawUarData
            if (StringUtils.isNotBlank(persistedUar)) {
                // Stored data becomes current at once, so hasRight uses it before the fresh
                // request answers.
                currentData = UarData(persistedUar)
            }
            if (StringUtils.isNotBlank(BaseUrlBuilder.currentAccountKey())) {
                // Opens a new resolve cycle; the timeout and the response then race to flip it
                // back to true.
                requested.set(false)
                // Started before the request so a response that never comes still releases queued
                // callbacks after two seconds.
                scheduleTimeout()
                WebRequests.getUAR(context, object : Callback<String> {
                    override fun onSuccess(response: String?) {
                        try {
                            // Current data is replaced before callbacks run, so later whenUarReady
                            // calls see the same data. A JSONException from the constructor leaves
                            // stored data in place and goes to onFailure.
                            val uarData = UarData(response).also { setCurrentData(it) }
                            // If the timeout already fired, this does nothing, but currentData and
                            // storage are still updated.
                            this@UarDataManager.onSuccess(uarData)
                            // Stored only after parsing succeeds, so a malformed response never
                            // overwrites the saved copy.
                            persistUarData(uarData)
                            if (Control.isVerboseLogging()) {
                                CommonUtils2.logMessageWithFlag("Received UAR JSON: $response", true)
                            }
                        } catch (e: JSONException) {
                            this@UarDataManager.onFailure("Service response ($response) processing error: " + e.message)
                        }
                    }

                    override fun onError(failMessage: String?) {
                        this@UarDataManager.onFailure("UARDataManager: failed to get UAR data from the API. Reason: $failMessage")
                    }
                })
            } else {
                onFailure("UARDataManager: no current account key, UAR not requested.")
            }
        }
    }

    /**
     * Persists User Access Rights data.
     *
     * @param uarData the users access rights data.
     */
    private fun persistUarData(uarData: UarData) {
        UserPersistentStorage.getInstance()?.setRawUarData(uarData.rawJson)
    }

    /**
     * Sets the current User Access Rights data.
     */
    fun setCurrentData(currentData: UarData?) {
        this.currentData = currentData
    }

    /**
     * Checks if UAR allows any of [UserAccessRight.ACCOUNT_MANAGEMENT_PERMISSIONS].
     */
    fun hasAccountManagementRight(): Boolean =
            currentData.let {
                // Same default as hasRight: no data means the right is assumed.
                return@let it == null || it.accessRights.any { right -> UserAccessRight.ACCOUNT_MANAGEMENT_PERMISSIONS.contains(right) }
            }

    /**
     * Checks the market data and data farm state of [Control] and whether
     * user access rights apply to the given link type.
     *
     * @return true if UAR is applicable to the given link type.
     */
    fun isUarLink(linkType: String): Boolean {
        val control = Control.getInstance()
        // UAR applies only while market data is requested and the data farm is connected, matching
        // the guard in initialize.
        return control.allowedFeatures.marketDataRequest && Control.isDataFarmConnected() && isUarApplicable(linkType)
    }

    /**
     * @param linkType the link type we're checking
     * @return true if user access rights are applicable to the given link type
     */
    private fun isUarApplicable(linkType: String): Boolean {
        // Unknown link types are treated as not UAR applicable.
        return LinkType.getByLinkType(linkType)?.isUarApplicable ?: false
    }

    /**
     * Gets user access rights from the supplied JSON array.
     *
     * @param array json we're reading for user access rights.
     * @return list of [UserAccessRight] generated from json array.
     */
    private fun readAccessRights(array: JSONArray?): List<UserAccessRight> {
        var index: Int
        val builder = ArrayList<UserAccessRight>()
        if (array != null) {
            val length = array.length()
            if (length > 0) {
                index = 0
                while (index < length) {
                    // Entries without "rightCode" give an empty key; keys with no matching
                    // UserAccessRight are skipped, not reported.
                    val permission = array.getJSONObject(index).optString("rightCode")
                    val uar = UserAccessRight.getByKey(permission)
                    if (uar != null) {
                        builder.add(uar)
                    }
                    index++
                }
            }
        }
        return builder
    }

    /**
     * Called if UAR data returns an error.
     * @param message the error.
     */
    private fun onFailure(message: String) {
        // Only the first resolver proceeds; a later response or timeout after the flag is set is
        // ignored.
        synchronized(requested) {
        if (requested.compareAndSet(false, true)) {
            if (currentData != null) {
                for (callback in pendingCallbacks) {
                    // Stored data counts as success, so callers still get links filtered by the
                    // saved rights.
                    callback.onSuccess(currentData)
                }
                pendingCallbacks.clear()
                CommonUtils2.logErrorMessage("UARDataManager: requesting UAR failed. Using stored UAR Response.")
                CommonUtils2.logErrorMessage(message)
            } else {
                CommonUtils2.logErrorMessage("UARDataManager: requesting UAR failed. No stored UAR response. Proceeding with fail.")
                for (callback in pendingCallbacks) {
                    callback.onError(message)
                }
                pendingCallbacks.clear()
            }
        }
        }
    }

    /**
     * Called if UAR data request was successful.
     * Notifies and clears all pending callbacks.
     *
     * @param data user access rights data.
     */
    private fun onSuccess(data: UarData?) {
        synchronized(requested) {
        if (requested.compareAndSet(false, true)) {
            for (callback in pendingCallbacks) {
                callback.onSuccess(data)
            }
            pendingCallbacks.clear()
        }
        }
    }

    /**
     * Filters the list of links by the logged in user's permissions.
     * Anything that doesn't match the UAR filter is removed
     *
     * @param links the links to filter.
     * @return filtered links. Note that if the links are null or
     * the [UarData] object is null, the returned list will be empty.
     */
    private fun filterLinks(links: List<Link>?, uar: UarData?): List<Link> {
        // An empty rights list hides every link instead of showing all, unlike hasRight.
        if (links != null && uar != null && uar.success && uar.accessRights.isNotEmpty()) {
            val filteredLinks = ArrayList<Link>()
            for (link in links) {
                val descriptor = LinksDescriptor.getByLinkKey(link.title)
                // Links whose title has no descriptor are always dropped.
                if (descriptor != null) {
                    // A descriptor with no required right is always kept.
                    if (descriptor.uar() == null || uar.accessRights.contains(descriptor.uar())) {
                        filteredLinks.add(link)
                    }
                }
            }
            return filteredLinks
        }
        return ArrayList()
    }

    /**
     * Reports a failure if the UAR request hasn't resolved within two seconds.
     */
    private fun scheduleTimeout() {
        // A new Timer thread per call; run executes on that thread, so pending callbacks may fire
        // off the main thread.
        timeoutTimer?.cancel()
        timeoutTimer = Timer().apply { schedule(object : TimerTask() {
            override fun run() {
                onFailure("User Access Rights request timed out.")
            }
        }, 2000L) }
    }
}
