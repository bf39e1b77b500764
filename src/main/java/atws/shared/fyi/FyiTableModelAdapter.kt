/*
 * Sets up the base FYI table adapter with the fyi_table_row layout and a new FyiRowAdapter built
 * on the same logic.
 */
package atws.shared.fyi

import android.app.Activity
import app.ids.LayoutIds2
import atws.shared.ui.table.RowSelection

class FyiTableModelAdapter(
    context: Activity,
    fyiLogic: BaseFyiListLogic,
    savedModel: RowSelection<FyiTableRow>
) : BaseFyiTableModelAdapter(
    context,
    fyiLogic,
    LayoutIds2.fyi_table_row,
    FyiRowAdapter(fyiLogic),
    savedModel
)
