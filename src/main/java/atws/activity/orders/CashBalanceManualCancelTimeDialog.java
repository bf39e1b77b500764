/*
 * Manual-cancel-time dialog for closing a cash balance. setCashBalanceCloseInitialArguments stores
 * the source currency and order origin in the arguments, along with two string resources. onStart
 * installs a listener whose callback reopens the close-currency bottom sheet with those values and
 * the chosen time in milliseconds.
 */
package atws.activity.orders;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import atws.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment;
import atws.app.R;
import atws.shared.activity.orders.ManualCancelTimeDialog;

import account.AllocationAccount;

import app.navigation.AppPlatformHolder;

public class CashBalanceManualCancelTimeDialog extends ManualCancelTimeDialog
{
   public static final String CLOSED_CURRENCY_SYMBOL = "CLOSED_CURRENCY_SYMBOL";
   public static final String ORDER_ORIGIN = "ORDER_ORIGIN";

   @Override public void onStart()
   {
      super.onStart();
      // Set in onStart each time the dialog starts, so a recreated dialog gets its callback again.
      // Only the first of the three callback slots is given.
      setOnAlertDialogFragmentListener( createOnAlertDialogFragmentListener( new Runnable()
         {
            @Override public void run()
            {
               Activity currentActivity = AppPlatformHolder.getCurrentActivity();
               // The sheet needs a support fragment manager. If the current activity is not a
               // FragmentActivity, the callback does nothing.
               if( currentActivity instanceof FragmentActivity )
               {
                  BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(
                     currentActivity, ( ( FragmentActivity ) currentActivity ).getSupportFragmentManager(), getArguments().getString( CLOSED_CURRENCY_SYMBOL ),
                     getArguments().getString( ORDER_ORIGIN ), getValuesInMilliSeconds(), null );
               }
            }
         }, null, null ) );
   }

   /**
    * The two keys read back in onStart are written here into a fresh bundle, which replaces any
    * earlier arguments passed through setInitialArguments.
    */
   public void setCashBalanceCloseInitialArguments( AllocationAccount acct, String sourceCurrency, String orderOrigin )
   {
      Bundle args = new Bundle();
      args.putString( CLOSED_CURRENCY_SYMBOL, sourceCurrency );
      args.putString( ORDER_ORIGIN, orderOrigin );
      super.setInitialArguments( args, R.string.MANUAL_ORDER_TIME, R.string.CLOSE_BALANCE );
   }
}
