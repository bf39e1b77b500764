/*
 * Confirmation dialog on MessageDialog2 with a fixed title, OK and Cancel labels and its own
 * layout, passing the OK and optional cancel callbacks through.
 */
package orders.editor

import android.content.Context
import app.dialog.MessageDialog2
import app.ids.LayoutIds2
import app.ids.StringIds
import app.resources.AndroidResources

class ConfirmDialog(context: Context, okCallBack: Runnable, cancelCallBack: Runnable?) :
        MessageDialog2(context, AndroidResources.getString(StringIds.CONFIRM_DIALOG_TITLE), null, StringIds.CONFIRM_DIALOG_OK, StringIds.CONFIRM_DIALOG_CANCEL, Integer.MAX_VALUE, okCallBack, cancelCallBack, null) {
    override fun getLayoutResId() = LayoutIds2.confirm_dialog
}
