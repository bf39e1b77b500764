/*
 * Shows a bottom sheet where the user picks one of four option filters, and sends each pick to an
 * OptionExerciseFilterViewModel owned by the parent fragment. The radio buttons are then redrawn
 * from the view model's observed state. onCreate fetches the shared view model through
 * ViewModelProvider on the parent fragment. onViewCreated then looks up views and attaches
 * listeners before it subscribes to state, because the observer writes into those lateinit views.
 * Tapping a row container forwards to its radio button's click, so both the row and the button
 * reach applyOptionFilter.
 */
package atws.activity.exercise

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RadioButton
import androidx.lifecycle.ViewModelProvider
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.TwsBottomSheetDialogFragment
import control.Control
import app.ids.LayoutIds2
import app.ids.ViewIds

class OptionExerciseFilterBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {
    private lateinit var m_etSelectedExpInDays: EditText
    private lateinit var m_optionFilterDateRangePanel: ViewGroup
    private lateinit var m_rbExpDateRange: RadioButton
    private lateinit var m_rbGroupedByStrategy: RadioButton
    private lateinit var m_rbLongAndShortPositions: RadioButton
    private lateinit var m_rbUpcomingExpAndDiv: RadioButton
    private lateinit var m_viewModel: OptionExerciseFilterViewModel

    /**
     * On each state emission, a pending close event is handled first. Then the radio button for
     * selectedOptionFilter is checked and the other three are unchecked, so after every emission
     * exactly one of the four shows as selected.
     */
    private fun renderDynamic() {
        m_viewModel.observeState(viewLifecycleOwner) {
            if (it.closeFilterBottomSheetEvent != null) {
                dismiss()
                // The event is cleared right after dismissing so that it is not acted on again by
                // a later emission.
                m_viewModel.clearCloseFilterBottomSheetEvent()
            }

            when (it.selectedOptionFilter) {
                OptionFilter.STRATEGY -> {
                    m_rbGroupedByStrategy.isChecked = true
                    m_rbLongAndShortPositions.isChecked = false
                    m_rbUpcomingExpAndDiv.isChecked = false
                    m_rbExpDateRange.isChecked = false
                }

                OptionFilter.LONG_AND_SHORT -> {
                    m_rbGroupedByStrategy.isChecked = false
                    m_rbLongAndShortPositions.isChecked = true
                    m_rbUpcomingExpAndDiv.isChecked = false
                    m_rbExpDateRange.isChecked = false
                }

                OptionFilter.UPCOMING_EXP_AND_DIV -> {
                    m_rbGroupedByStrategy.isChecked = false
                    m_rbLongAndShortPositions.isChecked = false
                    m_rbUpcomingExpAndDiv.isChecked = true
                    m_rbExpDateRange.isChecked = false
                }

                OptionFilter.EXP_IN_DAYS -> {
                    m_rbGroupedByStrategy.isChecked = false
                    m_rbLongAndShortPositions.isChecked = false
                    m_rbUpcomingExpAndDiv.isChecked = false
                    m_rbExpDateRange.isChecked = true
                    // The field is refilled from persisted storage, so a stored value of 30 shows
                    // as "30". If getInstance returns null, the text is left unchanged.
                    UserPersistentStorage.getInstance()?.let { appSettings ->
                        m_etSelectedExpInDays.setText(
                            appSettings.getOptionExerciseExpiringInDays().toString()
                        )
                    }
                }
            }

            // The day-count panel is visible only for EXP_IN_DAYS and gone for the other three
            // filters.
            m_optionFilterDateRangePanel.visibility =
                if (it.selectedOptionFilter == OptionFilter.EXP_IN_DAYS) View.VISIBLE else View.GONE
        }
    }

