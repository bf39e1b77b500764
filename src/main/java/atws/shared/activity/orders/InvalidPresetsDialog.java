/*
 * Builds a message dialog that shows the error text stored in a Bundle under "ERROR_MESSAGE",
 * under a fixed title. create returns null instead of a dialog when the bundle is null or the text
 * is empty, so callers must check the result.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.os.Bundle;

import app.dialog.MessageDialog;

import app.ids.StringIds;

import app.resources.AndroidResources;

import utils.CommonUtils2;


/**
 * Shows the error message passed in the bundle under "ERROR_MESSAGE".
 */
public class InvalidPresetsDialog extends MessageDialog {

  /**
   * Resolved once, when the class is loaded.
   */
  public final static String title = AndroidResources.getString(StringIds.invalidPresetsTitle);

  public InvalidPresetsDialog(Activity activity, int id) {
    super(activity, id, false, false);
  }

  public static InvalidPresetsDialog create(Activity parent, Bundle data) {
    // The dialog is built before the message is checked and is discarded when the message turns
    // out to be empty.
    InvalidPresetsDialog retVal = new InvalidPresetsDialog(parent, 124);

    String errorMessage = data != null ? data.getString("ERROR_MESSAGE") : null;
    if (CommonUtils2.isEmpty(errorMessage)) {
      CommonUtils2.logErrorMessage("Cannot create InvalidPresetsDialog, message is empty");
      return null;
    }
    retVal.setMessage(errorMessage);
    retVal.setHeaderTitle(InvalidPresetsDialog.title, null);
    // A tap outside the dialog dismisses it.
    retVal.setCanceledOnTouchOutside(true);
    return retVal;
  }

}
