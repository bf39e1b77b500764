/*
 * Shows one button per option string, lets the user pick one, and can remember the pick so later
 * showings are skipped. Text after a "|" in an option is hidden from the user, and an "s" there
 * keeps that button visible while the remember checkbox is checked and sorts it after the others.
 * Call addButtons after construction to fill buttonContainer. A click saves the button's state
 * value when the checkbox is checked, reports it to the SelectionListener and dismisses if
 * dismissOnSelect is set. getSavedValue reads that value back, and shouldSkip and the skip action
 * both rely on it.
 */
package app.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.navigation.AppPlatformHolder;
import app.resources.AndroidResources;

import atws.shared.persistent.AppSettings;
import atws.shared.persistent.UserPersistentStorage;

import control.AllowedFeatures;
import control.SubscriptionSet;

import app.locale.LocalizedStrings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import utils.CommonUtils2;
import utils.StringUtils;

public class ButtonSelectionDialog extends ButtonDialogBase {
  /**
   * Filled once in the static initializer with the localized always-visible option carrying the
   * "|s" marker.
   */
  public static final List<String> markedOptions;
  /**
   * isCompact compares against this value, so any other layout counts as compact.
   */
  public static final int defaultLayoutId = LayoutIds2.button_selection_dialog;

  // options marked with "s" are sorted after the other options
  public static final Comparator<String> sortComparator = new Comparator<String>() {
    @Override
    public int compare(String a, String b) {
      // Marked and unmarked strings split into two groups only. Equal groups return 0, so the
      // stable Collections.sort keeps the input order inside each group: ["Yes|s", "No", "Maybe"]
      // becomes ["No", "Maybe", "Yes|s"].
      boolean aMarked = isMarked(a);
      boolean bMarked = isMarked(b);
      if (aMarked == bMarked)
        return 0;
      return aMarked ? 1 : -1;
    }
  };

  /**
   * Only the segment right after the first "|" is checked. "A|xs" is marked, while "A" and "A|"
   * are not, because split drops the trailing empty segment and leaves one part.
   */
  private static boolean isMarked(String msg) {
    String[] parts = msg.split("\\|");
    return parts.length > 1 && parts[1].contains("s");
  }

  static {
    markedOptions = new ArrayList<String>();
    markedOptions.add(AndroidResources.getString(StringIds.always_visible_option) + "|s");
  }

  public interface SaveStateListener {
    void onSaveState(Bundle data);
  }

  public boolean dismissOnSelect = true;

  public SaveStateListener stateListener;
  public SelectionListener listener;
  public final List<String> serverIds;
  public final String messageId;
  public final ViewGroup buttonContainer;

  /**
   * Used as the skip action, so the listener gets the remembered answer, which may be null when
   * nothing is saved.
   */
  private void notifyListener() {
    if (listener != null) {
      String sel = getSelection();
      listener.onSelected(sel);
    }
  }

  /**
   * Options marked with "s" stay visible even when the checkbox is checked.
   */
  public static void bindButton(String msg, String stateValue, Button button, boolean showWarningDialog) {
    // if message contains a vertical bar, than everything after the bar is a service
    // information, which is not showed in the user interface:
    String[] parts = msg.split("\\|");
    // For "Cancel|s" this gives "s" here and "Cancel" as the visible text. With "A|b|c" only the
    // first two segments are read.
    String svcInfo = parts.length > 1 ? parts[1] : "";
    Boolean mustAlwaysShow = svcInfo.contains("s");

    String visibleText = parts.length > 1 ? parts[0] : msg;
    button.setTag(ViewIds.tag_always_visible, mustAlwaysShow);

      // addButtons passes the checkbox state as showWarningDialog, so buttons start hidden when
      // the checkbox is already checked, unless they are marked.
      button.setVisibility(showWarningDialog && !mustAlwaysShow
          ? View.GONE
          : View.VISIBLE);

    // The click handler saves and reports this tag. Without a state value it is the untranslated
    // visible text, not the translated label.
    button.setTag(ViewIds.tag_state_value, stateValue != null ? stateValue : visibleText);
    String translated = LocalizedStrings.translate(visibleText);
    // Falls back to the raw text when the translation comes back empty.
    button.setText(CommonUtils2.isNotEmpty(translated) ? translated : visibleText);
  }

