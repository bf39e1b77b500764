/*
 * Supplies the layouts and the warning texts for the close currency sheet on top of the base
 * class. initWarningContainer fills two warnings with the same list of currencies and wires the
 * do-not-show-again checkbox and the continue button. Continue stores the checkbox choice when
 * allowed and then asks for a preview. updateWarningMessage later rebuilds only the first warning
 * from the current m_currenciesToClose.
 */
package atws.activity.fxconversion

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import app.currency.AvailableCurrenciesDataManager
import app.dialog.ConfirmDialog
import app.resources.AndroidResources
import atws.app.R
import control.Control

/**
 * The BottomSheetDialogFragment for "close currency ..." and "close currencies ..."
 */
class CloseCurrencyBottomSheetFragment : BaseCloseCurrencyBottomSheetFragment() {

    /**
     * Set in initWarningContainer; updateWarningMessage reads it, so it must not run before that.
     */
    private lateinit var m_closeCurrencyWarning: TextView

    /**
     * When a base currency is known, it is passed as the second format argument; otherwise only
     * the currency list is formatted in.
     */
    private fun getCloseCurrencyWarningText(currenciesToCLose: String): String {
        return if (AvailableCurrenciesDataManager.INSTANCE.hasBaseCurrency()) {
            AndroidResources.getFormattedString(R.string.CLOSE_CURRENCY_WARNING, currenciesToCLose, AvailableCurrenciesDataManager.INSTANCE.getBaseCurrency())
        } else {
            AndroidResources.getFormattedString(R.string.CLOSE_CURRENCY_WARNING_WITH_BASE_CURRENCY, currenciesToCLose)
        }
    }

    override fun initWarningContainer() {
        // Base setup runs first, because all views below are looked up in m_warningContainer.
        super.initWarningContainer()

        m_closeCurrencyWarning = m_warningContainer.findViewById(R.id.close_currency_warning)
        val fxPositionsWarning: TextView = m_warningContainer.findViewById(R.id.fx_positions_warning)
        // Computed once and shared by both warnings.
        val currenciesToClose = symbolsToDisplay(m_currenciesToClose)
        m_closeCurrencyWarning.text = getCloseCurrencyWarningText(currenciesToClose)
        fxPositionsWarning.text = AndroidResources.getFormattedString(R.string.CLOSE_CURRENCY_FX_POSITIONS_WARNING, currenciesToClose)
        val doNotShowAgainView = m_warningContainer.findViewById<CheckBox>(R.id.dialog_check_box)
        hideDoNotShowAgainViewIfNeeded(doNotShowAgainView)
        m_warningContainer.findViewById<Button>(R.id.continue_button).setOnClickListener {
            // remember the "do not show again" choice unless the session settings forbid it
            if (doNotShowAgainView.isChecked && !Control.getInstance().allowedFeatures.isReadOnly()) {
                ConfirmDialog.setSettingEnabledFor(144)
            }
            // The preview is requested whether or not the checkbox was ticked.
            requestPreview()
        }
    }

    /**
     * Only the first warning is refreshed; the FX positions text keeps the list it was given in
     * initWarningContainer.
     */
    override fun updateWarningMessage() {
        m_closeCurrencyWarning.text = getCloseCurrencyWarningText(symbolsToDisplay(m_currenciesToClose))
    }

    override fun layoutResource(): Int {
        return R.layout.close_currency_bottom_sheet
    }

    override fun currencyRowLayout(): Int {
        return R.layout.close_currency_row
    }
}
