/*
 * Screen listing the quotes of a combo contract's legs. createStartIntent packs the leg keys and
 * the parent conidEx into the intent. createFragment hands those extras to a
 * ComboLegsQuotesFragment, which builds the rows and the market-data request from them. It is not
 * a navigation root and turns off the options menu, search and tooltips.
 */
package atws.activity.contractdetails;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import app.contract3.ComboContract;

import atws.activity.quotes.BaseRegularQuotesFragment;
import atws.activity.quotes.QuotesActivity;
import atws.app.R;

import control.ColumnDataSource;

import java.util.ArrayList;

public class ComboLegsQuotesActivity extends QuotesActivity {

   /**
    * Reads the legs from the record's contract, in the order getLegs returns them. For a combo
    * with two legs, the list holds two unique keys, one row each in the fragment.
    */
   public static Intent createStartIntent( Context context, ContractDetailsModel contractDetailsData ) {
      Intent intent = new Intent( context, ComboLegsQuotesActivity.class );
      ColumnDataSource contract = contractDetailsData.getRecord();
      ArrayList<String> legIds = new ArrayList<>();
      for (ComboContract.ComboLeg leg: contract.getContract().getLegs()) {
         legIds.add( leg.getContract().getUniqueKey() );
      }
      intent.putExtra( "atws.combo.contractdetails.legs.conids", legIds );
      intent.putExtra( "atws.activity.conidExchange", contract.getConidEx() );
      // The cast to String picks the putExtra(String, String) overload, so the position extra is
      // present with a null value.
      intent.putExtra( "atws.activity.legs.position", (String)null );
      return intent;
   }

   @Override
   public void onNavMenuClick( View v ) {
      // The navigation button behaves like the back key instead of opening navigation.
      onBackPressed();
   }

   @Override
   public boolean isNavigationRoot() {
      return false;
   }

   @Override
   public boolean isTransparent() {
      return false;
   }

   @Override
   public boolean onCreateOptionsMenu( Menu menu ) {
      // No options menu
      return false; 
   }

   @Override
   public BaseRegularQuotesFragment createFragment() {
      ComboLegsQuotesFragment fragment = new ComboLegsQuotesFragment();
      // The fragment reads the "atws.combo.contractdetails.legs.conids" list and
      // "atws.activity.conidExchange" from these arguments, so the intent must come from
      // createStartIntent.
      fragment.setArguments( getIntent().getExtras() );
      return fragment;
   }

   @Override
   public int customTitleLayoutId() {
      return R.layout.window_title_privacy_back;
   }

   @Override
   public View.OnClickListener getSearchClickListener() {
      return null;
   }

   @Override
   public boolean supportsTooltips() {
      return false;
   }
}
