/*
 * Controls the trade-button strip of a contract screen: primary and secondary buttons, empty and
 * info labels, a reasons button and a permission banner, all looked up by id in the host's panel
 * view. The constructor finds the views, re-adds them in display order, then sets their
 * visibility. updatePanel picks a state from the host's availability, the record's trading
 * permission and SSO availability. It then records whether any of the tracked views is visible.
 * Clicks go back to the host, except the special ids, which open the enable-trade flow, and the
 * reasons button, which opens a dialog. Subclasses supply the logger name, the empty state and the
 * reasons dialog.
 */
package atws.activity.contractdetails;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.alerts.SsoAuthenticator;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.resources.AndroidResources;
import app.text.Logger;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PortfolioUtils;

import control.Record;

import portfolio.PositionUtils;

import utils.AppConfig;
import utils.FeaturesHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages the panel with the trade buttons and labels.
 * <p/>
 * All logical checks to show/hide are in this class and some checks are delegated to the host.
 */
public abstract class ContractButtonsPanel<T extends ContractButtonsPanel.ButtonsPanelHost, B extends TextView> {

   /**
    * Process-wide flag shared by all panels. While it is set and AppConfig is enabled, updatePanel
    * keeps the buttons shown even if the record's permission isn't enabled.
    */
   public static final AtomicBoolean sUpdating = new AtomicBoolean();
   public final T host;
   public ViewGroup container;
   public B primaryButton; // first button in the panel
   public B secondaryButton; // second button in the panel
   public TextView emptyLabel; // label shown when trading is unavailable and no reasons are known
   public TextView infoLabel; // label shown if the trading permission is missing
   public View reasonsButton; //button to open reasons bottom sheet
   public final Logger logger;

   /**
    * Clicks on views with these ids open the enable-trade flow instead of reaching the host.
    */
   public static final List<Integer> SPECIAL_BUTTON_IDS = Arrays.asList( ViewIds.INFO_LABEL, ViewIds.BANNER, ViewIds.CLOSE_BANNER_BUTTON );
   public View bannerView; // banner shown while the trading permission is pending
   /**
    * Recomputed at the end of each updatePanel. It is true when none of the views from
    * getButtonViews is visible.
    */
   public boolean allHidden;


   /**
    * Throws IllegalArgumentException if the host has no panel view. The order matters:
    * rebuildButtons removes all children, so the views must be found first to be re-added, and
    * updatePanel needs those fields set.
    */
   public ContractButtonsPanel( T aHost ) {
      host = aHost;
      logger = new utils.Logger( getLoggerName() + "@" + hashCode() );

      View buttonsPanelContainer = aHost.getPanelView();
      if (buttonsPanelContainer == null) {
         getLogger().err( ".constructor buttonsPanelContainer is null. Initialization stopped" );
         throw new IllegalArgumentException();
      } else {
         container = (ViewGroup) buttonsPanelContainer;
      }

      initViews();
      rebuildButtons();
      updatePanel();
   }

   public abstract String getLoggerName();

   /**
    * Children are re-added in display order: reasons button, the two trade buttons (secondary
    * first when the sell/buy setting is on), then the empty label, info label and banner. Views
    * that weren't found are skipped.
    */
   public void addButtonsToPanel() {
      boolean sellFirst = TwsPersistentSettings.instance.isTradeButtonSellBuy();
      addIfPresent( reasonsButton );
      if (sellFirst) {
         addIfPresent( secondaryButton );
         addIfPresent( primaryButton );
      } else {
         addIfPresent( primaryButton );
         addIfPresent( secondaryButton );
      }
      addIfPresent( emptyLabel );
      addIfPresent( infoLabel );
      addIfPresent( bannerView );
      if (host.record().isEventContract()) {
         PortfolioUtils.setTextWithIcon( primaryButton, StringIds.PRIMARY_ACTION );
         PortfolioUtils.setTextWithIcon( secondaryButton, StringIds.SECONDARY_ACTION );
      }
   }

   public final void addIfPresent( View view ) {
      if (view != null) {
         container.addView( view );
      }
   }

   /**
    * The empty label isn't in this list, so a visible empty label alone still leaves allHidden
    * true.
    */
   public List<View> getButtonViews() {
      List<View> views = new ArrayList<>();
      views.add( primaryButton );
      views.add( secondaryButton );
      views.add( infoLabel );
      views.add( bannerView );
      views.add( reasonsButton );
      return views;
   }

