/*
 * Order entry editor with a Simple and a Complex tab. Once a subscription is set it adds the tabs
 * and shows the saved mode. updateView builds the quantity editor, three offset editors and a stop
 * type spinner from the saved order settings and the price rule, and any user pick marks the host
 * as changed. resetState writes the current picks back into the saved preset. The complex rows
 * follow complexMode, and the stop limit row also needs isSpecialOrderType. initState and
 * onOrderRulesUpdated touch rows that updateView looks up, so they rely on updateView having run
 * first.
 */
package app.fenvenia;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import atws.app.R;
import atws.shared.ui.editor.PriceEditorAdapter;
import atws.shared.ui.editor.QuantityAdapter;
import atws.shared.ui.editor.TwsSpinnerEditor;

import com.google.android.material.tabs.TabLayout;

import control.PriceRule;
import control.PriceValue;

import app.alrafen.OrderEntryView;
import app.alrafen.OrderTypeHolder;
import app.alrafen.SavedOrderPreset;

public class AlraFenOrderEditor extends AlraFenOrderController {

    public View targetOffsetRow;
    public View stopOffsetRow;
    public View stopTypeRow;
    public TabLayout tabLayout;
    public TwsSpinnerEditor<PriceEditorAdapter> stopOffsetEditor;
    public TwsSpinnerEditor<QuantityAdapter> quantityEditor;
    public TwsSpinnerEditor<PriceEditorAdapter> targetOffsetEditor;
    public Spinner stopTypeSpinner;
    public View stopLimitOffsetRow;
    public TwsSpinnerEditor<PriceEditorAdapter> stopLimitOffsetEditor;

    public AlraFenOrderEditor(OrderEntryView host, Intent intent) {
        super(host, intent);
    }

    @Override public void setSubscription(AlraFenOrderEntrySubscription subscription) {
        super.setSubscription(subscription);
        tabLayout = (TabLayout) activityHost.findViewById(R.id.tabs);
        addTabs();
        initState();
    }

    @Override public void resetState() {
        SavedOrderPreset orderSettings = subscription.getOrderSettings();
        // The casts assume getSelection returns an Integer for the quantity editor and a Double
        // for the price editors; any other type throws ClassCastException.
        orderSettings.setPrice((Integer) quantityEditor.getSelection());
        orderSettings.setQuantity((Double) targetOffsetEditor.getSelection());
        orderSettings.setIncrement((Double) stopOffsetEditor.getSelection());
        orderSettings.setOrderType(getOrderType().getOrderType().getCode());
        orderSettings.setOffset((Double) stopLimitOffsetEditor.getSelection());
        // complexMode and the price override are saved too, so the next setSubscription restores
        // the same tab and rows.
        orderSettings.setEnabled(complexMode);
        orderSettings.setAutoRefresh(isPriceOverride());
        subscription.setPriceValue(previewPanel.getSelectedText());
    }

    @Override public void onOrderRulesUpdated() {
        int visibility = complexMode ? View.VISIBLE : View.GONE;
        targetOffsetRow.setVisibility(visibility);
        stopOffsetRow.setVisibility(visibility);
        stopTypeRow.setVisibility(visibility);
        // The stop limit row shows only in complex mode and only for a special order type;
        // otherwise it stays hidden even when the other complex rows are visible.
        stopLimitOffsetRow.setVisibility(isSpecialOrderType() ? visibility : View.GONE);
    }

