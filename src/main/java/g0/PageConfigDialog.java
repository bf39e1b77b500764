/*
 * Specializes the base page-configuration dialog. The constructor uses the given bottom-sheet
 * style when newStyle is set, and a fixed config-dialog style otherwise. setUpContent sizes the
 * window to its content and pins it to a top corner. Both resource getters point at the newer menu
 * layout and its item container.
 */
package g0;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.util.BaseUIUtil;

public class PageConfigDialog extends atws.activity.base.PageConfigDialog {

    public PageConfigDialog(Activity activity, ConfigMenuHost dialog, boolean newStyle, int bottomSheetStyle) {
        super(activity, dialog, newStyle ? bottomSheetStyle : R.style.AppCompatConfigDialog);
    }

    @Override
    public void setUpContent() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // In right-to-left locales the window anchors top-left, otherwise top-right; x and y of 0
        // put it flush against that corner.
        attrs.gravity = Gravity.TOP | (BaseUIUtil.isRtl() ? Gravity.LEFT : Gravity.RIGHT);
        attrs.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        attrs.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        attrs.y = 0;
        attrs.x = 0;
    }

    /**
     * Get id of the container which holds the menu item views.
     */
    @Override
    public int getContainerId() {
        return R.id.page_items_container_new;
    }

    /**
     * Get pageConfigurationView layout id.
     */
    @Override
    public int getLayoutResId() {
        return R.layout.page_config_menu_new;
    }
}