  public ButtonSelectionDialog(
      Activity owner,
      int dialogId,
      String messageId,
      boolean showCheckBox,
      boolean isChecked)
  {
    this(owner, dialogId, messageId, showCheckBox, isChecked, defaultLayoutId, null, false);
  }

  /**
   * checkChangeListener is a field initializer, so it already exists here. It runs after the
   * superclass constructor returns and before this body.
   */
  public ButtonSelectionDialog(Activity owner, int dialogId, String messageId, boolean showCheckBox, boolean isChecked, int layoutId, List<String> serverIds, boolean initLoading) {
    super(owner, dialogId, layoutId);

    this.messageId = messageId;
    this.serverIds = serverIds;

    rememberCheckBox.setOnCheckedChangeListener(checkChangeListener);
    if (!showCheckBox)
      rememberCheckBox.setVisibility(View.GONE);

    // Assigned before setChecked, because a change of checked state runs checkChangeListener,
    // which walks this container's children.
    buttonContainer = (ViewGroup) findViewById(ViewIds.buttons_container);
    rememberCheckBox.setChecked(isChecked);

    // The dialog cannot be cancelled by the back key. The skip action reports the saved selection
    // when showing is skipped.
    setCancelable(false);
    setSkipAction(() -> notifyListener());

    if (initLoading)
      initLoading();
  }

