/*
 * Shows an alert before the converter's order preview. Both buttons dismiss this sheet and open
 * ImpactConverterPreviewBottomSheetDialog through the parent fragment manager, and the "don't show
 * again" button first marks the converter_alert message in the persistent store.
 */
package atws.impact.converter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.navigation.AppPlatformHolder
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment

class ImpactCurrencyConverterAlertBottomSheetDialog : TwsBottomSheetDialogFragment() {
    companion object {

        fun newInstance(): TwsBottomSheetDialogFragment {
            return ImpactCurrencyConverterAlertBottomSheetDialog()
        }
    }

    private fun navigateToPreview() {
        // Dismisses first, then shows the preview under the tag the activity later uses to deliver
        // preview results and errors.
        dismiss()
        ImpactConverterPreviewBottomSheetDialog.newInstance().show(parentFragmentManager, "atws.impact.converter.ImpactConverterPreviewBottomSheetDialog")
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.impact_currency_converter_alert_bottom_sheet_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.dont_show_again).setOnClickListener {
            AppPlatformHolder.getPersistentStore().markMessage("converter_alert")
            navigateToPreview()
        }

        val continueButton = view.findViewById<View>(R.id.continue_button)
        continueButton.setOnClickListener {
            navigateToPreview()
        }
    }
}
