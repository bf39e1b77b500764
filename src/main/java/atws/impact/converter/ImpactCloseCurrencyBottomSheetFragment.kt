/*
 * Shows the bottom sheet that confirms closing currencies, using its own layouts and a warning
 * built from the display symbols of m_currenciesToClose. initWarningContainer runs after the base
 * setup. It binds the title and description views, fills their text and wires the checkbox and
 * continue button to requestPreview. updateWarningMessage later refreshes the same two texts and
 * relies on those views having been bound first.
 */
package atws.impact.converter

import android.view.View
import android.widget.Button
import android.widget.TextView
import atws.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment
import atws.app.R
import control.Control
import app.currency.AvailableCurrenciesDataManager
import app.dialog.ConfirmDialog
import app.resources.AndroidResources

class ImpactCloseCurrencyBottomSheetFragment : BaseCloseCurrencyBottomSheetFragment() {

    private lateinit var m_warningTitle: TextView
    private lateinit var m_warningDescription: TextView

    private fun getCloseCurrencyWarningTitle(symbols: String?): String {
        // The title names the base currency when one is known, otherwise it uses the generic
        // base-currency wording.
        return if (AvailableCurrenciesDataManager.INSTANCE.hasBaseCurrency()) {
            AndroidResources.getFormattedString(R.string.THIS_REQUEST_WILL_CONVERT_X_TO_Y, symbols, AvailableCurrenciesDataManager.INSTANCE.getBaseCurrency());
        } else AndroidResources.getFormattedString(R.string.THIS_REQUEST_WILL_CONVERT_X_TO_BASE_CURRENCY, symbols)
    }

    override fun layoutResource() = R.layout.impact_close_currency_bottom_sheet

    override fun currencyRowLayout() = R.layout.impact_close_currency_row


    override fun initWarningContainer() {
        super.initWarningContainer()

        // The lateinit fields are assigned only here, so calling updateWarningMessage before this
        // point throws UninitializedPropertyAccessException.
        m_warningTitle = m_warningContainer.findViewById<TextView>(R.id.close_currency_warning_title)
        m_warningDescription = m_warningContainer.findViewById<TextView>(R.id.close_currency_warning_description)

        val symbols: String = BaseCloseCurrencyBottomSheetFragment.symbolsToDisplay(m_currenciesToClose)

        m_warningTitle.setText(getCloseCurrencyWarningTitle(symbols))
        m_warningDescription.setText(AndroidResources.getFormattedString(R.string.THERE_MAY_BE_A_SMALL_RESIDUAL_WARNING, symbols));

        // Checkbox stuff
        val checkbox = m_warningContainer.findViewById<View>(R.id.dialog_check_box)
        hideDoNotShowAgainViewIfNeeded(checkbox)
        checkbox.setOnClickListener {
            // Ticking the box calls setSettingEnabledFor(144) only when not read-only, then goes
            // on to the preview either way.
            if (!Control.getInstance().allowedFeatures.isReadOnly()) {
                ConfirmDialog.setSettingEnabledFor(144)
            }
            requestPreview()
        }

        val continueBtn: Button = m_warningContainer.findViewById<Button>(R.id.continue_button)
        // Continue goes straight to the preview without touching that setting.
        continueBtn.setOnClickListener {
            requestPreview()
        }
    }

    override fun updateWarningMessage() {

        // The text is recomputed from the current m_currenciesToClose, so it follows any change to
        // the selection.
        val symbols: String = BaseCloseCurrencyBottomSheetFragment.symbolsToDisplay(m_currenciesToClose)

        m_warningTitle.setText(getCloseCurrencyWarningTitle(symbols))
        m_warningDescription.setText(AndroidResources.getFormattedString(R.string.THERE_MAY_BE_A_SMALL_RESIDUAL_WARNING, symbols));
    }
}
