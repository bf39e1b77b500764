/*
 * Supplies the shared notification list logic with an impact list adapter, passing itself as the
 * logic and the table model as the saved row selection.
 */
package app.impact.fyi

import android.app.Activity
import atws.shared.fyi.BaseFyiListLogic
import atws.shared.fyi.BaseFyiTableModelAdapter
import atws.shared.fyi.FyiListTableModel
import atws.shared.fyi.FyiScreen

class ImpactFyiListLogic(provider: FyiScreen) : BaseFyiListLogic(provider) {

    override fun createAdapter(activity: Activity, tableModel: FyiListTableModel): BaseFyiTableModelAdapter =
        ImpactFyiListAdapter(activity, this, tableModel)
}
