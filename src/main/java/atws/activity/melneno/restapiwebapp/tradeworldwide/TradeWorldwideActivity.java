package atws.activity.melneno.restapiwebapp.tradeworldwide;

import android.content.Context;
import android.content.Intent;

import atws.activity.melneno.restapiwebapp.RestWebAppActivity;

/**
 * The screen of the trade worldwide web app, as the "tradeWorldwide" news link opens it.
 */
public class TradeWorldwideActivity extends RestWebAppActivity<TradeWorldwideFragment> {

    public static Intent createIntent(Context context) {
        return new Intent(context, TradeWorldwideActivity.class);
    }

    @Override
    public TradeWorldwideFragment createFragment() {
        TradeWorldwideFragment fragment = new TradeWorldwideFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
