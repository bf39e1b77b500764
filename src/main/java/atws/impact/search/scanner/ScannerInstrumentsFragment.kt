package atws.impact.search.scanner

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ViewFlipper
import androidx.core.util.valueIterator
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import atws.activity.base.BaseFragment
import atws.activity.base.FragmentLogic
import atws.activity.quotes.SimpleQuotesFragment
import atws.activity.scanners.ScannerInstrumentQuotesFragment
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.impact.quotes.ImpactQuotesUtils
import atws.impact.search.scanner.ScannerFiltersSubscription.ScannerFilter
import atws.impact.search.scanner.ScannerFiltersSubscription.ScannerFilterOption
import atws.impact.search.scanner.ScannerFilterAdapter.OptionItem
import atws.shared.activity.base.BaseSubscription
import atws.shared.persistent.UserPersistentStorage
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.snackbar.Snackbar
import app.contract3.ComboContract
import contract.item.QuotePersistentItem
import control.AllowedFeatures
import app.orders.Contract
import org.json.JSONException
import org.json.JSONObject
import app.quotes2.QuoteItem
import utils.CommonUtils2

class ScannerInstrumentsFragment : BaseFragment<ScannerInstrumentsSubscription>() {

    /**
     * Set in onCreateGuarded from the ordinal in the arguments; it keys the persisted filters and
     * is passed to the subscription, so it must be set before createSubscription runs.
     */
    private lateinit var m_type: ScannerType
    /**
     * SparseArray keeps entries sorted by key, so the id array, the option list and the chip order
     * all follow ascending view ids rather than argument order.
     */
    private val m_optionMap = SparseArray<OptionItem>() // key -> viewId, value -> OptionItem
    /**
     * When true, the quotes list gets the redirect flag and, in impact mode, the
     * IMPACT_SCANNER_INSTRUMENTS_NO_ADD layout id.
     */
    private var m_forResult = false

    /**
     * Clicking a chip removes its option: the chip leaves the group, and its map entry, keyed by
     * the id setChips gave the chip, is dropped. The subscription then gets the shorter id array.
     * The remaining options are saved and written back into the arguments, so initOptionMap on the
     * next resume does not bring the removed option back.
     */
    private val m_optionCLickListener = View.OnClickListener { view ->
        m_optionCG?.run {
            removeView(view)
        } ?: CommonUtils2.logErrorMessage("An Option Chip is clicked at ScannerInstruments screen, but ChipGroup of Options is null. This should not happen.")

        val index = m_optionMap.indexOfKey(view.id)
        if (index >= 0) {
            m_optionMap.removeAt(index)
            subscription?.setFilterIds(m_otpionDataIdArray)
        } else {
            CommonUtils2.logErrorMessage("An Option Chip is clicked at ScannerInstruments screen, but it hasn't been found in underlying Option map. Click event is skipped. This should not happen.")
        }
        // Each remaining option is stored as its JSON followed by the separator, so two options
        // give json1, separator, json2, separator; an empty map stores an empty string.
        UserPersistentStorage.getInstance()?.run {
            val builder = StringBuilder()
            m_optionMap.valueIterator().forEach { item ->
                builder.append(item.getOption().toJson().toString())
                builder.append("\ufffc")
            }
            setScannerFilters(m_type.m_name, builder.toString())
        }
        arguments?.putParcelableArrayList(OPTIONS_KEY, m_optionDataList)
    }

    /**
     * ChipGroup of Options for Filtering.
     */
    private var m_optionCG: ChipGroup? = null
    private var m_contentVF: ViewFlipper? = null
    private var m_quotesFragment: SimpleQuotesFragment<*>? = null
    private var m_noResultVM: NoResultPanel? = null

    /**
     * Shows add-to-watchlist results as a short snackbar; it is registered in onViewCreatedGuarded
     * and unregistered in onDestroyViewGuarded, matching the view's lifetime.
     */
    private val m_broadcastReceiver = object : ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver() {
        override fun showMessage(text: String) {
            makeSnackbar(text)
        }
    }

