/*
 * A subscription that requests the scanner filter definitions for one scanner type, parses the
 * JSON reply into ScannerFilter and ScannerFilterOption objects and passes them to
 * ScannerFiltersFragment. onSubscribe sends the request with a FiltersResponseHandler. The reply
 * is parsed and then posted through runOnUi to handleFilters or onFiltersFailed, which both end in
 * applyFilters. The subscription keeps the filters, the selected option ids and a failure flag so
 * it can give the same state to a fragment that binds later. Selected ids come from user storage
 * the first time they are needed, or from the fragment when it unbinds. Both model classes are
 * Parcelable, reading fields in the order writeToParcel writes them.
 */
package atws.impact.search.scanner

import android.os.Parcel
import android.os.Parcelable
import atws.activity.base.BaseActivity
import atws.activity.base.BaseActivityDelegate
import atws.shared.activity.base.BaseSubscription
import atws.shared.persistent.UserPersistentStorage
import app.platform.SubscriptionManager
import control.Control
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import settings2.FiltersHandler

class ScannerFiltersSubscription(key: BaseSubscription.SubscriptionKey, private val scannerType: ScannerType) : BaseSubscription<BaseActivity<*>>(key) {

    init {
        // Registers itself with SubscriptionManager as soon as it is constructed.
        SubscriptionManager.setSubscription(this)
    }

    companion object {
        private fun onFiltersReceived(subscription: ScannerFiltersSubscription, filters: Array<ScannerFilter>) = subscription.handleFilters(filters)
        private fun onFiltersError(subscription: ScannerFiltersSubscription, reason: String?) = subscription.onFiltersFailed(reason)
    }

    /**
     * Null until a reply arrives, and set back to null after a failure.
     */
    private var filters: Array<ScannerFilter>? = null
    /**
     * Null means unknown; restoreSelectedOptions reads storage only while it is null.
     */
    private var selectedOptionIds: List<String>? = null
    private var filtersFailed = false
    /**
     * Id of the pending request, kept so onUnsubscribe can cancel it.
     */
    private var filtersRequestId: String? = null

    override fun onSubscribe() {
        filtersRequestId = Control.getInstance().requestScannerFilters(scannerType.getM_filtersFixId(), FiltersResponseHandler())
    }

    override fun onUnsubscribe() {
        filtersRequestId?.let {
            // Cancels the command and clears the id, so a second unsubscribe does nothing.
            Control.getInstance().removeCommand(it)
            filtersRequestId = null
        }
    }

    override fun onFragmentUnbound(fp: BaseActivityDelegate<*>) {
        // Captures the user's current choices before the fragment goes away so the next bind can
        // restore them rather than reloading storage. Before filters are shown the fragment holds
        // no choices, so nothing is captured then.
        if (!filters.isNullOrEmpty()) {
            selectedOptionIds = (fp.getFragment() as ScannerFiltersFragment).getSelectedOptionIds()
        }
        super.onFragmentUnbound(fp)
    }

    fun applyFilters(filters: Array<ScannerFilter>?) {
        this.filters = filters
        // Loads stored ids first, so the first delivery of filters already carries them.
        restoreSelectedOptions()
        // With no fragment bound nothing is pushed; onFragmentBound delivers the state later.
        getFragment()?.apply {
            (getFragment() as ScannerFiltersFragment).setFilters(this@ScannerFiltersSubscription.filters, selectedOptionIds, filtersFailed)
        }
    }

    fun onFiltersFailed(reason: String?) {
        getLogger().err("onFiltersReceivedFailure(reason = $reason)")
        // Set before applyFilters so the fragment receives the failure flag with null filters.
        filtersFailed = true
        applyFilters(null)
    }

    fun handleFilters(filters: Array<ScannerFilter>) {
        // Reset so a success after an earlier failure clears the flag.
        filtersFailed = false
        applyFilters(filters)
    }

    fun restoreSelectedOptions() {
        if (selectedOptionIds == null) {
            val ids: MutableList<String> = mutableListOf()
            UserPersistentStorage.getInstance()?.apply {
                // The stored value is option JSON objects joined by a separator; empty pieces are
                // skipped and only each option's id is kept.
                getScannerFilters(scannerType.getM_name())?.let { stored ->
                    stored.split("\uFFFC").forEach { jsonStr ->
                        if (jsonStr.isNotEmpty()) ids.add(ScannerFilterOption(JSONObject(jsonStr)).getId())
                    }
                }
            }
            // An empty result stays null, so the next call reads storage again.
            selectedOptionIds = if (ids.isEmpty()) null else ids
        }
    }

    override fun onFragmentBound(fp: BaseActivityDelegate<*>) {
        super.onFragmentBound(fp)
        // The fragment gets the current state at once, which before any reply is null filters and
        // no failure.
        restoreSelectedOptions()
        (fp.getFragment() as ScannerFiltersFragment).setFilters(filters, selectedOptionIds, filtersFailed)
    }

