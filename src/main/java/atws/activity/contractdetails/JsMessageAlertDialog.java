/*
 * Alert dialog showing an HTML message from the "JS_MESSAGE" extra, with one OK button. OK and
 * cancel both make the owner activity drop its managed dialog 84. show and dismiss do nothing once
 * the owning activity is finished.
 */
package atws.activity.contractdetails;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.resources.AndroidResources;
import atws.app.R;
import atws.shared.app.SafeDialog;
import atws.shared.util.BaseUIUtil;

public final class JsMessageAlertDialog extends AlertDialog {

   public JsMessageAlertDialog( Activity ownerActivity, Bundle extras ) {
      super( ownerActivity );
      // The message is read from the extras passed in and rendered from HTML.
      setMessage( BaseUIUtil.fromHtml( extras.getString( "JS_MESSAGE" ) ) );

      setButton( DialogInterface.BUTTON_POSITIVE, AndroidResources.getString( R.string.OK ), new DialogInterface.OnClickListener() {
         @Override
         public void onClick( DialogInterface dialog, int which ) {
            // Removing the managed dialog, not just dismissing it, stops the activity from keeping
            // or restoring it. This is repeated on cancel below, so a back press has the same
            // effect as OK.
            getOwnerActivity().removeDialog( 84 );
         }
      } );

      setOnCancelListener( new OnCancelListener() {
         @Override
         public void onCancel( DialogInterface dialog ) {
            getOwnerActivity().removeDialog( 84 );
         }
      } );
   }

   @Override
   public void dismiss() {
      // When the activity is already finished, the call is skipped instead of acting on a window
      // that is going away. show below uses the same check.
      if (SafeDialog.isActivityFinished( getContext() ))
         return;
      super.dismiss();
   }

   @Override
   public void show() {
      if( SafeDialog.isActivityFinished( getContext() ) )
         return;
      super.show();
   }
}
