/*
 * Supplies FyiTableModelAdapter as this FYI list logic's adapter; createAdapter throws if activity
 * or model is null.
 */
package atws.shared.fyi

import android.app.Activity

class FyiListLogicImpl(provider: FyiScreen) : BaseFyiListLogic(provider) {
    override fun createAdapter(activity: Activity?, model: FyiListTableModel?): BaseFyiTableModelAdapter {
        return FyiTableModelAdapter(activity!!, this, model!!)
    }
}
