/*
 * Shows a non-cancelable approval dialog whose message, optional button labels and URL all come
 * from the fragment arguments. onCreateDialog inflates the custom layout and picks a
 * congratulations image by feature set and theme. It registers this fragment as the click handler
 * for each button that has a label. A listener built by ManualCancelTimeDialog then either opens
 * the URL in the client or dismisses the dialog.
 */
package atws.activity.openaccount

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import app.platform.ClientController

import atws.app.R
import atws.shared.activity.orders.ManualCancelTimeDialog
import atws.shared.ui.AlertDialogFragment
import atws.shared.util.ThemeUtils

import control.AllowedFeatures

class AccountApprovedDialog : AlertDialogFragment() {

    companion object {
        val URL = "url"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = layoutInflater.inflate(R.layout.impact_account_approved_dialog, null)
        val message = requireArguments().getString("message")
        val postitiveButton = requireArguments().getString("positiveButton")
        val negativeButton = requireArguments().getString("negativeButton")
        val urlWeb = requireArguments().getString(URL)
        val builder = AlertDialog.Builder(requireContext())
        view.findViewById<TextView>(R.id.text).text = message
        val image = view.findViewById<ImageView>(R.id.image)
        // Example: with the Impact feature on and dark mode active, ic_congrats_impact_d is used;
        // with Impact off the theme is ignored and the IBKR Mobile image is shown.
        val drawableId = if (AllowedFeatures.isImpact()) {
            if (ThemeUtils.isDarkMode(requireContext())) R.drawable.ic_congrats_impact_d else R.drawable.ic_congrats_impact_l
        } else R.drawable.ic_congrats_ibkr_mobile
        image.setImageResource(drawableId)
        builder.setView(view)
        // A button is added only when its label argument is present, so a missing key leaves that
        // button out of the dialog.
        postitiveButton?.let { positive ->
            builder.setPositiveButton(positive, this)
        }
        negativeButton?.let { negative ->
            builder.setNegativeButton(negative, this)
        }
        setOnAlertDialogFragmentListener(
            ManualCancelTimeDialog.createOnAlertDialogFragmentListener(
                {
                    ClientController.getInstance().openUrl(urlWeb, true)
                },
                {
                    dialog!!.dismiss()
                },
                null,
            )
        )
        return builder.create()
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // Set here so that back presses and outside touches do not dismiss the dialog.
        isCancelable = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
