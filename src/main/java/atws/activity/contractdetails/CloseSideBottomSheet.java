/*
 * Bottom sheet that lets the user close either the calls or the puts side of a combo. It talks to
 * its parent fragment manager only through fragment results. A tap stores IS_PUTS (false for
 * calls, true for puts) under PLACE_ORDER_REQUEST_ID and then dismisses the sheet. Every
 * dismissal, with or without a choice, also sends an empty DISMISS_REQUEST_ID result.
 */
package atws.activity.contractdetails;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.app.R;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;

public class CloseSideBottomSheet extends TwsBottomSheetDialogFragment {

   public static final String PLACE_ORDER_REQUEST_ID = "CloseSideBottomSheet.PLACE_ORDER_REQUEST_ID";
   public static final String DISMISS_REQUEST_ID = "CloseSideBottomSheet.DISMISS_REQUEST_ID";
   public static final String IS_PUTS = "CloseSideBottomSheet.IS_PUTS";
   public static final String CLOSE_SIDE_TAG = "close_side";
   public static final String CLOSE_COMBO_PUTS = "CLSP";
   public static final String CLOSE_COMBO_CALLS = "CLSC";

   @Override
   public View onCreateViewGuarded( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
      View view = inflater.inflate( R.layout.close_side_bottom_sheet, null );

      // Calls and puts rows share one flow: send the order result, then dismiss. A listener on the
      // parent therefore sees PLACE_ORDER_REQUEST_ID before DISMISS_REQUEST_ID.
      BaseUIUtil.findViewAndConsume( view, R.id.close_combo_calls_layout, closeCalls -> closeCalls.setOnClickListener( v -> {
         placeOrder( false );
         dismiss();
      } ) );

      BaseUIUtil.findViewAndConsume( view, R.id.close_combo_puts_layout, closePuts -> closePuts.setOnClickListener( v -> {
         placeOrder( true );
         dismiss();
      } ) );

      return view;
   }

   @Override
   public void onDismiss( DialogInterface dialog ) {
      // Runs for every dismissal, including the one after a row tap. A listener on
      // DISMISS_REQUEST_ID can't tell from this result alone whether an order was chosen.
      getParentFragmentManager().setFragmentResult( DISMISS_REQUEST_ID, new Bundle() );
      super.onDismiss( dialog );
   }

   /**
    * The bundle carries only the side flag. For example, a tap on the puts row sends IS_PUTS=true.
    */
   private void placeOrder( boolean isPuts ) {
      Bundle res = new Bundle();
      res.putBoolean( IS_PUTS, isPuts );
      getParentFragmentManager().setFragmentResult( PLACE_ORDER_REQUEST_ID, res );
   }
}
