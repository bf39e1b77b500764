package app.dialog;

import android.app.Activity;
import android.view.View;

import app.ids.ViewIds;
import app.navigation.AppPlatformHolder;
import app.remote.CqeServiceResponse;

import atws.shared.app.ActivityDialog;
import atws.shared.persistent.SharedPersistentStorage;

/**
 * Base for dialogs that may be skipped in favour of a stored answer.
 */
public abstract class ShowableDialogBase extends ActivityDialog implements LoadingCapable {

  public final Activity activity;
  public final int dialogId;

  public LoadingTaskRunner progressHelper;
  public View loadingView;

  public ShowableDialogBase(Activity owner, int dialogId) {
    super(owner);
    this.activity = owner;
    this.dialogId = dialogId;
  }

  public static SharedPersistentStorage getStorage() {
    return AppPlatformHolder.getPersistentStore();
  }

  /**
   * Valid only after initLoading has created the runner.
   */
  public void stopProgress() {
    progressHelper.stop();
  }

  /**
   * Requires the layout to contain the loading view.
   */
  public void initLoading() {
    loadingView = findViewById(ViewIds.loading_view);
    loadingView.setVisibility(View.VISIBLE);

    progressHelper = new LoadingTaskRunner(getContentView());
    progressHelper.setTask(null);
  }

  /**
   * Runs the skip action and returns false when the dialog can be skipped,
   * otherwise shows the dialog through the activity and returns true.
   */
  public boolean tryShowDialog() {
    if (shouldSkip()) {
      if (getSkipAction() != null)
        getSkipAction().run();

      return false; // should not show dialog.
    }

    // Shown through the activity's managed dialogs using dialogId, not by calling show() directly.
    activity.showDialog(dialogId);
    return true;
  }

  /**
   * Looks in the content view first: until the dialog is shown, the window does not hold it.
   */
  @Override
  public <T extends View> T findViewById(int id) {
    View content = getContentView();
    T view = content != null ? content.<T>findViewById(id) : null;
    return view != null ? view : super.<T>findViewById(id);
  }

  public void setLoadingTask(CqeServiceResponse loadingTask) {
    progressHelper.setTask(loadingTask);
  }

  @Override
  public void show() {
    // Showing a dialog for a destroyed activity would fail, so nothing happens then.
    if (isActivityDestroyed()) {
      return;
    }

    if (shouldSkip()) {
      if (getSkipAction() != null)
        getSkipAction().run();
    } else {
      super.show();
    }
  }
}
