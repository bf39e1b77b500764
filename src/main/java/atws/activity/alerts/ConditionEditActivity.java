/*
 * Runs the screen for editing one alert condition. getSubscription finds or creates a
 * ConditionEditSubscription. An AlertConditionEditor does the view logic, and the price and
 * percent spinner editors are filled from the subscription's data. The toolbar back arrow, the
 * system back key and the dialog buttons all end in saveAndFinish or discardAndFinish. These set
 * RESULT_OK with the editor's intent, or RESULT_CANCELED, before closing, and pending edits first
 * raise a save/discard dialog. onCreateGuarded must fetch the subscription before building the
 * spinner rows, because both rows read m_subscription.
 */
package atws.activity.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.activity.base.DialogButtons;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.editor.PercentEditorAdapter;
import atws.shared.ui.editor.PriceEditorAdapter;
import atws.shared.ui.editor.TwsSpinnerEditor;
import atws.shared.util.BaseUIUtil;

import app.platform.SubscriptionManager;
import app.resources.AndroidResources;

import app.alerts2.ConditionEditSubscription;

import control.AllowedFeatures;
import control.PriceRule;
import control.PriceValue;

import alerts.AlertConditionEditor;
import alerts.ConditionEditView;
import alerts.ConditionSubscriptionHost;

public class ConditionEditActivity extends BaseActivity<ConditionEditSubscription> implements ConditionEditView, ConfigMenuHost {

