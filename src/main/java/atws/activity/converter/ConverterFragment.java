/*
 * Drives a currency-conversion order screen: two currency spinners and two amount editors are
 * bound to a ConverterSubscription2 that holds the chosen base and counter instruments, their
 * amounts, the order preview, the preview alert key and the chart model. Callbacks from the
 * subscription side (done, refresh and chart listeners, handed out through public accessors) are
 * posted to the UI thread, where they refill the adapters and rerun a fixed set of update methods
 * that redraw rate, balances, amounts, alert, slider, preview panel and chart from subscription
 * state. Editing one amount converts it through the active currency pair into the other editor.
 * The floating button toggles an order-impact preview. The slider transmits through the
 * read-only/read-write switch logic. The subscription must exist before any view is wired, which
 * is why view creation starts by creating it.
 */
package atws.activity.converter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import account.AllocationAccount;
import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.orders.OrderCapabilities;
import atws.shared.activity.orders.OrderParamBase;
import atws.shared.app.BaseClient;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.component.ChevronArrowDrawable;
import atws.shared.ui.component.FormattedTextView;
import atws.shared.ui.component.TwsSlider;
import atws.shared.ui.editor.TwsSpinnerEditor;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import control.Control;
import control.LinksManager;

import app.currency.AvailableCurrenciesDataManager;
import app.currency.CashBalance;
import app.currency.CurrencyPair;
import app.currency.ExchangeRateCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import app.links.Link;
import app.links.LinksListener;

import app.closeall.ManualOrderTimeHelper;

import org.json.JSONException;

import feedback.state.OrderPreview;

import app.resources.AndroidResources;

import app.navigation.AppPlatformHolder;


import app.ui.amount.AmountStepAdapter;
import app.ui.amount.ConverterImpactPanel;
import app.ui.amount.CurrencyAdapter;
import app.ui.amount.ConverterChart;

import utils.CommonUtils2;
import utils.NumberUtils;
import utils.PrivacyModeSnackbar;

/**
 * Currency converter.
 */
public class ConverterFragment extends BaseFragment<ConverterSubscription2> implements OrderCapabilities, ConfigMenuHost {

    /**
     * Bundle key for the manual order time helper's saved value; written in onSaveInstanceGuarded
     * and read back in setupManualOrderTime.
     */
    private static final String BUNDLE_MANUAL_ORDER_TIME = "BUNDLE_MANUAL_ORDER_TIME";

    /**
     * Shown instead of the balance figure when the selected amount equals the whole balance, as
     * decided by isEntireBalance.
     */
    private static final String ENTIRE_BALANCE = AndroidResources.getString(R.string.ENTIRE_BALANCE);
    /**
     * Pattern for the balance label; setWrappedNumber puts the balance into the %s slot.
     */
    private static final String BALANCE = AndroidResources.getString(R.string.BALANCE) + ": %s";
    /**
     * Amount step used when a currency reports no size increment, or one that is zero or negative.
     */
    private static final int DEFAULT_SIZE_INCREMENT = 1000;

    // Intent extras
    private static final String INTENT_ACCESSIBILITY = "ACCESSIBILITY";

    /**
     * Comes from fragment arguments or saved state. It is saved again in onSaveInstanceGuarded
     * while still pending, so a recreation before the currency lists arrive still applies it.
     */
    private String m_currencyInit; // initial currency; cleared once it has been applied
    private TextView m_exchangeRate;
    private CurrencyAmountEditor m_fromAmountSpinner;
    private Spinner m_fromCurrencySpinner;
    private CurrencyAdapter m_fromCurrencyAdapter;
    private CurrencyAmountEditor m_toAmountSpinner;
    private Spinner m_toCurrencySpinner;
    private CurrencyAdapter m_toCurrencyAdapter;

    private FormattedTextView m_fromBalance;
    private FormattedTextView m_toBalance;
    private ConverterImpactPanel m_impactTable;
    private View m_fromSelect;
    private View m_toSelect;

    private View m_alert;
    private View m_alertMsg2;
    private TextView m_showMoreBtn;

    private View m_placeHolder;
    private View m_placeHolder2;
    /**
     * Receives focus in resetFocus so that neither amount text field keeps it.
     */
    private View m_hiddenFocusRequester;
    /**
     * Set when the layout shrinks while a view has focus. Read and cleared when the layout grows
     * back, to trigger a single chart resize.
     */
    private boolean m_keyboardUp;
    /**
     * Holds the largest root height seen so far. It only grows.
     */
    private Integer m_initialHeight; // for detecting when keyboard is open

    /**
     * Kept after updateAmount builds it so updateBalance can move its limit to the current
     * balance.
     */
    private AmountStepAdapter m_fromAdapter;

    /**
     * Reused on every redraw of the preview button; its down state mirrors whether the impact
     * panel is visible.
     */
    private ChevronArrowDrawable m_previewDrawable;
    private TwsSlider m_transmitSlider;
    private FloatingActionButton m_requestImpactButton;

    /**
     * Null until a ConverterChartFragment child attaches in onAttachFragment. Every use checks for
     * null.
     */
    private ConverterChartFragment m_chartFragment;

    private View m_manualOrderTimeView;
    /**
     * Created in setupManualOrderTime. Its value becomes the subscription's reference id before
     * both preview and transmit.
     */
    private ManualOrderTimeHelper m_manualOrderTimeControl;

    private View m_commissionRatesButton;
    /**
     * Filled asynchronously by the links callback. The commission button opens its first entry.
     */
    private List<Link> m_linkData;

