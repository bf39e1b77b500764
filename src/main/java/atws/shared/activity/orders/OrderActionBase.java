package atws.shared.activity.orders;

import android.app.Activity;

import atws.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dialog.ButtonSelectionDialog;

import utils.CommonUtils2;

/**
 * A set of user actions shown as a button selection dialog: the item texts as buttons, each
 * standing for its user action. Subclasses decide what a pressed button sends back.
 */
public abstract class OrderActionBase {
  public final String[] items;
  public final String[] userActions;
  public final List<String> ids;
  public final List<String> messages;
  public final List<String> titles;
  public final String id;
  public final boolean showHistory;
  public final boolean dismissOnSelect;
  public final List<String> displayRules;

  public OrderActionBase(String[] items, String[] userActions, List<String> ids, List<String> messages, List<String> titles, String id,
                         boolean showHistory, boolean dismissOnSelect, List<String> displayRules) {
    this.items = items;
    this.userActions = userActions;
    this.ids = ids;
    this.messages = messages;
    this.titles = titles;
    this.id = id;
    this.showHistory = showHistory;
    this.dismissOnSelect = dismissOnSelect;
    this.displayRules = displayRules;
  }

  public abstract ButtonSelectionDialog.SelectionListener getSelectionListener(ButtonSelectionDialog dialog);

  /**
   * The dialog is keyed by the action set's id and knows the server message ids; the first title
   * and message are shown. The dismissed flag of an earlier dialog is carried over.
   */
  public ButtonSelectionDialog createDialog(Activity activity, int dialogId, boolean dismissed) {
    ButtonSelectionDialog dialog = new ButtonSelectionDialog(activity, dialogId, id, false, false, ButtonSelectionDialog.defaultLayoutId, ids, false);
    if (!CommonUtils2.isEmptyCollection(titles) && CommonUtils2.isNotEmpty(titles.get(0))) {
      dialog.setTitle(titles.get(0));
    }
    if (!CommonUtils2.isEmptyCollection(messages) && CommonUtils2.isNotEmpty(messages.get(0))) {
      dialog.setSpannedMessage(BaseUIUtil.fromHtml(messages.get(0)));
    }
    dialog.dismissedFlag = dismissed;
    dialog.setDismissOnSelect(dismissOnSelect);
    dialog.addButtons(new ArrayList<>(Arrays.asList(items)), new ArrayList<>(Arrays.asList(userActions)), null, getSelectionListener(dialog));
    return dialog;
  }
}
