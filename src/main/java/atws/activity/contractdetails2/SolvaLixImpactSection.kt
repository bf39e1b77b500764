/*
 * Fills a contract-details section with two rows, each driven by one string value from the record:
 * an alignment row and an impact row. onRecordUpdated refreshes both rows and shows the section
 * only while at least one of them is visible. Each row keeps the last value it saw and rebuilds
 * only when that value changes. Known values map to a LOW, MEDIUM or HIGH label, with an icon and
 * a color from ColorRuleRegistry. applyAlignment colors the label inside the formatted title and
 * outlines the row in the same color. getSettings requests the fields for these rows only when the
 * matching feature is allowed.
 */
package atws.activity.contractdetails2

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import atws.app.R
import atws.shared.columnchooser.ColorRuleRegistry
import atws.shared.persistent.CdSection
import atws.shared.ui.component.ImpactFlagsIcon
import atws.shared.util.BaseUIUtil
import atws.shared.web.WebAppRules
import app.contract3.ContractDescription2
import control.Control
import control.Record
import app.columnids.FlagSet
import app.columnids.MarketField
import app.resources.AndroidResources
import utils.StringUtils

class SolvaLixImpactSection(
    sectionsContainer: ViewGroup,
    cdSectionHelper: SectionHost,
    contractInfo: ContractDescription2
) : BaseCdSectionWrapper(
    CdSection.alignments.id,
    sectionsContainer,
    cdSectionHelper,
    contractInfo,
    R.layout.impact_solvalix_alignment,
    CdSection.alignments.captionResId
) {
    /**
     * Used as the stroke width of each row's outline.
     */
    private val inset = AndroidResources.getDimensionPixels(R.dimen.standart_inset)
    /**
     * Last alignment value applied to the row; an equal value skips the rebuild.
     */
    private var updateFromRecord: String? = null
    private var lastImpactValue: String? = null
    private var lastFlags: String? = null

    private val m_solvaLixRow: View = contentContainer.findViewById(R.id.financial_lens_alignment_row)
    private val m_solvaLixIcon: ImageView = contentContainer.findViewById(R.id.financial_lens_alignment_row_icon)
    private val alignmentText: TextView = contentContainer.findViewById(R.id.financial_lens_alignment_row_text)
    private val solvaLixFlag: ImpactFlagsIcon = contentContainer.findViewById(R.id.fin_lens_flag)
    private val impactRow: View = contentContainer.findViewById(R.id.impact_effect_row)
    private val m_impactIcon: ImageView = contentContainer.findViewById(R.id.impact_effect_icon)
    private val impactText: TextView = contentContainer.findViewById(R.id.impact_effect_text)

    /**
     * Left empty because both rows are built from record updates instead.
     */
    override fun buildContent(data: Any?) {
    }

    override fun onRecordUpdated(record: Record) {
        updateSolvaLix(record)
        updateImpact(record)
        // Runs after both rows so it sees their new visibility.
        setRootVisible(impactRow.isVisible || m_solvaLixRow.isVisible)
    }

    private fun updateSolvaLix(record: Record) {
        val alignment = record.solvaLixAlignment()
        if (StringUtils.notEqualStrings(alignment, updateFromRecord)) {
            updateFromRecord = alignment

            // The value "impact_no_settings" hides the row just as an empty value does.
            val isNotBlank =
                StringUtils.isNotEmpty(alignment) && StringUtils.notEqualStrings("impact_no_settings", alignment)
            BaseUIUtil.setVisible(m_solvaLixRow, isNotBlank)

            if (isNotBlank) {
                // Maps "solvalix_low", "solvalix_medium" and "solvalix_high" to a label; any other
                // non-empty value throws IllegalArgumentException.
                val string = when (alignment) {
                    "solvalix_low" -> R.string.LOW
                    "solvalix_medium" -> R.string.MEDIUM
                    "solvalix_high" -> R.string.HIGH
                    else -> throw IllegalArgumentException("SolvaLix alignment ($alignment) is unknown.")
                }

                m_solvaLixIcon.setImageDrawable(
                    ColorRuleRegistry.resolveDrawable(
                        m_solvaLixIcon.context,
                        alignment
                    )
                )
                applyAlignment(
                    R.string.SOLVALIX_FACTORS_ALIGNMENT,
                    string,
                    ColorRuleRegistry.resolveColor(m_solvaLixRow.context, alignment),
                    alignmentText,
                    m_solvaLixRow
                )

                // The click listener is replaced on each change and captures this update's record,
                // so it opens the lens page for that record's conId.
                m_solvaLixRow.setOnClickListener {
                    val params = listOf(WebAppRules.OPENED_FROM_CD.key())
                    BaseUIUtil.checkSymbolTradable(
                        "tws://lens/contract_details/" + record.contract.conId,
                        params
                    )
                }
            }
        }

        // Flags are a comma-separated list, and the badge shows how many entries it has; for
        // example, "a,b,c" splits into three parts and sets the count "3".
        val flags = record.solvaLixFlags()
        if (StringUtils.notEqualStrings(flags, lastFlags)) {
            lastFlags = flags

            BaseUIUtil.setVisible(solvaLixFlag, StringUtils.isNotEmpty(flags))
            if (StringUtils.isNotEmpty(flags)) {
                solvaLixFlag.setCount(flags!!.split(",").toTypedArray().size.toString())
            }
        }
    }

    private fun updateImpact(record: Record) {
        val impactValue = record.providerStatus
        if (StringUtils.notEqualStrings(impactValue, lastImpactValue)) {
            lastImpactValue = impactValue

            val isNotBlank =
                StringUtils.isNotEmpty(impactValue) && StringUtils.notEqualStrings("impact_no_settings", impactValue)
            BaseUIUtil.setVisible(impactRow, isNotBlank)

            if (isNotBlank) {
                // The mapping is inverted from the names' order: "impact_hurting" gives LOW,
                // "impact_helping" gives HIGH and "impact_neutral" gives MEDIUM; any other value
                // throws.
                val string = when (impactValue) {
                    "impact_hurting" -> R.string.LOW
                    "impact_helping" -> R.string.HIGH
                    "impact_neutral" -> R.string.MEDIUM
                    else -> throw IllegalArgumentException("Impact value alignment ($impactValue) is unknown.")
                }

                m_impactIcon.setImageDrawable(
                    ColorRuleRegistry.resolveDrawable(
                        m_impactIcon.context,
                        impactValue
                    )
                )

                applyAlignment(
                    R.string.IMPACT_VALUES_ALIGNMENT,
                    string,
                    ColorRuleRegistry.resolveColor(m_impactIcon.context, impactValue),
                    impactText,
                    impactRow
                )

                // Captures this update's record, so the opened page uses its conId.
                impactRow.setOnClickListener {
                    BaseUIUtil.openUrl("tws://idb/contract_details_info/" + record.contract.conId)
                }
            }
        }
    }

    private fun applyAlignment(
        titleResId: Int,
        alignmentResId: Int,
        color: Int,
        view: TextView,
        backgroundView: View
    ) {
        val rawText = AndroidResources.getString(titleResId)
        // The label's start is found in the unformatted title, which assumes that the text before
        // {0} is unchanged by formatting; for example, with "Impact: {0}" and "HIGH", the span
        // covers 8 to 12. The title resource must contain {0}, or the negative offset makes
        // setSpan fail.
        val startOffset = rawText.indexOf("{0}")
        val alignment = AndroidResources.getString(alignmentResId)
        val value = AndroidResources.getFormattedString(titleResId, alignment)

        val span = SpannableString(value)
        span.setSpan(
            ForegroundColorSpan(color),
            startOffset,
            startOffset + alignment.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        view.text = span

        ((backgroundView.background as RippleDrawable).findDrawableByLayerId(R.id.background_stroke) as GradientDrawable)
            .setStroke(inset, color)
    }

    override fun getSettings(): FlagSet {
        // SolvaLix and impact fields are requested only when the matching feature is allowed, in
        // addition to the base flags.
        return super.getSettings().also {
            // Allowed features are read again on each call, so the requested fields follow the
            // current feature state.
            val status = Control.getInstance().getAllowedFeatures()
            if (status.isSolvaLixWebApp) {
                it.add(MarketField.FIN_LENS_ALIGNMENT)
                it.add(MarketField.FIN_LENS_FLAGS)
            }
            if (status.isImpactDashboard) {
                it.add(MarketField.IMPACT_VALUES_ALIGNMENT)
                it.add(MarketField.IMPACT_FLAGS)
            }
        }
    }
}
