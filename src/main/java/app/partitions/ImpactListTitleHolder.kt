/*
 * Inflates the portfolio list title into a view stub and keeps its info icon for callers to attach
 * behaviour; the title text depends on the allocation holder's swap mode.
 */
package app.partitions

import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import atws.app.R
import control.Control

class ImpactListTitleHolder(container: ViewStub) {

    private val infoIcon: ImageView

    init {
        // The layout must be set before inflate, and a ViewStub inflates only once, so one holder
        // is built per stub.
        container.setLayoutResource(R.layout.impact_portfolio_list_title)
        val view = container.inflate()
        val title = view.findViewById(R.id.list_title) as TextView
        title.setText(if (Control.getInstance().allocationDataHolder.isSwapMode)
            R.string.IMPACT_SWAP_HOLDINGS
        else
            R.string.IMPACT_PORTFOLIO_LISTTITLE_MULTIACCOUNT)
        infoIcon = view.findViewById(R.id.info_icon) as ImageView
    }

    fun getInfoIcon(): ImageView {
        return infoIcon
    }
}
