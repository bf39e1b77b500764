/*
 * This is the entry screen where the user types a symbol and picks an expiry before opening the
 * chart. onCreateGuarded sets up the PdfContractManager singleton and the subscription. It then
 * wires the symbol field, where Enter triggers a date query, along with the next button, the help
 * link and the optional intro. Dates are requested through the subscription; onDatesLoaded and
 * onDatesCancelled rebuild the spinner from the manager's contract list and select the saved key
 * or the current key. onNextBtn opens CalveTiaActivity only when the typed symbol matches the
 * manager's current contract and dates are loaded, and otherwise queries again. On tablets, back
 * opens an exit dialog and the fifth click is bound to the company icon.
 */
package atws.activity.pdf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import atws.activity.base.BaseActivity;
import atws.activity.base.ActivityMarker;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.app.AutoLogoutMgr;
import atws.shared.app.CrashHandler;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.util.BaseUIUtil;

import app.ui.AppUiUtil;

import java.util.ArrayList;
import java.util.List;

import pdf.CalveTiaUserChanges;

import pdf.strategy.AlertData;

import app.platform.ClientController;

import calvetia.OptionsMenuHelper;
import app.calvetia.PdfContractManager;
import calvetia.PdfContractSubscription;


import utils.CommonUtils2;

import control.Control;

/**
 * Contract activity
 */
@Deprecated
public class PdfContractActivity extends BaseActivity<PdfContractSubscription> implements ActivityMarker {

    private OptionsMenuHelper m_configLogic;
    private EditText m_symbol;
    private Button m_nextButton;
    private Spinner m_datesSpinner;
    private PdfContractSubscription m_subscription;

