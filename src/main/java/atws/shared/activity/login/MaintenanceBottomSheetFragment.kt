/*
 * Supplies the base maintenance sheet with the maintenance drawable for its icons and the theme's
 * divider colour; newInstance returns it typed as TwsBottomSheetDialogFragment.
 */
package atws.shared.activity.login

import android.content.Context
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import app.ids.AttrIds
import app.ids.DrawableIds

class MaintenanceBottomSheetFragment : BaseMaintenanceBottomSheetFragment() {
    companion object {
        @JvmStatic
        fun newInstance(): TwsBottomSheetDialogFragment = MaintenanceBottomSheetFragment()
    }

    override fun maintenanceIconResourceId(): Int = DrawableIds.maintenance_icon

    override fun dividerBackgroundColor(context: Context): Int = BaseUIUtil.getThemeColor(context, AttrIds.dividerColor)
}
