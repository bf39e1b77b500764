/*
 * Caches one scanner's instrument list and its filters, fetches both through Control, and pushes
 * the results to a bound ScannerInstrumentsFragment. onSubscribe asks for instruments only when
 * none are cached, and asks for filters only after markFiltersDirty. onUnsubscribe cancels any
 * pending command by its stored id. The callbacks parse JSON on the thread they are called on,
 * dropping malformed entries, then hand the results to the UI thread through runOnUi. Results and
 * failures stay cached, so a fragment bound later still gets them in onFragmentBound; setFilterIds
 * clears the cache and reloads.
 */
package atws.impact.search.scanner

import app.platform.SubscriptionManager
import atws.activity.base.BaseActivityDelegate
import atws.shared.activity.base.BaseSubscription
import control.Control
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import settings2.FiltersHandler
import settings2.InstrumentsHandler

class ScannerInstrumentsSubscription(key: BaseSubscription.SubscriptionKey, val m_scannerType: ScannerType)
  : BaseSubscription<ScannerInstrumentsActivity>(key) {

  /**
   * Sent with every instruments request. Null means no filter ids are passed.
   */
  private var filterIds: Array<String>? = null

  /**
   * Set only by markFiltersDirty and cleared by either filters callback. onSubscribe requests
   * filters only while it is true.
   */
  private var filtersLoading = false

  /**
   * Null means not loaded yet or cleared, and onSubscribe then issues a new request. A failure
   * also leaves it null.
   */
  private var instruments: Array<Instrument>? = null

  private var failure: LoadFailure? = null

  /**
   * Command ids returned by Control, kept so onUnsubscribe can remove those commands. Each is
   * cleared once its answer arrives.
   */
  private var pendingInstrumentsRequestId: String? = null
  private var pendingFiltersRequestId: String? = null

  init {
    SubscriptionManager.setSubscription(this)
  }

  override fun onSubscribe() {
    if (instruments == null) {
      pendingInstrumentsRequestId = Control.getInstance().requestInstruments(m_scannerType.m_instrumentsFixId, filterIds, InstrumentsCallback())
    }

    if (filtersLoading) {
      pendingFiltersRequestId = Control.getInstance().requestScannerFilters(m_scannerType.m_filtersFixId, FiltersCallback())
    }
  }

  override fun onUnsubscribe() {
    pendingInstrumentsRequestId?.let {
      Control.getInstance().removeCommand(it)
      pendingInstrumentsRequestId = null
    }

    pendingFiltersRequestId?.let {
      Control.getInstance().removeCommand(it)
      pendingFiltersRequestId = null
    }
  }

  /**
   * Instruments are cleared before the base reload, so the next onSubscribe sends a fresh request
   * instead of keeping the cached list.
   */
  override fun reloadData() {
    instruments = null
    super.reloadData()
  }

  override fun onFragmentUnbound(fragmentProxy: BaseActivityDelegate<*>) {
    super.onFragmentUnbound(fragmentProxy)
  }

  override fun onActivityBound(activity: ScannerInstrumentsActivity) {}

  override fun onActivityUnbound(activity: ScannerInstrumentsActivity) {}

  fun markFiltersDirty() {
    filtersLoading = true
  }

  private inner class InstrumentsCallback : InstrumentsHandler.InstrumentsCallback {
    override fun onInstruments(instrumentJsonArray: JSONArray) {
      val instruments = parseInstruments(instrumentJsonArray)
      // Parsing runs on the callback's thread. Only the delivery to the subscription moves to the
      // UI thread.
      runOnUi { deliverInstruments(this@ScannerInstrumentsSubscription, instruments) }
    }

    private fun deliverInstruments(subscription: ScannerInstrumentsSubscription, instruments: Array<Instrument>) {
      subscription.onInstrumentsLoaded(instruments)
    }

    override fun onError(reason: String?) {
      runOnUi { deliverInstrumentsFailure(this@ScannerInstrumentsSubscription, reason) }
    }

    private fun deliverInstrumentsFailure(subscription: ScannerInstrumentsSubscription, reason: String?) {
      subscription.onInstrumentsFailure(reason)
    }
  }

  fun onInstrumentsFailure(reason: String?) {
    logger.err("onInstrumentsReceivedFailure(reason = $reason)")

    setInstruments(null, LoadFailure(reason))
  }

  fun onInstrumentsLoaded(instruments: Array<Instrument>) {
    setInstruments(instruments, null)
  }

  private fun setInstruments(
    instruments: Array<Instrument>?,
    failure: LoadFailure?
  ) {
    // The id is cleared because the command is finished, so a later onUnsubscribe does not try to
    // remove it.
    pendingInstrumentsRequestId = null
    this.instruments = instruments
    this.failure = failure

    // With no fragment bound, the state just stays cached, and onFragmentBound pushes it later.
    fragment?.let { pushInstrumentsToFragment(it) }
  }

  private fun pushInstrumentsToFragment(`_proxy`: BaseActivityDelegate<*>) {
    // The cast throws if the bound fragment is not a ScannerInstrumentsFragment.
    val `_fragment` = `_proxy`.fragment as ScannerInstrumentsFragment
    `_fragment`.setInstruments(instruments, failure)
  }

  class Instrument(jsonData: JSONObject) {
    /**
     * getInt throws JSONException if conid is missing or not numeric. parseInstruments catches
     * this and drops the entry.
     */
    val conid: Int = jsonData.getInt("conid")

    companion object {}
  }

  @Suppress("UNCHECKED_CAST")
  private fun parseInstruments(instrumentJsonArray: JSONArray): Array<Instrument> {
    var foundWrongInstrument = false

    // Failed entries become nulls. For example, three objects where the second lacks conid give a
    // result of two instruments.
    val instruments = Array(instrumentJsonArray.length()) { i ->
      try {
        Instrument(instrumentJsonArray.getJSONObject(i))
      }
      catch (e: JSONException) {
        logger.err("parseInstruments(...) - Parsing a Instrument instance is failed and dropped.", e)
        foundWrongInstrument = true

        null
      }
    }

    // The unchecked cast is used only when no entry failed, so the array holds no nulls.
    return if (foundWrongInstrument) instruments.filterNotNull().toTypedArray() else instruments as Array<Instrument>
  }

  override fun onFragmentBound(fragmentProxy: BaseActivityDelegate<*>) {
    super.onFragmentBound(fragmentProxy)
    pushInstrumentsToFragment(fragmentProxy)
  }

  private inner class FiltersCallback : FiltersHandler.FiltersCallback {
    override fun onFilters(filterJsonArray: JSONArray) {
      // The flag is reset on success and on error alike, so filters are not asked for again until
      // markFiltersDirty runs.
      filtersLoading = false
      pendingFiltersRequestId = null

      val filters = parseFilters(filterJsonArray)
      runOnUi { deliverFilters(this@ScannerInstrumentsSubscription, filters) }
    }

    private fun deliverFilters(subscription: ScannerInstrumentsSubscription, filters: Array<ScannerFiltersSubscription.ScannerFilter>) {
      subscription.onFiltersLoaded(filters)
    }

    override fun onError(reason: String?) {
      filtersLoading = false
      pendingFiltersRequestId = null
      // A filters error is only logged, and the fragment is not told.
      logger.err("FiltersProcessor.onFail: $reason")
    }
  }

  private fun onFiltersLoaded(filters: Array<ScannerFiltersSubscription.ScannerFilter>) {
    fragment?.let {
      val fragment = it.fragment as ScannerInstrumentsFragment
      fragment.onFiltersLoaded(filters)
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun parseFilters(filterJsonArray: JSONArray): Array<ScannerFiltersSubscription.ScannerFilter> {
    var foundWrongFilter = false

    val filters = Array(filterJsonArray.length()) { i ->
      try {
        ScannerFiltersSubscription.ScannerFilter(filterJsonArray.getJSONObject(i))
      }
      catch (e: JSONException) {
        logger.err("parseFilters(...) - Parsing a Filter instance is failed and dropped.", e)
        foundWrongFilter = true

        null
      }
    }

    return if (foundWrongFilter) filters.filterNotNull().toTypedArray() else filters as Array<ScannerFiltersSubscription.ScannerFilter>
  }

  fun setFilterIds(newFilterIds: Array<String>?) {
    // It returns early only when the new ids are non-null and equal in content to the current
    // ones. A null argument always goes on, even when the ids are already null.
    if (newFilterIds != null && filterIds?.let { newFilterIds.contentEquals(it) } == true) {
      return
    }

    filterIds = newFilterIds
    instruments = null
    failure = null

    // This pushes a null list and a null failure, so the fragment drops the results for the old
    // filters.
    fragment?.let { pushInstrumentsToFragment(it) }

    // When unsubscribed, nothing is reloaded now; because instruments is null, the next
    // onSubscribe requests them with the new ids.
    if (isSubscribed) {
      reloadData()
    }
  }

  class LoadFailure(val reason: String?)
}