    @Override
    public boolean allowShowNavMenu() {
        return !BaseUIUtil.isTablet();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setFullscreen();
        setDarkTheme();

        // The manager is set up before the subscription and views are created, because later
        // methods read it through getInstance().
        PdfContractManager.init();

        getSubscription();

        final View view = BaseUIUtil.createFrameLayout(this, R.layout.pdf_contract, BaseUIUtil.isTablet());
        setContentView(view);

        m_nextButton = (Button) findViewById(R.id.next_btn);
        m_nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                onNextBtn();
            }
        });
        m_datesSpinner = (android.widget.Spinner) findViewById(R.id.date);
        m_datesSpinner.setEnabled(false);     // initially dates haven't loaded yet

        m_symbol = (EditText) findViewById(R.id.symbol);
        // The field is prefilled with the subscription's stored symbol.
        BaseUIUtil.setDescriptionPair(m_symbol, m_subscription.getSymbol(), "SYMBOL");
        // The no-suggestions flag is ORed in so the layout's existing input-type bits are kept.
        m_symbol.setInputType(m_symbol.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Enter hides the keyboard first, then queries dates for the typed symbol.
        BaseUIUtil.setupEnterKeySubmit(this, m_symbol, new Runnable() {
            @Override
            public void run() {
                BaseUIUtil.hideKeyboardFromBinder(PdfContractActivity.this, m_symbol.getWindowToken());
                queryDates();
            }
        });

        if (Control.hasCoName()) {
            TextView coNameView = (TextView) findViewById(R.id.coName);
            coNameView.setText(Control.getInstance().getCoName());
        }

        m_configLogic = new OptionsMenuHelper(this, R.id.options);

        // hide the "About" view
        View about = findViewById(R.id.about);
        about.setVisibility(View.GONE);

        final View help = findViewById(R.id.help);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPdfIntro(PdfContractActivity.this);
            }
        });

        // The intro opens automatically only on a fresh creation when the persisted flag is set; a
        // recreation with saved state skips it.
        if (savedInstanceState == null && TwsPersistentSettings.instance.isPdfIntroShown()) {
            showPdfIntro(this);
        }

        if (BaseUIUtil.isTablet()) {
            CrashHandler.deleteCrashReport();
        }
    }

    public static void showPdfIntro(Activity activity) {
        activity.startActivity(new Intent(activity, PdfIntroActivity.class));
    }

    @Override
    public boolean installFifthClick() {
        // Tablets always install the fifth-click handler, and it is bound to the company icon
        // below.
        return BaseUIUtil.isTablet() || super.installFifthClick();
    }

    @Override
    public View fifthClickView() {
        return BaseUIUtil.isTablet() ? getWindow().findViewById(R.id.coIcon) : super.fifthClickView();
    }

    /**
     * On tablets, creation resets the auto-logout state and depends only on the app being
     * initialized, skipping the base check.
     */
    @Override
    public boolean allowedToCreate(boolean forceCreate) {
        if (BaseUIUtil.isTablet()) {
            AutoLogoutMgr.resetLogoutState();
            return TwsApp.isInitialized();
        }
        return super.allowedToCreate(forceCreate);
    }

    @Override
    public PdfContractSubscription getSubscription() {
        if (m_subscription == null) {
            PdfContractSubscription contractSubs = locateSubscription();
            m_subscription = contractSubs != null ? contractSubs : new PdfContractSubscription(this);
        }

        return m_subscription;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return m_configLogic.inflateMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return m_configLogic.prepareMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return m_configLogic.handleItem(item) || super.onOptionsItemSelected(item);
    }

    /**
     * The manager is released only when the destroy is not part of a state save, so a recreated
     * activity still finds the contract list.
     */
    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        if (!states().isSaveInstanceState()) {
            PdfContractManager.getInstance().release();
        }
    }

    /**
     * The subscription's saved symbol is preferred and the text field is the fallback;
     * showSymbolAndDates then tries the manager's current contract if both are null.
     */
    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        AlertData expiry = m_subscription.getSelectedDate();
        String symbol = m_subscription.getSymbol();

        symbol = symbol == null ? m_symbol.getText().toString() : symbol;
        showSymbolAndDates(symbol, expiry);

        if (BaseUIUtil.isTablet()) {
            ClientController.getInstance().getConfigManager().showLegacyOptionChains();
        }
    }

    /**
     * The UI values are captured before the base save and stored in the subscription so
     * onResumeGuarded can restore them; the expiry is null when the spinner is empty.
     */
    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        String symbol = m_symbol.getText().toString();
        AlertData expiry = (AlertData) m_datesSpinner.getSelectedItem();

        super.onSaveInstanceStateGuarded(outState);
        m_subscription.saveState(symbol, expiry);
    }

    /**
     * The symbol comes from the argument, else from the manager's current contract; if both are
     * null, the text field is left as it is.
     */
    public void showSymbolAndDates(String symbol, AlertData date) {
        if (symbol == null) {
            symbol = PdfContractManager.getInstance().getCurrentContract();
        }
        if (symbol != null) {
            m_symbol.setText(symbol);
        }

        showDates(date);
    }

    public void onDatesCancelled() {
        showSymbolAndDates(null, null);
    }

    /**
     * Posted to the UI thread because this callback may arrive from another thread;
     * onDatesCancelled calls the same method directly.
     */
    public void onDatesLoaded() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSymbolAndDates(null, null);
            }
        });
    }

    public void onNextBtn() {
        final PdfContractManager configData = PdfContractManager.getInstance();
        final List<AlertData> dates = configData.getContractList();
        // Dates count as loaded only when the manager's list is non-empty and the spinner adapter
        // has rows.
        boolean hasDates = dates != null && !dates.isEmpty() && m_datesSpinner.getCount() > 0;
        final String currentSymbol = m_symbol.getText().toString();
        final String contractSymbol = configData.getCurrentContract();
        // The dates belong to the manager's current contract, so they are used only if the field
        // still holds that symbol. For example, typing "ABC" while the contract is "XYZ" sends the
        // flow to queryDates().
        boolean hasSymbol = CommonUtils2.equalStrings(currentSymbol, contractSymbol);
        if (hasDates && hasSymbol) {
            Intent intent = new Intent(this, CalveTiaActivity.class);
            AlertData selected = (AlertData) m_datesSpinner.getSelectedItem();
            // The expiry passed to the chart is the selected date's key, read back by
            // CalveTiaActivity.
            intent.putExtra("atws.intent.expiry", selected.getKey());
            final PdfContractManager chartManager = PdfContractManager.getInstance();
            // Existing chart changes for this same key are reset before the chart opens again.
            if (chartManager.getChartChanges() != null) {
                if (CommonUtils2.equalStrings(chartManager.getCurrentKey(), selected.getKey())) {
                    CommonUtils2.logMessageWithFlag("CalveTia reset", true);
                    PdfContractManager.getInstance().requestChartChanges(CalveTiaUserChanges.RESET, null);
                }
            }
            // Chart state is cleared before startActivity, so CalveTiaActivity.onResumeGuarded
            // finds no chart changes and starts with its forecasts hidden.
            chartManager.clearChartState();
            startActivity(intent);
            // The subscription is told the selection is done only after the chart activity has
            // been started.
            m_subscription.finishSelection();
        } else {
            queryDates();
        }
    }

    private void queryDates() {
        // Input is trimmed; an empty result shows a toast and sends no request.
        final String symbol = m_symbol.getText().toString().trim();
        if (CommonUtils2.isNotEmpty(symbol)) {
            // The spinner is emptied and disabled while the new dates load, so stale dates cannot
            // be picked.
            showDates(new ArrayList<AlertData>());
            m_subscription.requestDates(symbol);
        } else {
            Toast.makeText(this, R.string.ENTER_SYMBOL, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Repopulates the spinner from the manager's list and selects by key: the argument's key, else
     * the manager's current key. For example, with keys [A, B, C] and name B, position is 1. With
     * no match the spinner keeps its default first row.
     */
    private void showDates(AlertData selected) {
        PdfContractManager configData = PdfContractManager.getInstance();
        List<AlertData> list = configData.getContractList();
        showDates(list);

        String name = selected == null ? null : selected.getKey();
        if (name == null) {
            name = configData.getCurrentKey();
        }
        if (name != null && list != null) {
            int position = -1;
            for (int i = 0; i < list.size(); i++) {
                AlertData item = list.get(i);
                if (CommonUtils2.equalStrings(item.getKey(), name)) {
                    position = i;
                    break;
                }
            }
            if (position != -1) {
                m_datesSpinner.setSelection(position);
            }
        }
    }

    /**
     * A null list is treated as empty. A new adapter is built on each call, and the spinner is
     * enabled only when there are rows.
     */
    public void showDates(List<AlertData> list) {
        if (list == null) {
            list = new ArrayList<AlertData>();
        }
        AlertData[] _vals = list.toArray(new AlertData[list.size()]);
        DateSpinnerAdapter adapter = new DateSpinnerAdapter(_vals);
        m_datesSpinner.setAdapter(adapter);
        m_datesSpinner.setEnabled(!list.isEmpty());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On tablets, back is consumed and opens dialog 2 instead of leaving the screen.
        if (BaseUIUtil.isTablet() && keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog(2);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Dialog id 2 is the exit dialog requested in onKeyDown.
        if (id == 2) {
            return AppUiUtil.showExitDialog(this);
        } else {
            return super.onCreateDialog(id);
        }
    }

    /**
     * Shows each date by its key, in bold when the item reports itself as selected. Dropdown rows
     * get 8 px of left and top padding; the closed spinner gets 1 px and 2 px.
     */
    public class DateSpinnerAdapter extends ArrayAdapter<AlertData> {
        public final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public DateSpinnerAdapter(AlertData[] items) {
            super(PdfContractActivity.this, android.R.layout.simple_spinner_item, items);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getSpinnerView(position, convertView, parent, 8, 8);
        }

        /**
         * Reuses convertView when given; the simple_spinner_item root is a TextView, which makes
         * the cast valid. Right padding is 0 and bottom padding equals top padding.
         */
        public final View getSpinnerView(int position, View convertView, ViewGroup parent, int leftPaddingPx, int topPaddingPx) {
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }
            final TextView view = (TextView) convertView;
            AlertData item = getItem(position);
            String labelText = item.getKey();
            view.setText(labelText);
            view.setTypeface(item.isSelected() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            convertView.setPadding(leftPaddingPx, topPaddingPx, 0, topPaddingPx);
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getSpinnerView(position, convertView, parent, 1, 2);
        }
    }
}
