package atws.impact.search.scanner

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragment
import atws.app.R
import atws.impact.search.scanner.ScannerFiltersSubscription.ScannerFilter
import atws.shared.activity.base.BaseSubscription
import atws.shared.persistent.UserPersistentStorage
import atws.shared.util.BaseUIUtil

/**
 * Lets the user pick the filter options of a scanner type. Apply saves the picked options for the
 * type and then either opens the results or, when modal, returns the options to the caller.
 */
class ScannerFiltersFragment : BaseFragment<ScannerFiltersSubscription>() {

    private lateinit var m_type: ScannerType
    private val m_adapter = ScannerFilterAdapter()
    private var m_failedText: TextView? = null
    private var m_filtersView: RecyclerView? = null
    private var m_applyButton: Button? = null

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        m_type = ScannerType.values()[requireArguments().getInt(TYPE_KEY)]
        getOrCreateSubscription()
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val failedText = TextView(context).apply {
            setText(R.string.SCANNER_FILTERS_LOADING_FAILED)
            visibility = View.GONE
        }
        val filtersView = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = m_adapter
        }
        val applyButton = Button(context).apply {
            setText(m_type.m_actionStringId)
            isEnabled = false
            setOnClickListener { applyFilters() }
        }
        m_failedText = failedText
        m_filtersView = filtersView
        m_applyButton = applyButton
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(failedText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(filtersView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(applyButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any): ScannerFiltersSubscription =
        ScannerFiltersSubscription(key, m_type)

    /** Shows the loaded filters with the given options picked, or that loading failed. */
    fun setFilters(filters: Array<ScannerFilter>?, selectedOptionIds: List<String>?, failed: Boolean) {
        BaseUIUtil.setVisible(m_failedText, failed)
        BaseUIUtil.setVisible(m_filtersView, !failed)
        m_adapter.setFilters(filters ?: emptyArray(), selectedOptionIds)
        m_applyButton?.isEnabled = !failed && filters != null
    }

    fun getSelectedOptionIds(): List<String> = m_adapter.getSelectedIds()

    private fun applyFilters() {
        val options = m_adapter.getSelectedOptions()
        UserPersistentStorage.getInstance()?.setScannerFilters(m_type.m_name, options.joinToString("") { it.toJson().toString() + "\ufffc" })
        val activity = requireActivity()
        if (requireArguments().getBoolean(MODAL_KEY)) {
            activity.setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra(OPTIONS_RESULT_KEY, options))
        } else {
            activity.startActivity(ScannerInstrumentsActivity.createIntent(activity, m_type, options,
                showBackArrow = requireArguments().getBoolean(SHOW_BACK_ARROW_KEY)))
        }
        activity.finish()
    }

    companion object {
        private const val TYPE_KEY = "type"
        private const val MODAL_KEY = "modal"
        private const val SHOW_BACK_ARROW_KEY = "show_back_arrow"
        const val OPTIONS_RESULT_KEY = "atws.impact.search.scanner.ScannerFiltersFragment.OPTIONS"

        fun newInstance(type: ScannerType, isModal: Boolean, showBackArrow: Boolean) = ScannerFiltersFragment().apply {
            arguments = Bundle().apply {
                putInt(TYPE_KEY, type.ordinal)
                putBoolean(MODAL_KEY, isModal)
                putBoolean(SHOW_BACK_ARROW_KEY, showBackArrow)
            }
        }
    }
}
