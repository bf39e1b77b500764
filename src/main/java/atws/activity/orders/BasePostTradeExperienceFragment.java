/*
 * Base fragment that follows one order's status and drives a layered status icon (loading,
 * submitted, filled, cancelled, failed) through animator resources. Subclasses pass each status to
 * updateOrderStatusIcon. That method picks an animation from the previous and the new status, then
 * records the new status. The recorded icon status and subscribe state are saved with instance
 * state. onViewCreatedGuarded restores them and sets the images straight to matching view alphas,
 * with no animation replay. The fragment also builds intents to modify the order or view its
 * trades, opens the recurring-investment flow through TorviTecManager, and shows a
 * directed-exchange note from record updates.
 */
package atws.activity.orders;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.orders.OrderCancelHelper;
import atws.shared.activity.orders.ManualCancelTimeDialog;
import atws.shared.activity.orders.OrderPreviewPresenter;
import atws.shared.activity.orders.TorviTecListener;
import atws.shared.orderstrades.OrdersTradesPageType;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.torvitec.TorviTec;
import atws.shared.torvitec.TorviTecManager;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OrdersTradesIntentBuilder;

import app.navigation.AppPlatformHolder;
import app.platform.SubscriptionManager;
import app.records.RecordUpdater;
import app.resources.AndroidResources;
import utils.CommonUtils2;
import control.AllowedFeatures;
import control.OrderSide;
import control.Record;

import orders.Order;
import orders.OrderStatusListener;

import org.json.JSONException;

public abstract class BasePostTradeExperienceFragment<T extends OrderPreviewPresenter> extends BaseFragment<T> implements OrderCancelHelper.CancelOrderListener, RecordUpdater, TorviTecListener
{
   /**
    * Bundle key for m_orderIconStatus, written in onSaveInstanceGuarded and read back in
    * onViewCreatedGuarded.
    */
   private static final String ORDER_ICON_STATUS = "ORDER_ICON_STATUS";
   private static final String ORDER_SUBSCRIBE_STATE = "ORDER_SUBSCRIBE_STATE";
   /**
    * Starts as SUBSCRIBED and is persisted across recreation under ORDER_SUBSCRIBE_STATE.
    */
   public OrderStatusRequest m_subscribeState = OrderStatusRequest.SUBSCRIBED;
   // save OrderIconStatus for Animation state
   private OrderIconStatus m_orderIconStatus = OrderIconStatus.NONE;
   // orderId from navigation. or Long.MAX_VALUE (as for orderId) if not passed
   public Long m_orderId;
   /**
    * Shown and hidden through visibility. The other status images are driven by alpha instead.
    */
   public ImageView m_orderStatusFailedImage;
   // Loading + rotate
   private ImageView m_orderStatusLoadingImage;
   // circle border in Submitted
   private ImageView m_orderStatusCircleBorderImage;
   // Submitted with check mark
   private ImageView m_orderStatusSubmittedImage;
   // Filled with check mark
   private ImageView m_orderStatusFilledImage;
   // Cancelled with X mark
   private ImageView m_orderStatusCancelledImage;
   /**
    * Animation currently playing on the status images; each status change that starts an animation
    * replaces it.
    */
   private AnimatorSet m_orderIconAnimator = null;

   private View m_directedExchangePanel;
   private TextView m_directedExchangeText;

   /**
    * Only a running animator is cancelled and dropped. A finished one stays referenced until the
    * next animation replaces it.
    */
   private void tryCancelCurrentOrderIconAnimation()
   {
      if( m_orderIconAnimator != null && m_orderIconAnimator.isRunning() )
      {
         m_orderIconAnimator.cancel();
         m_orderIconAnimator = null;
      }
   }

   /**
    * Starts from a copy of the fragment arguments, so the modify screen gets the same contract
    * data. The copy also leaves the fragment's own arguments untouched by the puts below. Side and
    * order id are then overwritten with the values from the live order entry data, when known. The
    * exit-strategy price extras are removed so the modify screen does not receive them.
    */
   public Intent createModifyOrderIntent()
   {
      Bundle args = new Bundle( getArguments() );

      OrderSide side = getOrderSide();
      if( side != null )
      {
         args.putChar( "atws.act.contractdetails.orderSide", side.code() );
      }

      Long id = orderIdFromStatusMessage();
      if( id != null )
      {
         args.putLong( "atws.act.order.orderId", id );
      }

      Intent intent = new Intent( getContext(), AppPlatformHolder.getActivityRouter().orderModifyActivity() );
      intent.putExtras( args );
      //clear out exit strategy intent extras
      intent.removeExtra( "atws.activity.exit.strategy.profit.taker.price" );
      intent.removeExtra( "atws.activity.exit.strategy.stop.loss.price" );
      return intent;
   }