    override fun onActivityBound(activity: BaseActivity<*>) { }
    override fun onActivityUnbound(activity: BaseActivity<*>) { }

    inner class FiltersResponseHandler : FiltersHandler.FiltersCallback {
        /**
         * Callbacks are posted with runOnUi before they touch subscription state.
         */
        override fun onError(errorReason: String?) = runOnUi { onFiltersError(this@ScannerFiltersSubscription, errorReason) }
        /**
         * Parsing happens before the post, so only the parsed array is sent to the UI.
         */
        override fun onFilters(filterJsonArray: JSONArray) = parseFilters(filterJsonArray).let { filters ->
            runOnUi { onFiltersReceived(this@ScannerFiltersSubscription, filters) }
        }

        /**
         * A filter that fails to parse is logged and dropped, not the whole reply: 3 objects with
         * a bad second one give 2 filters.
         */
        private fun parseFilters(array: JSONArray) = Array(array.length()) { index ->
            try {
                ScannerFilter(array.getJSONObject(index))
            } catch (e: JSONException) {
                getLogger().err("parseFilters(...) - Parsing a Filter instance is failed and dropped.", e)
                null
            }
        }.let { filters ->
            if (filters.any { it == null }) filters.filterNotNull().toTypedArray() else filters.requireNoNulls()
        }
    }

    /**
     * Holds the basic details of each scanner filter.
     */
    class ScannerFilter : Parcelable {
        private val faqTag: String?
        private val name: String
        private val multiple: Boolean
        private val options: Array<ScannerFilterOption>

        /**
         * name and options are required; an empty faq_tag becomes null, and multiple is false when
         * absent.
         */
        constructor(source: JSONObject) { // <-- Will throw on invalid data.
            name = source.getString("name")
            val faqV = source.optString("faq_tag")
            faqTag = if (faqV.isNullOrEmpty()) null else faqV
            multiple = source.optBoolean("multiple")

            val jSource = source.getJSONArray("options")
            var isValid = true
            val jSrcLength = jSource.length()
            // A bad option is dropped, and isValid selects the filtering path.
            val work = Array(jSrcLength) { index -> try { ScannerFilterOption(jSource.getJSONObject(index)) } catch (e: JSONException) { isValid = false; null } }
            val parsed = if (isValid) work.requireNoNulls() else work.filterNotNull().toTypedArray()
            options = parsed

            // Thrown after dropping bad options when none remain, so parseFilters drops the whole
            // filter.
            if (parsed.isEmpty()) throw JSONException("Filter with empty Option array is invalid.")
        }

        /**
         * Reads fields in the order writeToParcel writes them: name, faq tag, multiple as an int,
         * options.
         */
        constructor(parcel: Parcel) {
            name = parcel.readString()!!
            faqTag = parcel.readString()
            multiple = parcel.readInt() != 0
            options = parcel.createTypedArray(ScannerFilterOption.CREATOR)!!
        }

        fun getFaqTag() = faqTag
        fun getName() = name
        fun isMultiple() = multiple
        fun getOptions() = options

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(name)
            dest.writeString(faqTag)
            dest.writeInt(if (multiple) 1 else 0)
            dest.writeTypedArray(options, flags)
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField val CREATOR: Parcelable.Creator<ScannerFilter> = ScannerFilterCreator()

            class ScannerFilterCreator : Parcelable.Creator<ScannerFilter> {
                override fun createFromParcel(source: Parcel) = ScannerFilter(source)
                override fun newArray(size: Int): Array<ScannerFilter?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Holds the option information of scanner filter.
     */
    class ScannerFilterOption : Parcelable {
        private val id: String
        private val name: String
        private val fullName: String

        // May throw.
        constructor(source: JSONObject) {
            id = source.getString("id") // <-- Will throw on invalid data.
            name = source.getString("name") // <-- Will throw on invalid data.
            // full_name falls back to name when absent.
            fullName = source.optString("full_name", name)
        }

        /**
         * Reads id, name and full name in the order writeToParcel writes them.
         */
        constructor(parcel: Parcel) {
            id = parcel.readString()!!
            name = parcel.readString()!!
            fullName = parcel.readString()!!
        }

        fun getId() = id
        fun getName() = name
        fun getFullName() = fullName
        /**
         * Writes the same keys the JSON constructor reads, so the result can be parsed back into
         * an equal option.
         */
        fun toJson() = JSONObject().apply {
            put("id", id)
            put("name", name)
            put("full_name", fullName)
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(id)
            dest.writeString(name)
            dest.writeString(fullName)
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField val CREATOR: Parcelable.Creator<ScannerFilterOption> = ScannerFilterOptionCreator()

            class ScannerFilterOptionCreator : Parcelable.Creator<ScannerFilterOption> {
                override fun createFromParcel(source: Parcel) = ScannerFilterOption(source)
                override fun newArray(size: Int): Array<ScannerFilterOption?> = arrayOfNulls(size)
            }
        }
    }
}
