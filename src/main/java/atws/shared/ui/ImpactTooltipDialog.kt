/*
 * A dialog with show and close buttons: show dismisses it and, if the context implements
 * BaseTooltipWindow.ImpactTooltipListener, asks it to display the impact tooltip, while close only
 * dismisses.
 */
package atws.shared.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import app.ids.LayoutIds2
import app.ids.ViewIds
import atws.shared.app.ActivityDialog

class ImpactTooltipDialog(context: Context) : ActivityDialog(context) {

    init {
        val view = LayoutInflater.from(context).inflate(LayoutIds2.impact_tooltip_dialog, null)
        setView(view)
        view.findViewById<View>(ViewIds.impact_tooltip_show_button).setOnClickListener {
            dismiss()
            (context as? BaseTooltipWindow.ImpactTooltipListener)?.showImpactTooltip()
        }
        view.findViewById<View>(ViewIds.impact_tooltip_close_button).setOnClickListener { dismiss() }
    }
}
