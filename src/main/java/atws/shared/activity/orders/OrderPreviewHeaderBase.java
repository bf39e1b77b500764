/*
 * Base for a header view that opens a dialog when tapped, with the host supplying views, context
 * and callbacks. A tap goes through clickListener to handleHeaderClick, which opens a dialog only
 * when none is open, and then the host refreshes. Subclasses build the dialog in openDialog and
 * hand it to attachDialog, which marks the host's selected view, registers the dialog and, on
 * dismiss, clears the reference, unmarks the view and notifies the host. dialogClickListener
 * dismisses the dialog before passing the chosen position to onDialogOptionSelected.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.util.Action;
import atws.shared.util.TouchDelegateGroup;

/**
 * Base for headers which open a dialog when clicked.
 */
public abstract class OrderPreviewHeaderBase {

  public TouchDelegateGroup touchDelegate = null;
  public Dialog dialog;

  public final HeaderHost host;
  public final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override public void onClick(View view) {
      handleHeaderClick(view);
      host.refresh();
    }
  };
  public final DialogInterface.OnClickListener dialogClickListener;

  public interface HeaderHost {
    Activity context();
    View getHeaderView();
    ViewGroup getParentView();
    boolean isVisible();
    View getSelectedView();
    Rect getTouchBounds();
    void registerDialog(Dialog dialog);
    void refresh();
    void onDialogDismissed();
  }

  public OrderPreviewHeaderBase(HeaderHost host) {
    // host must be set before attachHeaderListener, because getHeaderView reads it.
    this.host = host;
    attachHeaderListener();
    dialogClickListener = new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialogInter, int position) {
        dismissDialog();
        onDialogOptionSelected(position);
      }
    };
  }

  public void setHeaderClickable(boolean enabled) {
    if (getHeaderView() != null) {
      getHeaderView().setOnClickListener(!enabled ? clickListener : null);
    }
  }

  public TouchDelegateGroup updateTouchDelegate() {
    View headerView = getHeaderView();
    // Returns null without a header view, or when the host is hidden and its selected view is not
    // visible either.
    if (headerView == null ||
        (!host.isVisible() && host.getSelectedView().getVisibility() != View.VISIBLE)) {
      return null;
    }

    View parent = (View) headerView.getParent();
    // An existing group is reused with its old delegates cleared. A new group is created only when
    // the header has a parent, so with no group and no parent nothing is expanded and null is
    // returned.
    if (touchDelegate != null) {
      touchDelegate.clearDelegates();
    } else if (parent != null) {
      touchDelegate = new TouchDelegateGroup(parent);
      parent.setTouchDelegate(touchDelegate);
    }
    Rect bounds = host.getTouchBounds();
    if (bounds != null && touchDelegate != null) {
      // The header's touch area is widened by the host's bounds, so taps just outside the header
      // still reach it.
      touchDelegate.expandTouchAreaByRect(headerView, bounds);
    }
    return touchDelegate;
  }

  public void dismissDialog() {
    if (dialog != null) {
      // Dismissing runs the dismiss listener from attachDialog, which also nulls the field.
      dialog.dismiss();
      dialog = null;
    }
    dialog = null;
  }

  public Dialog getDialog() { return dialog; }

  public View getHeaderView() {
    return host.getHeaderView();
  }

  public abstract void openDialog(Activity context, View view);

  public abstract void onDialogOptionSelected(int position);

  public void handleHeaderClick(View view) {
    // Only one dialog at a time: taps while a dialog is open are ignored.
    if (dialog != null) {
      return;
    }
    openDialog(host.context(), view);
  }

  public void attachClickListener(View line) {
    line.setOnClickListener(clickListener);
  }

  public void attachDialog(Dialog dialog) {
    this.dialog = dialog;
    this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        // A dismissed dialog that implements Action gets run2, for example to stop its own
        // progress display.
        if (dialog instanceof Action) {
          ((Action) dialog).run2();
        }
        OrderPreviewHeaderBase.this.dialog = null;
        host.getSelectedView().setSelected(false);
        host.onDialogDismissed();
      }
    });
    // The selected view stays marked for as long as the dialog is open.
    host.getSelectedView().setSelected(true);
    host.registerDialog(dialog);
  }

  public void attachHeaderListener() {
    if (getHeaderView() != null) {
      attachClickListener(getHeaderView());
    }
  }

  public void detachClickListener(View line) {
    if (line != null) {
      line.setOnClickListener(null);
      // Clickable is cleared explicitly, since setting a click listener on a view also makes it
      // clickable.
      line.setClickable(false);
    }
  }

  /** The root of the view tree the header is shown in; null while there is no header view. */
  public View getRootView() {
    View headerView = getHeaderView();
    return headerView != null ? headerView.getRootView() : null;
  }

  /** A tap on the header opens the help instead of the dialog. */
  public void setOnHelpClickListener(View.OnClickListener listener) {
    if (getHeaderView() != null) {
      getHeaderView().setOnClickListener(listener);
    }
  }
}
