/*
 * Shows a bottom sheet with one radio row per TradeSortMethod. It talks to the TradesSortViewModel
 * that is scoped to the parent fragment. onCreate must find that view model, or the sheet
 * dismisses itself. onViewCreated then builds the rows and observes the view model's state. A row
 * tap goes to selectSortMethod, and each state emission rechecks the radio buttons and handles
 * dismiss events.
 */
package trades

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.ids.LayoutIds2
import app.ids.ViewIds
import atws.shared.ui.TwsBottomSheetDialogFragment
import tradedata.TradesSortViewModel
import tradedata.TradesSortViewModel.SortState

class TradesSortBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {
  /**
   * This map is filled by addSortItem and read by setSelection. Checked state is set only from
   * view model state.
   */
  private val tradeSortMethodToRadioButtonMap = mutableMapOf<TradeSortMethod, RadioButton>()
  private lateinit var containerView: ViewGroup
  private lateinit var viewModel: TradesSortViewModel

  private fun addSortItem(sortMethod: TradeSortMethod) {
    val inflater = layoutInflater
    // The row is inflated with attachToRoot false, so it gets the container's layout params and is
    // then added explicitly by addView.
    val itemView = inflater.inflate(
      LayoutIds2.sort_item,
      containerView,
      false
    ).apply {
      val titleTextView = findViewById<TextView>(ViewIds.sortName)
      titleTextView.text = sortMethod.sortName
      val itemContainer = findViewById<ViewGroup>(ViewIds.sortItem)
      // The listener is on the whole row; the selection reaches the buttons only when the view
      // model emits again.
      itemContainer.setOnClickListener {
        viewModel.selectSortMethod(sortMethod)
      }
      val radioButton = findViewById<RadioButton>(ViewIds.radioButton)

      tradeSortMethodToRadioButtonMap[sortMethod] = radioButton
    }
    containerView.addView(itemView)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val parent = parentFragment
    if (parent != null) {
      // Scoping the view model to the parent means the selection and dismiss events are shared
      // with that fragment.
      viewModel = ViewModelProvider(parent).get(TradesSortViewModel::class.java)
    }

    // Without a parent there is no view model, so the sheet closes at once instead of failing
    // later on the lateinit.
    if (!::viewModel.isInitialized) {
      dismiss()
      return
    }
  }

  override fun onCreateViewGuarded(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(
      LayoutIds2.sort_bottom_sheet,
      container,
      false
    )
  }

  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?
  ) {
    super.onViewCreated(
        view,
        savedInstanceState
    )

    // This guard covers the case where onViewCreated is still reached after the early dismiss in
    // onCreate.
    if (!::viewModel.isInitialized) {
      return
    }

    containerView = view.findViewById<ViewGroup>(ViewIds.container)

    TradeSortMethod.values()
      .forEach { addSortItem(it) }

    // Observing with the view lifecycle ties the observation to this view rather than to the
    // fragment.
    val viewLifecycleOwner = viewLifecycleOwner

    viewModel.observe(viewLifecycleOwner) { sortState: SortState ->
      if (sortState.dismissEvent != null) {
        dismiss()
        // Reporting the dismiss as handled stops the same event from closing the sheet again on a
        // later emission.
        viewModel.onDismissHandled()
      }
      setSelection()
    }
  }

  fun setSelection() {
    // While the state is null, the buttons keep their current checked state.
    val sortState = viewModel.sortState ?: return
    tradeSortMethodToRadioButtonMap.keys
      .forEach { sortMethod: TradeSortMethod ->
        tradeSortMethodToRadioButtonMap[sortMethod]?.isChecked = sortState.sortMethod == sortMethod
      }
  }

  companion object {
    const val TAG = "TradesSortBottomSheetDialogFragment"

    fun newInstance(): TradesSortBottomSheetDialogFragment {
      return newInstanceWithBundle()
    }

    fun newInstanceWithBundle(bundle: Bundle = Bundle()): TradesSortBottomSheetDialogFragment {
      val fragment = TradesSortBottomSheetDialogFragment()
      // The caller's bundle is copied into a fresh one, so later changes to the caller's bundle
      // object do not reach the fragment's arguments.
      val arguments = Bundle().apply { putAll(bundle) }
      fragment.arguments = arguments
      return fragment
    }
  }
}
