/*
 * Defines the tabs of the portfolio screen: whether the platform allows each one, which fragment
 * and arguments it opens with, its titles and, for the positions tab, its settings menu items.
 * User order and visibility come from stored pairs of page symbol and enabled flag, which
 * userOrderedPages merges with the full constant list. userOrderedSystemEnabledPages then keeps
 * the pages that are both allowed and switched on, and pageEnabled and userEnabled test membership
 * in that stream. Each settings switch on the positions tab flips a persisted setting, sends a
 * capability flag, or both, then asks the PortfolioPageActions target to refresh, resubscribing
 * totals when told to.
 */
package atws.activity.portfolio;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import atws.activity.base.BaseActivity;
import atws.activity.base.SharedBaseFragment;
import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.exercise.OptionExerciseListFragment;
import atws.activity.partitions.PartitionedPortfolioFragment;
import atws.activity.melneno.restapiwebapp.balances.BalancesWebAppFragment;
import atws.activity.melneno.restapiwebapp.lens.fin.SolvaLixContainerFragment;
import atws.activity.melneno.restapiwebapp.lens.fin.SolvaLixWebAppFragment;
import atws.activity.melneno.restapiwebapp.lens.impact.ImpLensContainerFragment;
import atws.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppFragment;
import atws.app.R;
import atws.impact.portfolio.ImpactPartitionedPortfolioFragment;
import atws.impact.portfolio.ImpactPortfolioFragment;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.configmenu.PageConfigContext.PageConfigType;
import atws.shared.app.BaseClient;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.table.Layout2;
import atws.shared.uar.UserAccessRight;
import atws.shared.util.BaseUIUtil;

import account.AllocationAccount;

import app.alerts.SsoAuthenticator;
import app.currency.AvailableCurrenciesDataManager;
import app.portfolio.rows.PortfolioRowBinder;
import app.resources.AndroidResources;
import app.settings2.CapabilityConfigRequest;
import app.ui.AppUiUtil;
import app.uar.UarDataManager;
import app.navigation.AppPlatformHolder;

import control.AllowedFeatures;
import control.AppType;
import control.Control;

import app.requests.CapabilitiesRequest;
import app.requests.ClientFlags;

import portfolio.TradeLaunchpadManager;

import ssoserver.SsoAction;


import uportfolio.UPortfolioType;

