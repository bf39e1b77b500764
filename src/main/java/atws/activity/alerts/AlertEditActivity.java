/*
 * Edits one alert, or creates a new one, in an activity that hands nearly all of its work to the
 * inner AlertEditLogic. onCreateGuarded builds that logic, and the activity then forwards its
 * lifecycle, key, dialog and activity-result callbacks to it. getSubscription fetches the
 * subscription lazily and creates one if none is found. The subscription also holds an optional
 * completion callback: navigateAway2 sets it, and finishActivity and saveAlertWithCallback run it
 * in place of the usual finish. AlertEditFieldsPage builds the name, email and message fields and
 * the section titles, and onPrepareDialog shows or hides the config menu actions to match the
 * alert's state.
 */
package atws.activity.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import alerts.AlertConditionsView;
import alerts.AlertData;
import alerts.AlertFieldsPage;
import alerts.AlertHost;
import alerts.AlertInputField;
import alerts.ActivityNavigator;
import alerts.BaseAlertActivity;
import alerts.ColumnBase;

import app.platform.SubscriptionManager;
import app.resources.AndroidResources;
import app.alerts2.AlertEditSubscription;
import utils.StringUtils;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.configmenu.PageConfigListener;
import atws.shared.activity.orders.OrderParamBase;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;

import alert.AlertInfo;

import com.google.android.material.textfield.TextInputLayout;

import debug.ping.NavigationListener;

import java.util.ArrayList;
import java.util.List;

import utils.PrivacyModeSnackbar;

public class AlertEditActivity extends BaseActivity<AlertEditSubscription> implements AlertHost, ConfigMenuHost, NavigationListener {

  /**
   * Created in onCreateGuarded; most callbacks use it without a null check, so they must not run
   * before onCreate. onStop and getSubscription's creation path both depend on it.
   */
  private AlertEditLogic m_logic;
  /**
   * Cached by getSubscription; onPrepareDialog reads the field directly instead of going through
   * the getter.
   */
  private AlertEditSubscription m_subscription;

  @Override
  public void alertSubmitted() {
    m_logic.reloadAlert();
  }

  @Override
  public void checkButtons() {
    m_logic.updateViews();
  }

  @Override
  public List<PageConfigContext<?>> configItemsList() {
    List<PageConfigContext<?>> res = new ArrayList<>();
    // Shared by the Create and Save Changes items. With no alert id it calls saveAlert(true,
    // TRUE), the same as the create button. With an id it calls saveAlert(false, null), whereas
    // the save button passes isButton true.
    final Runnable createOrUpdateRunnable = () -> {
      boolean isNewAlert = m_logic.alertIdOrNull() == null;
      m_logic.saveAlert(isNewAlert, isNewAlert ? Boolean.TRUE : null);
    };
    // onPrepareDialog pairs these same label strings with visibility flags, so a label changed
    // here must match there.
    res.add(
        new PageConfigContext<>(
            AndroidResources.getString(R.string.CREATE_ALERT),
            PageConfigContext.PageConfigType.ACTION,
            createOrUpdateRunnable,
            null,
            "CreateAlert"
        )
    );
    res.add(
        new PageConfigContext<>(
            AndroidResources.getString(R.string.SAVE_CHANGES),
            PageConfigContext.PageConfigType.ACTION,
            createOrUpdateRunnable,
            null,
            "SaveChanges"
        )
    );
    // Deactivate and Activate both call onActivateClick; onPrepareDialog shows only one of them,
    // chosen by whether the alert is active.
    res.add(
        new PageConfigContext<>(
            AndroidResources.getString(R.string.DEACTIVATE),
            PageConfigContext.PageConfigType.ACTION,
            m_logic::onActivateClick,
            null,
            "Deactivate"
        )
    );
    res.add(
        new PageConfigContext<>(
            AndroidResources.getString(R.string.ACTIVATE),
            PageConfigContext.PageConfigType.ACTION,
            m_logic::onActivateClick,
            null,
            "Activate"
        )
    );
    res.add(
        new PageConfigContext<>(
            AndroidResources.getString(R.string.DELETE),
            PageConfigContext.PageConfigType.ACTION,
            m_logic::onCancelClick,
            null,
            "Delete"
        )
    );
    return res;
  }