    private fun makeSnackbar(text: String) {
        // view is null once the view is destroyed, and the message is then dropped.
        view?.let {
            Snackbar.make(it, text, Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * On first creation, the subscription's filters are marked dirty. After recreation, the quotes
     * child restored by the fragment manager is found again by its tag, so later calls can replace
     * or remove it.
     */
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        val args = arguments ?: Bundle()
        // Must come before getOrCreateSubscription, because createSubscription reads m_type.
        initType(args)
        m_forResult = args.getBoolean(RESULT_KEY)
        (getOrCreateSubscription() as ScannerInstrumentsSubscription).run {
            if (savedInstanceState != null) {
                m_quotesFragment = childFragmentManager.findFragmentByTag(QUOTES_TAG) as SimpleQuotesFragment<*>?
            } else {
                markFiltersDirty()
            }
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val mainView = inflater.inflate(R.layout.scanner_instruments_fragment, container, false)

        m_optionCG = mainView.findViewById(R.id.optionChipGroup)
        // Keeps the flipper and a NoResultPanel over its no-result child; both are cleared in
        // onDestroyViewGuarded.
        mainView.findViewById<ViewFlipper>(R.id.contentViewFlipper).let { vf ->
            val noResultView = vf.findViewById<View>(R.id.noResultPanel)
            m_noResultVM = NoResultPanel(noResultView, R.id.no_result_message, R.id.no_result_details, R.id.no_result_image)
            m_contentVF = vf
        }
        return mainView
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        // Starts on child 1, the state used when there are neither instruments nor a failure.
        updateViewFlipper(null, null)
        m_broadcastReceiver.register(LocalBroadcastManager.getInstance(requireActivity()))
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // Clears the held subscription before initOptionMap, whose getOrCreateSubscription call
        // then supplies the subscription that receives the current filter ids.
        setSubscription(null) // Reset the subscription
        // Init Option Chips
        initOptionMap(arguments ?: Bundle())
    }

    override fun onDestroyViewGuarded() {
        // Unregisters from the same LocalBroadcastManager instance used for registration, and
        // drops view references so they are not held past the view's lifetime.
        m_broadcastReceiver.unregister(LocalBroadcastManager.getInstance(requireActivity()))
        m_noResultVM = null
        m_contentVF = null
        m_optionCG = null
        super.onDestroyViewGuarded()
    }

    private fun initType(args: Bundle) {
        // The stored value is a ScannerType ordinal, so 0 selects the first constant; a missing
        // key logs an error and falls back to STOCKS.
        m_type = args.getInt(TYPE_KEY, -1).run {
            if (this != -1) {
                ScannerType.values()[this]
            } else {
                CommonUtils2.logErrorMessage("No Type is provided in ScannerResultsFragment's arguments. That is wrong. It must have this value. Fall back to Type.STOCKS.")
                ScannerType.STOCKS
            }
        }
    }

    /**
     * Rebuilds the option map from the arguments and sends the ids to the subscription. It then
     * matches the chip count to the option count before labelling the chips.
     */
    private fun initOptionMap(args: Bundle) {
        m_optionMap.clear()
        args.getParcelableArrayList<ScannerFilterOption>(OPTIONS_KEY)?.let { list ->
            list.forEach { o ->
                OptionItem(o).run {
                    m_optionMap.put(getViewId(), this)
                }
            }
        } ?: run {
            CommonUtils2.logErrorMessage("No Options list is provided in ScannerResultsFragment's argument. That is wrong. It must have a value. Fall back to empty list.")
        }
        getOrCreateSubscription().let { (it as ScannerInstrumentsSubscription).setFilterIds(m_otpionDataIdArray) }
        m_optionCG?.let { cg ->
            val inf = layoutInflater
            // Inflate ChipLayouts if necessary
            val fSize = m_optionMap.size()
            // With 3 chips and 5 options, remain is -2, so the loop runs for -2 and -1 and
            // inflates two chips; with 5 chips and 3 options, the last two chips are removed.
            val remain = cg.childCount - fSize
            if (remain > 0) {
                cg.removeViews(fSize, remain)
            } else if (remain < 0) {
                for (idx in remain until 0) {
                    inf.inflate(R.layout.scanner_instruments_option, cg, true)
                }
            }
            // Set filter names to ChipLayouts
            setChips(cg)
        }
    }

    /**
     * Impact mode uses ImpactQuotesPredefinedFragment with logos and an impact layout id;
     * otherwise ScannerInstrumentQuotesFragment is used with a header and no logos. The contracts
     * go into the atws.quotes.contracts argument, which setInstruments later reads back to compare
     * with new results.
     */
    private fun addQuoteListFragment(instruments: Array<Contract>?) {
        val quotesFragment = if (AllowedFeatures.isImpact()) {
            ImpactQuotesPredefinedFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArray("atws.quotes.contracts", instruments)
                    putString("atws.layout_id", if (m_forResult) "IMPACT_SCANNER_INSTRUMENTS_NO_ADD"
                    else "IMPACT_LIST_QUOTES")
                    putString("atws.quotes.pageName", "ScannerInstrumentList")
                    putBoolean("atws.show_logos", true)
                    putBoolean("atws.quotes.KEEP_ACTIVITY", true)
                    putBoolean("atws.selectcontract.redirect", m_forResult)
                }
            }
        } else {
            ScannerInstrumentQuotesFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArray("atws.quotes.contracts", instruments)
                    putString("atws.layout_id", "SCANNER_INSTRUMENTS")
                    putString("atws.quotes.pageName", "ScannerInstrumentList")
                    putBoolean("atws.show_logos", false)
                    putBoolean("atws.quoes.showHeader", true)
                    putBoolean("atws.quotes.KEEP_ACTIVITY", true)
                    putBoolean("atws.selectcontract.redirect", m_forResult)
                }
            }
        }
        // Added under QUOTES_TAG so onCreateGuarded can find it after recreation.
        childFragmentManager.beginTransaction().add(R.id.quotesFragmentContainer, quotesFragment, QUOTES_TAG).commit()
        this.m_quotesFragment = quotesFragment
    }

    /**
     * Arrays are equal when they are the same array, including both null, or when they have the
     * same length and equal contract keys at every position. Order matters, so [A, B] and [B, A]
     * differ.
     */
    private fun contractsEquals(instruments: Array<Contract>?, hint: Array<Contract>?): Boolean {
        if (instruments === hint) return true
        if (instruments == null || hint == null) return false
        val size = instruments.size
        if (hint.size != size) return false
        repeat(size) { idx ->
            if (!instruments[idx].contractKey.equals((hint[idx].contractKey))) return false
        }
        return true
    }

    /**
     * Each instrument becomes a Contract built from its conid alone; a null input gives null, and
     * an empty one gives an empty array.
     */
    private fun createContracts(instruments: Array<ScannerInstrumentsSubscription.Instrument>?): Array<Contract>? {
        return instruments?.let {
            Array(it.size) { idx ->
                it[idx].let { inst ->
                    Contract(QuotePersistentItem(ComboContract(inst.conid, null)))
                }
            }
        }
    }

    /**
     * Picks the flipper child. Child 0 is shown for a failure (its reason as details, with no
     * message) and for an empty result (fixed strings). Child 1 is shown when instruments is null,
     * and child 2 when there are instruments. The ?. calls make this a no-op before the view
     * exists or after it is destroyed.
     */
    private fun updateViewFlipper(instruments: Array<Contract>?, loadFailure: ScannerInstrumentsSubscription.LoadFailure?) {
        if (loadFailure != null) {
            m_contentVF?.displayedChild = 0
            m_noResultVM?.run {
                setMessageAndDetails(null, loadFailure.reason)
                setImageFromAttribute(R.attr.no_results)
            }
        } else if (instruments == null) {
            m_contentVF?.displayedChild = 1
        } else {
            if (instruments.isEmpty()) {
                m_contentVF?.displayedChild = 0
                m_noResultVM?.run {
                    setMessageAndDetails(getString(R.string.SCANNER_RESULT_IS_EMPTY), getString(R.string.SEARCH_SCANNER_EMPTY_RESULT_CONTENT))
                    setImageFromAttribute(R.attr.no_results)
                }
            } else {
                m_contentVF?.displayedChild = 2
            }
        }
    }

    private fun updateContractsFragment(instruments: Array<Contract>?, loadFailure: ScannerInstrumentsSubscription.LoadFailure?) {
        // No fragment transaction is started while the activity is finishing.
        if (requireActivity().isFinishing) {
            CommonUtils2.logErrorMessage(ScannerInstrumentsFragment::class.java.simpleName + ".updateContractsFragment(...) is called while Activity is finishing. This should not happen.")
            return
        }
        // The old list is always removed first; a new one is added only for a non-null result
        // without failure, which includes an empty array.
        removeQuotesFragmentIfPossible()
        if (loadFailure == null && instruments != null) {
            addQuoteListFragment(instruments)
        }
    }

    private fun removeQuotesFragmentIfPossible() {
        m_quotesFragment?.let {
            childFragmentManager.beginTransaction().remove(it).commit()
        }
        m_quotesFragment = null
    }

    /**
     * On failure, the list is torn down. Otherwise the contracts currently shown are read back
     * from the quotes fragment's arguments, and the fragment is replaced only when the contract
     * keys differ, so a repeated identical result does not recreate it.
     */
    fun setInstruments(instruments: Array<ScannerInstrumentsSubscription.Instrument>?, loadFailure: ScannerInstrumentsSubscription.LoadFailure?) {
        if (loadFailure != null) {
            updateViewFlipper(null, loadFailure)
            updateContractsFragment(null, loadFailure)
        } else {
            var oldInstruments: Array<Contract>? = null
            m_quotesFragment?.run {
                arguments?.run {
                    getParcelableArray("atws.quotes.contracts")?.let {
                        try {
                            oldInstruments = it as Array<Contract>
                        } catch (cce: ClassCastException) {
                            oldInstruments = (Contract.CREATOR.newArray(it.size) as Array<Contract>).also { copy ->
                                System.arraycopy(it, 0, copy, 0, copy.size)
                            }
                        }
                    }
                }
            }
            val newInstruments = createContracts(instruments)
            updateViewFlipper(newInstruments, loadFailure)
            if (!contractsEquals(oldInstruments, newInstruments)) {
                updateContractsFragment(newInstruments, loadFailure)
            }
        }
    }

    override fun createFragmentLogic(): FragmentLogic {
        return object : FragmentLogic(this) {
            override fun isEnabled(): Boolean = true
        }
    }

    /**
     * The new subscription starts with the current option ids.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any): ScannerInstrumentsSubscription {
        return ScannerInstrumentsSubscription(key, m_type).apply {
            setFilterIds(m_otpionDataIdArray)
        }
    }

    /**
     * Dialogs are delegated to the quotes list; without one, nothing is prepared or created.
     */
    override fun onPrepareDialog(id: Int, dialog: Dialog, args: Bundle?): Boolean {
        return m_quotesFragment?.onPrepareDialog(id, dialog, args) ?: false
    }

    override fun onCreateDialog(id: Int, args: Bundle?, parent: Activity): Dialog? {
        return m_quotesFragment?.onCreateDialog(id, args, parent)
    }

    /**
     * Needs at least as many children as options, which initOptionMap ensures. Chip idx gets the
     * idx-th option in ascending view-id order and takes its view id, so the click listener can
     * find the map entry from the clicked view's id.
     */
    private fun setChips(cg: ChipGroup) {
        for (idx in 0 until m_optionMap.size()) {
            val v = m_optionMap.valueAt(idx)
            cg.getChildAt(idx).let {
                it as Chip
            }.apply {
                setOnClickListener(m_optionCLickListener)
                id = v.getViewId()
                text = v.getFullName()
            }
        }
    }

    /**
     * Recomputed on each read, in map order.
     */
    private val m_optionDataList get() = ArrayList<ScannerFilterOption>(m_optionMap.size()).apply {
        for (idx in 0 until m_optionMap.size()) {
            add(m_optionMap.valueAt(idx).getOption())
        }
    }

    /**
     * Recomputed on each read, in the same order as m_optionDataList.
     */
    private val m_otpionDataIdArray get() = Array(m_optionMap.size()) { idx ->
        m_optionMap.valueAt(idx).getId()
    }

    companion object {

        private const val TYPE_KEY = "type"
        private const val OPTIONS_KEY = "options"
        private const val RESULT_KEY = "result"

        private const val QUOTES_TAG = "quotes"

        /**
         * Reads the stored STOCKS filters, splits them on the separator and skips empty pieces. It
         * sets the id of piece 0 to BROKEN_ID, then stores every parsed option back. Returns true
         * only when piece 0 is non-empty; with nothing stored, or without a storage instance, it
         * returns false. A malformed piece throws JSONException.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun breakStockScannerConfig(): Boolean {
            var alreadyBroken = false
            UserPersistentStorage.getInstance()?.run {
                val newOptions = ArrayList<ScannerFilterOption>()
                getScannerFilters(ScannerType.STOCKS.m_name).run {
                    split("\ufffc").forEachIndexed { index, optionJson ->
                        if(!optionJson.isEmpty()) {
                            optionJson.run { JSONObject(this) }.also { option ->
                                if(index == 0) {
                                    alreadyBroken = true
                                    option.put("id", "BROKEN_ID")
                                }
                            }.also { option -> newOptions.add(ScannerFilterOption(option) ) }
                        }
                    }
                }
                newOptions.run {
                    StringBuilder().run {
                        newOptions.forEach { o ->
                            append(o.toJson().toString())
                            append("\ufffc")
                        }
                        setScannerFilters(ScannerType.STOCKS.m_name, toString())
                    }
                }

            }
            return alreadyBroken
        }

        /**
         * Builds the arguments the fragment reads: the type as an ordinal, the options and the
         * for-result flag.
         */
        @JvmStatic
        fun createFragmentBundle(type: ScannerType, options: ArrayList<ScannerFilterOption>, forResult: Boolean): Bundle {
            return Bundle().apply {
                putInt(TYPE_KEY, type.ordinal)
                putParcelableArrayList(OPTIONS_KEY, options)
                putBoolean(RESULT_KEY, forResult)
            }
        }
    }

    /**
     * Keeps only the stored options whose id appears among the loaded filters' options, taking the
     * loaded option so new names replace stored ones. For example, three stored options, one of
     * which is no longer offered, give two new options. unavaiableFilter is then true, so storage
     * and arguments are rewritten, the map is rebuilt and data is reloaded. A rename alone
     * rewrites everything without a reload.
     */
    fun onFiltersLoaded(filters: Array<ScannerFilter>) {
        // After filters are loaded, remove the unavailable.
        val newOptions = ArrayList<ScannerFilterOption>()
        var unavaiableFilter = false
        var changedFilterExists = false
        filters.run {
            forEach { filter ->
                filter.getOptions().forEach { filterOpt ->
                    val optId = filterOpt.getId()
                    m_optionMap.valueIterator().forEach { optItem ->
                        optItem.getOption().let { opt ->
                            if (CommonUtils2.equalObjects(optId, opt.getId())) {
                                if (!CommonUtils2.equalObjects(opt.getName(), filterOpt.getName()) || !CommonUtils2.equalObjects(opt.getFullName(), filterOpt.getFullName())) {
                                    changedFilterExists = true
                                }
                                newOptions.add(filterOpt)
                            }
                        }
                    }
                }
            }
            // Only counts are compared: each loaded option whose id matches a map entry adds one
            // to newOptions.
            unavaiableFilter = m_optionMap.size() != newOptions.size
        }
        // Update options if there is any
        if (changedFilterExists || unavaiableFilter) {
            UserPersistentStorage.getInstance()?.run {
                StringBuilder().run {
                    newOptions.forEach { n ->
                        append(n.toJson())
                        append("\ufffc")
                    }
                    setScannerFilters(m_type.m_name, toString())
                }
            }
            arguments?.putParcelableArrayList(OPTIONS_KEY, newOptions)
            // initOptionMap rereads the arguments just updated.
            initOptionMap(arguments ?: Bundle()) // updates subscription also
        }
        if (unavaiableFilter) {
            // Reloads only when options were dropped, since the filter ids sent to the
            // subscription changed.
            subscription?.reloadData()
        }
    }
}
