/*
 * Shows a bottom sheet describing a compliance annotation built from a StructuredPropertyResponse.
 * newInstance packs the response, a screen name and a structured property into the fragment
 * arguments, and onCreate hands that bundle to a SavedStateViewModelFactory as the view model's
 * default saved state. onViewCreated first fills texts and adapters once from the current state
 * (renderStatic), then collects state while resumed so ComplianceStateCollector can toggle the
 * table and timeline sections. The view model must exist before either step, which the
 * onCreate-then-onViewCreated order ensures, and dismissal reports back through onShown.
 */
package atws.shared.activity.account

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.compliance.StructuredPropertyResponse
import app.ids.LayoutIds2
import app.ids.StringIds
import app.ids.ViewIds
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.ui.component.LinkTextView
import atws.shared.util.BaseUIUtil
import compliance.ComplianceAnnotationViewModel
import compliance.KeyValueAdapter
import compliance.TimelineAdapter
import control.AllowedFeatures
import utils.PrivacyModeSnackbar

class ComplianceAnnotationBottomSheetDialogFragment: TwsBottomSheetDialogFragment() {
    companion object {
        const val TAG = "ComplianceAnnotationBottomSheetDialogFragment"

        const val SCREEN_KEY = "SCREEN_KEY"
        const val STRUCTURED_PROPERTY_KEY = "STRUCTURED_PROPERTY_KEY"
        const val STRUCTURED_PROPERTY_RESPONSE_KEY = "STRUCTURED_PROPERTY_RESPONSE_KEY"

        /**
         * The three keys become entries in the SavedStateHandle given to the view model in
         * onCreate, so renaming one changes what the view model receives.
         */
        fun newInstance(structuredPropertyResponse: StructuredPropertyResponse, screen: String, structuredProperty: String): ComplianceAnnotationBottomSheetDialogFragment {
            return ComplianceAnnotationBottomSheetDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(STRUCTURED_PROPERTY_RESPONSE_KEY, structuredPropertyResponse)
                    putString(SCREEN_KEY, screen)
                    putString(STRUCTURED_PROPERTY_KEY, structuredProperty)
                }
            }
        }
    }

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var m_viewModel: ComplianceAnnotationViewModel

    private fun renderDynamic() {
        // Update UI according to ComplianceAnnotationBottomSheetDialogViewState
        lifecycleScope.launchWhenResumed {
            // launchWhenResumed pauses collection below RESUMED, so the collector's requireView
            // calls run only while the view exists.
            m_viewModel.state.collect(ComplianceStateCollector(this@ComplianceAnnotationBottomSheetDialogFragment))
        }
    }

    private fun renderStatic() {
        // Build UI according to provided StructuredPropertyResponse
        val response = m_viewModel.state.value.response

        requireView().apply {
            val tvTitle = findViewById<TextView>(ViewIds.tvTitle)
            // Each optional text view follows one pattern: GONE when its field is null, so it
            // takes no space, and text assigned only when present.
            tvTitle.visibility = if (response.title != null) View.VISIBLE else View.GONE
            response.title?.let {
                tvTitle.text = it
            }

            val tvTopDesc = findViewById<TextView>(ViewIds.tvTopDesc)
            tvTopDesc.visibility = if (response.topDesc != null) View.VISIBLE else View.GONE
            response.topDesc?.let {
                // topDesc is parsed as HTML, while the title fields are set as plain text.
                tvTopDesc.text = Html.fromHtml(it)
            }

            val tvTableTitle = findViewById<TextView>(ViewIds.tvTableTitle)
            tvTableTitle.visibility = if (response.tableTitle != null) View.VISIBLE else View.GONE
            response.tableTitle?.let {
                tvTableTitle.text = it
            }

            // The adapter is attached only for a non-null table; whether rvTable is shown is
            // decided by the collector.
            response.table?.let {
                val rvTable = findViewById<RecyclerView>(ViewIds.rvTable)
                val adapter = KeyValueAdapter()
                rvTable.adapter = adapter
                adapter.submitList(it)
            }

            val tvBottomDescTitle = findViewById<TextView>(ViewIds.tvBottomDescTitle)
            tvBottomDescTitle.visibility = if (response.bottomDescTitle != null) View.VISIBLE else View.GONE
            response.bottomDescTitle?.let {
                tvBottomDescTitle.text = it
            }

            val tvBottomDesc = findViewById<TextView>(ViewIds.tvBottomDesc)
            tvBottomDesc.visibility = if (response.bottomDesc != null) View.VISIBLE else View.GONE
            response.bottomDesc?.let {
                tvBottomDesc.text = Html.fromHtml(it)
            }


            // Example: faqTag set with bottomDesc null shows this button; faqTag and bottomDesc
            // both set hide it and use the inline link below instead; no faqTag hides both.
            val showLearnMore = response.faqTag != null && response.bottomDesc == null
            val btnLearnMore = findViewById<Button>(ViewIds.btnLearnMore)
            btnLearnMore.visibility = when (showLearnMore) {
                true -> {
                    btnLearnMore.setOnClickListener {
                        m_viewModel.onLearnMoreClicked()
                    }
                    View.VISIBLE
                }
                else -> View.GONE
            }

            // Same condition with bottomDesc present; with an FAQ tag the description is set
            // again here together with the learn-more link.
            if (response.faqTag != null && response.bottomDesc != null) {
                setupDescriptionWithClickableLearnMore(response.bottomDesc)
            }

            // Only the text is set here; visibility of the timeline title comes from the
            // collector.
            response.timelineTitle?.let {
                val tvTimelineTitle = findViewById<TextView>(ViewIds.tvTimelineTitle)
                tvTimelineTitle.text = it
            }

            response.timeline?.let {
                val rvTimeline = findViewById<RecyclerView>(ViewIds.rvTimeline)
                val adapter = TimelineAdapter()
                rvTimeline.adapter = adapter
                adapter.submitList(it)
            }
        }
    }

    /**
     * Shows a separate link view whose text is the localized learn-more label wrapped in an
     * anchor, hidden in restricted mode, and routes its click to the same onLearnMoreClicked as
     * the button.
     */
    private fun setupDescriptionWithClickableLearnMore(text: String) {
        requireView().apply {
            val tvBottomDescLearnMore = findViewById<LinkTextView>(ViewIds.tvBottomDescLearnMore)
            with (tvBottomDescLearnMore) {
                visibility = when (AllowedFeatures.isRestrictedMode()) {
                    true -> View.GONE
                    else -> View.VISIBLE
                }
                // SPANNABLE keeps the anchor span so the link stays clickable.
                setText(BaseUIUtil.fromHtml("<a href=\"\">${getString(StringIds.learn_more)}</a>"), TextView.BufferType.SPANNABLE)
                linkClickCallback({
                    m_viewModel.onLearnMoreClicked()
                }, true)
            }

            // The description is set again with LinkMovementMethod so anchors inside the HTML
            // respond to taps; a transparent highlight avoids a coloured flash on press.
            val tvBottomDesc: TextView = findViewById<TextView>(ViewIds.tvBottomDesc)
            with (tvBottomDesc) {
                setText(Html.fromHtml(text))
                movementMethod = LinkMovementMethod.getInstance()
                setHighlightColor(Color.TRANSPARENT)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the view model lives as long as the dialog and survives
        // configuration changes.
        m_viewModel = ViewModelProvider(this, SavedStateViewModelFactory(requireActivity().application, this, arguments))[ComplianceAnnotationViewModel::class.java]
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds2.compliance_annotation_fragment, container, false)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Called before super so the view model is told the sheet was shown whenever the dialog is
        // dismissed.
        m_viewModel.onShown()
        super.onDismiss(dialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // renderStatic must come first so the adapters and texts are in place before state
        // emissions adjust visibility.
        renderStatic()
        renderDynamic()

        requireView().let {
            val snackbar : PrivacyModeSnackbar = PrivacyModeSnackbar()
            snackbar.tryShowOnFragment(this, it.findViewById<NestedScrollView?>(ViewIds.scrollView))
        }
    }
}