  @Override
  public int customTitleLayoutId() {
    return R.layout.window_title_default_back_3dot;
  }

  @Override
  public BaseSubscription.SubscriptionKey createSubscriptionKey() {
    return SubscriptionManager.alertEditKey;
  }

  @Override
  public ActivityNavigator getTheSubscription() {
    return getSubscription();
  }

  @Override
  public void navigateAway(Runnable finishAction) {
    m_logic.navigateAway2(finishAction);
  }

  @SuppressWarnings("EmptyMethod")
  @Override
  public void orderRequestFailed(String errMsg) {
  }

  @Override
  public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
    // The logic handles the result first, then the base class sees it.
    m_logic.onActivityResult(requestCode, resultCode, data);
    super.onActivityResultGuarded(requestCode, resultCode, data);
  }

  @Override
  public Dialog onCreateDialog(int id) {
    Dialog result = m_logic.createDialog(id);
    // The logic gets first say on every dialog id and returns null for ids it does not build.
    return (result == null) ? super.onCreateDialog(id) : result;
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    // setContentView must come before AlertEditLogic is constructed, because its constructor looks
    // up the button panels by id.
    setRootContainerType(ContainerType.COORDINATOR_LAYOUT);
    setContentView(R.layout.alert_entry);
    m_logic = new AlertEditLogic(this);
    m_logic.onCreate(savedInstanceState);
    // The toolbar back arrow is sent through handleKeyDown as a BACK key with a null event, so it
    // also clears any pending completion callback, just as the hardware back key does.
    getTwsToolbar().getNavigationView().setOnClickListener(v -> m_logic.handleKeyDown(KeyEvent.KEYCODE_BACK, null));
    new PrivacyModeSnackbar().showOnActivity(this, findViewById(R.id.button_holder));
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean b = m_logic.handleKeyDown(keyCode, event);
    // Falls back to the default key handling only when the logic returns false.
    return b ? b : super.onKeyDown(keyCode, event);
  }

  @Override
  public void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // For dialog 82, visibility is worked out from three flags. Example: an existing, active,
    // transmittable alert with no edits shows only Deactivate and Delete. A new alert shows only
    // Create, and only when transmittable.
    if (id == 82 && dialog instanceof PageConfigListener) {
      AlertInfo alertInfo = m_subscription.getAlertInfo();
      boolean isTransmit = !BaseAlertActivity.shouldHideActivate(alertInfo);
      // A null AlertInfo counts as inactive.
      boolean isActive = alertInfo != null && Boolean.TRUE.equals(alertInfo.getActivated());
      boolean isNew = m_logic.alertIdOrNull() == null;

      PageConfigListener configListener = (PageConfigListener) dialog;
      boolean showCreate = isTransmit && isNew;
      ArrayList<Pair<String, Boolean>> itemConfig = new ArrayList<>();
      itemConfig.add(new Pair<>(AndroidResources.getString(R.string.CREATE_ALERT), showCreate));
      boolean showUpdate = isTransmit && !isNew && m_logic.hasChanges();
      itemConfig.add(new Pair<>(AndroidResources.getString(R.string.SAVE_CHANGES), showUpdate));
      boolean showActivate = isTransmit && !isNew && !isActive;
      itemConfig.add(new Pair<>(AndroidResources.getString(R.string.ACTIVATE), showActivate));
      boolean showDeactivate = isTransmit && !isNew && isActive;
      itemConfig.add(new Pair<>(AndroidResources.getString(R.string.DEACTIVATE), showDeactivate));
      // Delete depends only on the alert existing, not on isTransmit.
      boolean showDelete = !isNew;
      itemConfig.add(new Pair<>(AndroidResources.getString(R.string.DELETE), showDelete));
      configListener.onConfigItems(itemConfig);
    }
  }

  @Override
  public void updateMainOrderFromOrderData() {
  }

  @Override
  public void onResumeGuarded() {
    super.onResumeGuarded();
    // Base resume runs before the logic resumes.
    m_logic.onResume();
  }

  @Override
  public void onSaveInstanceStateGuarded(Bundle outState) {
    super.onSaveInstanceStateGuarded(outState);
    m_logic.saveInstanceState(outState);
  }

  @Override
  public void onStop() {
    super.onStop();
    // Guarded because m_logic is only assigned in onCreateGuarded.
    if (m_logic != null) {
      m_logic.onStop();
    }
  }

  @Override
  public void showConditionSelect(String conditionName) {
    // The condition name is only shown as a toast here.
    m_logic.showToast(conditionName);
  }

  @Override
  public boolean supportsTheming() {
    return true;
  }

  @Override
  public void updateFromAlertInfo(AlertInfo newAlert) {
    m_logic.bindAlert(newAlert);
  }

  @Override
  public AlertEditSubscription getSubscription() {
    // First reuses an existing subscription through locateSubscription. Otherwise it creates one
    // and, for an existing alert, selects it by its id. That creation path calls m_logic, so it
    // needs onCreateGuarded to have run.
    if (m_subscription == null) {
      m_subscription = locateSubscription();
    }
    if (m_subscription == null) {
      m_subscription = new AlertEditSubscription(createSubscriptionKey());
      if (m_logic.alertIdOrNull() != null) {
        m_subscription.selectContract(m_logic.alertIdOrNull());
      }
    }
    return m_subscription;
  }

  /**
   * An inner class, so it can reach the activity's subscription and its completion callback. The
   * constructor wires the save, create and cancel buttons found in the already inflated layout.
   */
  public class AlertEditLogic extends BaseAlertActivity {

    public final View createPanel;
    public final View buttonPanel;
    public final Button saveButton;

    /**
     * The default callback that navigateAway2 stores when its caller passes null.
     */
    public final Runnable finishAction = new Runnable() {
      @Override
      public void run() {
        host.finish();
      }
    };

    public AlertEditLogic(AlertHost alertHost) {
      super(alertHost);
      // createPanel holds the create and cancel buttons; buttonPanel holds the save button.
      // updateViews keeps exactly one of the two visible.
      createPanel = alertHost.findViewById(R.id.button_panel_create);
      buttonPanel = alertHost.findViewById(R.id.button_panel);

      saveButton = (Button) buttonPanel.findViewById(R.id.button_save);
      BaseUIUtil.setDescriptionPair(saveButton, null, "SAVE_BTN");
      saveButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Saves an existing alert: isButton true, createNew null.
          saveAlert(true, null);
        }
      });

      Button createButton = (Button) createPanel.findViewById(R.id.button_create);
      BaseUIUtil.setDescriptionPair(createButton, null, "CREATE_BTN");
      createButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Creates the alert: createNew TRUE.
          saveAlert(true, Boolean.TRUE);
        }
      });

      Button cancelBtn = (Button) createPanel.findViewById(R.id.button_cancel);
      BaseUIUtil.setDescriptionPair(cancelBtn, null, "CANCEL_BTN");
      cancelBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Goes through finishActivity, so a pending completion callback runs instead of the
          // normal finish.
          finishActivity();
        }
      });
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        // Back drops any completion callback stored by navigateAway2 before the base class handles
        // the key.
        clearPendingAction();
      }
      return super.handleKeyDown(keyCode, event);
    }

    @Override
    public void saveAlertWithCallback(boolean isButton, Boolean createNew, final Runnable completionCallback) {
      // When a completion callback is pending, the save runs with isButton false and a chained
      // callback: first the caller's callback (if not null), then the pending one. Otherwise the
      // arguments go to the base class unchanged.
      final Runnable parentCompletionCallback = AlertEditActivity.this.getSubscription().getCompletionCallback();
      if (parentCompletionCallback != null) {
        super.saveAlertWithCallback(false, createNew, new Runnable() {
          @Override
          public void run() {
            if (completionCallback != null) {
              completionCallback.run();
            }
            parentCompletionCallback.run();
          }
        });
      } else {
        super.saveAlertWithCallback(isButton, createNew, completionCallback);
      }
    }

    @Override
    public void showError(String title) {
      // The pending completion callback is dropped before the error is shown, so the stored action
      // does not run after it.
      clearPendingAction();
      super.showError(title);
    }

    /**
     * Stores the callback on the subscription, then triggers a back press. If the flow then
     * reaches finishActivity or saveAlertWithCallback, the stored callback runs there.
     */
    public void navigateAway2(Runnable finishAction) {
      if (finishAction == null) {
        finishAction = this.finishAction;
      }
      AlertEditActivity.this.getSubscription().setCompletionCallback(finishAction);
      onBackPressed();
    }

    public final void clearPendingAction() {
      AlertEditActivity.this.getSubscription().setCompletionCallback(null);
    }

    @Override
    public void saveAndClose() {
      // Only clears the pending callback; nothing is saved here.
      clearPendingAction();
    }

    @Override
    public void updateViews() {
      // Save is enabled only when there are edits. The create panel shows while there is no alert
      // id, and the save panel once there is one.
      saveButton.setEnabled(hasChanges());
      BaseUIUtil.setVisible(createPanel, alertIdOrNull() == null);
      BaseUIUtil.setVisible(buttonPanel, alertIdOrNull() != null);
    }

    @Override
    public AlertFieldsPage createController() {
      return new AlertEditFieldsPage(host);
    }

    @Override
    public void finishActivity() {
      // A pending completion callback takes the place of the normal finish and is not cleared
      // here.
      Runnable parentCompletionCallback = AlertEditActivity.this.getSubscription().getCompletionCallback();
      if (parentCompletionCallback != null) {
        parentCompletionCallback.run();
        return;
      }
      super.finishActivity();
    }
  }

  /**
   * Finds its root layout on the host by id and passes it, with the edit field id, to
   * AlertInputField. enableHintAnimation casts the holder view to TextInputLayout, so the root
   * layout must be one.
   */
  public static abstract class InputFieldHolder extends AlertInputField {
    public InputFieldHolder(
        AlertHost alertHost,
        int rootLayoutResId,
        int editFieldResId,
        int fieldSize,
        OrderParamBase.ValueListener vl
    ) {
      super(alertHost.getActivity(), alertHost.findViewById(rootLayoutResId), editFieldResId, fieldSize, vl);
    }

    public void enableHintAnimation() {
      TextInputLayout textInputLayout = (TextInputLayout) getHolderView();
      textInputLayout.setHintAnimationEnabled(true);
    }

  }

  /**
   * The form page for this screen. createFields and createNameField assign the three field
   * references, and initViews assigns the two sections; the getters dereference them without a
   * check.
   */
  public static class AlertEditFieldsPage extends AlertFieldsPage {

    public SectionView conditionSection;
    public SectionView settingsSection;
    public InputFieldHolder emailField;
    public InputFieldHolder messageField;
    public InputFieldHolder nameField;

    public AlertEditFieldsPage(AlertHost alertHost) {
      super(alertHost);
    }

    @Override
    public String getEmailText() {
      return emailField.getStringValue();
    }

    @Override
    public String getMessageText() {
      return messageField.getStringValue();
    }

    @Override
    public AlertConditionsView createConditionsView(AlertHost alertHost) {
      // Starts with an empty condition list and a limit of Integer.MAX_VALUE.
      return new AlertConditionsView(
          alertHost,
          new ArrayList<>(),
          alertHost.findViewById(R.id.new_condition_holder),
          Integer.MAX_VALUE
      );
    }

    @Override
    public void initViews() {
      super.initViews();
      // Each section is a container whose child with id title is used as its title view.
      conditionSection = new SectionView(host, R.id.condition_section);
      // a tap on the conditions' title adds a condition in the condition editor, whose result
      // comes back to onActivityResult (ADD_CONDITION)
      conditionSection.getTitleView().setOnClickListener(v -> host.getActivity().startActivityForResult(
          new Intent(host.getActivity(), ConditionEditActivity.class), RequestCodes.ADD_CONDITION));
      settingsSection = new SectionView(host, R.id.settings_section);
    }

    @Override
    public void setupColumn(ColumnBase errorColumn) {
      super.setupColumn(errorColumn);
      // Enables the hint animations once the first layout pass has finished
      rootView().getViewTreeObserver().addOnGlobalLayoutListener(
          new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
              // The listener removes itself, so the delayed task is posted only after the first
              // layout pass.
              rootView().getViewTreeObserver()
                .removeOnGlobalLayoutListener(this);
              Runnable task =
                  new Runnable() {
                    @Override
                    public void run() {
                      // A null handler means the root view is detached, so the fields are skipped.
                      // The 1000 ms delay still runs either way.
                      if (rootView().getHandler() != null) {
                        nameField.enableHintAnimation();
                        emailField.enableHintAnimation();
                        messageField.enableHintAnimation();
                      }
                    }
                  };
              rootView().postDelayed(task, 1000);
            }
          }
      );
    }

    @Override
    public void applyAlertData(AlertData alertData) {
      super.applyAlertData(alertData);
      // The message is applied after the base class has applied the rest of the alert data.
      messageField.setValue(alertData.getMessage());
    }

    @Override
    public void setMessageAndDestination(String completeStructuredText, String destination, boolean isSubmit) {
      // Outside a submit, both values are written between setUpdating(true) and
      // setUpdating(false); on submit they are written without that wrapper.
      if (!isSubmit) {
        setUpdating(true);
      }
      messageField.setValue(completeStructuredText);
      emailField.setValue(destination);
      if (!isSubmit) {
        setUpdating(false);
      }
    }

    @Override
    public TextView getSettingsTitle() {
      return settingsSection.getTitleView();
    }

    @Override
    public void registerFields() {
      super.registerFields();
      // Email and message are registered after the fields the base class registers.
      add(emailField);
      add(messageField);
    }

    @Override
    public TextView getConditionTitle() {
      return conditionSection.getTitleView();
    }

    @Override
    public AlertInputField createNameField(AlertHost alertHost) {
      // Kept in a field so the delayed hint task in setupColumn can reach it. onExternalValue
      // assumes its argument is an AlertInfo.
      nameField = new InputFieldHolder(alertHost, R.id.name_holder, R.id.name, Integer.MAX_VALUE, valueListener) {
        @Override
        public void onExternalValue(Object alertInfo) {
          setValue(((AlertInfo) alertInfo).getName());
        }
      };
      return nameField;
    }

    @Override
    public void createFields(AlertHost alertHost, Activity activity) {
      super.createFields(alertHost, activity);
      emailField = new InputFieldHolder(alertHost, R.id.email_holder, R.id.email, Integer.MAX_VALUE, valueListener) {
        @Override
        public void onExternalValue(Object alertInfo) {
          // The email field shows the alert's send-message destination.
          setValue(((AlertInfo) alertInfo).getSendMessage());
        }
      };
      messageField = new InputFieldHolder(alertHost, R.id.message_holder, R.id.message, Integer.MAX_VALUE, valueListener) {
        @Override
        public void onExternalValue(Object alertInfo) {
          String message = ((AlertInfo) alertInfo).getMessage();
          // the placeholder message is not shown in the field
          if (!StringUtils.equalStrings("$MESSAGE$", message)) {
            setValue(message);
          }
        }
      };
    }

    public static class SectionView {

      /**
       * Looked up once in the constructor; findViewById on the resId must return a view, or the
       * constructor fails.
       */
      public final TextView titleView;

      public SectionView(AlertHost alertHost, int resId) {
        titleView = (TextView) alertHost.findViewById(resId).findViewById(R.id.title);
      }

      public TextView getTitleView() {
        return titleView;
      }
    }
  }
}
