/*
 * Binds a value of type T to an inline EditText, an optional click view and two optional extra
 * views, all looked up under a root view. The constructor hands the activity, items and listener
 * to the parent through OrderFieldsBuilder. createBinder makes the binder a ValueFieldController,
 * whose popup is an OrderEditTextController that sends edits, focus loss and keyboard changes back
 * through FieldCallbacks. Typed text reaches subclasses through applyEditValue. commitValue stores
 * a value, notifies listeners when it differs and refreshes the shown text. canEdit decides,
 * through applyVisibility, whether the edit text or the title view is shown each time the state or
 * the active flag changes.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.ids.ColorIds;
import app.resources.AndroidResources;
import app.text.CommonUtils2;
import atws.shared.ui.component.EnhancedEditText;
import atws.shared.util.BaseUIUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import orders.OrderPresets;
import orders.OrderRulesResponse;

public abstract class AbstractOrderEntryField<T> extends OrderParamBase<T> {
  public final OrderEntryDataHolder dataHolder;
  public boolean highlighted = false;
  public final EditText editText;
  public final View auxView;
  public final View secondaryView;
  public OrderEditTextController editController;
  public OrderFieldListener fieldListener;
  public final List<OrderEntryFieldListener> entryFieldListeners = new ArrayList<>();
  public final View clickView;
  /** The hint shown under the param, null for none. */
  public ParamHint hint;

  /**
   * Touch slop rectangle that getTouchBounds hands to the edit controller; every field shares this
   * one static instance, so changing it would affect them all.
   */
  public static final Rect TOUCH_BOUNDS = new Rect(-20, -20, 20, 20);

  public ParamHint getHint() {
    return hint;
  }

  public AbstractOrderEntryField(
      OrderEntryDataHolder dataHolder,
      Activity activity,
      List<T> items,
      View root,
      int labelControlId,
      int valueControlId,
      int clickViewId,
      int editViewId,
      int auxViewId,
      int secondaryViewId,
      ValueListener callback) {
    // The parent receives labelControlId as its edit view id and valueControlId as its value view
    // id.
    super(new OrderFieldsBuilder<T>()
        .setActivity(activity)
        .setItems(items)
        .setAnchor(root)
        .setEditViewId(labelControlId)
        .setValueViewId(valueControlId)
        .setListener(callback));
    this.dataHolder = dataHolder;
    // An id that CommonUtils2.isUnsetInt reports as unset leaves the matching view null.
    clickView = CommonUtils2.isUnsetInt(clickViewId) ? null : root.findViewById(clickViewId);
    editText = CommonUtils2.isUnsetInt(editViewId) ? null : (EditText) root.findViewById(editViewId);
    secondaryView = CommonUtils2.isUnsetInt(auxViewId) ? null : root.findViewById(auxViewId);
    auxView = CommonUtils2.isUnsetInt(secondaryViewId) ? null : root.findViewById(secondaryViewId);

    // These calls run without a null check, so the edit view id has to be set and present under
    // root; the edit text loses its background and padding.
    editText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    editText.setBackgroundDrawable(null);
    editText.setPadding(0, 0, 0, 0);

    // The popup comes from the binder made by createBinder, a ValueFieldController whose
    // createPopup returns an OrderEditTextController, so the cast holds for the default binder;
    // the content view is hidden between initialize and setupListeners when a click view exists.
    editController = (OrderEditTextController) getBinder().getPopup();
    editController.initialize();
    if (clickView != null) {
      hideButton();
    }
    editController.setupListeners();
    // Pressing back in an EnhancedEditText turns off the controller's keyboard hiding and moves
    // focus to the label view.
    if (editText instanceof EnhancedEditText) {
      ((EnhancedEditText) editText).onBackPressedCallback(() -> {
        editController.disableKeyboardHide();
        getLabelView().requestFocus();
      });
    }
  }

  @Override
  public OrderFieldsPanel<T> createBinder(OrderFieldsBuilder<T> builder) {
    return new ValueFieldController<>(this, builder);
  }

  /**
   * Returning true tells ValueFieldController.onStep that the clear succeeded, so the controller's
   * own step handling still runs for an invalid value.
   */
  public boolean clearValue() {
    setValue(null);
    return true;
  }

  /**
   * The argument is true when the field cannot be edited, since refreshState and setActive pass
   * !canEdit(). With true, the edit text and both extra views are hidden and the title view is
   * shown; false does the reverse. When a click view exists, the content view is hidden.
   * setInfoVisible then shows the click view only in the editable case, and the popup header is
   * clickable only in the non-editable case.
   */
  public void applyVisibility(boolean visible) {
    if (editText != null) {
      editText.setVisibility(visible ? View.GONE : View.VISIBLE);
    }
    applySecondaryVisibility(visible);
    if (clickView != null) {
      hideButton();
      setInfoVisible(visible);
      OrderPreviewHeaderBase popup = editController;
      if (popup != null) {
        popup.setHeaderClickable(visible);
      }
    }
    TextView tv = getTitleView();
    if (tv != null) {
      tv.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  public T readValue() {
    // While the edit text has focus, the typed text is parsed first so the result reflects an edit
    // in progress; otherwise the stored value is returned as is.
    if (getEditText().hasFocus()) {
      parseValue(getTextValue());
    }
    return getValue();
  }

  public void refreshText() {
    refreshText(isValueValid(readValue()));
  }

  public void refreshText(boolean isValid) {
    if (getEditText() != null) {
      // An invalid value is shown as a single space, not as empty text, and refreshValidity runs
      // after the text is set.
      getEditText().setText(isValid ? formatValueText(readValue()) : " ");
    }
    refreshValidity();
  }

  /**
   * Listeners and onUnbind run only when the value really changes, as judged by
   * CommonUtils2.equalObjects, so null over null counts as no change. A TripleCallback also
   * receives the previous value. The display text is refreshed in every case; committing 5 over 5
   * only refreshes the text.
   */
  public void commitValue(T value) {
    T prev = getValue();
    setValue(value);
    if (!CommonUtils2.equalObjects(value, prev)) {
      setVisible(true);
      onUnbind();
      ValueListener listener = getCallback();
      if (listener instanceof TripleCallback) {
        ((TripleCallback) listener).onValuesChanged(this, value, prev);
      } else {
        listener.onValueChanged(this, value);
      }
    }
    setDisplayText(isValueValid(value) ? formatValueText(value) : " ");
  }

  public OrderEntryDataHolder getDataHolder() {
    return dataHolder;
  }

  public String formatValueText(T value) {
    return formatValue(value);
  }

  public abstract void applyEditValue(String text);

  /** Steps the value one increment up or down; a field without steps does nothing. */
  public void updateHint(boolean ascending) {
  }

  /** The id of the field's input view; 0 when the field has none of its own. */
  public int getInputResId() {
    return 0;
  }

  /** Whether the value is an amount the field accepts; any by default. */
  public boolean isValidAmount(T value) {
    return true;
  }

  public Button getButton() {
    return (Button) getContentView();
  }

  /**
   * Precedence is the title view when isDisplayOnly() is true, then the edit text, then the
   * button. Returns null when none applies.
   */
  public String getTextValue() {
    if (isDisplayOnly()) {
      return getTitleView().getText().toString();
    }
    EditText editText = getEditText();
    if (editText != null) {
      return editText.getText().toString();
    }
    if (getButton() != null) {
      return getButton().getText().toString();
    }
    return null;
  }

  public void setInfoVisible(boolean show) {
    // True hides the click view and false shows it.
    BaseUIUtil.setVisible(clickView, !show);
  }

  @Override
  public void onUnbind() {
    super.onUnbind();
    // After the parent unbinds, the edit text, or the button when there is no edit text, is made
    // bold exactly when isChanged() is true.
    BaseUIUtil.setBoldStyle(editText == null ? getButton() : editText, isChanged());
  }

  public void hideButton() {
    View b = getContentView();
    if (b != null) {
      b.setVisibility(View.GONE);
    }
  }

  public void applySecondaryVisibility(boolean visible) {
    if (secondaryView != null) {
      secondaryView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }
    if (auxView != null) {
      auxView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }
  }

  public ColorStateList rippleColor;

  /**
   * Acts only when the flag flips, and clickView must be non-null. Only the first RippleDrawable
   * layer of the click view's background is recoloured. Setting gives it a single-state list of
   * ColorIds.I. Clearing restores the colour read once from the ripple's constant state and cached
   * in rippleColor. Setting also starts the press and release blink loop.
   */
  public void setHighlighted(boolean set) {
    if (highlighted != set) {
      highlighted = set;
      Drawable background = clickView.getBackground();
      if (background instanceof LayerDrawable) {
        LayerDrawable ld = (LayerDrawable) background;
        for (int i = 0; i < ld.getNumberOfLayers(); i++) {
          Drawable drawable = ld.getDrawable(i);
          if (drawable instanceof RippleDrawable) {
            if (rippleColor == null) {
              // the ripple's original color is only reachable through its constant state
              Drawable.ConstantState constantState = drawable.getConstantState();
              try {
                // A missing or inaccessible "mColor" field is swallowed, so rippleColor stays null
                // and the ripple keeps whatever colour it has.
                Field field = constantState.getClass().getDeclaredField("mColor");
                field.setAccessible(true);
                rippleColor = (ColorStateList) field.get(constantState);
              } catch (NoSuchFieldException | IllegalAccessException ignore) {
              }
            }
            if (rippleColor != null) {
              ((RippleDrawable) drawable).setColor(set
                  ? new ColorStateList(new int[][]{new int[0]}, new int[]{AndroidResources.getColor(ColorIds.I)})
                  : rippleColor
              );
            }
            break;
          }
        }
      }
      if (set) {
        clickView.clearAnimation();
        clickView.postOnAnimation(pressRunnable);
      }
    }
  }

  public EditText getEditText() {
    return editText;
  }

  /**
   * Editable only when the field is both not display-only and active.
   */
  public boolean canEdit() {
    return !isDisplayOnly() && isActive();
  }

  @Override
  public OrderRulesResponse getOrderRules() {
    return dataHolder.getOrderHost().getOrderRules();
  }

  public void clearHighlight() {
    setHighlighted(false);
  }

  public void setFieldListener(OrderFieldListener fieldListener) {
    this.fieldListener = fieldListener;
  }

  @Override
  public void refreshState() {
    super.refreshState();
    applyVisibility(!canEdit());
  }

  public void onDestroyed() {
  }

  /**
   * Presses the click view and schedules the release 1000 ms later. releaseRunnable re-posts a
   * press after 500 ms while highlighted, so a highlighted field blinks on a 1500 ms cycle. Once
   * highlighted is false, the loop stops at the next release.
   */
  public Runnable pressRunnable = new Runnable() {
    @Override
    public void run() {
      clickView.setPressed(true);
      clickView.postOnAnimationDelayed(releaseRunnable, 1000);
    }
  };

  public Runnable releaseRunnable = new Runnable() {
    @Override
    public void run() {
      clickView.setPressed(false);
      if (highlighted) {
        clickView.postOnAnimationDelayed(pressRunnable, 500);
      }
    }
  };

  /**
   * The given text is written first, but refreshText then overwrites the edit text with the
   * formatted readValue(), or a space when it is invalid, so the final text follows the stored
   * value.
   */
  public void setDisplayText(String text) {
    if (editText != null) {
      editText.setText(text);
    }
    refreshText();
  }

  public void setAuxVisible(boolean visible) {
    BaseUIUtil.setVisible(auxView, visible);
    BaseUIUtil.setVisible(secondaryView, visible);
  }

  public abstract void setEditing(boolean editing);

  public abstract void showEditor(Activity activity, View anchor);

  @Override
  public void applyValueToView(T value) {
    // The button, when present, and the edit text both receive the formatted value, or a space for
    // an invalid value.
    String text = isValueValid(value) ? formatValueText(value) : " ";
    Button button = getButton();
    if (button != null) {
      button.setText(text);
    }
    setDisplayText(text);
  }

  @Override
  public void setActive(boolean active) {
    super.setActive(active);
    applyVisibility(!canEdit());
  }

  /**
   * Updates the title text for the given value.
   */
  @Override
  public void updateText(T value) {
    // A value that fails hasValue, which by default means null, empties the title; otherwise the
    // formatted text is trimmed.
    getTitleView().setText(hasValue(value) ? formatValueText(value).trim() : "");
  }

  @Override
  public String getWarningText() {
    OrderRulesResponse orderRulesResponse = getOrderRules();
    // A non-empty error message from the increment rule wins; with no rules, no rule or an empty
    // message, the parent's warning is returned.
    OrderPresets increment = orderRulesResponse != null ? orderRulesResponse.getIncrementRule() : null;
    String warningText = increment != null ? increment.getErrorMessage() : null;
    return CommonUtils2.isNotEmpty(warningText) ? warningText : super.getWarningText();
  }

  /**
   * Binder whose popup is an anonymous OrderEditTextController tied to the enclosing field through
   * FieldCallbacks; destroying the binder calls the field's onDestroyed hook.
   */
  public class ValueFieldController<T> extends OrderFieldsPanel<T> {
    public ValueFieldController(AbstractOrderEntryField<T> item, OrderFieldsBuilder<T> builder) {
      super(item, builder);
    }

    @Override
    public OrderPreviewHeaderBase createPopup() {
      FieldCallbacks callbacks = new FieldCallbacks(this);
      return new OrderEditTextController(callbacks) {
        @Override
        public void onStep(boolean closed) {
          // Focus moves to the edit view and every entry listener hears onSpinnerChange. The
          // controller's step then runs for a valid value, or for an invalid one only after
          // clearValue returns true. The field listener hears onEditorClosed last.
          ValueFieldController.this.requestFocusOnEdit();
          for (OrderEntryFieldListener listener : entryFieldListeners) {
            listener.onSpinnerChange();
          }
          if (isValueValid(readValue())) {
            super.onStep(closed);
          } else {
            if (clearValue()) {
              super.onStep(closed);
            }
          }
          if (fieldListener != null) {
            fieldListener.onEditorClosed();
          }
        }

        @Override
        public void onViewReady(Activity activity, View anchor) {
          // Focus moves to the edit view before the subclass shows its editor, and the field
          // listener hears onEditorOpened afterwards.
          ValueFieldController.this.requestFocusOnEdit();
          showEditor(activity, anchor);
          if (fieldListener != null) {
            fieldListener.onEditorOpened();
          }
        }
      };
    }

    @Override
    public void onDestroy() {
      AbstractOrderEntryField.this.onDestroyed();
    }
  }

  /**
   * Told which input method changed the value of the field.
   */
  public interface OrderEntryFieldListener {
    void onKeyboardInput();

    void onDropdownSelect();

    void onSpinnerChange();
  }

  public void addFieldListener(OrderEntryFieldListener listener) {
    entryFieldListeners.add(listener);
  }

  public interface OrderFieldListener {
    void onValueCommitted();

    void onEditorOpened();

    void onEditorClosed();
  }

  public boolean isDirectEdit() {
    return false;
  }

  /**
   * Host the OrderEditTextController calls back into: it exposes the field's views and sends saved
   * or edited text to applyEditValue.
   */
  public class FieldCallbacks extends OrderFieldsPanel.PanelContext implements OrderEditTextController.EditTextHost {
    public FieldCallbacks(OrderFieldsPanel container) {
      super(container);
    }

    @Override
    public void refreshText(String text) {
      setDisplayText(text);
    }

    @Override
    public View getTouchView() {
      return clickView;
    }

    @Override
    public Rect getTouchBounds() {
      return TOUCH_BOUNDS;
    }

    public View getSecondaryView() {
      return secondaryView;
    }

    @Override
    public void onTextSaved(String text) {
      applyEditValue(text);
    }

    public void refreshDisplay() {
      AbstractOrderEntryField.this.refreshText();
    }

    /** The view that takes the focus when the edit is done. */
    @Override
    public View getActionView() {
      return getLabelView();
    }

    @Override
    public void onFocusLost() {
      clearHighlight();
    }

    /** A hidden keyboard ends the edit. */
    @Override
    public void setKeyboardHidden(boolean hidden) {
      AbstractOrderEntryField.this.setEditing(!hidden);
    }

    @Override
    public EditText getEditText() {
      return editText;
    }

    @Override
    public String getCurrentText() {
      // The controller starts from the stored value formatted, not from the edit text's current
      // contents.
      return formatValue(getValue());
    }

    @Override
    public View getSelectAllView() {
      return auxView;
    }

    @Override
    public void onTextEdited(String text) {
      // The text is applied through applyEditValue first. Each entry listener then hears
      // onKeyboardInput, and the field listener hears onValueCommitted, all after the value has
      // been applied.
      onTextSaved(text);
      for (OrderEntryFieldListener listener : entryFieldListeners) {
        listener.onKeyboardInput();
      }
      if (fieldListener != null) {
        fieldListener.onValueCommitted();
      }
    }
  }

  public boolean hasValue(T value) {
    // Default test used by updateText; a subclass can narrow what counts as a value.
    return value != null;
  }

  public boolean isAlwaysVisible() {
    return false;
  }

  /** Steps the value up or down by one increment; the plain field has no stepper. */
  public void onStep(boolean up) {
  }

  /** Id of the view that shows the value; the plain field names none. */
  public int getValueViewId() {
    return Integer.MAX_VALUE;
  }

  /** Puts the field back into its initial state; the plain field has nothing to reset. */
  public void resetField() {
  }
}
