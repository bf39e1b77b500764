/*
 * Binds the notification table model to the impact list item layout, pairing the shared list logic
 * with an impact row adapter built from that same logic.
 */
package app.impact.fyi

import android.app.Activity
import atws.app.R
import atws.shared.fyi.BaseFyiListLogic
import atws.shared.fyi.BaseFyiTableModelAdapter
import atws.shared.fyi.FyiTableRow
import atws.shared.ui.table.RowSelection

class ImpactFyiListAdapter(context: Activity, fyiLogic: BaseFyiListLogic, savedModel: RowSelection<FyiTableRow>):
        BaseFyiTableModelAdapter(
            context,
            fyiLogic,
            R.layout.impact_fyi_list_item,
            ImpactFyiRowAdapter(fyiLogic),
            savedModel
        )
