/*
 * Wheel dialog whose editor is a CashSharesWheelPanel switching between cash and share entry. The
 * constructor stores the listener, label, modes and enabled flag, then applyConfig pushes them
 * into the panel. Modes are set only when enabled. reinitialize builds a new panel and reapplies
 * the symbol, intent values, callback and config in that order.
 */
package orders.editor2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ids.LayoutIds2;
import app.ids.ViewIds;

import atws.shared.ui.component.CashSharesWheelPanel;
import atws.shared.ui.component.PriceWheelControl;

/**
 * Combination of quantity editor and cash editor
 */
public class CashSharesWheelDialog extends NumericEditorDialog{

  public final CashSharesWheelPanel.Listener wheelListener2;
  public final String label;
  public final boolean sharesMode;
  public final boolean cashMode;
  public boolean enabled;

  public CashSharesWheelDialog(
      Activity owner,
      Intent wheelIntent2,
      ResultListener listener,
      ViewGroup top,
      View view,
      CashSharesWheelPanel.Listener callback,
      String label,
      boolean enabled,
      boolean cashMode,
      boolean sharesMode)
  {
    super(owner, wheelIntent2, listener, top, view);
    wheelListener2 = callback;
    this.label = label;
    this.sharesMode = sharesMode;
    this.cashMode = cashMode;
    this.enabled = enabled;

    // Runs after the fields are assigned, because applyConfig reads them.
    applyConfig();
    CashSharesWheelPanel panel = (CashSharesWheelPanel) getEditor();
    if (enabled) {
      panel.setModes(cashMode, sharesMode);
    }
  }

  public void reinitialize(Intent initIntent, String symbol, boolean shouldSymbolBeVisible, boolean hasPredefinedValues) {
    // The enabled flag is replaced by the symbol visibility and then used by applyConfig at the
    // end.
    this.enabled = shouldSymbolBeVisible;
    ViewGroup root = (ViewGroup) getContentView().findViewById(ViewIds.wheel_editor_root);
    // bindEditor creates a fresh panel, so the callback and configuration have to be set on it
    // again below.
    bindEditor(root);

    setSymbol(symbol, hasPredefinedValues);
    initFromIntent(initIntent);

    ((PriceWheelControl) getEditor()).setCallback(wheelListener);
    applyConfig();
  }

  public void setEnabledState(boolean enabled) {
    // Only changes the panel's visibility. The enabled field is not updated.
    getEditor().setPanelVisible(enabled);
  }

  public void setSymbol(String symbol, boolean hasPredefinedValues) { ((CashSharesWheelPanel)getEditor()).setSymbol(symbol, hasPredefinedValues); }

  @Override
  public ViewGroup createContentView(Context context) {
    int layoutId = LayoutIds2.cash_shares_wheel_dialog;
    return (ViewGroup) LayoutInflater.from(context).inflate(layoutId, null);
  }

  @Override
  public void bindEditor(ViewGroup root) {
    setEditor(new CashSharesWheelPanel(root));
  }

  @Override
  public int getHeightLimit(Intent i) {
    // One item height is taken off the base, and a second one when the intent's shares switch is
    // true. With a base of 1920 and an item of 100 this gives 1820, or 1720 with the switch.
    int baseValue = super.getHeightLimit(i);
    int widgetHeight = computeWidth();

    int height = baseValue - widgetHeight;

    boolean sharesW = false;
    if (i != null) sharesW = i.getBooleanExtra("atws.activity.wheeleditor.qty.cash.shares.switch", false);
    if (sharesW) {
      height -= widgetHeight;
    }
    return height;
  }

  public final void applyConfig() {
    ((CashSharesWheelPanel) getEditor()).configure(wheelListener2, label, sharesMode, enabled);
  }
}
