/*
 * Option chain disclaimer shown as a bottom sheet. It gives the base sheet its layout and a fixed
 * dialog id, and its companion exposes a tag and a factory to Java callers.
 */
package atws.activity.contractdetails4

import atws.activity.combo.BaseOptionChainDisclaimerBottomSheet
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment

class OptionChainDisclaimerBottomSheet : BaseOptionChainDisclaimerBottomSheet() {

    override fun layoutId() = R.layout.option_chain_disclaimer_bottom_sheet

    override fun dialogId(): Int = 195

    companion object {
        @JvmStatic
        val TAG: String = OptionChainDisclaimerBottomSheet::class.java.simpleName

        @JvmStatic
        fun newInstance(): TwsBottomSheetDialogFragment = OptionChainDisclaimerBottomSheet()
    }
}