    @Override public void updateView() {
        // One listener is shared by all four spinner editors; every pick marks the order as
        // changed by the user.
        TwsSpinnerEditor.OnItemSelectedListener onItemSelectedListener = new TwsSpinnerEditor.OnItemSelectedListener() {
            @Override public void onItemSelected(TwsSpinnerEditor adapterView, int selectedIndex) {
                activityHost.changedByUser(true);
            }
        };

        // quantity
        final Integer sizeIncrement = subscription.getOrderRules().getSizeIncrement();
        quantityEditor = (TwsSpinnerEditor<QuantityAdapter>) findView(R.id.quantityEditor);
        QuantityAdapter qa = new QuantityAdapter(activityHost.getActivity(), true, sizeIncrement);
        quantityEditor.setAdapter(qa);
        quantityEditor.setSelection(Double.toString(subscription.getOrderSettings().getPrice()));
        quantityEditor.setOnItemSelectedListener(onItemSelectedListener);

        // offsets and increments
        final PriceRule rule = getRule();

        // Each offset editor starts from its own saved value, and createOffsetEditor converts that
        // value through the order rules and the price rule.
        targetOffsetEditor = createOffsetEditor(R.id.targetOffsetEditor, rule, subscription.getOrderSettings().getQuantity());
        targetOffsetEditor.setOnItemSelectedListener(onItemSelectedListener);
        targetOffsetRow = findView(R.id.alrafen_target_offset_row);

        stopOffsetEditor = createOffsetEditor(R.id.stopOffsetEditor, rule, subscription.getOrderSettings().getIncrement());
        stopOffsetEditor.setOnItemSelectedListener(onItemSelectedListener);
        stopOffsetRow = findView(R.id.alrafen_stop_off_row_RENAME);

        stopLimitOffsetEditor = createOffsetEditor(R.id.stopLimitOffsetEditor, rule, subscription.getOrderSettings().getOffset());
        stopLimitOffsetEditor.setOnItemSelectedListener(onItemSelectedListener);
        stopLimitOffsetRow = findView(R.id.alrafen_stop_limit_offset_row);

        stopTypeSpinner = (Spinner) findView(R.id.stopTypeSpinner);
        setupOrderTypeSpinner(stopTypeSpinner);
        stopTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking another stop type can show or hide the stop limit row, so its visibility
                // is worked out again first.
                updateStopRowVisibility();
                activityHost.changedByUser(true);
            }

            @Override public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        // Sets the stop limit row for the type already selected, since no pick has happened yet.
        updateStopRowVisibility();

        // Looked up after the others, but onOrderRulesUpdated needs it, so updateView has to
        // finish before any mode change.
        stopTypeRow = findView(R.id.alrafen_stop_type_row);
    }

    @Override public int getSpinnerLayoutRes() {
        return R.layout.support_simple_spinner_dropdown_item;
    }

    public final TwsSpinnerEditor<PriceEditorAdapter> createOffsetEditor(int id, PriceRule rule, double selection) {
        // The saved double is turned into a label by the order rules and parsed back by the price
        // rule, and the adapter's starting value comes from that parse.
        PriceValue pv = rule.parse(subscription.getOrderRules().labelForValue(selection));
        PriceEditorAdapter targetOffsetAdapter = new PriceEditorAdapter(activityHost.getActivity(), rule, pv.getValue());
        TwsSpinnerEditor<PriceEditorAdapter> result = (TwsSpinnerEditor<PriceEditorAdapter>) findView(id);
        result.setAdapter(targetOffsetAdapter);
        // The selection text comes straight from rule.toPriceValue, not from the parsed label.
        result.setSelection(rule.toPriceValue(selection).toString());
        return result;
    }

    public final void addTabs() {
        // Of the two tabs, only the one matching complexMode is added as selected; the listener is
        // attached afterwards, so these initial selections do not call toggleComplex.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.SIMPLE), !complexMode);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.COMPLEX), complexMode);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // With only two tabs, selecting the other one always means flipping the mode;
            // reselecting the current tab does nothing, so the mode is not flipped twice.
            @Override public void onTabSelected(TabLayout.Tab tab) { toggleComplex(); }
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    /**
     * Shows the mode read from the saved order settings: the complex rows, the stop limit row and
     * the simple or complex buttons follow complexMode, as toggleComplex refreshes them.
     */
    public final void initState() {
        onOrderRulesUpdated();
        updateStopRowVisibility();
        refreshButtons();
    }

    public final void toggleComplex() {
        complexMode = !complexMode;
        onOrderRulesUpdated();
        refreshButtons();
        // Unlike initState, a toggle counts as a user change, because it comes from a tab tap.
        activityHost.changedByUser(true);
    }

    public final void updateStopRowVisibility() {
        // Same rule as in onOrderRulesUpdated, so changing the stop type while in complex mode
        // gives the same result as a mode refresh.
        int visibility = (complexMode && isSpecialOrderType()) ? View.VISIBLE : View.GONE;
        stopLimitOffsetRow.setVisibility(visibility);
    }

    @Override public OrderTypeHolder getOrderType() {
        // The spinner items must be OrderTypeHolder objects, as set up by setupOrderTypeSpinner.
        return (OrderTypeHolder) stopTypeSpinner.getSelectedItem();
    }
}
