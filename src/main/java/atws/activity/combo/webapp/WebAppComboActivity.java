/*
 * Hosts the web combo builder fragment and fills a symbol and exchange header from intent extras,
 * both on create and on each new intent. The public static intent builders all end in one private
 * builder. That builder packs the values with WebAppComboFragment.prepareStartArgs, adds the
 * return-style flag and optionally logs an analytics event. On phones the orientation is locked,
 * and the first-time TrySpreadsBottomSheet is shown unless state is being restored or the activity
 * is finishing. openOptionsChainScreen switches to the legacy option chain screen and closes this
 * one.
 */
package atws.activity.combo.webapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import atws.activity.combo.OptionChainActivity;
import atws.activity.melneno.WebDrivenFragmentActivity;
import atws.app.R;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;

import app.ui.AppUiUtil;

import utils.CommonUtils2;

import combo2.ComboLeg;

import contract.OptionsWizardMode;

import control.Control;

import app.events.OptionChainIntents;

import java.util.ArrayList;

public class WebAppComboActivity extends WebDrivenFragmentActivity<WebAppComboFragment> {

    private TextView m_headerExchange;
    private TextView m_headerSymbol;

    /**
     * Roll entry: the option sec type is null, so prepareStartArgs derives it from the underlying.
     * The return style is false and the event is always logged.
     */
    public static Intent getOptionRollStartActivityIntent(Context caller, String conidEx, String symbol, String underlyingSecType,
                                                        String optionRolloverParentCombo, ArrayList<ComboLeg> rolledContracts) {
        return getStartActivityIntent(caller, conidEx, symbol, underlyingSecType, null, optionRolloverParentCombo, rolledContracts, false, true);
    }

    public static Intent getStartActivityIntent(Context caller, String conidEx, String symbol, String underlyingSecType,
                                                boolean retStyle) {
        return getStartActivityIntent(caller, conidEx, symbol, underlyingSecType, null, null, null, retStyle, true);
    }

    private void setupHeader(Bundle intentExtras) {
        // prepareStartArgs writes the symbol key but no builder here sets the exchange key, so the
        // exchange view stays hidden unless the caller adds that extra.
        String symbol = intentExtras.getString("atws.activity.symbol");
        String exchange = intentExtras.getString("atws.activity.exchange");

        // A missing view only logs an error, so a layout without the header still opens.
        if (m_headerSymbol != null) {
            if (CommonUtils2.isNotEmpty(symbol)) {
                m_headerSymbol.setVisibility(View.VISIBLE);
                BaseUIUtil.setDescriptionPair(m_headerSymbol, symbol, "SYMBOL");
                m_headerSymbol.setText(BaseUIUtil.applyBidi(symbol));
            } else {
                m_headerSymbol.setVisibility(View.GONE);
            }
        } else {
            logger().err(". setupHeader symbol was not setup. Text view was not found");
        }

        if (m_headerExchange != null) {
            if (CommonUtils2.isNotEmpty(exchange)) {
                m_headerExchange.setVisibility(View.VISIBLE);
                BaseUIUtil.setDescriptionPair(m_headerExchange, exchange, "EXCHANGE");
                m_headerExchange.setText(exchange);
            } else {
                m_headerExchange.setVisibility(View.GONE);
            }
        } else {
            logger().err(". setupHeader exchange was not setup. Text view was not found");
        }
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Finishes when a child started with CLOSE_ON_RESULT reports OK; super still runs for
        // every result.
        if (resultCode == RESULT_OK && requestCode == RequestCodes.CLOSE_ON_RESULT) {
            finish();
        }
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        if (!BaseUIUtil.isTablet(this)) {
            // Phones only; tablets keep free rotation.
            AppUiUtil.lockOrientation(this, 7);
        }

        View labelHeader = findViewById(R.id.header_label);
        if (labelHeader != null) {
            m_headerExchange = labelHeader.findViewById(R.id.exchange);
            m_headerSymbol = labelHeader.findViewById(R.id.symbol);
        }

        Intent intent = getIntent();
        Bundle intentExtras = intent != null ? intent.getExtras() : null;
        if (intentExtras != null) {
            setupHeader(intentExtras);
        } else {
            logger().err(".onCreateGuarded header doesn't setup. Intent extras absent");
        }

        // The restore check stops a second sheet from being added when the activity is recreated,
        // because the fragment manager restores dialog fragments by itself. The sheet clears the
        // flag on dismissal.
        if (TwsPersistentSettings.instance.isLegacyOptionChainsFirstTime() && !states().isSaveInstanceState() && !isFinishing()) {
            TrySpreadsBottomSheet trySpreadsBottomSheet = new TrySpreadsBottomSheet();
            trySpreadsBottomSheet.show(getSupportFragmentManager(), "");
        }
    }

