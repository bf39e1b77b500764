/*
 * Bottom sheet showing a legal disclosure text chosen by one boolean argument. show builds the
 * fragment with that flag, and onCreateViewGuarded reads it back to pick the text and render it as
 * HTML.
 */
package atws.shared.orders.swap

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import control.Control
import app.ids.LayoutIds2
import app.ids.StringIds
import app.ids.ViewIds
import app.resources.AndroidResources

class SwapLegalDisclosuresBottomSheetFragment : TwsBottomSheetDialogFragment() {
    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        BaseUIUtil.setDimAmountFull(dialog)
        val view = inflater.inflate(LayoutIds2.swap_legal_disclosures, container, false)
        // Defaults to false, so a missing flag shows a swap disclosure.
        val isExchange = requireArguments().getBoolean(IS_EXCHANGE, false)

        // The exchange flag takes precedence; Control.useAlternateDisclosure only chooses between
        // the two swap texts.
        val disclaimer = if (isExchange) {
            StringIds.exchange_legal_disclosures
        } else if (Control.useAlternateDisclosure()) {
            StringIds.swap_legal_disclosures_alternate
        } else {
            StringIds.swap_legal_disclosures
        }
        // The backslash stops Kotlin from treating this as a template, so the literal text is
        // passed to getJoinedString together with the chosen string.
        val juris = "\${mobileTws}"
        view.findViewById<TextView>(ViewIds.disclosures_text).setText(
            Html.fromHtml(AndroidResources.getJoinedString(disclaimer, juris)),
            TextView.BufferType.SPANNABLE
        )

        return view
    }

    companion object {
        private const val IS_EXCHANGE = "atws.mfund.exchange.disclosure.isexchange"

        fun show(fragmentManager: FragmentManager, isExchange: Boolean) {
            val fragment = SwapLegalDisclosuresBottomSheetFragment()
            val bundle = Bundle()
            bundle.putBoolean(IS_EXCHANGE, isExchange)
            // Kept in the arguments bundle so the flag is available again when the fragment is
            // recreated.
            fragment.arguments = bundle
            fragment.show(fragmentManager, "")
        }
    }
}