   public abstract void displayCESIfNeeded();

   /**
    * Needs a live activity; without one it logs and returns. If TorviTecManager has an earliest
    * investment for the record's contract id, that investment is requested by its investment and
    * account ids. Otherwise the recurring-investment post-trade ad setting is switched off and a
    * request by contract id is sent.
    */
   public void createOrModifyTorviTec()
   {
      FragmentActivity activity = getActivity();
      if( activity == null )
      {
         logger().err( "createOrModifyTorviTec. Can't open SSO action. Activity is null" );
         return;
      }
      int conId = ((OrderPreviewPresenter) getOrCreateSubscription()).getRecord()
            .getConId();
      TorviTec torviTec = TorviTecManager.getInstance().getEarliestInvestment( conId );
      if( torviTec != null )
      {
         TorviTecManager.sendInvestmentIdRequest( activity, torviTec.getInvestmentId(), torviTec.getAccountId() );
      }
      else
      {
         TwsPersistentSettings.instance.setRecurringInvestmentsPostTradeAds( false );
         TorviTecManager.sendConIdRequest( activity, conId );
      }
   }

   /**
    * Built only from the fragment arguments, not from the live order. The extended symbol wins
    * over the plain symbol. A missing order id becomes Long.MAX_VALUE, the same value m_orderId
    * takes when none is passed.
    */
   public Intent createViewTradesIntent()
   {
      Bundle args = getArguments();

      return new OrdersTradesIntentBuilder( OrdersTradesPageType.TRADES )
            .setConidExchange( args.getString( "atws.activity.conidExchange", null ) )
            .setSymbol( args.getString( "atws.activity.symbol.extended", args.getString( "atws.activity.symbol", null ) ) )
            .setSecType( args.getString( "atws.activity.underlying.secType", null ) )
            .setOrderId( args.getLong( "atws.act.order.orderId", Long.MAX_VALUE ) )
            .setContractDetails( args.getParcelable( "atws.contractdetails.data" ) )
            .filterByOrder( true )
            .buildIntent( getContext() );
   }

   /**
    * Returns null when there is no subscription, no order entry data or no side on the order.
    * Otherwise the side char is mapped through OrderSide.fromValue.
    */
   public OrderSide getOrderSide()
   {
      OrderSide side = null;
      T subscription = (T) getSubscription();
      Order o = subscription != null ? subscription.getOrderEntryData() : null;
      if( o != null && o.hasSide() )
      {
         side = OrderSide.fromValue( CommonUtils2.toChar( o.getSide() ) );
      }

      return side;
   }

   @Override
   public void onCreateGuarded( Bundle savedInstanceState )
   {
      getSubscription();// here our subscription should be created(fragment.getArguments() available)

      //Restore Listener on activity when State will be changed
      FragmentActivity activity = activity();
      if( activity != null )
      {
         // After recreation a manual-cancel-time dialog may still be attached under this tag. Its
         // listener is bound again to this fragment through OrderCancelHelper.
         Fragment manualCancelTimeDayDialog = activity.getSupportFragmentManager().findFragmentByTag( "manualCancelTimeTag" );
         if( manualCancelTimeDayDialog != null )
         {
            new OrderCancelHelper( this )
                  .restoreDialogListener( ( ManualCancelTimeDialog ) manualCancelTimeDayDialog );
         }
      }

      Bundle args = getArguments();
      m_orderId = args != null ? args.getLong( "atws.act.order.orderId", Long.MAX_VALUE ) : Long.MAX_VALUE;
      logger().debug( "BasePostTradeExperienceFragment.created for orderId=" + m_orderId + ": " + this );
   }

   @Override
   public Long orderId()
   {
      // Prefers the id carried by the live order entry data, and falls back to the id read from
      // the arguments in onCreateGuarded.
      Long orderId = orderIdFromStatusMessage();
      return orderId != null ? orderId : m_orderId;
   }

   public Long orderIdFromStatusMessage()
   {
      T subscription = (T) getSubscription();
      Order order = subscription != null ? subscription.getOrderEntryData() : null;
      return order != null ? order.getOrderId() : null;
   }

   @Override
   public abstract FragmentActivity activity();

   @Override
   public abstract boolean cancelIsAllowed();