    private fun renderStatic(view: View) {
        m_etSelectedExpInDays = view.findViewById(ViewIds.etSelectedExpInDays)
        // Accepts the typed day count on "Done" when it lies within 0..99999
        m_etSelectedExpInDays.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Empty, non-numeric or overflowing text (for example "", "12a" or "9999999999")
                // makes toInt throw, so the listener returns false and the keyboard keeps its
                // default handling. In-range parses such as 45 are saved. Out-of-range parses such
                // as -1 or 100000 still return true but save nothing.
                try {
                    val index = m_etSelectedExpInDays.text.toString().toInt()
                    if (index in (0..99999))
                        m_viewModel.saveOptionFilterIndex(index)
                    true
                } catch (e: NumberFormatException) {
                    logger().logException(e)
                    false
                }
            } else
                false
        }
        m_optionFilterDateRangePanel = view.findViewById(ViewIds.optionFilterDateRangePanel)

        m_rbGroupedByStrategy = view.findViewById(ViewIds.rbGroupedByStrategy)
        m_rbGroupedByStrategy.setOnClickListener {
            m_viewModel.applyOptionFilter(OptionFilter.STRATEGY)
        }

        // The strategy row is hidden when strategy grouping is unsupported, which matches
        // OptionFilter.listAvailable leaving STRATEGY out in that case.
        view.findViewById<ViewGroup>(ViewIds.containerGroupedByStrategy).also {
            it.setOnClickListener { m_rbGroupedByStrategy.performClick() }
            it.visibility = if (control.Control.getInstance().allowedFeatures.isStrategyGroupingSupported()) View.VISIBLE else View.GONE
        }

        m_rbLongAndShortPositions = view.findViewById(ViewIds.rbLongAndShortPositions)
        m_rbLongAndShortPositions.setOnClickListener {
            m_viewModel.applyOptionFilter(OptionFilter.LONG_AND_SHORT)
        }
        view.findViewById<ViewGroup>(ViewIds.containerLongAndShortPositions).setOnClickListener { m_rbLongAndShortPositions.performClick() }

        m_rbUpcomingExpAndDiv = view.findViewById(ViewIds.rbUpcomingExpAndDiv)
        m_rbUpcomingExpAndDiv.setOnClickListener {
            m_viewModel.applyOptionFilter(OptionFilter.UPCOMING_EXP_AND_DIV)
        }
        view.findViewById<ViewGroup>(ViewIds.containerUpcomingExpAndDiv).setOnClickListener { m_rbUpcomingExpAndDiv.performClick() }

        m_rbExpDateRange = view.findViewById(ViewIds.rbExpDateRange)
        m_rbExpDateRange.setOnClickListener {
            m_viewModel.applyOptionFilter(OptionFilter.EXP_IN_DAYS)
        }
        view.findViewById<ViewGroup>(ViewIds.containerExpDateRange).setOnClickListener { m_rbExpDateRange.performClick() }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model is scoped to the parent fragment, so the sheet and its parent share one
        // instance and its state.
        parentFragment?.let {
            m_viewModel = ViewModelProvider(it).get(OptionExerciseFilterViewModel::class.java)
        }
        // Without a parent fragment, m_viewModel stays uninitialized and the sheet asks to be
        // dismissed at once.
        if (!::m_viewModel.isInitialized) dismiss()
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            LayoutIds2.option_exercise_filter_bottom_sheet_fragment,
            container,
            false,
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // renderStatic must run before renderDynamic because the state observer reads the views
        // and listeners it sets up.
        renderStatic(view)
        renderDynamic()
    }

    companion object Factory {
        const val TAG = "OptionExerciseFilterBottomSheetDialogFragment"

        fun createDefault() = createWithArguments()

        /**
         * Entries of the given bundle are copied into a fresh Bundle, so adding or removing keys
         * in the caller's bundle afterwards does not affect the fragment. With no argument, the
         * fragment gets an empty Bundle.
         */
        fun createWithArguments(arguments: Bundle = Bundle()): OptionExerciseFilterBottomSheetDialogFragment {
            return OptionExerciseFilterBottomSheetDialogFragment().apply {
                this.arguments = Bundle().apply { putAll(arguments) }
            }
        }
    }
}