    @Override
    public void onNewIntentGuarded(Intent intent) {
        // The header is refreshed from the new extras before super handles the intent.
        Bundle intentExtras = intent != null ? intent.getExtras() : null;
        if (intentExtras != null) {
            setupHeader(intentExtras);
        } else {
            logger().err(".onNewIntentGuarded header doesn't setup. Intent extras absent");
        }
        super.onNewIntentGuarded(intent);
    }

    @Override
    public String screenNameForFeedback() {
        return "Option chain";
    }

    /**
     * Sets the legacy preference and launches OptionChainActivity with the conid, symbol and types
     * this screen was started with. It then logs the switch and finishes, so the OPTION_CHAIN
     * result never returns to this instance.
     */
    public void openOptionsChainScreen() {
        TwsPersistentSettings.instance.setShowLegacyOptionChains(Boolean.TRUE);
        Intent intent = getIntent();
        Intent optionChainIntent = OptionChainActivity.getStartActivityIntent(
                getContext(),
                intent.getStringExtra("atws.activity.conidExchange"),
                intent.getStringExtra("atws.activity.symbol"),
                intent.getStringExtra("atws.activity.underlying.secType"),
                intent.getStringExtra("atws.activity.secType"),
                intent.getBooleanExtra("atws.selectcontract.target.activity", false),
                Integer.MIN_VALUE,
                false
        );
        startActivityForResult(optionChainIntent, RequestCodes.OPTION_CHAIN);
        Control.getInstance().getAnalytics().logEvent("LegacyToolOption",  intent.getStringExtra("atws.activity.conidExchange"));
        finish();
    }

    @Override
    public void startSearch() {
        Intent intent = OptionChainIntents.defaultIntent(this);
        // The search opens in DO_NOT_ADD wizard mode, with the mode passed as its enum ordinal.
        intent.putExtra("atws.intent.option.wizard.mode", OptionsWizardMode.DO_NOT_ADD.ordinal());
        startActivity(intent);
    }

    @Override
    public WebAppComboFragment createFragment() {
        WebAppComboFragment comboFragment = new WebAppComboFragment<>();
        // The intent extras become the fragment's arguments, which createWebDrivenWebAppProcessor
        // and the subscription read.
        comboFragment.setArguments(getIntent().getExtras());
        return comboFragment;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_combo_builder_in_web_app;
    }

    /**
     * Same as the variant below but lets the caller skip the analytics event.
     */
    public static Intent getStartActivityIntent(Context caller, String conidEx, String symbol, String underlyingSecType,
                                                String optionSecType, boolean retStyle, boolean doLog) {
        return getStartActivityIntent(caller, conidEx, symbol, underlyingSecType, optionSecType, null, null, retStyle, doLog);
    }

    public static Intent getStartActivityIntent(Context caller, String conidEx, String symbol, String underlyingSecType,
                                                String optionSecType, boolean retStyle) {
        return getStartActivityIntent(caller, conidEx, symbol, underlyingSecType, optionSecType, null, null, retStyle, true);
    }

    /**
     * Every public builder funnels here. A null optionSecType lets prepareStartArgs pick futures
     * options for future-type underlyings and options for any other. The return-style flag is
     * written directly on the intent, next to the packed extras.
     */
    private static Intent getStartActivityIntent(Context caller, String conidEx, String symbol, String underlyingSecType,
                                          String optionSecType, String optionRolloverParentCombo, ArrayList<ComboLeg> rolledContracts,
                                          boolean retStyle, boolean doLog) {
        Bundle extras = WebAppComboFragment.prepareStartArgs(new Bundle(), conidEx, symbol, underlyingSecType, optionSecType, optionRolloverParentCombo, rolledContracts);
        Intent intent = new Intent();
        intent.putExtra("atws.selectcontract.target.activity", retStyle);
        intent.putExtras(extras);
        intent.setClass(caller, WebAppComboActivity.class);
        if (doLog) {
            Control.getInstance().getAnalytics().logEvent("ComboUI", conidEx);
        }
        return intent;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }
}