   @Override
   public DialogInterface.OnDismissListener dialogDismissListener()
   {
      return null;
   }

   @Override
   public abstract void cancelStarted();

   @Override
   public Runnable negativeCalBack()
   {
      return null;
   }

   @Override
   public abstract OrderStatusListener cancelOrderProcessor();

   public void onNewIntent()
   {
      // Puts the icon back to its loading look with status NONE, so the next updateOrderStatusIcon
      // call is handled as a change away from NONE.
      resetAnimation();
   }

   @Override
   public void onResumeGuarded()
   {
      super.onResumeGuarded();
      // TorviTec data is refreshed on every resume, so eligibility checks in showTorviTec see
      // current values.
      TorviTecManager.getInstance().refresh( requireContext() );
   }

   @Override
   public void onSaveInstanceGuarded( Bundle outState )
   {
      super.onSaveInstanceGuarded( outState );
      outState.putSerializable( ORDER_SUBSCRIBE_STATE, m_subscribeState );
      outState.putSerializable( ORDER_ICON_STATUS, m_orderIconStatus );
   }

   @Override
   public void onViewCreatedGuarded( View parent, Bundle savedInstanceState ) throws JSONException
   {
      super.onViewCreatedGuarded( parent, savedInstanceState );

      m_orderStatusFailedImage = parent.findViewById( R.id.order_status_failed_image );

      m_orderStatusLoadingImage = parent.findViewById( R.id.order_status_loading_image );
      m_orderStatusCircleBorderImage = parent.findViewById( R.id.order_status_circle_border_image );
      m_orderStatusSubmittedImage = parent.findViewById( R.id.order_status_submitted_image );
      m_orderStatusFilledImage = parent.findViewById( R.id.order_status_filled_image );
      m_orderStatusCancelledImage = parent.findViewById( R.id.order_status_cancelled_image );

      //Update image state depends on current status
      if( savedInstanceState != null )
      {
         // Each key is checked on its own, so a bundle with only one key leaves the other field at
         // its current value.
         if( savedInstanceState.containsKey( ORDER_ICON_STATUS ) )
         {
            m_orderIconStatus = (OrderIconStatus) savedInstanceState.getSerializable( ORDER_ICON_STATUS );
         }
         if( savedInstanceState.containsKey( ORDER_SUBSCRIBE_STATE ) )
         {
            m_subscribeState = (OrderStatusRequest) savedInstanceState.getSerializable( ORDER_SUBSCRIBE_STATE );
         }
      }

      // A fresh screen starts the loading animation. A restored screen gets each image's view
      // alpha set directly from the saved status. A saved FAILED leaves all five images at view
      // alpha 0.
      if( m_orderIconStatus == OrderIconStatus.NONE )
      {
         // set to loading
         updateOrderStatusIcon( OrderIconStatus.LOADING );
      }
      else
      {
         m_orderStatusLoadingImage.setAlpha( m_orderIconStatus == OrderIconStatus.LOADING ? 1f : 0f );
         m_orderStatusCircleBorderImage.setAlpha( m_orderIconStatus == OrderIconStatus.SUBMITTED ? 1f : 0f );
         m_orderStatusSubmittedImage.setAlpha( m_orderIconStatus == OrderIconStatus.SUBMITTED ? 1f : 0f );
         m_orderStatusCancelledImage.setAlpha( m_orderIconStatus == OrderIconStatus.CANCELLED ? 1f : 0f );
         m_orderStatusFilledImage.setAlpha( m_orderIconStatus == OrderIconStatus.FILLED ? 1f : 0f );
      }

      m_directedExchangePanel = parent.findViewById( R.id.directed_exchange_panel );
      m_directedExchangeText = parent.findViewById( R.id.directed_exchange_text );

      displayCESIfNeeded();
   }

   /**
    * Does nothing when there is no current subscription. Otherwise it marks the subscription
    * unsubscribed, passes it to SubscriptionManager and clears the fragment's reference, then
    * builds a new subscription from the arguments.
    */
   public void recreateSubscription()
   {
      T subscription = (T) getSubscription();
      if( subscription != null )
      {
         subscription.setSubscribed( false );
         SubscriptionManager.registerSubscription( subscription );
         setSubscription( null );
         getOrCreateSubscription( getArguments() ); // recreate subscription
      }
   }

