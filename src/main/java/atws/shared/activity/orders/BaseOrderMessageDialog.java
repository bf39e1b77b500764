package atws.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.dialog.ButtonSelectionDialog;
import atws.shared.util.BaseUIUtil;
import orders.OrderMessage;
import utils.CommonUtils2;

/**
 * A server message about an order shown as a button selection dialog: its text as the message and
 * its options as the buttons. Subclasses decide what a pressed button sends back.
 */
public abstract class BaseOrderMessageDialog {
  public final String[] buttons;
  public final List<String> buttonStates;
  public final List<String> messageIds;
  public final List<String> aggrMessageIds;
  public final List<String> parentOrderMessageIds;
  public final String text;
  public final boolean cancellable;
  public final boolean closeDialog;
  public final List<String> buttonIds;
  public final boolean showCheckBox;

  public BaseOrderMessageDialog(String[] buttons, List<String> buttonStates, List<String> messageIds, List<String> aggrMessageIds,
      List<String> parentOrderMessageIds, String text, boolean cancellable, boolean closeDialog, List<String> buttonIds, boolean showCheckBox) {
    this.buttons = buttons;
    this.buttonStates = buttonStates;
    this.messageIds = messageIds;
    this.aggrMessageIds = aggrMessageIds;
    this.parentOrderMessageIds = parentOrderMessageIds;
    this.text = text;
    this.cancellable = cancellable;
    this.closeDialog = closeDialog;
    this.buttonIds = buttonIds;
    this.showCheckBox = showCheckBox;
  }

  public abstract ButtonSelectionDialog.SelectionListener createSelectionListener(ButtonSelectionDialog dialog);

  public List<String> getMessageIds() {
    return messageIds;
  }

  /** The options checked in the dialog: the aggregated messages, when the remember box is checked. */
  public List<String> getSelectedOptions(ButtonSelectionDialog dialog) {
    return dialog.isRememberEnabled() && aggrMessageIds != null ? aggrMessageIds : Collections.<String>emptyList();
  }

  /**
   * The dialog is keyed by the message ids, so an answer remembered for them is found again; the
   * button ids are the server's answers.
   */
  public Dialog buildDialog(Activity activity, int dialogId, boolean resumed) {
    ButtonSelectionDialog dialog = new ButtonSelectionDialog(activity, dialogId, CommonUtils2.joinList(messageIds, OrderMessage.LIST_SEPARATOR),
        showCheckBox, resumed, ButtonSelectionDialog.defaultLayoutId, buttonIds, false);
    dialog.setSpannedMessage(BaseUIUtil.fromHtml(text));
    dialog.setCancelable(cancellable);
    dialog.setDismissOnSelect(closeDialog);
    dialog.addButtons(new ArrayList<>(Arrays.asList(buttons)), buttonStates, null, createSelectionListener(dialog));
    return dialog;
  }
}