  public final CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // Every child must have gone through bindButton, because the always-visible tag is cast and
      // unboxed here.
      for (int j = 0; j < buttonContainer.getChildCount(); j++) {
        View button = buttonContainer.getChildAt(j);
        button.setVisibility(!isChecked || ((Boolean) button.getTag(ViewIds.tag_always_visible)).booleanValue() ? View.VISIBLE : View.GONE);
      }
    }
  };

  /**
   * msgList and stateList are parallel, and stateList may be null. The map is built before sorting
   * so each state value follows its message after msgList is sorted in place. Duplicate messages
   * keep the last state value. A click passes canSelect, saves when remembering, reports the
   * value, sets postDismissAction and then dismisses if dismissOnSelect is set.
   */
  public void addButtons(List<String> msgList, List<String> stateList, final Runnable postAction, SelectionListener selectionListener) {
    listener = selectionListener;
    final View.OnClickListener clickListener = new View.OnClickListener() {
      public void onClick(View v) {
        if (canSelect()) {
          String msg = (String) v.getTag(ViewIds.tag_state_value);
          if (rememberCheckBox.isChecked()) {
            saveSelection(msg);
            // Commits the shared store right away, and also saves user messages when user settings
            // exist, so the remembered answer is persisted at once.
            AppPlatformHolder.getPersistentStore().commit();

            AppSettings prefs = UserPersistentStorage.getInstance();
            if (prefs != null) prefs.saveMessages();
          }
          if (listener != null) {
            listener.onSelected(msg);
          }

          postDismissAction = postAction;
          if (dismissOnSelect)
            dismiss();
        }
      }
    };

    // Read once here, so buttons start in the visibility that matches the checkbox state at this
    // moment.
    boolean showCheckbox = rememberCheckBox.isChecked();
    LayoutInflater layoutInflater = getLayoutInflater();
    Map<String, String> actionStateMap = new HashMap<String, String>();
    for(int i = 0; i < msgList.size(); i++)
      actionStateMap.put(msgList.get(i), stateList != null ? stateList.get(i) : null);
    Collections.sort(msgList, sortComparator);
    for(int i = 0; i < msgList.size(); i++) {
      String msg = msgList.get(i);
      // The index refers to the sorted list, so in restricted mode the last button after sorting
      // gets the decline layout.
      Button button = createButton(layoutInflater, msgList, i);

      button.setOnClickListener(clickListener);
      String stateData = actionStateMap.get(msg);
      bindButton(msg, stateData, button, showCheckbox);

      buttonContainer.addView(button);
    }
  }

  // this is introduced to be overridden
  public boolean canSelect() {
    return true;
  }

  public void setDismissOnSelect(boolean dismissOnSelect) {
    this.dismissOnSelect = dismissOnSelect;
  }

  public boolean isDismissOnSelect() {
    return dismissOnSelect;
  }

  /** A layout other than the default one is the compact form. */
  public boolean isCompact() {
    return layoutId != defaultLayoutId;
  }

  /**
   * The first call creates the loading view and runner. Later calls only reset the runner's task
   * to null.
   */
  public void showWaiting() {
    if (progressHelper == null) {
      initLoading();
    } else {
      progressHelper.setTask(null);
    }
  }

  /**
   * Back on screen, an answer remembered meanwhile closes the dialog and is used as if picked.
   */
  public void onResume() {
    if (isShowing() && shouldSkip()) {
      dismiss();
      runIfNotNull(getSkipAction());
    }
  }

  public ViewGroup getButtonContainer() {
    return buttonContainer;
  }

  public String getSelection() {
    return getSavedValue(messageId);
  }

  /**
   * Settings key values are consulted only for keys in SubscriptionSet. A non-empty local answer
   * is replaced by the first valid server id when they differ: local "1" and server "2" logs an
   * error and returns "2". An empty local answer is never replaced.
   */
  public String getSavedValue(String msgKey) {
    String answer = null;
    if (SubscriptionSet.contains(msgKey)) {
      AppSettings prefs = UserPersistentStorage.getInstance();
      if (prefs != null) answer = (String) prefs.getKeyValues().get(msgKey);
    }

    // Shared storage is also used when the key is subscribed but no user settings exist or they
    // hold no value.
    if (answer == null)
      answer = ShowableDialogBase.getStorage().getValue(msgKey);

    if (CommonUtils2.isNotEmpty(answer)) {
      String serverAnswer = StringUtils.firstValidToken(serverIds);

      if (CommonUtils2.isNotEmpty(serverAnswer) &&
          !CommonUtils2.equalStrings(answer, serverAnswer)) {
        CommonUtils2.logErrorMessage(String.format("ButtonMessage.getSelection: locally saved msgID=%s [val=%s] conflicts with IServer's [val=%s], using IServer's", msgKey, answer, serverAnswer));
        answer = serverAnswer;
      }
    }

    return answer;
  }

  public final Button createButton(LayoutInflater layoutInflater, List<String> values, int ind) {
    int layoutId;
    // && binds tighter than ||. The decline layout is used when not restricted and the raw option
    // equals the decline text, or when restricted and this is the last option.
    if (!AllowedFeatures.isRestrictedMode() && CommonUtils2.equalStrings(values.get(ind), LocalizedStrings.decline)
        || AllowedFeatures.isRestrictedMode() && ind == values.size() - 1)
      layoutId = LayoutIds2.decline_button;
    else
      layoutId = LayoutIds2.selection_button;

    // Inflated with the container for layout parameters but not attached. addButtons adds it.
    return (Button) layoutInflater.inflate(layoutId, buttonContainer, false);
  }

  public String getMessageId() {
    return messageId;
  }

  public void setStateListener(SaveStateListener listener) {
    this.stateListener = listener;
  }

  public void saveSelection(String msg) {
    saveValue(messageId, msg);
  }

  /**
   * Mirrors getSavedValue. Subscribed keys go to user settings when these exist; everything else
   * goes to shared storage config.
   */
  public void saveValue(String msgKey, String value) {
    AppSettings prefs = UserPersistentStorage.getInstance();
    if (SubscriptionSet.contains(msgKey) && prefs != null) {
      prefs.getKeyValues().put(msgKey, value);
    } else {
      ShowableDialogBase.getStorage().setConfigValue(msgKey, value);
    }
  }

  @Override
  public boolean shouldSkip() {
    // Skips only when remembering is enabled and a non-empty answer is saved for messageId.
    boolean res = isRememberEnabled();

    if (res) {
      Object obj = getSelection();

      res = obj != null && CommonUtils2.isNotEmpty(obj.toString());
    }

    return res;
  }

  @Override
  public Bundle onSaveInstanceState() {
    Bundle bundle = super.onSaveInstanceState();
    // Lets the listener add its own entries to the bundle before it is returned.
    if (stateListener != null) stateListener.onSaveState(bundle);
    return bundle;
  }

  @Override
  public void initContent() {  }

  public interface SelectionListener {
    void onSelected(String value);
  }
}
