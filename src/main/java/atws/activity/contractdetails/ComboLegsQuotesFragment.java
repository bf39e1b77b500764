/*
 * Quotes list for the legs of one combo contract. createSubscription reads the parent conidEx from
 * the arguments into a field shared with the inner subscription. The subscription's page tracker
 * builds one non-persistent, non-editable page, with one row per leg key in the arguments. Market
 * data for the rows is requested in one combo request tied to the parent contract. The tabs are
 * hidden on each resume.
 */
package atws.activity.contractdetails;

import androidx.recyclerview.widget.RecyclerView;

import app.contract3.ComboContract;
import app.locale.LocalizedStrings;
import app.quotes.PageTracker;
import app.quotes.QuotePage;
import app.quotes.QuotesTableRow;
import app.quotes2.QuotesAdapter;
import app.quotes2.QuotesSubscription;
import atws.activity.base.BaseActivity;
import atws.activity.quotes.BaseRegularQuotesFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.KeyedSubscriber;

import control.Control;
import control.Record;

import portfoliodata.ItemInfo;

import java.util.ArrayList;
import java.util.List;

public class ComboLegsQuotesFragment extends BaseRegularQuotesFragment<QuotesSubscription> {
   /**
    * Set in createSubscription and read by subscribeLegs and buildHelper to name the parent combo.
    */
   private String m_parentConidEx;

   public ComboLegsQuotesFragment() {
   }

   @Override
   public void onResumeGuarded() {
      super.onResumeGuarded();
      hideTabs();
   }

   @Override
   public QuotesSubscription createSubscription( BaseSubscription.SubscriptionKey subscriptionKey, Object... data ) {
      ComboLegsSubscription comboLegsSubscription = new ComboLegsSubscription( createSubscriptionKey(),
         layoutType() );
      // Null if the arguments lack "atws.activity.conidExchange". The ComboContract built later
      // then gets that null.
      m_parentConidEx = getArguments().getString( "atws.activity.conidExchange" );
      return comboLegsSubscription;
   }

   public class ComboLegsSubscription extends QuotesSubscription {
      public ComboLegsSubscription( BaseSubscription.SubscriptionKey subscriptionKey, String layoutType ) {
         super( subscriptionKey, layoutType );
      }

      /**
       * Both the incremental and the full subscription paths go through here. The records are
       * always requested as legs of the parent combo, not as standalone quotes.
       */
      public final void subscribeLegs( List<Record> records ) {
         Control.getInstance().requestComboMarketData( records, new ComboContract( m_parentConidEx ) );
      }

      @Override
      public PageTracker createPageTracker( final String pageId ) {
         return new PageTracker( pageId ) {
            @Override
            public void createPages() {
               // The page title is the translated combo-legs string, which getTitle later shows.
               QuotePage page = new QuotePage( LocalizedStrings.translate( LocalizedStrings.comboLegs ), false, false, pageId );
               ArrayList<String> legs = ComboLegsQuotesFragment.this.getArguments().getStringArrayList( "atws.combo.contractdetails.legs.conids" );
               // Without the legs argument the page is still added, only with no rows.
               if (legs != null) {
                  for (String legConId : legs) {
                     addRow( page, getRowFactory().createRow( legConId ) );
                  }
               }
               getPages().add( page );
            }

            @Override
            public boolean isPersistent() {
               return false;
            }

            @Override
            public boolean isEditable() {
               return false;
            }
         };
      }

      @Override
      public KeyedSubscriber<BaseActivity, ComboContract, ItemInfo> buildHelper() {
         return new ExpandedRowSubscription<BaseActivity>( this, m_parentConidEx );
      }

      @Override
      public void subscribeRecords( List<Record> records ) {
         subscribeLegs( records );
      }

      @Override
      public void collectAllRecords() {
         // Rows whose record is still null are skipped. For example, three rows with one
         // unresolved record give a request for two records.
         List<Record> toSubscribe = new ArrayList<>( getAllRows().size() );
         for (QuotesTableRow quotesTableRow : getAllRows()) {
            Record record = quotesTableRow.getRecord();
            if (record != null) {
               toSubscribe.add( record );
            }
         }
         subscribeLegs( toSubscribe );
      }
   }

   @Override
   public void onListItemClick( int position, RecyclerView.Adapter adapter ) {
      QuotesTableRow row = (QuotesTableRow) ((QuotesAdapter) adapter).getRowAt( position );
      // In read-only mode, a click on an already selected row is ignored. All other clicks go to
      // the base handling.
      if (!(Control.getInstance().getAllowedFeatures().isReadOnly() && row.isSelected())) {
         super.onListItemClick( position, adapter );
      }
   }

   @Override
   public String getTitle() {
      // The title is the current page's name. With the single page built above, that is the
      // combo-legs title.
      return pageTracker().getPageName( pageTracker().getCurrentPage() );
   }
}
