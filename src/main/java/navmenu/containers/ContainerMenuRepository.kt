/*
 * A process-wide singleton that fetches the list of discover containers once, turns it into
 * DiscoverNavItem objects and publishes them through a LiveData. observe starts the single request
 * on its first call and registers a forever observer, which callers must remove with
 * stopObserving. After that first call, observers get the cached list. A failed request, a missing
 * array or bad JSON all post an empty list, so observers still receive a value.
 */
package navmenu.containers

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import atws.shared.web.WebRequests
import org.json.JSONException
import org.json.JSONObject
import utils.Callback
import utils.CommonUtils2
import utils.jsonObjectIterator

object ContainerMenuRepository {
    private var initialized = false
    private val containersLiveData = MutableLiveData<List<DiscoverNavItem>>()
    private fun getLiveData() = containersLiveData
    /**
     * This is null until the first result has been posted and delivered.
     */
    fun getContainers(): List<DiscoverNavItem>? = getLiveData().value

    fun observe(context: Context, observer: Observer<List<DiscoverNavItem>>) {
        load(context)
        containersLiveData.observeForever(observer)
    }

    fun stopObserving(observer: Observer<List<DiscoverNavItem>>) {
        containersLiveData.removeObserver(observer)
    }

    private fun load(context: Context) {
        // The flag is never reset. A failed load is not retried and leaves the empty list in
        // place.
        if (!initialized) {
            WebRequests.request(context, ContainersCallback(context))
            initialized = true
        }
    }

    private class ContainersCallback(private val context: Context) : Callback<JSONObject> {
        private val CONTAINER_ARRAY: String = "containers"

        override fun onError(reason: String) {
            CommonUtils2.logWarning("REST MenuItem's request is failed. Reason: $reason")
            // postValue hands the value to the main thread, so this callback may run on any
            // thread.
            getLiveData().postValue(listOf())
        }

        override fun onSuccess(result: JSONObject) {
            getLiveData().postValue(parseContainers(result))
        }

        fun parseContainers(root: JSONObject): List<DiscoverNavItem> {
            return try {
                val containers = root.getJSONArray(CONTAINER_ARRAY)
                val ret = ArrayList<DiscoverNavItem>(containers.length())
                // Each entry that throws JSONException while being built is logged and skipped.
                // The rest are kept, so three entries with one bad entry give two items.
                for (menuItem in containers.jsonObjectIterator()) {
                    try {
                        ret.add(DiscoverNavItem(context, menuItem))
                    } catch (e: JSONException) {
                        CommonUtils2.logErrorWithCause("A REST Menu item from incoming JSON is dropped.", e)
                    }
                }
                ret
            } catch (e: JSONException) {
                CommonUtils2.logErrorWithCause("CONTAINER_ARRAY is missing from REST MenuItem's incoming JSON.", e)
                listOf()
            }
        }
    }
}
