/*
 * Table adapter for the alerts list that renders each row with the alert row layout and hands out
 * a fresh AlertsTableModel as its row selection.
 */
package alerts;

import app.ids.LayoutIds2;
import atws.activity.base.BaseActivityDelegate;
import atws.shared.ui.table.RowSelection;
import atws.shared.ui.table.TableAdapter2;

public class AlertsTableAdapter extends TableAdapter2 {
  public AlertsTableAdapter(BaseActivityDelegate activity, AlertsTableModel alertsModel) {
    super(activity, alertsModel, LayoutIds2.ALERT_ROW, new ContactUsFetcher());
  }

  @Override
  public RowSelection createRowSelection(TableAdapter2 tableAdapter) {
    return new AlertsTableModel(this);
  }

  public AlertsTableModel getAlertsModel() {
    return (AlertsTableModel) getModel();
  }
}