    /**
     * Nothing to do here; all setup happens in onCreateViewGuarded.
     */
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // The adapter setup and listeners below call getSubscription() and would find nothing
        // without this.
        getOrCreateSubscription(); // make sure subscription is created before most views are initialized!

        final View root = (ViewGroup) inflater.inflate(R.layout.converter, container, false);

        // Same key as onSaveInstanceGuarded. Arguments are read on first creation and saved state
        // on recreation; either may yield null.
        String fxCurrency = savedInstanceState == null ? getArguments().getString("atws.converter.fx_currency") :
                savedInstanceState.getString("atws.converter.fx_currency");

        m_previewDrawable = new ChevronArrowDrawable();
        m_exchangeRate = root.findViewById(R.id.currency_rate);
        m_fromAmountSpinner = root.findViewById(R.id.from_amount_spinner);
        m_fromCurrencySpinner = root.findViewById(R.id.from_currency_spinner);
        m_fromBalance = root.findViewById(R.id.from_balance);
        m_fromSelect = root.findViewById(R.id.from_select);
        m_toAmountSpinner = root.findViewById(R.id.to_amount_spinner);
        m_toCurrencySpinner = root.findViewById(R.id.to_currency_spinner);
        m_toBalance = root.findViewById(R.id.to_balance);
        m_toSelect = root.findViewById(R.id.to_select);
        m_impactTable = new ConverterImpactPanel(root.findViewById(R.id.impact_table));

        initAccountChooser(root, false);

        // A retained fragment instance can get a new view after onDestroyView. Existing adapters,
        // with their registered listeners, are reused, and new ones are made only when absent.
        if (m_fromCurrencyAdapter == null) {
            m_fromCurrencyAdapter = new CurrencyAdapter(getContext());
        }
        if (m_toCurrencyAdapter == null) {
            m_toCurrencyAdapter = new CurrencyAdapter(getContext());
        }
        m_fromCurrencySpinner.setAdapter(m_fromCurrencyAdapter);
        m_toCurrencySpinner.setAdapter(m_toCurrencyAdapter);

