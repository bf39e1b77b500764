package atws.shared.activity.orders;

import android.app.Activity;

import atws.shared.util.BaseUIUtil;

import app.contract3.PromptRequest;
import app.dialog.ButtonSelectionDialog;
import app.ids.StringIds;
import app.resources.AndroidResources;

import utils.CommonUtils2;

/**
 * A prompt of the server shown as a button selection dialog: its text as the message and its
 * options as the buttons. Subclasses decide what a pressed button sends back.
 */
public abstract class OrderPromptBase {
  private final PromptRequest m_prompt;

  public OrderPromptBase(PromptRequest prompt) {
    m_prompt = prompt;
  }

  public abstract ButtonSelectionDialog.SelectionListener createSelectionListener(ButtonSelectionDialog dialog);

  /**
   * The prompt type sent with the answer of the dialog: 1 when the user asked to remember the
   * answer (the dialog's check box), 0 for this time only. The values are placeholders until the
   * server's are known.
   */
  public int resolveAnswer(ButtonSelectionDialog dialog) {
    return dialog != null && dialog.isRememberEnabled() ? 1 : 0;
  }

  public String getAccountId() {
    return m_prompt.getAccountId();
  }

  public ButtonSelectionDialog showDialog(Activity activity, int dialogId, boolean dismissed) {
    return buildDialog(activity, dialogId, dismissed);
  }

  /**
   * The dialog is keyed by the prompt's message id, so an answer remembered for it is found again.
   * The dismissed flag of an earlier dialog of the same prompt is carried over.
   */
  public ButtonSelectionDialog buildDialog(Activity activity, int dialogId, boolean dismissed) {
    return buildDialog(activity, dialogId, dismissed, m_prompt.hasOptions());
  }

  /**
   * As above, with the dialog's "remember the answer" check box shown or not as the caller says
   * (the short form shows it for a prompt with options).
   */
  public ButtonSelectionDialog buildDialog(Activity activity, int dialogId, boolean dismissed, boolean showCheckBox) {
    ButtonSelectionDialog dialog = new ButtonSelectionDialog(activity, dialogId, m_prompt.getMessageId(), showCheckBox, false);
    String title = m_prompt.getTitle();
    dialog.setTitle(CommonUtils2.isNotEmpty(title) ? title : AndroidResources.getString(StringIds.prompt_title));
    dialog.setSpannedMessage(BaseUIUtil.fromHtml(m_prompt.getText()));
    dialog.dismissedFlag = dismissed;
    dialog.addButtons(m_prompt.getOptionList(), null, null, createSelectionListener(dialog));
    return dialog;
  }
}
