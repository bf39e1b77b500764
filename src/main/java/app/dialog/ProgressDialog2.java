/*
 * Shows a cancellable progress dialog built from an inflated layout that holds a progress bar,
 * with a message and a negative button. The button cancels the dialog, which reaches the
 * OnCancelListener given to the constructor. updateProgress moves the bar.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

import app.ids.LayoutIds2;
import app.ids.ViewIds;
import app.resources.AndroidResources;

import atws.shared.app.ActivityDialog;

public class ProgressDialog2 extends ActivityDialog {

  public final View dialogView;
  public ProgressBar progressBar;

  public ProgressDialog2(Context context, String msg, boolean keepOnTouch, boolean allowCancel, int cancelMessageId, DialogInterface.OnCancelListener listener) {
    super(context);
    // inflateView also assigns progressBar, so this must run before any updateProgress call.
    dialogView = inflateView();
    setView(dialogView);

    setMessage(msg);
    // Cancelability comes from allowCancel, and touch-outside cancelling is the inverse of
    // keepOnTouch.
    setCancelable(allowCancel);
    setCanceledOnTouchOutside(!keepOnTouch);
    setOnCancelListener(listener);

    String cancelLabel = AndroidResources.getString(cancelMessageId);
    setButton(DialogInterface.BUTTON_NEGATIVE, cancelLabel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // cancel, not dismiss, so the OnCancelListener set above is notified.
        dialog.cancel();
      }
    });
  }

  public final View inflateView() {
    View result = getLayoutInflater().inflate(getLayoutId(), null);
    progressBar = (ProgressBar) result.findViewById(ViewIds.progress_bar);
    return result;
  }

  /**
   * A subclass may return another layout, but it must contain a view with the progress_bar id.
   */
  public int getLayoutId() { return LayoutIds2.progress_dialog; }

  public void updateProgress(int step) {
      progressBar.setProgress(step);
  }
}