        // Fills the spinners from whatever the subscription already holds. The done listeners
        // refill them when currency data finishes loading.
        m_fromCurrencyAdapter.setCurrencies(getSubscription().getBaseLongs());
        m_toCurrencyAdapter.setCurrencies(getSubscription().getCounterLongs());
        // Only overwritten when a currency was actually passed, so a pending value already in the
        // field is kept.
        if (fxCurrency != null) {
            m_currencyInit = fxCurrency;
        }
        // The "select" overlays just open the matching spinner's dropdown.
        m_fromSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_fromCurrencySpinner.performClick();
            }
        });

        m_toSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_toCurrencySpinner.performClick();
            }
        });

        m_alert = root.findViewById(R.id.converter_alert);
        m_alertMsg2 = root.findViewById(R.id.message_part_2);
        m_showMoreBtn = root.findViewById(R.id.show_more_btn);
        Button dontShowAgain = root.findViewById(R.id.dont_show_again);
        Button dismiss = root.findViewById(R.id.dismiss);

        // Toggles the alert's second message and records the choice on the current preview key, so
        // updateAlert restores the same expanded state later. With no preview key the click does
        // nothing.
        m_showMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConverterSubscription.PreviewKey p = getSubscription().getPreviewKey();
                if (p != null) {
                    if (m_alertMsg2.getVisibility() == View.VISIBLE) {
                        m_alertMsg2.setVisibility(View.GONE);
                        m_showMoreBtn.setText(R.string.SHOW_MORE);
                        p.setRequested(false);
                    } else {
                        m_alertMsg2.setVisibility(View.VISIBLE);
                        m_showMoreBtn.setText(R.string.SHOW_LESS);
                        p.setRequested(true);
                    }
                }
            }
        });

        dontShowAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the "converter_alert" message in the persistent store; on screen, the
                // alert is only hidden here.
                AppPlatformHolder.getPersistentStore().markMessage("converter_alert");
                m_alert.setVisibility(View.GONE);
            }
        });

        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the current key confirmed. updateAlert keeps the alert hidden for as long
                // as that key stays confirmed.
                ConverterSubscription.PreviewKey p = getSubscription().getPreviewKey();
                if (p != null) {
                    p.setConfirmed(true);
                    m_alert.setVisibility(View.GONE);
                }
            }
        });

        m_requestImpactButton = root.findViewById(R.id.request_impact);

        // One button both requests and closes the preview. With the impact panel visible it clears
        // the preview; otherwise it stores the manual order time as the reference id and asks for
        // a new preview.
        m_requestImpactButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (m_impactTable.isVisible()) {
                    resetFocus();
                    getSubscription().clearOrderPreview();
                } else {
                    getSubscription().setReferenceId(m_manualOrderTimeControl == null ? null : m_manualOrderTimeControl.getValue());
                    requestImpact();
                }
            }
        });

        m_transmitSlider = root.findViewById(R.id.SliderTransmit);
        m_transmitSlider.setOnSubmitListener(new TwsSlider.OnSubmitListener() {
            @Override
            public void onSubmit(View slider) {
                transmit(true);
            }

            @Override
            public void onSlideEnd(View slider) {
                transmit(false);
            }

            // onSubmit passes true and onSlideEnd false. The flag travels as an intent extra to
            // handleRoRwUpgradeIntent, where true shows a dialog and false transmits directly.
            // Nothing happens when logged out, and a pending account gets a dialog instead of a
            // transmit.
            private void transmit(final boolean accessibility) {
                if (Control.getInstance().isLoggedIn()) {
                    AllocationAccount account = Control.getInstance().getAccount();
                    if (account != null && account.isPending()) {
                        showDialog(91);
                        return;
                    }
                    transmitOrder(accessibility);
                }
            }
        });
        // The slider is set from the persisted basic display setting.
        final boolean basicOnly = TwsPersistentSettings.instance.isBasicDisplayMode();
        m_transmitSlider.setSelectedMode(basicOnly);

        // Keep the placeholders as tall as the area below the slider's top.
        final View orderEditButtons = root.findViewById(R.id.order_edit_buttons);
        m_placeHolder = root.findViewById(R.id.placeHolder);
        m_placeHolder2 = root.findViewById(R.id.placeHolder2);
        orderEditButtons.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Distance from the slider's top to the bottom of the button container. For
                // example, with a container 300 px tall and the slider's top at 120, the
                // placeholders become 180 px.
                final int paddingSize = bottom - top - m_transmitSlider.getTop();

                // requestLayout starts another layout pass that calls this listener again.
                // Comparing first stops the resize from repeating once the height already matches.
                if (m_placeHolder.getLayoutParams().height != paddingSize) {
                    m_placeHolder.getLayoutParams().height = paddingSize;
                    m_placeHolder.requestLayout();
                }
                // findViewById returns null when a layout variant lacks this view, hence the extra
                // check that the first placeholder doesn't get.
                if (m_placeHolder2 != null && m_placeHolder2.getLayoutParams().height != paddingSize) {
                    m_placeHolder2.getLayoutParams().height = paddingSize;
                    m_placeHolder2.requestLayout();
                }
            }
        });

        // Draws the initial slider and preview state before any subscription callback arrives.
        updateSlider();
        updateImpactTable();
        BaseUIUtil.setInvisible(m_fromAmountSpinner, false);
        BaseUIUtil.setInvisible(m_toAmountSpinner, false);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Tracks the tallest root height, taken as the height with no keyboard shown.
                if (m_initialHeight == null || m_initialHeight < root.getHeight()) {
                    m_initialHeight = root.getHeight();
                }

                // Set bottom items invisible when keyboard pops up.
                final int rawHeight = root.getHeight();
                // Treats the keyboard as closed when the current height is within 15% of the
                // tallest. With 1000 px tallest, 900 px gives 1035 >= 1000, so the bottom items
                // stay visible; 850 px gives 977.5 < 1000, so they are hidden.
                final boolean visible = m_initialHeight <= rawHeight * 1.15;
                if (visible) {
                    // Captures whether the keyboard was up before this pass, so the chart is
                    // resized only on the keyboard-closing transition, not on every layout.
                    final boolean changeAvail = m_keyboardUp;
                    // Showing the items is posted so it runs after the current layout pass. The
                    // nested post resizes the chart only after the slider and button are laid out
                    // again.
                    m_transmitSlider.post(new Runnable() {
                        @Override
                        public void run() {
                            BaseUIUtil.setVisible(m_transmitSlider, visible);
                            BaseUIUtil.setVisible(m_requestImpactButton, visible);
                            if (m_chartFragment != null && changeAvail) {
                                m_transmitSlider.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (m_chartFragment != null) {
                                            m_chartFragment.updateChartSize();
                                        }
                                    }
                                });
                            }
                        }
                    });
                    m_keyboardUp = false;
                } else {
                    // Hiding happens immediately, unlike showing.
                    BaseUIUtil.setVisible(m_transmitSlider, visible);
                    BaseUIUtil.setVisible(m_requestImpactButton, visible);
                    Activity a = getActivity();
                    // A shrink only counts as the keyboard opening while some view in the activity
                    // has focus.
                    if (a != null && a.getCurrentFocus() != null) {
                        if (!m_keyboardUp) {
                            m_keyboardUp = true;
                        }
                    }
                }
            }
        });
        m_hiddenFocusRequester = root.findViewById(R.id.top);

        TextView commissionCostsTextView = (TextView) root.findViewById(R.id.commission_costs);
        View commissionCostsShadowView = root.findViewById(R.id.commission_costs_shadow);
        int colorAccent = BaseUIUtil.getThemeColorForView(root, R.attr.colorAccent);
        // Sets the initial commission hint with the theme's accent color; the helper hides both
        // views when commissions are not shown.
        setCommissionCostsText(commissionCostsTextView, commissionCostsShadowView, colorAccent, AndroidResources.getString(R.string.PREVIEW_TO_ESTIMATE));

        m_commissionRatesButton = root.findViewById(R.id.commission_rates_btn);

        // The commission rates button becomes visible only after the link arrives.
        requestCommissionRatesLinkIfNeeded();

        // Manual order time row
        setupManualOrderTime(root, savedInstanceState);

        // Runs last so the screen opens with no amount field focused and the keyboard hidden.
        resetFocus();
        return root;
    }

    /**
     * Fetches the commission rates link asynchronously. On error it only logs. On success with a
     * list it wires and shows the button on the UI thread, and skips that when the fragment is no
     * longer attached to an activity.
     */
    private void requestCommissionRatesLinkIfNeeded() {
        LinksManager.getInstance().requestLinks("fx_commission_rates_url", new LinksListener() {

            @Override
            public void report(String error) {
                CommonUtils2.logErrorMessage("Failed to get fx_commission_rates_url");
            }

            @Override
            public void onLinks(Map<String, List<Link>> resolvedLinks) {
                m_linkData = resolvedLinks.get("fx_commission_rates_url");
                if (m_linkData != null) {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                m_commissionRatesButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Opens only the first resolved link in the list.
                                        BaseUIUtil.openUrl(m_linkData.get(0).getResolvedUrl());
                                    }
                                });

                                m_commissionRatesButton.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Shown only when commissions are an allowed feature. The span colors everything after the
     * label: with a label of 16 characters, characters 16 to the end, meaning the space and the
     * preview hint, get the accent color. The optional shadow view is shown or hidden together
     * with the text.
     */
    public static void setCommissionCostsText(TextView commissionCostsTextView, View shadowViewToShowOrHideAtTheSameTime, int colorAccent, String previewToEstimateString) {
        if (Control.getInstance().getAllowedFeatures().isCommissionShown()) {
            final String commStr = AndroidResources.getString(R.string.COMMISSION_COSTS);
            final SpannableString commSpannable = new SpannableString(commStr + " " + previewToEstimateString);
            commSpannable.setSpan(new ForegroundColorSpan(colorAccent), commStr.length(), commSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            commissionCostsTextView.setText(commSpannable);
            commissionCostsTextView.setVisibility(View.VISIBLE);
            if (shadowViewToShowOrHideAtTheSameTime != null) {
                shadowViewToShowOrHideAtTheSameTime.setVisibility(View.VISIBLE);
            }
        } else {
            commissionCostsTextView.setVisibility(View.GONE);
            if (shadowViewToShowOrHideAtTheSameTime != null) {
                shadowViewToShowOrHideAtTheSameTime.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Unregisters both currency adapters' listeners and releases the order time helper before the
     * base class tears down. Each step is skipped when its object was never created.
     */
    @Override
    public void onDestroy() {
        if (m_fromCurrencyAdapter != null) {
            m_fromCurrencyAdapter.unregisterListener();
        }

        if (m_toCurrencyAdapter != null) {
            m_toCurrencyAdapter.unregisterListener();
        }

        if (m_manualOrderTimeControl != null) {
            m_manualOrderTimeControl.release();
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyViewGuarded() {
        // Cancels any slider submit still in progress before the view goes away.
        m_transmitSlider.cancelSubmit();
        super.onDestroyViewGuarded();
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Saved only while the initial currency has not yet been applied.
        if (m_currencyInit != null) {
            outState.putString("atws.converter.fx_currency", m_currencyInit);
        }

        if (m_manualOrderTimeControl != null) {
            outState.putString(BUNDLE_MANUAL_ORDER_TIME, m_manualOrderTimeControl.getSavedValue());
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Attaches the privacy-mode snackbar to the top view.
        new PrivacyModeSnackbar().showOnFragment(this, view.findViewById(R.id.top));
    }

    /**
     * False when no amount is selected. On the "to" side the amount is negated before the
     * comparison, so a counter balance of -500 matches a selection of 500. The comparison is exact
     * double equality: 499.999 does not match 500.
     */
    private boolean isEntireBalance(CashBalance fb, Double pos, boolean isFrom) {
        if (pos == null) {
            return false;
        }

        Double effectivePos;
        if (!isFrom) {
            effectivePos = pos * -1;
        } else {
            effectivePos = pos;
        }
        return fb.getBalance() == effectivePos;
    }

    /**
     * Every key gets a fresh ConverterSubscription2; the extra parameters are ignored.
     */
    @Override
    public ConverterSubscription2 createSubscription(BaseSubscription.SubscriptionKey key, Object... parameters) {
        return new ConverterSubscription2(key);
    }

    /**
     * Moving focus to a non-editing view and hiding the keyboard. Both the selector and the amount
     * listeners call this after each change.
     */
    public void resetFocus() {
        m_hiddenFocusRequester.requestFocus(); // move focus away textFields
        FragmentActivity a = getActivity();
        if (a != null) {
            BaseUIUtil.hideKeyboard(a);
        }
    }

    /**
     * Counter-side callback: posts to the UI thread and passes the counter list as this side's
     * data, with the base list as the other side.
     */
    private final ConverterSubscription.DoneListener m_currencyPairListenerForTo = new ConverterSubscription.DoneListener() {

        public void onDone() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currencyPairListenerCallbackMethod(m_toCurrencySpinner, m_toCurrencyAdapter,
                            getSubscription().getCounterLongs(), getSubscription().getBaseLongs(), m_toSelect, m_toAmountSpinner, false);
                }
            });
        }
    };

    /**
     * Base-side callback: the same as the counter one, with the two lists swapped and isFrom true.
     */
    private final ConverterSubscription.DoneListener m_currencyPairListenerForFrom = new ConverterSubscription.DoneListener() {

        public void onDone() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currencyPairListenerCallbackMethod(m_fromCurrencySpinner, m_fromCurrencyAdapter,
                            getSubscription().getBaseLongs(), getSubscription().getCounterLongs(), m_fromSelect, m_fromAmountSpinner, true);
                }
            });
        }
    };

    public ConverterSubscription.DoneListener currencyPairListenerForFrom() {
        return m_currencyPairListenerForFrom;
    }

    public ConverterSubscription.DoneListener currencyPairListenerForTo() {
        return m_currencyPairListenerForTo;
    }

    /**
     * Rebuilds one side after its currency list loads. The selection listener is detached first,
     * so setSelection here doesn't report back as a user choice and overwrite the subscription's
     * instrument.
     */
    private void currencyPairListenerCallbackMethod(Spinner currencySpinner, CurrencyAdapter adapter,
                                                    Collection<CashBalance> allData, Collection<CashBalance> allDataOtherSide,
                                                    View select, View amountSpinner, boolean isFrom) {

        currencySpinner.setOnItemSelectedListener(null);
        adapter.setCurrencies(allData);

        // Sets the starting currency
        CashBalance cashBalance = null;
        // A pending initial currency goes to the base side whenever that list has it. The counter
        // side takes it only if the base list lacks it. With "EUR" in both lists, the counter side
        // leaves it and the base side applies and clears it. Until a match is found, the value
        // stays pending and no instrument is selected.
        if (m_currencyInit != null) {

            final CashBalance initBalance = CashBalance.find(m_currencyInit, allData);
            if (initBalance != null && (isFrom || CashBalance.find(m_currencyInit, allDataOtherSide) == null)) { // the "to" side only takes it when the other side lacks it
                m_currencyInit = null;
                if (isFrom) {
                    getSubscription().setBaseInstrument(initBalance);
                } else {
                    getSubscription().setCounterInstrument(initBalance);
                }
                cashBalance = initBalance;
            }
        } else {
            // Without a pending currency, the spinner shows what the subscription already holds.
            if (isFrom) {
                cashBalance = getSubscription().getBaseInstrument();
            } else {
                cashBalance = getSubscription().getValidCounterInstrument();
            }
        }
        // Position 0 is used when nothing is chosen. The tag records the position so
        // m_currencySelectorListener ignores the event for a position already applied.
        final int pos = cashBalance == null ? 0 : adapter.getPosition(cashBalance);
        currencySpinner.setSelection(pos);
        currencySpinner.setTag(pos);
        // The "select" prompt shows only while no currency is chosen, and the amount editor's
        // state follows the same condition.
        BaseUIUtil.setVisible(select, cashBalance == null);
        BaseUIUtil.setInvisible(amountSpinner, cashBalance != null);
        // Reattached only after the selection and tag are set.
        currencySpinner.setOnItemSelectedListener(m_currencySelectorListener);

        // Every other part of the screen is redrawn, since a list reload can change any of them.
        updateExchangeRate();
        updateBalances();
        updateAmount();
        updateAlert();
        updateSlider();
        updateChart();
        updateManualOrderTime();
    }

    /**
     * Reacts to a user picking a currency. An event for the position already stored in the tag is
     * ignored, which filters the callback that follows a programmatic setSelection. A new position
     * updates the subscription's base or counter instrument. Position 0 shows the "select" prompt
     * again.
     */
    private final AdapterView.OnItemSelectedListener m_currencySelectorListener = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            final Object tag = parent.getTag();
            if (tag instanceof Integer) {
                int adapterTag = (Integer) tag;
                if (adapterTag == pos) {
                    return;
                }
            }
            parent.setTag(pos);
            resetFocus(); // de-focuses the amount text box

            if (parent.equals(m_fromCurrencySpinner)) {
                final Object item = m_fromCurrencyAdapter.getItem(pos);
                // A null item clears the instrument on the subscription.
                final CashBalance baseCb = item != null ? (CashBalance) item : null;
                getSubscription().setBaseInstrument(baseCb);
                BaseUIUtil.setVisible(m_fromSelect, pos == 0);
            } else if (parent.equals(m_toCurrencySpinner)) {
                final Object item = m_toCurrencyAdapter.getItem(pos);
                final CashBalance counterCb = item != null ? (CashBalance) item : null;
                getSubscription().setCounterInstrument(counterCb);
                BaseUIUtil.setVisible(m_toSelect, pos == 0);
            }
            // Both sides are re-read after either change; the counter goes through
            // getValidCounterInstrument, so it is rechecked even when only the base changed. A
            // side with no instrument also hides its balance label.
            BaseUIUtil.setInvisible(m_fromAmountSpinner, getSubscription().getBaseInstrument() != null);
            if (getSubscription().getBaseInstrument() == null) {
                m_fromBalance.setVisibility(View.GONE);
            }
            BaseUIUtil.setInvisible(m_toAmountSpinner, getSubscription().getValidCounterInstrument() != null);
            if (getSubscription().getValidCounterInstrument() == null) {
                m_toBalance.setVisibility(View.GONE);
            }

            updateImpactTable();
            updateAmount();
            updateSlider();
            updateExchangeRate();
            updateAlert();
            updateChart();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Passes the new account to the manual order time helper, if it exists.
     */
    public void accountChanged(AllocationAccount account) {
        if (m_manualOrderTimeControl != null) {
            m_manualOrderTimeControl.setAccount(account);
        }
    }

    /**
     * Data refresh from the subscription: it redraws the preview panel, amounts, slider and rate,
     * but not the alert or chart.
     */
    private final ConverterSubscription.RefreshListener m_currencyPairDataListener = new ConverterSubscription.RefreshListener() {

        public void onRefresh() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateImpactTable();
                    updateAmount();
                    updateSlider();
                    updateExchangeRate();
                }
            });
        }
    };

    public ConverterSubscription.RefreshListener currencyPairDataListener() {
        return m_currencyPairDataListener;
    }

    /**
     * When one amount changes, it is stored on the subscription and, if both instruments and a
     * pair exist, converted into the other editor. For example, if convert returns 1100.0 for 1000
     * on the base side, the "to" editor receives the string "1100.0". This listener is detached
     * from the target editor while setting it, so the two editors don't keep updating each other.
     */
    private final TwsSpinnerEditor.OnItemSelectedListener m_currencyAmountListener = new TwsSpinnerEditor.OnItemSelectedListener() {

        @Override
        public void onItemSelected(TwsSpinnerEditor editor, final int selectedPosition) {

            final CashBalance fbs = getSubscription().getBaseInstrument();
            final CashBalance ctc = getSubscription().getValidCounterInstrument();
            final CurrencyPair pair = getSubscription().getActivePair();

            Double s = (Double) editor.getSelection();
            if (editor.equals(m_fromAmountSpinner)) {
                getSubscription().setBaseAmount(s);

                if (fbs != null && ctc != null && pair != null) {
                    m_toAmountSpinner.setOnItemSelectedListener(null);
                    // The conversion is given the instrument of the side being edited.
                    m_toAmountSpinner.setSelection(Double.toString(pair.convert(s, fbs)));
                    m_toAmountSpinner.setOnItemSelectedListener(this);
                }
            } else if (editor.equals(m_toAmountSpinner)) {
                getSubscription().setCounterAmount(s);

                if (fbs != null && ctc != null && pair != null) {
                    m_fromAmountSpinner.setOnItemSelectedListener(null);
                    m_fromAmountSpinner.setSelection(Double.toString(pair.convert(s, ctc)));
                    m_fromAmountSpinner.setOnItemSelectedListener(this);
                }
            }

            // A changed amount can invalidate the preview, change the entire-balance label and
            // change the preview key, so all three are refreshed.
            updateImpactTable();
            updateBalances();
            updateAlert();
            resetFocus();
        }
    };

    /**
     * Rebuilds both amount editors from subscription state; it is skipped when the fragment has no
     * context. A stored amount on a side wins; otherwise that side is converted from the other
     * side's stored amount; otherwise it is cleared. Each editor's listener is detached while its
     * selection is set.
     */
    private void updateAmount() {
        if (getContext() != null) {
            ConverterSubscription subscription = getSubscription();
            CashBalance fbs = subscription.getBaseInstrument();
            CashBalance ctc = subscription.getValidCounterInstrument();
            Double bp = subscription.getBaseAmount();
            Double cp = subscription.getCounterAmount();

            CurrencyPair pair = subscription.getActivePair();

            if (ctc != null) {
                final Integer sizeIncrement = ctc.getCurrency().getSizeIncrement();
                // A size increment of null or 0 gives 1000. One of 25000 gives steps of 25000.
                final double sizeIncrementDouble = sizeIncrement != null && sizeIncrement > 0 ? sizeIncrement : DEFAULT_SIZE_INCREMENT;
                AmountStepAdapter toAdapter = new AmountStepAdapter(getContext(), sizeIncrementDouble, null, null);
                m_toAmountSpinner.setAdapter(toAdapter);
                m_toAmountSpinner.setOnItemSelectedListener(null);

                Double value;
                if (cp != null) {
                    value = cp;
                } else if (fbs != null && pair != null && bp != null) {
                    value = pair.convert(bp, fbs);
                } else {
                    value = null;
                }
                m_toAmountSpinner.setSelection(value != null ? value.toString() : null);

                m_toAmountSpinner.setOnItemSelectedListener(m_currencyAmountListener);
            }

            if (fbs != null) {
                final Integer sizeIncrement = fbs.getCurrency().getSizeIncrement();
                final double sizeIncrementDouble = sizeIncrement != null && sizeIncrement > 0 ? sizeIncrement : DEFAULT_SIZE_INCREMENT;
                final double balance = fbs.getBalance();
                // Only the base side passes its balance to the adapter. The adapter is kept in
                // m_fromAdapter for later limit updates.
                m_fromAdapter =  new AmountStepAdapter(getContext(), sizeIncrementDouble, null, balance);
                m_fromAmountSpinner.setAdapter(m_fromAdapter);

                m_fromAmountSpinner.setOnItemSelectedListener(null);
                Double value;
                if (bp == null) {
                    if (ctc != null && pair != null && cp != null) {
                        value = pair.convert(cp, ctc);
                    } else {
                        value = null;
                    }
                } else {
                    value = bp;
                }
                m_fromAmountSpinner.setSelection(value != null ? value.toString() : null);

                m_fromAmountSpinner.setOnItemSelectedListener(m_currencyAmountListener);
            }

            // Balance labels depend on the new selections, so they are redrawn last.
            updateBalances();
        }
    }

    /**
     * Skipped after destruction, because callbacks posted earlier can still arrive.
     */
    private void updateBalances() {
        if (isDestroyed()) {
            return;
        }

        ConverterSubscription subscription = getSubscription();
        updateBalance(m_fromAmountSpinner, m_fromBalance, subscription.getBaseInstrument(), true);
        updateBalance(m_toAmountSpinner, m_toBalance, subscription.getValidCounterInstrument(), false);
    }

    /**
     * Gives the editor its instrument's balance. The label is shown only for a non-zero balance,
     * and then reads either the entire-balance text or the formatted balance. Only the base side's
     * step adapter gets its limit moved to the balance.
     */
    private void updateBalance(CurrencyAmountEditor amountEditor, FormattedTextView balanceTextView, CashBalance cashBalance, boolean fromBalance) {
        amountEditor.setBalanceFromCurrency(cashBalance);
        boolean isNonEmptyBalance = cashBalance != null && cashBalance.isNonZero();
        if (isNonEmptyBalance) {
            if (isEntireBalance(cashBalance, (Double) amountEditor.getSelection(), fromBalance)) {
                balanceTextView.setText(ENTIRE_BALANCE);
            } else {
                balanceTextView.setWrappedNumber(cashBalance.getBalance(), BALANCE);
            }
            if (fromBalance && m_fromAdapter != null) {
                m_fromAdapter.setLimit(cashBalance.getBalance());
            }
            balanceTextView.setVisibility(View.VISIBLE);
        } else {
            balanceTextView.setVisibility(View.GONE);
        }
    }

    /**
     * With both instruments and a pair, shows "1 <base> = <rate> <counter>", using the cached rate
     * read for the base instrument. Otherwise it shows the base currency label when one is known,
     * or clears the text.
     */
    private void updateExchangeRate() {
        if (isDestroyed()) {
            return;
        }
        final ConverterSubscription subscription = getSubscription();
        final CashBalance fbs = subscription.getBaseInstrument();
        final CashBalance ctc = subscription.getValidCounterInstrument();
        final CurrencyPair pair = subscription.getActivePair();

        if (fbs != null && ctc != null && pair != null) {
            final double rate = ExchangeRateCache.INSTANCE.getRate(pair, fbs);
            final CharSequence text = BaseUIUtil.applyBidi("1 " + fbs.getName() + " = " +
                    NumberUtils.fourDecimalFormat.format(rate) + " " + ctc.getName());
            m_exchangeRate.setText(text);
        } else {
            AvailableCurrenciesDataManager DATA_MANAGER = AvailableCurrenciesDataManager.INSTANCE;
            if (DATA_MANAGER.hasBaseCurrency()) {
                m_exchangeRate.setText(AndroidResources.getString(R.string.BASE_CURRENCY) + " " + DATA_MANAGER.getBaseCurrency());
            } else {
                m_exchangeRate.setText("");
            }
        }
    }

    /**
     * A preview that no longer matches the current selection is dropped and the panel is emptied;
     * a matching one is drawn. The button chevron is then updated either way.
     */
    private void updateImpactTable() {
        ConverterSubscription2 subscription = getSubscription();
        if (!subscription.isPreviewMatching()) {
            subscription.clearOrderPreview();
            m_impactTable.clearTexts();
        } else {
            m_impactTable.bind(subscription.getOrderPreview());
        }
        setImpactRequestButtonUI();
    }

    /**
     * updatePreviewKey yields the key for the current selection. The alert stays visible until
     * that key is confirmed, and its second part follows the key's requested flag. Without a key
     * the alert is hidden.
     */
    private void updateAlert() {
        if (isDestroyed()) {
            return;
        }

        ConverterSubscription.PreviewKey p = getSubscription().updatePreviewKey();

        if (p != null) {

            BaseUIUtil.setVisible(m_alert, !p.isConfirmed());
            BaseUIUtil.setVisible(m_alertMsg2, p.isRequested());

            m_showMoreBtn.setText(p.isRequested() ? R.string.SHOW_LESS : R.string.SHOW_MORE);
        } else {
            m_alert.setVisibility(View.GONE);
        }
    }

    private void updateSlider() {
        if (isDestroyed()) {
            return;
        }

        // Transmit is possible only for a valid selection.
        m_transmitSlider.setEnabled(getSubscription().isValidSelection());
        updatePreviewButton();
    }

    private void updatePreviewButton() {
        // The preview button also turns off while an order is transmitting.
        m_requestImpactButton.setEnabled(getSubscription().isValidSelection() && !getSubscription().isTransmitting());
    }

    /**
     * Can be called off the UI thread; the work is posted there.
     */
    public void clearImpactData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_impactTable.clearTexts();
                setImpactRequestButtonUI();
            }
        });
    }

    private void setImpactRequestButtonUI() {
        // The image is set again and the button invalidated so the changed chevron state is
        // redrawn.
        m_previewDrawable.setDown(m_impactTable.isVisible());
        m_requestImpactButton.setImageDrawable(m_previewDrawable);
        m_requestImpactButton.invalidate();
    }

    public void requestImpact() {

        // Hides the keyboard and moves focus before the preview is requested.
        resetFocus();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSubscription().requestOrderPreview();
            }
        });
    }

    /**
     * Draws a preview response on the UI thread and flips the button chevron to match the panel.
     */
    public void showImpactData(final OrderPreview.OrderPreviewResponse response) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_impactTable.bind(response);
                setImpactRequestButtonUI();
            }
        });
    }

    /**
     * Clears the preview before resetting the subscription, then drops the preview key, so the
     * next updateAlert computes a new one.
     */
    public void reset() {
        ConverterSubscription2 subscription = getSubscription();
        subscription.clearOrderPreview();
        subscription.resetAll(true);
        subscription.clearPreviewKey();
    }

    /**
     * A paused client gets a dialog and the slider snaps back. Otherwise a bundle carrying the
     * accessibility flag goes to the read-only/read-write upgrade flow, which ends in
     * handleRoRwUpgradeIntent.
     */
    public void transmitOrder(final boolean fromAccessibility) {
        resetFocus();

        runOnUiThread(() -> {
            if (!BaseClient.getInstance().isPaused()) {
                Bundle transmitOrderIntent = new Bundle();
                transmitOrderIntent.putBoolean(INTENT_ACCESSIBILITY, fromAccessibility);
                roRwSwitchLogic().sendRoRwUpgrade(transmitOrderIntent);
            } else {
                showDialog(94);
                resetSlider();
            }
        });
    }

    /**
     * Resets the slider and rechecks the preview button on the UI thread.
     */
    public void resetSlider() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_transmitSlider.reset();
                updatePreviewButton();
            }
        });
    }

    /**
     * Subscribes the chart to the chosen pair when the selection is valid, and unsubscribes
     * otherwise.
     */
    private void updateChart() {
        if (isDestroyed()) {
            return;
        }

        ConverterSubscription2 subscription = getSubscription();
        if (subscription.isValidSelection()) {
            subscription.subscribeChart(subscription.getBaseInstrument(), subscription.getValidCounterInstrument());
        } else {
            subscription.unsubscribeChart();
        }
    }

    /**
     * Starts the chart for the selected pair, but only once a chart fragment has attached.
     */
    private ConverterSubscription2.ChartListener m_chartListener = new ConverterSubscription2.ChartListener() {

        @Override
        public void onCurrencyPairSelected(CurrencyPair pair) {
            if (m_chartFragment != null) {
                m_chartFragment.startChart(pair);
            }
        }
    };

    public ConverterSubscription2.ChartListener chartListener() {
        return m_chartListener;
    }

    /**
     * Only one chart model is kept. On first attach the subscription adopts the child's model. On
     * later attaches, for example a recreated child, the child is given the model the subscription
     * already holds.
     */
    @Override
    public void onAttachFragment(Fragment childFragment) {
        CommonUtils2.logDebug("ConverterFragment.onAttachFragment() childFragment=" + childFragment);

        if (childFragment instanceof ConverterChartFragment) {
            m_chartFragment = (ConverterChartFragment) childFragment;
            // share one chart model between this subscription and the chart fragment
            ConverterSubscription2 subscription = getSubscription();
            ConverterChart converterChart = subscription.getChartModel();
            if (converterChart == null) {
                subscription.setChartModel(m_chartFragment.getOrCreateSubscription());
            } else {
                m_chartFragment.setSubscription(converterChart);
            }
        }
    }

    @Override
    public boolean isNewOrder() {
        // The converter always places a new order.
        return true;
    }

    @Override
    public boolean isManualOrderTimeSupported() {
        // Depends only on the current account.
        return AllocationAccount.supportsManualOrderTime(Control.getInstance().getAccount());
    }

    /**
     * Builds the order time row and its helper. A non-empty saved value is restored; a null or
     * empty one makes the helper start from the current account.
     */
    private void setupManualOrderTime(View rootView, Bundle bundle) {
        m_manualOrderTimeView = rootView.findViewById(R.id.cap_order_time);
        ((TextView) m_manualOrderTimeView.findViewById(R.id.cap_row_label)).setText(R.string.MANUAL_ORDER_TIME);
        m_manualOrderTimeControl = new ManualOrderTimeHelper(this, getActivity(), m_manualOrderTimeView, OrderParamBase.ValueListener.NO_OP);

        String manualOrderTimeString;
        if (bundle == null) {
            manualOrderTimeString = null;
        } else {
            manualOrderTimeString = bundle.getString(BUNDLE_MANUAL_ORDER_TIME);
        }
        if (CommonUtils2.isNotEmpty(manualOrderTimeString)) {
            m_manualOrderTimeControl.restoreValue(manualOrderTimeString);
        } else {
            m_manualOrderTimeControl.setAccount(Control.getInstance().getAccount());
        }
    }

    /**
     * The same flag switches limit orders on the subscription and shows or hides the order time
     * row.
     */
    private void updateManualOrderTime() {
        final boolean supported = isManualOrderTimeSupported();
        getSubscription().setLimitOrder(supported);
        BaseUIUtil.setVisible(m_manualOrderTimeView, supported);
    }

    /**
     * The base logic gets the first chance to handle the intent. Otherwise the accessibility flag
     * set in transmitOrder decides between showing a dialog and transmitting at once. Either way
     * the intent counts as handled.
     */
    @Override
    public RoRwSwitchLogic createRoRwSwitchLogic() {
        return new RoRwSwitchLogic(this) {

            @Override
            public boolean handleRoRwUpgradeIntent(Activity activity, Intent intent) {
                if (super.handleRoRwUpgradeIntent(activity, intent)) {
                    // already handled - exiting
                    return true;
                }

                final boolean shouldAskForPassword = intent.getBooleanExtra(INTENT_ACCESSIBILITY, false);
                if (shouldAskForPassword) {
                    ConverterFragment.this.showDialog(11);
                } else {
                    // The reference id is set right before transmitting, as in the preview request
                    // path.
                    ConverterFragment.this.getSubscription().setReferenceId(m_manualOrderTimeControl == null ? null : m_manualOrderTimeControl.getValue());
                    ConverterFragment.this.getSubscription().transmitOrder();
                    // Rechecked so the preview button turns off while the order transmits.
                    ConverterFragment.this.updatePreviewButton();
                }

                return true;
            }

            @Override
            public String getName() {
                return "ConverterFragment.RoRwSwitchLogic";
            }
        };
    }

    /**
     * Builds the page menu: a FAQ action that opens the currency conversion FAQ page, followed by
     * a feedback entry.
     */
    @Override
    public List<PageConfigContext<?>> configItemsList() {
        final List<PageConfigContext<?>> result = new ArrayList<>();
        final PageConfigContext<?> faqItem = new PageConfigContext<>(R.string.FAQ, PageConfigContext.PageConfigType.ACTION,
                () -> LinksUtils.openFaqPageInternal("atws_convert_currency", AndroidResources.getString(R.string.CONVERT_CURRENCY_FAQ_HEADER), false),
                null,
                "FAQ",
                R.drawable.ic_help
        );
        result.add(faqItem);
        result.add(new PageConfigContext<>(null, PageConfigContext.PageConfigType.FEEDBACK, null, null, true, "Feedback", null));
        return result;
    }
}
