/*
 * A bottom sheet that shows a title and a body text, both read from its fragment arguments.
 */
package atws.impact.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment

class ImpactSearchDisclaimerBottomSheetDialog() : TwsBottomSheetDialogFragment() {
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.impact_search_disclaimer_bottom_sheet, container, false)
        // If the arguments bundle or either key is missing, the view gets an empty string instead
        // of null.
        val title = arguments?.getString("atws.activity.title") ?: ""
        val text = arguments?.getString("atws.activity.text") ?: ""
        root.findViewById<TextView>(R.id.title).text = title
        root.findViewById<TextView>(R.id.text).text = text
        return root
    }
}
