/*
 * Shows the trading-restriction bottom sheet with its own layout and a dismiss control. The
 * factory passes the ineligibility reasons in the fragment arguments, so they survive the fragment
 * being recreated by the system.
 */
package atws.impact.contractdetails3.components

import android.os.Bundle
import android.view.View
import atws.activity.contractdetails.BaseTradingRestrictedBottomSheetDialog
import atws.app.R

class ImpactTradingRestrictedBottomSheetDialog : BaseTradingRestrictedBottomSheetDialog() {

    override fun layoutResource() = R.layout.impact_trading_restriction_bottom_sheet_dialog

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // The layout from layoutResource must contain a view with id dismiss, or this call fails.
        view.findViewById<View>(R.id.dismiss).setOnClickListener { dismiss() }
    }

    companion object {
        @JvmStatic
        fun newInstance(tradeIneligibilityReasons: CharSequence): BaseTradingRestrictedBottomSheetDialog =
            createWithReasons(tradeIneligibilityReasons)

        fun createWithReasons(tradeIneligibilityReasons: CharSequence): BaseTradingRestrictedBottomSheetDialog {
            val dialog = ImpactTradingRestrictedBottomSheetDialog()
            val bundle = Bundle()
            bundle.putCharSequence("TRADING_INELIGIBILITY_REASONS", tradeIneligibilityReasons)
            dialog.arguments = bundle
            return dialog
        }
    }
}
