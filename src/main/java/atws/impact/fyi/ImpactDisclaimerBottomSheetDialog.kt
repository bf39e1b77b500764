/*
 * Shows an HTML disclaimer message in a bottom sheet with an OK button. `createDialog` stores the
 * message in the fragment arguments, and `onViewCreated` reads it back through the same private
 * key and renders it.
 */
package atws.impact.fyi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil

class ImpactDisclaimerBottomSheetDialog : TwsBottomSheetDialogFragment() {
    companion object {
        fun createDialog(disclaimerMessage: String): TwsBottomSheetDialogFragment =
            ImpactDisclaimerBottomSheetDialog().apply {
                // Keeping the message in the arguments, not in a field, lets the framework restore
                // it when the fragment is recreated.
                arguments = Bundle().apply { putString(BUNDLE_KEY_DISCLAIMER_MESSAGE, disclaimerMessage) }
            }
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.impact_fyi_disclaimer_bottom_sheet_dialog_fragment,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Dismissing the sheet is the only thing the OK button does.
        view.findViewById<View>(R.id.ok_button).setOnClickListener { dismiss() }

        val disclaimer = requireArguments().getString(BUNDLE_KEY_DISCLAIMER_MESSAGE)

        // The message is parsed as HTML. The SPANNABLE buffer keeps the resulting formatting spans
        // on the text.
        view.findViewById<TextView>(R.id.fyi_disclaimer_text)
            .setText(BaseUIUtil.fromHtml(disclaimer), TextView.BufferType.SPANNABLE)
    }
}

/**
 * This key is file-private, so only `createDialog` and `onViewCreated` write and read this
 * argument.
 */
private const val BUNDLE_KEY_DISCLAIMER_MESSAGE = "BUNDLE_KEY_DISCLAIMER_MESSAGE"
