/*
 * Hosts an AlertTextEditor in a transparent activity. onCreateGuarded sets the layout, creates the
 * editor and binds its views. The hardware back key and the toolbar back arrow both go through the
 * editor's handleKeyDown, and dialogs come from the editor first, falling back to the base class.
 */
package atws.activity.alerts;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import alerts.AlertTextEditor;
import alerts.DialogHost;

import atws.activity.base.BaseActivity;
import atws.app.R;

public class AlertEditMessageActivity extends BaseActivity implements DialogHost {

  private AlertTextEditor m_logic;

  @Override
  public int customTitleLayoutId() {
    return R.layout.window_title_default_back;
  }

  @Override
  public boolean isTransparent() {
    return true;
  }

  @Override
  public Dialog onCreateDialog(int id) {
    Dialog result = m_logic.createDialog(id);
    return (result == null) ? super.onCreateDialog(id) : result;
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {
    setContentView(R.layout.alert_text_message_editor_all);
    // The editor must exist before the toolbar listener, onKeyDown or onCreateDialog use it.
    m_logic = new AlertTextEditor(this);
    m_logic.bindViews();
    getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Toolbar back is sent as a BACK key with a null event.
        m_logic.handleKeyDown(KeyEvent.KEYCODE_BACK, null);
      }
    });
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean b = m_logic.handleKeyDown(keyCode, event);
    return b ? b : super.onKeyDown(keyCode, event);
  }

  @Override
  public void showTheDialog(int id) {
    // Lets the editor open dialogs through the activity's showDialog.
    showDialog(id);
  }
}
