/*
 * Bottom sheet that shows a single message. createFragment stores the text in the fragment's
 * arguments under a private key, and onViewCreated reads it back into the alert text view once the
 * layout is inflated. Keeping the message in the arguments instead of a field lets the platform
 * restore it when it recreates the fragment.
 */
package atws.shared.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import app.ids.LayoutIds
import app.ids.ViewIds
import app.resources.AndroidResources

/**
 * Use as a bottom sheet alert dialog.
 */
class AlertBottomSheetDialog : TwsBottomSheetDialogFragment() {

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.BOTTOM_SHEET_ALERT_DIALOG, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the layout has no such text view, nothing is shown and no error is raised.
        view.findViewById<TextView>(ViewIds.ALERT_TEXTVIEW)?.let {
            it.text = arguments?.getString(MESSAGE)
        }
    }

    companion object {

        @JvmStatic
        fun createFragment(@StringRes messageResId: Int): AlertBottomSheetDialog = createFragment(AndroidResources.getString(messageResId))

        @JvmStatic
        fun createFragment(alertMessage: String?): AlertBottomSheetDialog {
            val fragment = AlertBottomSheetDialog()
            val args = Bundle()
            args.putString(MESSAGE, alertMessage)
            fragment.arguments = args
            return fragment
        }

        private const val MESSAGE = "message"
    }
}
