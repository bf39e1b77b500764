/*
 * Hosts TradingSettingsFragment and offers static entry points that build and start its Intent.
 * Every route goes through getStartingIntent, which adds the conidExchange extra only when it is
 * non-empty and the oppisim extra only when it is true. For deep links those values come from the
 * URI's CEX and OPIM query parameters. onCreateGuarded applies an optional title extra, and
 * createFragment passes all intent extras on as the fragment's arguments, which
 * TradingSettingsFragment reads back under the same keys. Activities are started through
 * RoRwSwitchLogic, and a request code of 0 means no result is expected.
 */
package atws.activity.trades;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import atws.activity.base.BaseActivity;
import atws.activity.futuredelivery.DeliveryIntentActivity;
import atws.activity.melneno.WebDrivenFragmentActivity;
import atws.app.R;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.util.BaseUIUtil;

import utils.CommonUtils2;

public class TradingSettingsActivity extends WebDrivenFragmentActivity<TradingSettingsFragment> {

    /**
     * The decision maker opens by passing this fixed key where a ticker preset id would normally
     * go.
     */
    private static final String DECISION_MAKER_CONID = "DECISION_MAKER";

    public static Intent getStartingIntent( Activity from, Uri data ) {
        String conidExchange = null;
        boolean opimEnabled = false;
        // Without a URI, or without the parameters, no preset is set and OPIM stays false, because
        // parseBoolean returns false for a missing value.
        if ( data != null ) {
            conidExchange = data.getQueryParameter( "CEX" );
            opimEnabled = Boolean.parseBoolean( data.getQueryParameter( "OPIM" ) );
        }
        return getStartingIntent( from, conidExchange, opimEnabled );
    }

    public static void openDecisionMaker( BaseActivity from, int requestCode ) {
        startActivity( from, getStartingIntent( from, DECISION_MAKER_CONID, false ), requestCode );
    }

    /**
     * The delivery page opens with CLEAR_TOP and SINGLE_TOP and never asks for a result. Note that
     * its no_collapse extra is the string "true", not a boolean.
     */
    public static void openDeliveryPage( BaseActivity from ) {
        Intent intent = BaseUIUtil.createIntentForActivity( from, DeliveryIntentActivity.class );
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );

        intent.putExtra( "open_in_root", false );
        intent.putExtra( "no_collapse", "true" );

        startActivity( from, intent, 0 );
    }

    public static void openMainScreen( BaseActivity from, String title ) {
        openMainScreen( from, 0, title );
    }

    public static void openMainScreen( BaseActivity from, int requestCode, String title ) {
        Intent intent = getStartingIntent( from, null, false );
        // The intent is null only when from is null; in that case no title is added and the null
        // intent is passed on.
        if ( intent != null ) {
            intent.putExtra( "atws.activity.title", title );
        }
        startActivity( from, intent, requestCode );
    }

    public static void openSpecificTickerPreset( BaseActivity from, String conidEx, boolean opimEnabled, int requestCode ) {
        Intent startingIntent = getStartingIntent( from, conidEx, opimEnabled );
        startActivity( from, startingIntent, requestCode );
    }

    public static void openSpecificTickerPreset( BaseActivity from, String conidEx, boolean opimEnabled, int requestCode, String title ) {
        Intent startingIntent = getStartingIntent( from, conidEx, opimEnabled );
        if ( startingIntent != null ) {
            startingIntent.putExtra( "atws.activity.title", title );
        }
        startActivity( from, startingIntent, requestCode );
    }

    private static void startActivity( BaseActivity from, Intent startingIntent, int requestCode ) {
        // A request code of 0 means no result is expected
        RoRwSwitchLogic.startActivityWithResult( from, startingIntent, requestCode != 0 ? requestCode : null );
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    public void onCreateGuarded( Bundle bundle ) {
        super.onCreateGuarded( bundle );
        // A title passed as an extra wins; otherwise the activity's current title is set again.
        if ( (getIntent().hasExtra( "atws.activity.title" )) ) {
            setTitle( getIntent().getStringExtra( "atws.activity.title" ) );
        } else {
            setTitle( getTitle() );
        }
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofeedback_back_multiline;
    }

    @Override
    public TradingSettingsFragment createFragment() {
        TradingSettingsFragment tradingSettingsFragment = new TradingSettingsFragment();
        // The fragment receives the same extras, so the keys written in getStartingIntent are the
        // keys it reads.
        tradingSettingsFragment.setArguments( getIntent().getExtras() );
        return tradingSettingsFragment;
    }

    public static Intent getStartingIntent( Activity activity, String deeplinkConidEx,
            boolean deeplinkOpimEnabled ) {
        Intent intent = null;
        // With a null activity no intent is built and null is returned.
        if ( activity != null ) {
            intent = new Intent( activity, TradingSettingsActivity.class );
            Bundle extras = null;
            if ( CommonUtils2.isNotEmpty( deeplinkConidEx ) ) {
                extras = new Bundle();
                extras.putString( "atws.activity.conidExchange", deeplinkConidEx );
            }
            if ( deeplinkOpimEnabled ) {
                boolean oppImEnabledVal = deeplinkOpimEnabled;
                if ( extras == null ) {
                    extras = new Bundle();
                }
                extras.putBoolean( "atws.activity.trading.settings.oppisim", oppImEnabledVal );
            }
            // The bundle exists only when at least one value was added, so an intent with no
            // preset and OPIM off carries no extras from here.
            if ( extras != null ) {
                intent.putExtras( extras );
            }
        }
        return intent;
    }
}
