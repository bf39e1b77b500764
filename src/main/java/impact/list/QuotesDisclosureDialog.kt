/*
 * Shows the quotes disclosure in a dialog whose view is inflated from its layout at construction,
 * with no parent.
 */
package impact.list

import android.content.Context
import android.view.LayoutInflater
import atws.app.R
import atws.shared.app.ActivityDialog

class QuotesDisclosureDialog(context: Context) :
    ActivityDialog(context) {
    init {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.impact_list_quotes_disclosure_dialog, null)
        setView(dialogView)
    }
}
