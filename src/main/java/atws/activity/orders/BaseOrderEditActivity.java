/*
 * Order-edit activity base that passes overnight-trading actions to its hosted edit fragment when
 * one exists, and finds the order side from that fragment or from the launching intent. Each
 * startActivity and startActivityForResult call first copies this activity's counter extra into
 * the outgoing intent. Subclasses supply the search by query; the no-argument form and startSearch
 * both call it with a null query.
 */
package atws.activity.orders;

import android.content.Intent;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.activity.orders.OvernightTradingListener;

import control.OrderSide;

public abstract class BaseOrderEditActivity<T extends BaseSubscription<?>, U extends BaseOrderEditFragment> extends BaseWitchChildOrdersActivity<T, U> implements OvernightTradingListener
{
   /**
    * Prefers the fragment's side. A missing fragment yields '\0', and any code that OrderSide maps
    * to NONE falls back to the intent extra, then to 'B'. E.g. no fragment and no extra on the
    * intent: '\0' maps to NONE, so 'B' is returned.
    */
   public char getSide()
   {
      BaseOrderEditFragment f = fragment();
      char side = (f != null) ? f.side() : '\0';
      if( OrderSide.fromCode( side ) == OrderSide.NONE )
      {
         side = (getIntent() != null) ?
                getIntent().getCharExtra( "atws.act.contractdetails.orderSide", 'B' ) : 'B';
      }
      return side;
   }

   public void hideAndSuppressOvernightTradingAd()
   {
      BaseOrderEditFragment f = fragment();
      if( f != null )
      {
         f.hideAndSuppressOvernightTradingAd();
      }
   }

   /**
    * Reads the counter from this activity's own launch intent. A missing counter (default -1) adds
    * nothing. Otherwise the counter and this class's name go into the outgoing intent under the
    * delegate keys.
    */
   public void insertMineSubscriptionId( Intent intent )
   {
      int counter = getIntent().getIntExtra( "atws.intent.counter", -1 );
      if( counter != -1 )
      {
         intent.putExtra( "atws.intent.counter.class.name.delegate", getClass().getName() );
         intent.putExtra( "atws.intent.counter.delegate", counter );
      }
   }

   public void invokeFullSearch()
   {
      invokeFullSearch( null );
   }

   public abstract void invokeFullSearch( String query );

   @Override
   public void startActivity( Intent intent )
   {
      // Runs before super so the extras are already in the intent when it is dispatched.
      insertMineSubscriptionId( intent );
      super.startActivity( intent );
   }

   @Override
   public void startActivityForResult( Intent intent, int request )
   {
      insertMineSubscriptionId( intent );
      super.startActivityForResult( intent, request );
   }

   @Override
   public void startSearch()
   {
      invokeFullSearch();
   }

   @Override
   public boolean allowSmsToLorvaViaAds()
   {
      return false;
   }

   @Override
   public boolean supportsTheming()
   {
      return true;
   }

   @Override
   public void switchToOvernightTrading()
   {
      BaseOrderEditFragment f = fragment();
      if( f != null )
      {
         f.switchToOvernightTrading();
      }
   }
}
