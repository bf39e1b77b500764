/*
 * A bottom sheet that shows the option-chain disclaimer and cannot be cancelled by the back button
 * or an outside tap. Subclasses supply the layout and a dialog id. That id is the key of a
 * per-dialog opt-out setting held by ConfirmDialog: the "don't show again" button records it, and
 * show(FragmentManager, String) checks it first, so the sheet is skipped once the setting is
 * recorded. The OK button only dismisses the sheet. The FragmentTransaction overload of show
 * throws, so the opt-out check cannot be bypassed that way.
 */
package atws.activity.combo

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.ui.component.LinkTextView
import atws.shared.util.MobileTool
import app.dialog.ConfirmDialog
import app.resources.AndroidResources

abstract class BaseOptionChainDisclaimerBottomSheet : TwsBottomSheetDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The sheet can then be closed only through the OK or "don't show again" buttons.
        isCancelable = false
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(layoutId(), container, false)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // The format string takes two FAQ links, built by faqTwsLink, and the result is parsed as
        // HTML in legacy mode so the links render inside the LinkTextView.
        view.findViewById<LinkTextView>(R.id.body).text = Html.fromHtml(AndroidResources.getFormattedString(R.string.IMPACT_OPTION_CHAIN_DISCLAIMER_2, faqTwsLink("options_profit_probability_calculation"), faqTwsLink("options_wizard_aggressive")), Html.FROM_HTML_MODE_LEGACY)
        view.findViewById<View>(R.id.ok).setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.dont_show_again).setOnClickListener {
            // The setting is recorded before dismissing, so any later show call with the same
            // dialogId returns without showing.
            ConfirmDialog.setSettingEnabledFor(dialogId())
            dismiss()
        }
    }

    /**
     * Subclasses returning the same id share one opt-out setting.
     */
    abstract fun dialogId(): Int

    abstract fun layoutId(): Int

    // Not shown again once the user has opted out for this dialog id
    override fun show(manager: FragmentManager, tag: String?) {
        if (!ConfirmDialog.isSettingEnabledFor(dialogId())) {
            super.show(manager, tag)
        }
    }

    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        throw UnsupportedOperationException("Use show(FragmentManager, String) method to show bottom dialog.")
    }

    /**
     * For example, "options_wizard_aggressive" becomes the FAQ base url followed by
     * "/options_wizard_aggressive".
     */
    private fun faqTwsLink(pageName: String) = MobileTool.FAQ.url() + "/" + pageName
}
