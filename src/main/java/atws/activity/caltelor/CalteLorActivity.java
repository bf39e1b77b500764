/*
 * Hosts one CalteLorFragment and fills the header above it with the symbol, the first exchange and
 * an exchange spinner. The launch extras serve two readers: this activity reads the symbol and
 * exchange list from them, and the fragment gets them as its arguments. On each resume the
 * spinner's selection is set from the fragment's subscription. A user's pick goes through
 * onExchangeChanged to the fragment, which switches the subscription to the new exchange. Back
 * press and toolbar navigation both end the activity with RESULT_CANCELED.
 */
package atws.activity.caltelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.app.R;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;

import app.caltelor.CalteLorSubscription;
import app.caltelor.CalteLorUtils;

import utils.CommonUtils2;
import control.AllowedFeatures;

import java.util.List;

public class CalteLorActivity extends BaseSingleFragmentActivity<CalteLorFragment> {

    /**
     * Null until onCreateGuarded finds it and again after onDestroyGuarded;
     * setSelectedExchangeInSpinner uses it without a check, so it is only called from
     * onResumeGuarded after the null test there.
     */
    private Spinner exchangeSpinner;

    /**
     * Builds the launch intent. The extras are passed on to the fragment as its arguments, so the
     * keys must match what CalteLorUtils and SubscriptionArgs read.
     */
    public static Intent getStartActivityIntent(Context context, String conidExchange, List<String> exchanges, String currentSymbol, boolean isLocalIntent, int eventCounter) {
        Intent intent = new Intent();
        intent.putExtra("atws.activity.conidExchange", conidExchange);
        intent.putExtra("atws.activity.exchangelist", exchanges.toArray(new String[]{}));
        intent.putExtra("atws.activity.symbol", currentSymbol);
        intent.putExtra("atws.selectcontract.target.activity", isLocalIntent);
        intent.putExtra("atws.intent.counter", eventCounter);
        intent.setClass(context,CalteLorActivity.class);
        return intent;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        TwsToolbar toolbar = getTwsToolbar();
        if (toolbar != null) {
            // Toolbar navigation ends the activity the same way as onBackPressed, reporting
            // RESULT_CANCELED.
            toolbar.getNavigationView().setOnClickListener(v -> {
                setResult(Activity.RESULT_CANCELED);
                finish();
            });
        }
        TextView symbolTW = findViewById(R.id.symbol);
        TextView exchTW = findViewById(R.id.exchange);

        String symbol = null;
        List<String> exchangeList;

        Bundle extras = getIntent().getExtras(); // extras were passed to the fragment as well
        if (extras != null) {
            symbol = extras.getString("atws.activity.symbol");
        }
        // The exchange list comes from the same extras; the header shows its first entry, and an
        // empty list leaves the exchange text unset.
        exchangeList = CalteLorUtils.getExchangeList(extras);

        symbolTW.setText(symbol);
        BaseUIUtil.setDescriptionPair(symbolTW, symbol, "SYMBOL");

        if (!exchangeList.isEmpty()) {
            String currentExchange = exchangeList.get(0);
            exchTW.setText(currentExchange);
            BaseUIUtil.setDescriptionPair(exchTW, currentExchange, "EXCHANGE");
        }

        exchangeSpinner = findViewById(R.id.exchange_spinner);
        initExchangeSpinner(exchangeSpinner, getContext(), exchangeList);
        BaseUIUtil.setDescriptionPair(exchangeSpinner, null, "EXCHANGE_SPINNER");
    }

    private void initExchangeSpinner(Spinner spinner, Context context, List<String> items) {
        if (spinner == null) {
            logger().err(".initExchangeSpinner Exchange spinner is not initialized!");
        } else {
            // Saving is off so the spinner does not restore its own position after recreation;
            // onResumeGuarded sets the selection from the subscription instead.
            spinner.setSaveEnabled(false);
            // With zero or one exchange there is nothing to choose, so the spinner is hidden and
            // gets no adapter; a list of two entries or more shows it.
            if (items.size() < 2)
            {
                spinner.setVisibility(View.GONE);
            } else {
                ArrayAdapter<String> adapter =
                     new ArrayAdapter<>(context, R.layout.combo_exch_select_spinner_item, items);
                adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                spinner.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean configItemsPresent() {
        return AllowedFeatures.isNotWhiteLabelOrCesRating();
    }

    @Override
    public View.OnClickListener getSearchClickListener() {
        return v -> inlineSearch();
    }

    private void inlineSearch() {
        Intent searchIntent = CalteLorUtils.createIntent(this);
        startActivity(searchIntent);
    }

    @Override
    public void onDestroyGuarded() {
        // The listener and adapter are detached before super runs so no selection callback reaches
        // this activity once it is being destroyed.
        if (exchangeSpinner != null) {
            exchangeSpinner.setOnItemSelectedListener(null);
            exchangeSpinner.setAdapter(null);
            exchangeSpinner = null;
        }
        super.onDestroyGuarded();
    }

    @Override
    public boolean supportsWideScreen()				{ return true; }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Runs only from the listener set in onResumeGuarded; it does nothing if the spinner or
     * fragment is gone or the selected text is empty, and otherwise leaves it to the fragment to
     * decide whether the exchange really changed.
     */
    private void onExchangeChanged() {
        CalteLorFragment fragment = fragment();
        Spinner spinner = exchangeSpinner;
        if (spinner != null && fragment != null) {
            String item = (String) spinner.getSelectedItem();
            if (CommonUtils2.isNotEmpty(item)) {
                fragment.onExchangeChanged(item);
            }
        }

    }

    @Override
    public CalteLorFragment createFragment() {
        CalteLorFragment fragment = new CalteLorFragment();
        // CalteLorFragment.createSubscription throws when it has no arguments, so these extras
        // must be set here.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_future_spread;
    }

    @Override
    public boolean supportsTheming() { return true; }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // The listener is removed while the selection is synced from the subscription, then
        // attached again; a selection the spinner still reports for the current exchange is
        // dropped by the fragment, which compares it with the subscription's exchange.
        if (exchangeSpinner != null) {
            exchangeSpinner.setOnItemSelectedListener(null);
            setSelectedExchangeInSpinner();
            exchangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    onExchangeChanged();
                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

       
        }
    }

    /**
     * Selects the entry equal to the subscription's exchange, passing false so the change is not
     * animated; with no fragment, no subscription or no matching entry, the selection stays as it
     * is.
     */
    private void setSelectedExchangeInSpinner() {
        CalteLorFragment fragment = fragment();
        if (fragment == null) {
            return;
        }
        CalteLorSubscription subscription = (CalteLorSubscription) fragment.getSubscription();
        if (subscription == null) {
            return;
        }

        String currentExchange = subscription.getExchange();

        Spinner spinner = this.exchangeSpinner;
        for (int i = 0; i < spinner.getCount(); i++) {
            if (currentExchange.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i, false);
                break;
            }
        }
    }

}
