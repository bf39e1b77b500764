/*
 * Supplies the portfolio table subscription whose per-row helper requests the expanded-row market
 * field on top of the base column set. The constructor hands the model and key to the base class,
 * and buildHelper returns an anonymous expanded-row subscriber whose column set is computed on
 * first use and then reused.
 */
package atws.activity.portfolio;

import atws.activity.base.BaseActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.KeyedSubscriber;

import app.columnids.FlagSet;
import app.columnids.MarketField;
import app.contract3.ComboContract;

import portfoliodata.ItemInfo;

public class PortfolioFragmentSubscription extends BasePortfolioSubscription<BaseActivity, PortfolioTableModel> {

  public PortfolioFragmentSubscription( PortfolioTableModel viewModel, BaseSubscription.SubscriptionKey key ) {
    super( viewModel, key );
  }

  @Override public String loggerName() {
    return "PortfolioFragmentSubscription";
  }

  @Override public KeyedSubscriber<BaseActivity, ComboContract, ItemInfo> buildHelper() {
    return new ExpandedRowSubscription<BaseActivity>( this ) {

      @Override public String getLoggerTag() {
        return "PortfolioFragmentSubscription.ExpandedRowSubscription";
      }

      // Cache filled by buildColumns; each helper returned by buildHelper holds its own, so every
      // new helper rebuilds the set once.
      public FlagSet m_flagSet = null;

      // Base columns plus the expanded row field, built once
      @Override public FlagSet buildColumns() {
        if( m_flagSet == null ) {
          FlagSet flags = new FlagSet( super.buildColumns() );
          flags.add( MarketField.EXPANDED_ROW );
          m_flagSet = flags;
        }
        return m_flagSet;
      }
    };
  }

}