    /**
     * Created in onCreateGuarded. Only onSaveInstanceStateGuarded checks it for null; every other
     * caller expects it to exist.
     */
    private AlertConditionEditor m_logic;
    /**
     * Assigned by getSubscription, either from locateSubscription or as a new instance bound to
     * this activity.
     */
    private ConditionEditSubscription m_subscription;
    private TwsSpinnerEditor<PriceEditorAdapter> m_priceEditor;
    private TwsSpinnerEditor<PercentEditorAdapter> m_percentEditor;


    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back_3dot;
    }

    @Override
    public boolean configItemsPresent() {
        return AllowedFeatures.isNotWhiteLabelOrCesRating();
    }

    @Override
    public void onBackPressed() {
        // With pending edits, the keyboard is hidden and dialog 4 is shown; without them the
        // screen closes as cancelled.
        if (m_logic.hasChanges()) {
            BaseUIUtil.hideKeyboardFromBinder( getActivity(),getWindow().getDecorView().getWindowToken());
            showDialog(4);
        } else {
            discardAndFinish();
        }
    }

    @Override
    public Dialog onCreateDialog(int dlgId, Bundle args) {
        // Id 4 is the one onBackPressed requests: its positive button runs saveAndFinish and its
        // negative one runs discardAndFinish.
        if (dlgId == 4) {
            return BaseUIUtil.createDialogWithDefaults(
                    this,
                    AndroidResources.getString(R.string.SAVE_CHANGES),
                    R.string.SAVE,
                    R.string.DISCARD,
                    this::saveAndFinish,
                    this::discardAndFinish);
        } else {
            return super.onCreateDialog(dlgId, args);
        }
    }

    private void saveAndFinish() {
        // Checks for changes again so that a save with nothing edited still returns
        // RESULT_CANCELED.
        if (m_logic.hasChanges()) {
            Intent intent = m_logic.buildResultIntent();
            // A null intent keeps the screen open and reports INVALID_PRICE through the
            // subscription, so the caller never gets an incomplete result.
            if (intent != null) {
                setResult(Activity.RESULT_OK, intent);
                // Calls the base back handling, not this class's override, so the save/discard
                // dialog is not raised again.
                super.onBackPressed();
            } else {
                m_subscription.showMessage(AndroidResources.getString(R.string.INVALID_PRICE));
            }
        } else {
            discardAndFinish();
        }
    }

    @Override
    public void discardAndFinish() {
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onCreateGuarded(Bundle state) {
        // Fills m_subscription before setupPriceRow and setupPercentRow read it.
        getSubscription();

        setContentView(R.layout.alert_condition_edit);

        m_logic = new AlertConditionEditor(this);
        // Runs after setContentView because the editor works on views from that layout.
        m_logic.initViews(state);

        TwsToolbar twsToolbar = getTwsToolbar();
        if (twsToolbar != null) {
            twsToolbar.getNavigationView().setOnClickListener(view -> onBackPressed());
        }


        // Binds the layout's dialog buttons: the third argument saves and the fifth discards, and
        // both null slots are left unused.
        new DialogButtons(
                contentView(),
                null,
                this::saveAndFinish,
                null,
                this::discardAndFinish);

        View.OnTouchListener hideKeyboardListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only on ACTION_DOWN and returns false, so the spinner still receives and
                // handles the touch.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    BaseUIUtil.hideKeyboardFromBinder(getActivity(), v.getWindowToken());
                }
                return false;
            }
        };

        findViewById(R.id.spinner_method).setOnTouchListener(hideKeyboardListener);
        findViewById(R.id.spinner_operator).setOnTouchListener(hideKeyboardListener);
        findViewById(R.id.spinner_type).setOnTouchListener(hideKeyboardListener);

        setupPriceRow();
        setupPercentRow();
    }

    private void setupPercentRow()
    {
        m_percentEditor = findViewById(R.id.percentEditor);
        PercentEditorAdapter adapter = new PercentEditorAdapter(this);
        m_percentEditor.setAdapter(adapter);
        // The editor takes its selection as text, so the subscription's index is passed as a
        // string.
        m_percentEditor.setSelection(Integer.toString(m_subscription.getSelectedIndex()));
    }

    private void setupPriceRow()
    {
        m_priceEditor = findViewById(R.id.priceEditor);
        // The price adapter is only built when the subscription is enabled; otherwise no adapter
        // is set here.
        if (m_subscription.isEnabled()) {
            processPriceRules();
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Refreshes the date and time before the rows are made visible for the current contract.
        m_logic.refreshDateTime();
        // the contract picker's result comes just before onResume (after onStart), so the rows are
        // shown for the chosen contract, or the picker is opened while there is none
        m_logic.updateRowVisibility();
    }

    @Override
    public void setCaption(final String caption) {
        TwsToolbar twsToolbar = getTwsToolbar();
        if (twsToolbar != null) {
            twsToolbar.setTitleText(caption);
        }
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.conditionEditKey;
    }

    @Override
    public ConditionSubscriptionHost getTheSubscription() {
        return m_subscription;
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        // Skips the editor's state when the editor hasn't been created yet.
        if (m_logic != null) {
            m_logic.saveState(outState);
        }
        super.onSaveInstanceStateGuarded(outState);
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // The editor handles the result first, then the base class.
        m_logic.handleActivityResult(requestCode, resultCode, data);
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    public BaseSubscription<?> getSubscription() {
        // A subscription that already exists, or one located from the manager, is rebound with
        // setOrder; only when none is found is a new one built.
        if (m_subscription == null) {
            m_subscription = locateSubscription();
        }
        if (m_subscription == null) {
            m_subscription = new ConditionEditSubscription(createSubscriptionKey(), this);
        } else {
            m_subscription.setOrder(this);
        }
        return m_subscription;
    }

    @Override
    public int getSelectedPercent() {
        Object object = m_percentEditor.getSelection();
        // Any selection that is not an Integer yields 0.
        if(object instanceof Integer) {
            return (Integer) object;
        }
        return 0;
    }


    @Override
    public PriceValue getSelectedPrice() {
        PriceRule ph = m_subscription.getOrderInfo();
        Object object = m_priceEditor.getSelection();
        // Returns null when there is no price rule or the selection is not a Double.
        if ( ph != null && object instanceof Double)
        {
            return ph.toPriceValueOrNull((Double) object);
        }
        return null;
    }

    @Override
    public void processPriceRules() {
        // One margin drives both the default price and the adapter's computed value, and the
        // spinner opens on that default price's string.
        double margin = m_subscription.getMargin();
        PriceValue defaultPrice = m_subscription.getOrderInfo().toPriceValue(margin);
        PriceEditorAdapter adapter = new PriceEditorAdapter(
                this,
                m_subscription.getOrderInfo(),
                m_subscription.computeValue(margin));
        m_priceEditor.setAdapter(adapter);
        m_priceEditor.setSelection(defaultPrice.toString());
    }
}
