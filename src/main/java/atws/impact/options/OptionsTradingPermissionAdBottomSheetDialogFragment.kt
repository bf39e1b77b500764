/*
 * Bottom sheet that advertises options trading permission. Its single button opens the
 * enable-trade flow for the options security type, closes the sheet and reports the tap to
 * telemetry.
 */
package atws.impact.options

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.contract3.SecType
import app.telemetry.OptionsMenuTelemetry
import atws.activity.contractdetails.EnableTradeSso
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment

/**
 * Displays ad for enabling options trading
 */
class OptionsTradingPermissionAdBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {
    companion object {
        /**
         * A fixed tag string, equal to the class name.
         */
        const val TAG: String = "OptionsTradingPermissionAdBottomSheetDialogFragment"

        @JvmStatic
        fun newInstance(): OptionsTradingPermissionAdBottomSheetDialogFragment {
            return OptionsTradingPermissionAdBottomSheetDialogFragment()
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.impact_options_trading_permission_bottom_dialog_fragment, container, false)

        val requestPermissionButton: Button = view.findViewById<Button>(R.id.request_permission)
        requestPermissionButton.setOnClickListener {
            // The options security type code is passed under the "sectype" key. The sheet is
            // dismissed after the flow is launched, and telemetry is reported last.
            EnableTradeSso.openEnableTrade(getActivity(), mutableMapOf("sectype" to SecType.OPTIONS.getCode()))
            dismiss()
            OptionsMenuTelemetry.instance.reportTradingPermissionTapped()
        }

        return view
    }
}