   /**
    * Resets two alpha layers: the view alpha set by the restore path, and the image alpha that
    * FAILED, NONE and CANCELLED set to 0. Only the loading image is left visible. The rotation and
    * any running animator are not touched here.
    */
   public void resetAnimation()
   {
      //set default state
      m_orderStatusCircleBorderImage.setAlpha( 0f );
      m_orderStatusLoadingImage.setAlpha( 1f );
      m_orderStatusSubmittedImage.setAlpha( 0f );
      m_orderStatusFilledImage.setAlpha( 0f );
      m_orderStatusCancelledImage.setAlpha( 0f );
      //set default color and visibility
      m_orderStatusLoadingImage.setImageAlpha( 255 );
      m_orderStatusSubmittedImage.setImageAlpha( 255 );
      m_orderStatusCircleBorderImage.setImageAlpha( 255 );
      m_orderStatusFilledImage.setImageAlpha( 255 );
      m_orderStatusCancelledImage.setImageAlpha( 255 );
      m_orderIconStatus = OrderIconStatus.NONE;
   }

   public boolean showTorviTec( Record record )
   {
      // Requires the feature flag, a non-null record that supports recurring investments, and an
      // eligible current account. A null record gives false.
      return AllowedFeatures.isRecurringInvestments()
            && record != null
            && record.supportsRecurringInvestments()
            && TorviTecManager.getInstance().isCurrentAccountEligible();
   }

   @Override
   public void updateFromRecord( Record record )
   {
      // A non-blank directed exchange shows the panel with the exchange name, suffixed by
      // BaseUIUtil according to the provider flag. A blank one sets the panel to GONE so it takes
      // no space.
      if( CommonUtils2.isNotBlank( record.getDirectedExchange() ) )
      {
         m_directedExchangePanel.setVisibility( View.VISIBLE );
         m_directedExchangeText.setText( AndroidResources.getFormattedString(
               R.string.THIS_IS_A_DIRECT_ROUTED_ORDER, BaseUIUtil.appendSuffix( record.getDirectedExchange(), record.isProviderFlagged() )
         ) );
      }
      else
      {
         m_directedExchangePanel.setVisibility( View.GONE );
      }
   }