   public boolean hasVisibleButtons() {
      return !allHidden;
   }

   public abstract void showEmptyState();

   public View getContainer() {
      return container;
   }

   public void hideButtons() {
      primaryButton.setVisibility( View.GONE );
      secondaryButton.setVisibility( View.GONE );
   }

   /**
    * The info label and reasons button are dereferenced without a check, so the layout must
    * contain both. The close-banner button is optional.
    */
   public void findButtonViews() {
      emptyLabel = (TextView) container.findViewById( ViewIds.EMPTY_LABEL );
      infoLabel = (TextView) container.findViewById( ViewIds.INFO_LABEL );
      infoLabel.setOnClickListener( buttonClickListener );
      reasonsButton = container.findViewById( ViewIds.REASONS_BUTTON );
      reasonsButton.setOnClickListener( reasonsClickListener );
      bannerView = container.findViewById( ViewIds.BANNER );
      View closeBannerButton = container.findViewById( ViewIds.CLOSE_BANNER_BUTTON );
      if (closeBannerButton != null) {
         closeBannerButton.setOnClickListener( buttonClickListener );
      }
   }

   public final View.OnClickListener buttonClickListener = new View.OnClickListener() {
      public void onClick( View v ) {
         int buttonId = v.getId();
         // Banner, info label and close-banner clicks all open the enable-trade flow for the
         // host's record.
         if (getSpecialButtonIds().contains( buttonId )) {
            EnableTradeSso.openEnableTrade( host.record(), host.getActivity() );
         } else {
            host.onButtonClicked( buttonId );
         }

         // Asks for a new layout after every click, whichever branch ran.
         container.requestLayout();

      }
   };

   public final View.OnClickListener reasonsClickListener = new View.OnClickListener() {
      public void onClick( View v ) {
         // The dialog text comes from the record's supported time zones, the same array that
         // decides in updatePanel whether this button is shown.
         CharSequence text = EnableTradeSso.toHtmlText( host.record().getSupportedTimeZones() );
         BaseTradingRestrictedBottomSheetDialog dialog = createReasonsDialog( text );
         dialog.show( host.getActivity().getSupportFragmentManager(), "TRADING_INELIGIBILITY_REASONS_TAG" );
      }
   };

   public abstract BaseTradingRestrictedBottomSheetDialog createReasonsDialog( CharSequence htmlText );

   public static List getSpecialButtonIds() {
      return SPECIAL_BUTTON_IDS;
   }

   public void initViews() {
      primaryButton = (B) container.findViewById( ViewIds.PRIMARY_BUTTON );
      secondaryButton = (B) container.findViewById( ViewIds.SECONDARY_BUTTON );
      findButtonViews();
   }

   public Logger getLogger() {
      return logger;
   }

   // recreate buttons according to TwsPersistentSettings.instance.isTradeButtonSellBuy()
   public void rebuildButtons() {
      container.removeAllViews();
      addButtonsToPanel();
   }

