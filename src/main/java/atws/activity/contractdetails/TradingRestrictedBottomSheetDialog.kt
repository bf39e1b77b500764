/*
 * Bottom sheet showing trading-ineligibility reasons with the trading_restricted_bottom_sheet
 * layout; newInstance creates it and stores the reasons in its arguments bundle under
 * TRADING_INELIGIBILITY_REASONS.
 */
package atws.activity.contractdetails

import android.os.Bundle
import app.ids.LayoutIds2

class TradingRestrictedBottomSheetDialog : BaseTradingRestrictedBottomSheetDialog() {

    override fun layoutResource(): Int = LayoutIds2.trading_restricted_bottom_sheet

    companion object {
        @JvmStatic
        fun newInstance(tradeIneligibilityReasons: CharSequence): BaseTradingRestrictedBottomSheetDialog {
            val dialog = TradingRestrictedBottomSheetDialog()
            val bundle = Bundle()
            bundle.putCharSequence("TRADING_INELIGIBILITY_REASONS", tradeIneligibilityReasons)
            dialog.arguments = bundle
            return dialog
        }
    }
}
