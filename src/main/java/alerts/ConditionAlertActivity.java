/*
 * Configures the alert form for condition alerts, with one AlertDetailsRequest as its controller,
 * a condition-alert title and form id 59. Submission and update callbacks reach the activity only
 * when it implements AlertHost, and both are posted to the UI thread through runOnUi.
 */
package alerts;

import android.app.Activity;

import alert.AlertDetailsRequest;
import alert.AlertInfo;

import atws.shared.activity.base.StateDialogSubscription;

import app.ids.StringIds;

public class ConditionAlertActivity extends BaseAlertFormActivity {
  
  public final AlertDetailsRequest m_controller = new AlertDetailsRequest();

  public ConditionAlertActivity(StateDialogSubscription<?> helper) {
    super(helper);
  }

  @Override
  public AlertDetailsRequest getAlertController() {
    return m_controller;
  }

  @Override
  public int getTitleRes() {
    return StringIds.condition_alert_title;
  }

  @Override
  public int getFormId() {
    return 59;
  }

  @Override
  public void onAlertSubmitted() {
    // the replies come on the connection's thread; the form's views are the UI thread's
    getHost().runOnUi(() -> {
      final Activity activity = getActivity();
      if (activity instanceof AlertHost) {
        ((AlertHost) activity).alertSubmitted();
      }
    });
  }
  
  @Override
  public void onAlertUpdated(AlertInfo alertInfo) {
    // The activity is read on the calling thread before posting, unlike onAlertSubmitted, which
    // reads it inside the posted task.
    final Activity activity = getActivity();
    
    if (activity != null && activity instanceof AlertHost) {
      getHost().runOnUi(() -> ((AlertHost) activity).updateFromAlertInfo(alertInfo));
    }    
  }
}
