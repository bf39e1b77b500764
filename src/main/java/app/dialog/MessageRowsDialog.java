/*
 * Asks one question for several message keys at once, showing one row per key with its HTML
 * message, an optional "more info" link and an optional note. The base messageId is the keys
 * joined with OrderMessage.LIST_SEPARATOR. The chosen answer is stored under every key. It is read
 * back from the first key with a non-empty value, and showing is skipped only when every key has a
 * saved value.
 */
package app.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.resources.AndroidResources;

import atws.shared.util.BaseUIUtil;

import java.util.List;

import orders.OrderMessage;


import utils.CommonUtils2;

public class MessageRowsDialog extends ButtonSelectionDialog {

  public final List<String> messageKeys;

  public MessageRowsDialog(Activity activity, int dialogId, List<String> messageKeys, boolean showCheckBox, boolean isChecked, int layoutId, List<String> succMessages, List<String> messageUrls, List<String> notes, List<String> serverIds) {
    super(activity, dialogId, CommonUtils2.joinList(messageKeys, OrderMessage.LIST_SEPARATOR), showCheckBox, isChecked, layoutId, serverIds, false);

    this.messageKeys = messageKeys;

    ViewGroup messagesContainer = (ViewGroup) getContentView().findViewById(ViewIds.messages_container);
    // Clears whatever rows the layout already holds, so only the rows built below remain.
    messagesContainer.removeAllViews();

    LayoutInflater layoutInflater = getLayoutInflater();

    View newRow;
    // succMessages is indexed for every key and so needs at least messageKeys.size() entries.
    // messageUrls and notes may be null or shorter.
    for (int i = 0; i < messageKeys.size(); i++) {
      newRow = layoutInflater.inflate(LayoutIds2.message_row, null);
      messagesContainer.addView(newRow);

      TextView succMessageTV = (TextView) newRow.findViewById(ViewIds.message_text);
      String succMessage = succMessages.get(i);
      // An empty message leaves the row's text blank, and the link and note are not shown either.
      if (!CommonUtils2.isEmpty(succMessage)) {
        succMessageTV.setText(BaseUIUtil.fromHtml(succMessage), TextView.BufferType.SPANNABLE);

        String messageUrl = !CommonUtils2.isEmptyCollection(messageUrls) && i < messageUrls.size() ? messageUrls.get(i) : null;
        if (CommonUtils2.isNotEmpty(CommonUtils2.nullToEmpty(messageUrl).trim())) {

          TextView help = (TextView) newRow.findViewById(ViewIds.help_link);
          // The link text comes from the more-info string, with the URL wrapped into an anchor tag
          // around its two placeholders.
          help.setText(BaseUIUtil.fromHtml(AndroidResources.getFormattedString(StringIds.more_info_link, "<a href=\"" + messageUrl + "\">", "</a>")), TextView.BufferType.SPANNABLE);
          help.setVisibility(View.VISIBLE);
        }

        String note = !CommonUtils2.isEmptyCollection(notes) && i < notes.size() ? notes.get(i) : null;
        if (CommonUtils2.isNotEmpty(CommonUtils2.nullToEmpty(note).trim())) {
          TextView noteTv = (TextView) newRow.findViewById(ViewIds.note_text);
          noteTv.setText(note);
          noteTv.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  @Override
  public String getSelection() {
    String res = null;

    // Stops at the first non-empty value. If none is found, the last key's value is returned,
    // which may be empty or null. An empty key list returns null.
    for(String k: messageKeys) {
      res = getSavedValue(k);
      if (!CommonUtils2.isEmpty(res))
        break;
    }

    return res;
  }

  @Override
  public void saveSelection(String value) {
    // The same value is written under each key, so the next getSelection finds it under the first
    // key.
    for(String k: messageKeys)
      saveValue(k, value);
  }

  @Override
  public boolean shouldSkip() {
    // Starts true, so an empty key list always skips. One key without a value is enough to show
    // the dialog.
    boolean res = true;
    for (String key : messageKeys) {
      Object obj = getSavedValue(key);
      if (obj == null || CommonUtils2.isEmpty(obj.toString())) {
        res = false;
        break;
      }
    }

    return res;
  }
}
