/*
 * Table model behind the alerts list: it holds an AlertsLogic that loads the rows and turns each
 * cached order record into an OrderRow linked to the previous row.
 */
package alerts;

import android.widget.Toast;

import app.ids.StringIds;
import app.jaltavio.ModelRowHolder;
import app.model.BaseRow;
import app.navigation.AppPlatformHolder;
import atws.shared.activity.base.BaseActivityLogic;
import atws.shared.app.BaseClient;
import atws.shared.ui.table.BaseTableAdapter;
import logic.AlertsLogic;
import logic.BaseOrderRow;
import logic.OrderRow;
import orders.OrderRecord;
import utils.CacheEntry;

import static app.resources.AndroidResources.getString;

public class AlertsTableModel extends ModelRowHolder<AlertsLogic> {

  public AlertsTableModel(BaseTableAdapter tableAdapter) {
    setModel(new AlertsLogic(this, this));
  }

  @Override
  public String getTitle() {
    return getString(StringIds.ALERTS_TITLE);
  }

  public void refreshModel() {
    getModel().refresh();
  }

  @Override
  public void showError(String string) {
    // Errors go to the top activity's notifier when one is subscribed; otherwise they are shown as
    // a long toast on the application context.
    BaseActivityLogic activityLogic = (BaseActivityLogic) BaseClient.getInstance().getTopSubscription();
    if (activityLogic != null) {
      activityLogic.getNotifier().showMessage(string);
    } else { // no subscription, show a toast
      Toast.makeText(AppPlatformHolder.getApplicationHolder().getApplication(), string, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public String getName() {
    return "AlertsTableModel";
  }

  @Override
  public BaseOrderRow resolveRow(CacheEntry data, BaseRow prevRow) {
    // The cache entry must be an OrderRecord and the previous row a BaseOrderRow, or the casts
    // throw.
    return new OrderRow((OrderRecord) data, (BaseOrderRow) prevRow);
  }
}
