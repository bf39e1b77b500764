/*
 * Binds the carbon offsets row of the navigation menu. An empty item shows a fixed caption and
 * hides the details line. Otherwise the caption shows the formatted tonnage, and the details line
 * names the current calendar year.
 */
package atws.activity.navmenu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import atws.app.R
import atws.shared.ui.SelectableAdapter
import atws.shared.ui.ViewHolderAdapter
import app.navmenu.impact.CyneFenNavMenuItem
import java.util.Calendar
import app.resources.AndroidResources
import utils.NumberUtils

internal class CyneFenViewHolder(inflater: LayoutInflater, parent: ViewGroup, adapter: SelectableAdapter<ViewHolderAdapter.ViewHolder<NavMenuItem>, NavMenuItem>)
    : NavMenuItemsAdapter.BasicImpactHolder(inflater, parent, adapter, R.layout.nav_menu_item_basic_impact) {

    override fun bindItem(item: NavMenuItem?) {
        super.bindItem(item)

        // The cast is unchecked, so a null item or an item of another type throws
        // ClassCastException here.
        val offsetsItem = item as CyneFenNavMenuItem
        val empty = offsetsItem.isEmpty

        if (empty) {
            captionView().setText(R.string.CARBON_OFFSETS)
            detailsView().text = null
            detailsView().visibility = View.GONE
        } else {
            captionView().text = AndroidResources.getFormattedString(
                R.string.X_TONS, NumberUtils.createFormat().format(offsetsItem.offsets?.tons))
            // The year comes from the device calendar at bind time, so a row bound after New Year
            // shows the new year.
            detailsView().text = AndroidResources.getFormattedString(R.string.OFFSET_IN_YEAR, Calendar.getInstance()[Calendar.YEAR].toString())
            detailsView().visibility = View.VISIBLE
        }
    }

}
