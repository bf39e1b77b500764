/*
 * Base popup for wheel editors. It positions its window next to the sender at a fixed width,
 * dismisses on any touch of its decor view, and binds a PriceWheelControl. initFromIntent sizes
 * the wheel to how many items fit into the screen height, and applies the init_info spec from the
 * intent. wheelListener sends apply to onCommit and cancel to dismiss, and bindListener attaches
 * it to the current panel.
 */
package orders.editor2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import app.ids.LayoutIds2;
import app.ids.ResourceIds;
import app.resources.AndroidResources;

import atws.shared.ui.component.DoubleWheelControl;
import atws.shared.ui.component.PickerPanel;
import atws.shared.ui.component.PriceWheelControl;
import atws.shared.ui.component.TickSizeRules;
import atws.shared.util.BaseUIUtil;

public class WheelEditorDialog extends PriceDialog {

  public static TextPaint measurePaint;
  static {
    // Created once for all dialogs, with its text size taken from the wheel text size dimension.
    measurePaint = new TextPaint();
    measurePaint.setTextSize(AndroidResources.getDimensionPixels(ResourceIds.wheel_text_size));
  }

  public static final int dialogWidth = AndroidResources.getDimensionPixels(ResourceIds.wheel_editor_width); // width for the whole dialog

  /**
   * Callback for the apply and cancel actions of the wheel editor.
   */
  public interface WheelEditorListener {
    void onApply();
    void onCancel();
  }

  /**
   * Assigned only after the superclass constructor returns, so bindListener checks for null in
   * case it runs earlier.
   */
  public final WheelEditorListener wheelListener = new WheelEditorListener() {
    @Override
    public void onApply() {
      onCommit();
    }
    @Override
    public void onCancel() {
      dismiss();
    }
  };

  public WheelEditorDialog(Activity owner, Intent i, ResultListener listener, ViewGroup topView, View sender) {
    super(owner, i, listener);
    bindListener();

    Window window = getWindow();
    BaseUIUtil.positionPopup(window, sender, WindowManager.LayoutParams.WRAP_CONTENT, topView, dialogWidth);

    window.getDecorView().setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        // Any touch on the decor view closes the popup, and returning true consumes the event.
        dismiss();
        return true; // disable the default handling of this event
      }
    });
  }

  @Override
  public ViewGroup createContentView(Context context) {
    return (ViewGroup) LayoutInflater.from(context).inflate(LayoutIds2.wheel_editor_dialog, null);
  }

  @Override
  public void bindEditor(ViewGroup root) {
    setEditor(new PriceWheelControl(root));
  }

  @Override
  public void initFromIntent(Intent i) {
    DoubleWheelControl pedit = (PriceWheelControl) getEditor();
    if (pedit == null)
      return;

    // number of wheel items that fit into the available height
    double initCount = getHeightLimit(i)/computeWidth() - 1;

    // The intent must carry this extra, since its mode is set without a null check.
    TickSizeRules init = i.getParcelableExtra("atws.activity.wheeleditor.init_info");
    init.setMode((int) initCount);

    pedit.bindSpec(init);
    bindListener();
  }

  public final void bindListener() {
    PickerPanel<Double> panel = getEditor();
    WheelEditorListener listener = wheelListener;

    if (panel != null && listener != null)
      ((PriceWheelControl) panel).setCallback(listener);
  }

  public int computeWidth() {
    // Item size is 1.45 times the text size, truncated, plus twice the padding. A text size of 40
    // and a padding of 10 give 58 + 20 = 78.
    return (int) (1.45 * AndroidResources.getDimensionPixels(ResourceIds.wheel_text_size)) + AndroidResources.getDimensionPixels(getPadding()) * 2;
  }

  public int getPadding() {
    return ResourceIds.wheel_item_padding;
  }

  public int getHeightLimit(Intent i) {
    // Prefers the owner activity's display metrics and falls back to the dialog's own context.
    Context context = getOwnerActivity() != null ? getOwnerActivity() : getContext();
    DisplayMetrics metrics = BaseUIUtil.getDisplayMetricsForContext(context);
    return metrics.heightPixels;
  }

  @Override
  public void setupEditor(ViewGroup root) {  }

  @Override
  public void prepareResult() {  }
}