   /**
    * Compares the new status with the recorded one, so repeating a status does not restart its
    * animation. The new status is recorded at the end in every case.
    */
   public void updateOrderStatusIcon( OrderIconStatus newIconStatus )
   {
      //special case: reset animation when leaving cancelled, failed or none status for loading/submitted/filled
      if( ( m_orderIconStatus == OrderIconStatus.CANCELLED || m_orderIconStatus == OrderIconStatus.FAILED
            || m_orderIconStatus == OrderIconStatus.NONE ) && ( newIconStatus == OrderIconStatus.LOADING
            || newIconStatus == OrderIconStatus.SUBMITTED
            || newIconStatus == OrderIconStatus.FILLED ) )
      {
         // CANCELLED, FAILED and NONE set image alpha to 0 on status images, and in this class
         // only resetAnimation sets it back to 255. Without this call, a later loading, submitted
         // or filled animation would play on invisible drawables. E.g. CANCELLED then SUBMITTED:
         // the reset restores image alpha 255, then the submitted animation starts. FAILED then
         // FAILED does not reset.
         resetAnimation();
      }

      // set failed icon
      BaseUIUtil.setVisible( m_orderStatusFailedImage, newIconStatus == OrderIconStatus.FAILED );

      // set Animation
      switch( newIconStatus )
      {
         case LOADING:
            // Skipped when already loading, so the running loading animation is not restarted.
            if( m_orderIconStatus != OrderIconStatus.LOADING )
            {
               tryCancelCurrentOrderIconAnimation();
               // A new animator is inflated each time; the loading image is its only target.
               m_orderIconAnimator = (AnimatorSet) AnimatorInflater.loadAnimator( getContext(), R.animator.post_trade_order_status_loading_anim );
               m_orderIconAnimator.setTarget( m_orderStatusLoadingImage );
               m_orderIconAnimator.start();
            }
            break;
         case FAILED:
            //when order failed force set alpha 0 for all states
            m_orderStatusLoadingImage.setImageAlpha( 0 );
            m_orderStatusSubmittedImage.setImageAlpha( 0 );
            m_orderStatusCircleBorderImage.setImageAlpha( 0 );
            m_orderStatusFilledImage.setImageAlpha( 0 );
            m_orderStatusCancelledImage.setImageAlpha( 0 );
            break;
         case NONE:
            //when show nothing need set alpha to seem we show nothing. --because initially Alpha for Loading set to 1.
            m_orderStatusLoadingImage.setImageAlpha( 0 );
            m_orderStatusSubmittedImage.setImageAlpha( 0 );
            m_orderStatusCircleBorderImage.setImageAlpha( 0 );
            m_orderStatusFilledImage.setImageAlpha( 0 );
            m_orderStatusCancelledImage.setImageAlpha( 0 );
            break;
         case SUBMITTED:
            if( m_orderIconStatus != OrderIconStatus.SUBMITTED )
            {
               tryCancelCurrentOrderIconAnimation();
               // Targets are bound by child index. The resource must hold a first animation for
               // the loading image and a second set of three animations: circle, check mark,
               // loading image. Reordering the resource's children would send them to the wrong
               // views.
               m_orderIconAnimator = (AnimatorSet) AnimatorInflater.loadAnimator( getContext(), R.animator.post_trade_order_status_submitted_anim );

               //Loading
               m_orderIconAnimator.getChildAnimations().get( 0 ).setTarget( m_orderStatusLoadingImage );

               //animation Circle+Checkmark
               AnimatorSet checkCircleSet = (AnimatorSet) m_orderIconAnimator.getChildAnimations().get( 1 );
               checkCircleSet.getChildAnimations().get( 0 ).setTarget( m_orderStatusCircleBorderImage ); //Circle
               checkCircleSet.getChildAnimations().get( 1 ).setTarget( m_orderStatusSubmittedImage ); //Checkmark
               checkCircleSet.getChildAnimations().get( 2 ).setTarget( m_orderStatusLoadingImage );

               m_orderIconAnimator.start();
            }
            break;
         case FILLED:
            if( m_orderIconStatus != OrderIconStatus.FILLED )
            {
               tryCancelCurrentOrderIconAnimation();
               m_orderStatusLoadingImage.setRotation( 0 ); // before play filled animation need reset rotate for Loading View
               m_orderIconAnimator = (AnimatorSet) AnimatorInflater.loadAnimator( getContext(), R.animator.post_trade_order_status_filled_anim );

               //Loading Appear + Disappear
               AnimatorSet loadingAppearDisappear = (AnimatorSet) m_orderIconAnimator.getChildAnimations().get( 0 );
               loadingAppearDisappear.getChildAnimations().get( 0 ).setTarget( m_orderStatusLoadingImage ); //Appear
               loadingAppearDisappear.getChildAnimations().get( 1 ).setTarget( m_orderStatusLoadingImage ); //Disappear
               loadingAppearDisappear.getChildAnimations().get( 2 ).setTarget( m_orderStatusCircleBorderImage ); //Circle

               //CheckMark + Filled
               AnimatorSet checkFilled = (AnimatorSet) m_orderIconAnimator.getChildAnimations().get( 1 );
               checkFilled.getChildAnimations().get( 0 ).setTarget( m_orderStatusLoadingImage );
               checkFilled.getChildAnimations().get( 1 ).setTarget( m_orderStatusSubmittedImage ); //CheckMark
               checkFilled.getChildAnimations().get( 2 ).setTarget( m_orderStatusFilledImage ); //Filled

               m_orderIconAnimator.start();
            }
            break;
         case CANCELLED:
            if( m_orderIconStatus != OrderIconStatus.CANCELLED )
            {
               tryCancelCurrentOrderIconAnimation();
               //hide previous views
               m_orderStatusLoadingImage.setImageAlpha( 0 );
               m_orderStatusSubmittedImage.setImageAlpha( 0 );
               m_orderStatusCircleBorderImage.setImageAlpha( 0 );
               m_orderStatusFilledImage.setImageAlpha( 0 );

               m_orderIconAnimator = (AnimatorSet) AnimatorInflater.loadAnimator( getContext(), R.animator.post_trade_order_status_cancelled_anim );

               // X
               m_orderIconAnimator.getChildAnimations().get( 0 ).setTarget( m_orderStatusCancelledImage );

               m_orderIconAnimator.start();
            }
            break;
      }
      // save current status
      m_orderIconStatus = newIconStatus;
   }


   /**
    * Kept only as saved state in this class; it starts as SUBSCRIBED and is restored with the icon
    * status.
    */
   public enum OrderStatusRequest
   {
      SUBSCRIBED,
      SUCCEEDED,
      FAILED
   }

   public enum OrderIconStatus
   {
      NONE, // nothing set
      LOADING, // Loading + rotate
      SUBMITTED, // Submitted with check mark
      FILLED, // Filled with check mark
      CANCELLED, // Cancelled with X mark
      FAILED // Failed with ! mark
   }
}
