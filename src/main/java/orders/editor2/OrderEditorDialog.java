package orders.editor2;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import atws.shared.app.ActivityDialog;
import atws.shared.ui.component.PickerPanel;
import atws.shared.util.ThemeUtils;

import app.ids.StyleRes;
import app.ids.ViewIds;

/**
 * Controller for the dialog comprising a main content view and any intermixed UI widgets.
 */
public abstract class OrderEditorDialog<T> extends ActivityDialog {

  /**
   * The {@link Intent} for the dialog.
   */
  public final Intent intent;

  /**
   * Closing the dialog commits its input rather than discarding it.
   */
  public final View.OnClickListener closeClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      commit();
    }
  };

  public OrderEditorDialog(final Context context, final Intent intent) {
    // The theme must be chosen here because the dialog style cannot be changed after construction.
    super(context, ThemeUtils.isDarkMode(context) ? StyleRes.dialog_dark : StyleRes.dialog_light);

    setCanceledOnTouchOutside(true);

    this.intent = intent;

    // The content view is built and set before initViews, which looks up the editor container
    // inside it.
    ViewGroup contentView = createContentView(getContext());
    setView(contentView);

    initViews();

    setupEditor(contentView);

    // acquire the dialog window and anchor it manually
    final WindowManager.LayoutParams params = getWindow().getAttributes();
    params.gravity = Gravity.CENTER;
    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
  }

  /**
   * Assigns visual controls present in the UI.
   */
  public void initViews() {
    bindEditor((ViewGroup) getContentView().findViewById(ViewIds.editor_container));
  }

  /**
   * Submits the editor input, then notifies {@link #onCommit()}.
   */
  public final void commit() {
    getEditor().submitInput();
    onCommit();
  }

  /**
   * Construct the root of the hierarchy holding dialog's content view.
   *
   * @param context the context to provide environment.
   * @return root view
   */
  public abstract ViewGroup createContentView(Context context);

  public abstract PickerPanel<T> getEditor();

  public abstract void bindEditor(ViewGroup container);

  public abstract void setupEditor(ViewGroup contentView);

  public abstract void onCommit();

  public Intent getIntent() {
    return intent;
  }

  /**
   * The height is fixed only after show, when the content view has layout params.
   */
  @Override
  public void show() {
    super.show();

    // fix the content height to WRAP_CONTENT once the dialog is showing
    if (isShowing()) {
      getContentView().getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }
  }
}
