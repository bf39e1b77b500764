/*
 * Bottom sheet fragment telling the user an account is unsupported, with a title and message read
 * from fragment arguments and one button whose label and click action come from the base class.
 * The static showDialog entry reuses any fragment already registered under the same tag, so
 * repeated calls do not stack dialogs. The button is hidden unless a parent package is present.
 */
package atws.activity.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.FragmentManager

import atws.app.R
import atws.impact.app.unsupported.ImpactBaseUnsupportedBottomSheetDialog
import atws.shared.ui.TwsBottomSheetDialogFragment

class UnsupportedAccountBottomSheetDialog : ImpactBaseUnsupportedBottomSheetDialog() {
    private lateinit var m_openIBKRMobileButton: Button
    private lateinit var m_content: View

    override fun layoutResId() = R.layout.impact_unsupported_account_dialog

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The inflated content is kept in m_content so that onViewCreated can look up the button
        // from it.
        m_content = inflater.inflate(layoutResId(), container, false)
        return m_content
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        m_openIBKRMobileButton = m_content.findViewById(R.id.ua_open_ibkr_mobile)
        m_openIBKRMobileButton.text = openATWSText()
        // Hidden when hasParentATWSPackage reports false; a click calls openATWSorGooglePlay with
        // the host activity and then dismisses.
        m_openIBKRMobileButton.visibility = if (!hasParentATWSPackage()) View.GONE else View.VISIBLE
        m_openIBKRMobileButton.setOnClickListener {
            openATWSorGooglePlay(activity)
            dismiss()
        }
    }

    override fun title() = arguments?.getString(TITLE)

    override fun subTitle(): String? = null

    override fun message() = arguments?.getString(MESSAGE)

    companion object {
        private const val TAG = "ImpactUnsupportedAccount"
        private const val TITLE = "$TAG.Title"
        private const val MESSAGE = "$TAG.Message"

        @JvmStatic
        fun showDialog(manager: FragmentManager, title: String?, message: String?): TwsBottomSheetDialogFragment {
            // An existing fragment with this tag is returned as is, keeping its old title and
            // message; the new arguments are dropped.
            val existing = manager.findFragmentByTag(TAG)
            if (existing != null) {
                return existing as TwsBottomSheetDialogFragment
            }

            val dialog = UnsupportedAccountBottomSheetDialog()
            val args = Bundle()
            args.putString(TITLE, title)
            args.putString(MESSAGE, message)
            dialog.arguments = args
            dialog.show(manager, TAG)
            return dialog
        }
    }
}
