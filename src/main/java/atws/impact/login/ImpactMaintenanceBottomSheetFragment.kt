/*
 * Supplies the Impact look for the shared maintenance bottom sheet, with a divider colour from the
 * theme's impact_border attribute and a maintenance icon; create() returns it typed as
 * TwsBottomSheetDialogFragment.
 */
package atws.impact.login

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import atws.app.R
import atws.shared.activity.login.BaseMaintenanceBottomSheetFragment
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil

class ImpactMaintenanceBottomSheetFragment : BaseMaintenanceBottomSheetFragment() {
    @ColorInt
    override fun dividerBackgroundColor(context: Context): Int = BaseUIUtil.getThemeColor(context, R.attr.impact_border)

    @DrawableRes
    override fun maintenanceIconResourceId(): Int = R.drawable.ic_impact_maintenance
    
    companion object {
        fun create(): TwsBottomSheetDialogFragment = ImpactMaintenanceBottomSheetFragment()
    }
}