   // Update buttons visibility according to the host's isAvailable() state
   public void updatePanel() {
      if (host.isAvailable()) {
         primaryButton.setVisibility( View.VISIBLE );
         primaryButton.setOnClickListener( buttonClickListener );
         secondaryButton.setVisibility( View.VISIBLE );
         secondaryButton.setOnClickListener( buttonClickListener );
         emptyLabel.setVisibility( View.GONE );
         reasonsButton.setVisibility( View.GONE );

         Record record = host.record();
         // Buttons stay visible when the shared updating flag and AppConfig are both on, or when
         // the record's permission is enabled. Otherwise they are hidden and the chain below picks
         // at most one hint. It shows no hint without SSO, the info label for permission none, and
         // the banner for pending when isTradingAllowed. Any other value shows nothing and logs
         // the position limit.
         if ((sUpdating.get() && AppConfig.getInstance().isEnabled()) || EnableTradeSso.isPermissionEnabled( record )) {
            BaseUIUtil.setVisible( bannerView, false );
            infoLabel.setVisibility( View.GONE );
         } else {
            hideButtons();

            if (!SsoAuthenticator.isSsoAvailable()) {
               BaseUIUtil.setVisible( bannerView, false );
               infoLabel.setVisibility( View.GONE );
            } else if (EnableTradeSso.isPermissionNone( record )) {
               BaseUIUtil.setVisible( bannerView, false );
               infoLabel.setVisibility( View.VISIBLE );
            } else if (isTradingAllowed() && EnableTradeSso.isPermissionPending( record )) {
               infoLabel.setVisibility( View.GONE );
               BaseUIUtil.setVisible( bannerView, true );
            } else {
               infoLabel.setVisibility( View.GONE );
               BaseUIUtil.setVisible( bannerView, false );
               getLogger().err( ".showPanelUpdate Invalid hasTradingPermission value = " + record.getPositionLimit() );
            }
         }

         if (record.isEventContract()) {
            // For event contracts the identifier is parsed as a lot size. If it is non-zero, both
            // buttons get the action texts and the secondary copies the primary's visibility. If
            // it is zero, for example "0", the primary shows the forecast-trade text and the
            // secondary is hidden.
            double lotSize = BaseUIUtil.parseDoubleSafe( record.getIdentifier() ).doubleValue();
            if (lotSize != 0.0) {
               PortfolioUtils.setTextWithIcon( primaryButton, StringIds.PRIMARY_ACTION );
               secondaryButton.setVisibility( primaryButton.getVisibility() );
               PortfolioUtils.setTextWithIcon( secondaryButton, StringIds.SECONDARY_ACTION );
            } else {
               PortfolioUtils.setIconText( primaryButton, AndroidResources.getFormattedString( StringIds.FORECAST_TRADE, FeaturesHelper.ForecastTraderText.getForecastTraderText() ) );
               secondaryButton.setVisibility( View.GONE );
            }
         }
      } else {
         primaryButton.setVisibility( View.GONE );
         secondaryButton.setVisibility( View.GONE );
         infoLabel.setVisibility( View.GONE );
         BaseUIUtil.setVisible( bannerView, false );
         showEmptyState();

         // While unavailable, the reasons button is shown when the record has supported time
         // zones. Otherwise the empty label is shown, so exactly one of the two is visible.
         String[] timeZones = host.record().getSupportedTimeZones();
         BaseUIUtil.setVisible( reasonsButton, timeZones != null );
         BaseUIUtil.setVisible( emptyLabel, timeZones == null );
      }

      // The search stops at the first visible view from getButtonViews. Null entries count as
      // hidden.
      allHidden = true;
      for (View view : getButtonViews()) {
         if (view != null && view.getVisibility() == View.VISIBLE) {
            allHidden = false;
            break;
         }
      }

      container.requestLayout();
   }

   /**
    * Hook for subclasses. When it returns false, a pending permission no longer shows the banner
    * and falls through to the logging branch.
    */
   public boolean isTradingAllowed() {
      return true;
   }

   /**
    * Acts only when the permission is enabled, and then only if supported time zones exist. With a
    * non-zero position, a negative value shows only the primary button, for example a short of -5.
    * A positive value shows only the secondary button, and a zero position hides both.
    */
   public void updatePortfolioButtons() {
      Record record = host.record();
      if (EnableTradeSso.isPermissionEnabled( record )) {
         if (record.getSupportedTimeZones() != null) {
            reasonsButton.setVisibility( View.VISIBLE );
            if (PositionUtils.hasNonZero( record )) {
               boolean isClosePositionSell = PositionUtils.hasNegativeValue( record );
               BaseUIUtil.setVisible( primaryButton, isClosePositionSell );
               BaseUIUtil.setVisible( secondaryButton, !isClosePositionSell );
            } else {
               BaseUIUtil.setVisible( primaryButton, false );
               BaseUIUtil.setVisible( secondaryButton, false );
            }
         } else {
            reasonsButton.setVisibility( View.GONE );
         }
      }
   }

   /**
    * Supplies the record, its availability, the panel view and the activity for dialogs, and
    * receives the clicks on non-special buttons.
    */
   public interface ButtonsPanelHost {
      void onButtonClicked( int buttonId );

      Record record();

      boolean isAvailable();

      FragmentActivity getActivity();

      default boolean isBusy() {
         return false;
      }

      default Record getSecondaryRecord() {
         return null;
      }

      View getPanelView();
   }
}
