/*
 * Shows a bottom sheet in which the user picks which watchlists should hold one or more quotes,
 * and then submits that choice. The quotes travel as encoded strings in the fragment arguments,
 * and those arguments also seed the view model's saved state. The layout is inflated in
 * onCreateViewGuarded, and onViewCreated then builds the list, starts the flow collectors and
 * wires the buttons, in that order. Saving splits the adapter's current items into selected and
 * unselected watchlists and hands both lists to the view model. Collector objects that receive
 * this fragment get the view model's flows, and the internal popup and view-state methods are
 * within their reach.
 */
package atws.fragment.addtowatchlists

import android.text.InputFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseActivity
import atws.activity.fenlemex.WatchlistNameInputFilter
import atws.app.R
import atws.shared.persistent.QuotePagePersistentItem
import atws.shared.ui.SelectableItem
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import atws.shared.util.InputValidator
import app.resources.AndroidResources
import app.ui.AppUiUtil
import app.contract3.ContractDescription2
import app.quotes.PageTracker
import app.watchlist.sync.WatchlistManager
import contract.item.QuotePersistentItem
import watchlist.SelectableAdapter
import watchlist.WatchlistEditViewModel
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch

class AddToWatchlistsBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    override fun loggerName(): String = "AddToWatchlistsBottomSheetDialogFragment"

    /**
     * Held only in memory and never put in the arguments, so a fragment recreated by the system
     * has a null anchor.
     */
    private var anchor: View? = null

    companion object {

        /**
         * Encodes each quote to a string so the list fits in the arguments bundle. Nothing happens
         * if a fragment with TAG is already in the manager, which keeps a second sheet from
         * stacking on the first.
         */
        fun showForQuotes(quotes: List<QuotePersistentItem>, fragmentManager: FragmentManager, anchor: View? = null) {
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                val bottomsheet = AddToWatchlistsBottomSheetDialogFragment()
                val quotesList = ArrayList(quotes.map { it.encode() })

                val bundle = Bundle().apply {
                    putStringArrayList(QUOTE_PERSISTENT_ITEM_STRING, quotesList)
                }
                bottomsheet.arguments = bundle
                bottomsheet.anchor = anchor
                bottomsheet.show(fragmentManager, TAG)
            }
        }

        fun showForQuote(quote: QuotePersistentItem, fragmentManager: FragmentManager, anchor: View? = null) {
            showForQuotes(listOf(quote), fragmentManager, anchor)
        }

        const val QUOTE_PERSISTENT_ITEM_STRING = "QUOTE_PERSISTENT_ITEM_STRING"
        const val TAG = "ADD_TO_WATCHLISTS_BOTTOM_SHEET_DIALOG_FRAGMENT"
    }

    internal lateinit var content: View
    internal lateinit var viewModel: WatchlistEditViewModel

    private lateinit var titleText: View
    private lateinit var divider: View
    private lateinit var recyclerView: RecyclerView
    private lateinit var newWatchlistButton: View
    private lateinit var saveButton: View
    internal lateinit var adapter: SelectableAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The arguments are passed as the factory's default args, so the view model's
        // SavedStateHandle can see the encoded quote list. Scoping the view model to this fragment
        // keeps it alive across configuration changes.
        viewModel = ViewModelProvider(
            this,
            SavedStateViewModelFactory(
                requireActivity().application,
                this,
                arguments
            )
        ).get(WatchlistEditViewModel::class.java)
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Must run before onViewCreated, because initRecyclerView looks up the list inside
        // content.
        content = inflater.inflate(R.layout.add_to_watchlist_bottom_sheet, container, false)
        newWatchlistButton = content.findViewById(R.id.new_watchlist)
        saveButton = content.findViewById(R.id.save_button)
        titleText = content.findViewById(R.id.title_textview)
        divider = content.findViewById(R.id.divider)
        return content
    }

    override fun onPause() {
        super.onPause()
        // A sheet opened with an anchor is closed as soon as it loses the foreground. A sheet
        // without an anchor survives pausing.
        if (anchor != null)
            dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView()
        // Runs after initRecyclerView because the collectors are handed this fragment and may
        // reach the adapter.
        collectFlows()
        initOnClickListeners()
    }

    private fun collectFlows() {
        viewLifecycleOwner.lifecycleScope.launch {
            // The item collector is started afresh each time the view reaches RESUMED and is
            // cancelled when the view drops below that state.
            viewLifecycleOwner.repeatOnLifecycle(
                Lifecycle.State.RESUMED,
                ItemsCollectorLambda(this@AddToWatchlistsBottomSheetDialogFragment)
            )
        }
        // The snackbar and feedback flows are collected for the whole view lifecycle rather than
        // only while resumed.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.snackBarFlow.collect(SnackbarCollector(this@AddToWatchlistsBottomSheetDialogFragment))
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.feedbackFlow.collect(PopupCollector(this@AddToWatchlistsBottomSheetDialogFragment))
        }
    }

    private fun initOnClickListeners() {
        newWatchlistButton.setOnClickListener {
            openNewWatchListPopup()
        }
        saveButton.setOnClickListener {
            // Disabled at once so that repeated taps do not send the update twice.
            // updateViewByListItemPresence turns it back on when it is called with a non-empty
            // list.
            saveButton.isEnabled = false
            updateWatchlists(adapter.currentList)
        }
    }

    private fun initRecyclerView() {
        recyclerView = content.findViewById(R.id.recycler_view)
        adapter = SelectableAdapter()
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)
    }

    /**
     * Builds the one-line contract text that goes into single-quote messages. An empty result
     * sends the callers to their generic message templates.
     */
    private fun makeDescription(quote: QuotePersistentItem): String {
        return ContractDescription2.buildDescription(
            quote.conIdExRef,
            quote.secType,
            quote.underlying,
            quote.description1,
            quote.description2,
            quote.description4,
            quote.companyName,
            quote.isCached
        ).toString()
    }

    private fun openNewWatchListPopup() {
        val pages = WatchlistManager.getInstance().watchlists
        // The index a new watchlist would take. For example, with 3 existing watchlists the dialog
        // opens as long as PageTracker.MAX_PAGES is above 3.
        val nextAvailablePageId = pages.size
        val title: String
        if (nextAvailablePageId < PageTracker.MAX_PAGES) {
            val nameYourPage = AndroidResources.getString(R.string.NAME_YOUR_WATCHLIST)
            val addDefaultPageStr = AndroidResources.getString(R.string.WATCHLIST_NAME)
            val saveStr = AndroidResources.getString(R.string.SAVE)
            val contextDescStr = AndroidResources.getString(R.string.SAVE)
            val pageAddDialog: InputValidator.DialogWithInput = AppUiUtil.createRenameDialog(
                R.layout.page_add_dialog,
                activity,
                103,
                nameYourPage,
                addDefaultPageStr,
                saveStr,
                contextDescStr,
                viewModel.createWatchlistListener
            )
            // Replaces any filters already on the field with the watchlist-name filter.
            pageAddDialog.editText.filters = arrayOf<InputFilter>(WatchlistNameInputFilter(activity))
            pageAddDialog.dialog.show()
        } else if (context != null) {
            title = AndroidResources.getFormattedString(R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED, PageTracker.MAX_PAGES)
            BaseUIUtil.showSnackbar(context!!, content, title, false, Snackbar.LENGTH_SHORT)
        } else {
            logger().err(".openNewWatchListPopup  Can't show snackbar. Context is absent")
        }
    }

    private fun showSnackBar(message: String, actionName: String? = null, listener: View.OnClickListener? = null) {
        val activity = activity ?: return
        val fragmentList = activity.supportFragmentManager.fragments
        // Picks a parent for the snackbar. The anchor is used when it is set. Otherwise, with more
        // than one fragment on the activity, the coordinator of the top resumed fragment is used,
        // then the activity's coordinator, then the BaseActivity content view. With one fragment
        // or none, the activity's coordinator is used, then the content view.
        val currentAnchor = anchor ?: if (fragmentList.size > 1) {
            // The first resumed fragment is taken as the one on screen; if none is resumed, the
            // activity's coordinator or content is used instead.
            val topFragment = activity.supportFragmentManager.fragments.firstOrNull { fragment -> fragment.isResumed }
            topFragment?.view?.findViewById<CoordinatorLayout>(R.id.coordinator)
                ?: activity.findViewById<CoordinatorLayout>(R.id.coordinator)
                ?: (activity as BaseActivity<*>).contentView()
        } else {
            activity.findViewById<CoordinatorLayout>(R.id.coordinator) ?: (activity as BaseActivity<*>).contentView()
        }
        val snackbar = Snackbar.make(currentAnchor, message, Snackbar.LENGTH_SHORT)
        // An action is added only when a listener is given, so actionName on its own has no
        // effect.
        if (listener != null) {
            snackbar.setAction(actionName, listener)
        }
        snackbar.show()
    }

    internal fun showUpdatedWatchlistPopup(isAdded: Boolean, watchlistName: String) {
        // Uses the quotes held by the view model rather than the raw arguments.
        val contracts = viewModel.selectedQuotes
        val firstContractName = makeDescription(contracts.first())

        // A single quote with a readable description names the contract in the message. Several
        // quotes, or an empty description, fall back to the templates that give only the watchlist
        // name.
        val msg = if (contracts.size == 1 && firstContractName.isNotEmpty()) {
            val msgTemplate = if (isAdded) {
                AndroidResources.getString(R.string._ADDED_TO_)
            } else {
                AndroidResources.getString(R.string._REMOVED_FROM_)
            }
            String.format(msgTemplate, firstContractName, watchlistName)
        } else {
            val msgTemplate = if (isAdded) {
                AndroidResources.getString(R.string.ADDED_TO)
            } else {
                AndroidResources.getString(R.string.REMOVED_FROM)
            }
            String.format(msgTemplate, watchlistName)
        }

        showSnackBar(msg)
    }

    internal fun showUpdatedWatchlistsPopup(addedCount: Int, removedCount: Int) {
        // For example, 2 added and 1 removed gives 3 updated. With one quote whose description is
        // not empty, this picks _UPDATED_ON_ with the description and 3. Several quotes would pick
        // UPDATED with 3.
        val updatedCount = addedCount + removedCount
        val contracts = viewModel.selectedQuotes
        val firstContractName = makeDescription(contracts.first())

        val str = StringBuilder()

        if (contracts.size == 1 && firstContractName.isNotEmpty()) {
            when {
                addedCount > 0 && removedCount > 0 -> str.append(
                    String.format(AndroidResources.getString(R.string._UPDATED_ON_), firstContractName, updatedCount)
                )
                addedCount > 0 -> str.append(
                    String.format(AndroidResources.getString(R.string._ADDED_TO_), firstContractName, updatedCount)
                )
                removedCount > 0 -> str.append(
                    String.format(AndroidResources.getString(R.string._REMOVED_FROM_), firstContractName, updatedCount)
                )
                else -> str.append(
                    String.format(AndroidResources.getString(R.string._UPDATED_ON_), firstContractName, updatedCount)
                )
            }
        } else {
            when {
                addedCount > 0 && removedCount > 0 -> str.append(
                    String.format(AndroidResources.getString(R.string.UPDATED), updatedCount)
                )
                addedCount > 0 -> str.append(
                    String.format(AndroidResources.getString(R.string.ADDED_TO), updatedCount)
                )
                removedCount > 0 -> str.append(
                    String.format(AndroidResources.getString(R.string.REMOVED_FROM), updatedCount)
                )
                else -> str.append(
                    String.format(AndroidResources.getString(R.string.UPDATED), updatedCount)
                )
            }
        }

        // The WATCHLISTS word is appended after a space in every branch, so the templates end just
        // before it.
        str.append(' ').append(AndroidResources.getString(R.string.WATCHLISTS))
        showSnackBar(str.toString())
    }

    /**
     * With no items, the sheet hides its title and divider and blocks saving. With items, it shows
     * both and enables saving again, including after a save click disabled the button.
     */
    internal fun updateViewByListItemPresence(isEmpty: Boolean) {
        if (isEmpty) {
            saveButton.isEnabled = false
            titleText.visibility = View.GONE
            divider.visibility = View.GONE
        } else {
            saveButton.isEnabled = true
            titleText.visibility = View.VISIBLE
            divider.visibility = View.VISIBLE
        }
    }

    private fun updateWatchlists(items: List<SelectableItem>) {
        val unselectedWatchlists = ArrayList<QuotePagePersistentItem>()
        val selectedWatchlists = ArrayList<QuotePagePersistentItem>()
        // Items whose localId no longer resolves to a watchlist are dropped from both lists. For
        // example, items A (selected), B (unselected) and C (unknown id) give one selected and one
        // unselected watchlist.
        items.forEach { item ->
            viewModel.getWatchlistById(item.localId)?.let { watchlist ->
                if (item.isSelected)
                    selectedWatchlists.add(watchlist)
                else
                    unselectedWatchlists.add(watchlist)
            }
        }
        viewModel.updateWatchlistSelection(selectedWatchlists, unselectedWatchlists)
    }
}