import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum PortfolioPages {
  /**
   * Always allowed, and the user can neither hide nor move it; it is the only constant that adds
   * settings items.
   */
  POSITIONS( PortfolioPageNames.POSITIONS ) {
    @Override public String contentDescription() {
      return AndroidResources.getString( R.string.PORTFOLIO );
    }

    @Override public boolean visibilityCanBeChanged() {
      return false;
    }

    @Override public boolean positionCanBeChanged() {
      return false;
    }

    @Override public boolean systemEnabled() {
      return true;
    }

    // Two checks pick the fragment, app type and the partition feature: ATWS with partitioning
    // gives PartitionedPortfolioFragment, while any other app type without partitioning gives
    // ImpactPortfolioFragment.
    @Override public SharedBaseFragment<?> createFragmentInstance() {
      final AppType appType = AppType.currentApp();
      final boolean partitionPortfolio = Control.getInstance().getAllowedFeatures().isPartitionPortfolio();
      if( appType == AppType.ATWS ) {
        return partitionPortfolio ? new PartitionedPortfolioFragment() : new PortfolioFragment();
      } else {
        return partitionPortfolio ? new ImpactPartitionedPortfolioFragment() : new ImpactPortfolioFragment();
      }
    }

    @Override public String title() {
      return AndroidResources.getString( AllowedFeatures.isImpact() ? R.string.PERFORMANCE : R.string.POSITIONS );
    }

    @Override public Bundle fragmentArguments() {
      return null;
    }

    // Starts from the base list and adds items only when the target is a PortfolioPageActions,
    // otherwise the list stays empty. The order is analyst button, manage columns, privacy items,
    // separator, optional virtual portfolio switch, combo legs, cash, zero positions, base
    // currency, and a closing separator.
    @Override public List<PageConfigContext<?>> configItemsList( final BaseActivity activity, PortfolioPageConfigTarget target ) {
      List<PageConfigContext<?>> result = super.configItemsList( activity, target );
      if( target instanceof PortfolioPageActions ) {
        final PortfolioPageActions actions = (PortfolioPageActions)target;
        result.add( new PageConfigContext<>( R.layout.portfolio_analyst_config_item, ( view, host ) -> {
          // Computed each time the item view is bound and needs both SSO and the analyst right;
          // when false the button is hidden, yet the listener still shows a toast.
          final boolean enabled = SsoAuthenticator.isSsoAvailable() && UarDataManager.INSTANCE.hasRight( UserAccessRight.PORTFOLIOANALYST );
          View.OnClickListener l = v -> {
            if( enabled ) {
              SsoAuthenticator.launchSsoDefault( view.getContext(), SsoAction.PORTFOLIO_ANALYST );
            } else {
              Toast.makeText( view.getContext(), AndroidResources.getFormattedString( R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT, AndroidResources.getString(
                  R.string.PORTFOLIO_ANALYST ) ), Toast.LENGTH_LONG ).show();
            }
            // The dialog closes in both branches, whether SSO was launched or the toast was shown.
            host.dismissPageConfigurationDialog();
          };
          View portfolioAnalystButton = view.findViewById( R.id.portfolioAnalystButton );
          portfolioAnalystButton.setOnClickListener( l );
          BaseUIUtil.setVisible( portfolioAnalystButton, enabled );
        }, "PortfolioAnalyst" ) );
        result.add( new PageConfigContext<>( AndroidResources.getString( R.string.MANAGE_COLUMNS ), PageConfigType.ACTION, () -> {
          actions.openColumnsChooser( activity );
        }, null, "EditColumns", R.drawable.ic_manage_columns ) );
        AppUiUtil.addPrivacyConfig( activity, result );
        PageConfigContext<?> separator = new PageConfigContext<>( PageConfigType.SEPARATOR );
        separator.setKeepOpen( true );
        separator.setSelected( true );
        result.add( separator );

        // Offered only for a non-null supervised account, and the label depends on whether this is
        // a CN build.
        AllocationAccount account = Control.getInstance().getAccount();
        if( account != null && account.isSupervised() ) {
          int name = AllowedFeatures.isCnBuild() ? R.string.VIRTUAL_PORTFOLIO : R.string.VIRTUAL_FX_PORTFOLIO;
          result.add( new PageConfigContext<Boolean>( AndroidResources.getString( name ), PageConfigType.SWITCH, actions::toggleFxPortfolio, TwsPersistentSettings.instance.isFxPortfolio(), "EnableFxPortfolio" ) );
        }

        setupComboPositionsConfigItem( result, actions, activity );
        setupCashRowsConfigItem( result, actions );
        setupShowZeroPositionConfigItem( result, actions );
        setupShowPositionValuesInBaseCurrency( result, actions, activity );
        PageConfigContext<?> closingSeparator = new PageConfigContext<>( PageConfigType.SEPARATOR );
        closingSeparator.setKeepOpen( true );
        closingSeparator.setSelected( true );
        result.add( closingSeparator );
      }
      return result;
    }

    // Added only while the session controller reports a pending request and stored user settings
    // exist; with no settings it logs an error and adds nothing. The toggle resubscribes through
    // refreshData(true).
    private void setupCashRowsConfigItem( List<PageConfigContext<?>> result, final PortfolioPageActions actions ) {
      if( AppPlatformHolder.getSessionController().hasPendingRequest() ) {
        AppSettings settings = UserPersistentStorage.getInstance();
        if( settings != null ) {
          Runnable configAction = () -> {
            settings.setDisplayCashRows( !settings.isDisplayCashRows() );
            actions.refreshData( true );
          };
          result.add( new PageConfigContext<Boolean>( AndroidResources.getString( R.string.CASH_BALANCES ), PageConfigType.SWITCH, configAction, settings.isDisplayCashRows(), "DisplayCashRows" ) );
        } else {
          CommonUtils2.logErrorMessage( "UserPersistentStorage is null even though paid user is logged in, cannot create 'Show Cash Balance' config item." );
        }
      }
    }

    // Shown only when the row binder reports its column enabled. The action flips the stored
    // setting, sends flag "c" with the new value, then refreshes without resubscribing; the
    // request's onCompleted is empty, so the refresh does not wait for the reply.
    private void setupComboPositionsConfigItem( List<PageConfigContext<?>> list, final PortfolioPageActions target, final Activity activity ) {
      if( PortfolioRowBinder.isColumnEnabled() ) {
        Runnable configAction = () -> {
          TwsPersistentSettings.instance.setComboPositionsEnabled( !TwsPersistentSettings.instance.isComboPositionsEnabled() );

          ClientFlags flags = new ClientFlags();
          // Read after the toggle above, so the flag carries the new value.
          flags.putBoolean( "c", TwsPersistentSettings.instance.isComboPositionsEnabled() );
          CapabilitiesRequest.send( flags, new CapabilityConfigRequest( flags, "setupComboPosEnable" ) {
            @Override public Activity currentActivity() {
              return activity;
            }

            @Override public void onCompleted() {}
          } );

          target.refreshData( false );
        };
        list.add( new PageConfigContext<Boolean>( AndroidResources.getString( R.string.GROUP_COMBO_LEGS ), PageConfigType.SWITCH, configAction, TwsPersistentSettings.instance.isComboPositionsEnabled(), "DisplayComboPositions" ) );
      }
    }

    // Offered only when the feature is allowed. The action leaves the local setting untouched: it
    // sends "ipv" as "b" when the opposite of the current value is true, or "c" otherwise, and the
    // refresh runs only in onCompleted.
    private void setupShowPositionValuesInBaseCurrency( List<PageConfigContext<?>> list, final PortfolioPageActions target, final Activity activity ) {
      TwsPersistentSettings settings = TwsPersistentSettings.instance;

      if( Control.getInstance().getAllowedFeatures().isShowPositionValuesBaseCurrency() ) {
        Runnable configAction = () -> {
          final boolean flagValue = !TwsPersistentSettings.instance.isShowPositionValueInBaseCurrency();

          ClientFlags flags = new ClientFlags();
          flags.put( "ipv", flagValue ? "b" : "c" );
          CapabilitiesRequest.send( flags, new CapabilityConfigRequest( flags, "setupShowPositionValuesInBaseCurrency" ) {
            @Override public Activity currentActivity() {
              return activity;
            }

            // Refreshes with resubscription, then clears the pending-refresh flag before applying
            // the pending refresh.
            @Override public void onCompleted() {
              target.refreshData( true );
              Control.getInstance().setPendingRefresh( false );
              Control.getInstance().applyPendingRefresh();
            }
          } );
        };

        Runnable infoAction = () -> BaseUIUtil.createSimpleDialog( activity, R.string.SHOW_POSITION_VALUE_IN_BASE_CURRENCY_INFO_, null ).show();

        PageConfigContext<Boolean> item;
        AvailableCurrenciesDataManager instance = AvailableCurrenciesDataManager.INSTANCE;
        // When a base currency is known the label names it, such as "USD"; otherwise a generic
        // label is used. Both variants share the same action, state, id and info action.
        if( instance.hasBaseCurrency() ) {
          item = new PageConfigContext<>( AndroidResources.getFormattedString( R.string.DISPLAY_POSITIONS_IN_CURRENCY, instance.getBaseCurrency() ), PageConfigType.SWITCH, configAction, settings.isShowPositionValueInBaseCurrency(), "ShowPositionValuesInBaseCurrency", infoAction );
        } else {
          item = new PageConfigContext<>( AndroidResources.getString( R.string.DISPLAY_POSITIONS_IN_BASE_CURRENCY ), PageConfigType.SWITCH, configAction,
              settings.isShowPositionValueInBaseCurrency(), "ShowPositionValuesInBaseCurrency",
              infoAction );
        }
        list.add( item );
      }
    }

    // Added without any condition; the toggle flips the stored value and resubscribes.
    private void setupShowZeroPositionConfigItem( List<PageConfigContext<?>> list, final PortfolioPageActions target ) {
      Runnable configAction = () -> {
        TwsPersistentSettings.instance.setPortfolioShowZeroPositions( !TwsPersistentSettings.instance.isPortfolioShowZeroPositions() );
        target.refreshData( true );
      };

      list.add( new PageConfigContext<Boolean>( AndroidResources.getString( R.string.ZERO_POSITIONS ), PageConfigType.SWITCH, configAction, TwsPersistentSettings.instance.isPortfolioShowZeroPositions(), "ShowZeroPositions" ) );
    }
  },

  /**
   * Allowed, and listed in manage tabs, only when option exercise is allowed; the user cannot hide
   * it.
   */
  OPTIONS( PortfolioPageNames.OPTIONS ) {
    @Override public String contentDescription() {
      return AndroidResources.getString( R.string.OPTIONS );
    }

    @Override public boolean visibilityCanBeChanged() {
      return false;
    }

    @Override public boolean shouldShowInManageTabs() {
      return Control.getInstance().getAllowedFeatures().isAtwsOptionExerciseAllowed();
    }

    @Override public boolean systemEnabled() {
      return Control.getInstance().getAllowedFeatures().isAtwsOptionExerciseAllowed();
    }

    @Override public SharedBaseFragment<?> createFragmentInstance() {
      return new OptionExerciseListFragment();
    }

    @Override public String title() {
      return AndroidResources.getString( R.string.OPTIONS );
    }

    @Override public Bundle fragmentArguments() {
      return null;
    }
  },

  BALANCES( PortfolioPageNames.BALANCES ) {
    @Override public String contentDescription() {
      return AndroidResources.getString( R.string.BALANCES_TAB_DESCRIPTION );
    }

    @Override public boolean visibilityCanBeChanged() {
      return false;
    }

    // Balances and orders exist only in the ATWS app type.
    @Override public boolean systemEnabled() {
      return AppType.currentApp() == AppType.ATWS;
    }

    @Override public SharedBaseFragment<?> createFragmentInstance() {
      return new BalancesWebAppFragment();
    }

    @Override public String title() {
      return AndroidResources.getString( R.string.BALANCES_TAB_TITLE );
    }

    @Override public Bundle fragmentArguments() {
      return null;
    }

  },

  ORDERS( PortfolioPageNames.ORDERS ) {
    @Override public String contentDescription() {
      return AndroidResources.getString( R.string.ORDERS );
    }

    @Override public boolean visibilityCanBeChanged() {
      return false;
    }

    @Override public boolean systemEnabled() {
      return AppType.currentApp() == AppType.ATWS;
    }

    @Override public SharedBaseFragment<?> createFragmentInstance() {
      return new PortfolioOrdersFragment();
    }

    @Override public String title() {
      return AndroidResources.getString( R.string.ORDERS );
    }

    @Override public Bundle fragmentArguments() {
      return null;
    }
  },

  IMPACT_LENS( PortfolioPageNames.IMPACT_LENS ) {
    @Override public String contentDescription() {
      return AndroidResources.getString( R.string.IMPACT_LENS );
    }

    // Needs the impact dashboard; in an Impact build it also needs the FIN lens web app to be off.
    // Since FIN_LENS is never enabled in Impact, an Impact build that has that web app enables
    // neither lens tab.
    @Override public boolean systemEnabled() {
      AllowedFeatures features = Control.getInstance().getAllowedFeatures();
      return features.isImpactDashboard() && ( !AllowedFeatures.isImpact() || !features.isSolvaLixWebApp() );
    }

    @Override public SharedBaseFragment<?> createFragmentInstance() {
      return AppType.currentApp() == AppType.ATWS
          ? new ImpLensContainerFragment()
          : new ImpLensWebAppFragment<>();
    }

    @Override public String title() {
      return AndroidResources.getString( R.string.IMPACT_LENS );
    }

    // Both lens tabs pass a bundle that turns the account chooser off.
    @Override public Bundle fragmentArguments() {
      Bundle impLensBundle = new Bundle();
      impLensBundle.putBoolean( "atws.account.chooser_enabled", false );
      return impLensBundle;
    }
  },

  FIN_LENS( PortfolioPageNames.FIN_LENS ) {
    @Override public String contentDescription() {
      return AndroidResources.getString( R.string.FIN_LENS );
    }

    @Override public boolean systemEnabled() {
      return AllowedFeatures.isImpact() ? false : Control.getInstance().getAllowedFeatures().isSolvaLixWebApp();
    }

    @Override public SharedBaseFragment<?> createFragmentInstance() {
      return AppType.currentApp() == AppType.ATWS
          ? new SolvaLixContainerFragment()
          : new SolvaLixWebAppFragment();
    }

    @Override public String title() {
      return AndroidResources.getString( R.string.FIN_LENS );
    }

    @Override public Bundle fragmentArguments() {
      Bundle impLensBundle = new Bundle();
      impLensBundle.putBoolean( "atws.account.chooser_enabled", false );
      return impLensBundle;
    }
  };

  /**
   * Count text kept on the constant itself; an enum constant exists once, so a value set through
   * count(String) is seen by every caller. It is null until set.
   */
  private String m_count = null;

  /**
   * Linear scan using equalStrings; returns the first constant whose symbol matches, or null when
   * none does.
   */
  public static PortfolioPages bySymbol( final String symbol ) {
    return Arrays.stream( PortfolioPages.values() )
        .filter( page -> CommonUtils2.equalStrings( page.m_symbol, symbol ) )
        .findFirst()
        .orElse( null );
  }

  /**
   * name must be non-null, as symbol() is called on it.
   */
  public static PortfolioPages byPageName( final PortfolioPageNames name ) {
    return bySymbol( name.symbol() );
  }

  /**
   * Keeps the user's order and pages the user switched off, dropping only those that must not
   * appear in manage tabs.
   */
  public static Stream<Pair<PortfolioPages, Boolean>> itemsForManageTabs() {
    return userOrderedPages().filter( item -> item.first.shouldShowInManageTabs() );
  }

  public static boolean pageEnabled( PortfolioPages page ) {
    return userOrderedSystemEnabledPages().anyMatch( p -> p == page );
  }

  /**
   * True only in the IMPACT app type when either the dashboard or the FIN lens web app is allowed.
   */
  public static boolean showPortfolioWidget() {
    AllowedFeatures features = Control.getInstance().getAllowedFeatures();
    return ( AppType.currentApp() == AppType.IMPACT ) && ( features.isImpactDashboard() || features.isSolvaLixWebApp() );
  }

  public static Stream<PortfolioPages> systemEnabledPages() {
    return Arrays.stream( values() ).filter( PortfolioPages::systemEnabled );
  }

  /**
   * With no settings, or no stored pairs, returns every constant in declaration order, all
   * enabled. Otherwise stored pairs become constants, and symbols with no constant are dropped.
   */
  public static Stream<Pair<PortfolioPages, Boolean>> userOrderedPages() {
    AppSettings settings = UserPersistentStorage.peekInstance();
    if( settings == null || !settings.getPairStream().findAny().isPresent() ) {
      return Arrays.stream( values() ).map( page -> new Pair<>( page, true ) );
    }

    // stored user pages in user order selected
    final List<Pair<PortfolioPages, Boolean>> storedUserPages = settings.getPairStream()
        .map( page -> new Pair<>( bySymbol( page.first ), page.second ) )
        .filter( page -> page.first != null ).collect( Collectors.toList() );

    // pages missing from the stored order
    final List<PortfolioPages> storedUserPageList = storedUserPages.stream().map( p -> p.first ).collect( Collectors.toList() );
    // Example: stored [ORDERS off, POSITIONS on] gives ORDERS off, then OPTIONS, BALANCES,
    // IMPACT_LENS, FIN_LENS (all on), then POSITIONS. If no stored symbol matched, the index is 0
    // and every constant is added.
    final List<Pair<PortfolioPages, Boolean>> pagesToAdd = Arrays.stream( values() )
        .filter( p -> !storedUserPageList.contains( p ) )
        .map( p -> new Pair<>( p, true ) ).collect( Collectors.toList() );
    if( !pagesToAdd.isEmpty() ) {
      // missing pages are inserted right after the first stored page, if any
      storedUserPages.addAll( Math.min( 1, storedUserPages.size() ), pagesToAdd );
    }

    return storedUserPages.stream();
  }

  /**
   * A page passes only if the platform allows it and the user's flag is on, kept in user order.
   */
  public static Stream<PortfolioPages> userOrderedSystemEnabledPages() {
    return userOrderedPages()
        .filter( page -> page.first.systemEnabled() )
        .filter( page -> page.second )
        .map( page -> page.first );
  }

  private final String m_symbol;

  /**
   * Only the symbol is kept; bySymbol and the stored order compare by it.
   */
  PortfolioPages( PortfolioPageNames portfolioPageNames ) {
    m_symbol = portfolioPageNames.symbol();
  }

  public abstract String contentDescription();

  /**
   * Config menu items of the page.
   * The default implementation returns list without any config items
   */
  @SuppressWarnings( "rawtypes" )
  public List<PageConfigContext<?>> configItemsList( BaseActivity activity, PortfolioPageConfigTarget target ) {
    // A fresh mutable list on every call, since POSITIONS appends to the result.
    return new ArrayList<PageConfigContext<?>>();
  }

  public abstract SharedBaseFragment<?> createFragmentInstance();

  public String count() {
    return m_count;
  }

  public void count( String count ) {
    m_count = count;
  }

  public abstract Bundle fragmentArguments();

  /**
   * Every constant here keeps the default null descriptor, so this returns false; an override
   * would show the badge until markNewBadgeAsShown records it.
   */
  public final boolean hasNewBadge() {
    return newIntroDescriptor() != null && !BaseClient.instance().getIntroState().isIntroShown( newIntroDescriptor() );
  }

  /**
   * Taken from the constant's identity hash code, which need not match between process runs.
   */
  public long itemId() {
    return hashCode();
  }

  /**
   * If the page is tied to new badge—return the new badge descriptor, otherwise—null.
   */
  public String newIntroDescriptor() {
    return null;
  }

  public final void markNewBadgeAsShown() {
    if( newIntroDescriptor() != null ) {
      BaseClient.instance().getIntroState().markIntroShown( newIntroDescriptor() );
    }
  }

  public boolean positionCanBeChanged() {
    return true;
  }

  /**
   * Defaults to the platform check; OPTIONS overrides it with the same feature test.
   */
  public boolean shouldShowInManageTabs() {
    return systemEnabled();
  }

  public abstract boolean systemEnabled();

  public String symbol() {
    return m_symbol;
  }

  public abstract String title();

  public boolean visibilityCanBeChanged() {
    return true;
  }

  /**
   * Reads stored settings on every call; true only when the page is both allowed and switched on.
   */
  public boolean userEnabled() {
    return userOrderedSystemEnabledPages().anyMatch( p -> p == this );
  }

  public interface PortfolioPageConfigTarget {}

  public interface PortfolioPageActions extends PortfolioPageConfigTarget {

    Layout2 columnsModel();

    void updateView();

    /**
     * Totals are resubscribed first only when asked; updateView always runs.
     */
    default void refreshData( boolean needResubscribe ) {
      if( needResubscribe ) {
        PortfolioTotalsManager.INSTANCE.resubscribeDataIfNeeded();
      }

      updateView();
    }

    /**
     * Order: flip the stored setting, resubscribe totals, apply the client's portfolio type, then
     * resubscribe the trade launchpad.
     */
    default void toggleFxPortfolio() {
      TwsPersistentSettings.instance.setFxPortfolio( !TwsPersistentSettings.instance.isFxPortfolio() );

      PortfolioTotalsManager.INSTANCE.resubscribeDataIfNeeded();
      setPortfolioType( BaseClient.getPortfolioType() );
      TradeLaunchpadManager.getInstance().resubscribeIfNeeded();
    }

    void setPortfolioType( UPortfolioType type );

    /**
     * Opens the chooser for a result, passing this target's current columns model.
     */
    default void openColumnsChooser( Activity activity ) {
      WebAppColumnsChooserActivity.startActivityForResult( activity, columnsModel() );
    }
  }
}
