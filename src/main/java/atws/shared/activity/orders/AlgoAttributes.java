/*
 * Builds and maintains the algo parameter panel of an order entry screen in one of two modes. In
 * the first mode, a plain key/value map is shown as read-only caption/value rows (AlgoRow). In the
 * second, editable controls are built from the host's strategy definition, one per parameter type:
 * Boolean, Double/Integer, String or Time. Editable values are serialized as key, GS separator,
 * value, with pairs joined by RS, and setAlgoParameters parses that same format back.
 * ensureInflated must run before rootView or container are touched, and params, shownParams and
 * algoName are always reset together.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.TextView;

import atws.shared.ui.component.OrderWheelPanel;
import atws.shared.util.BaseUIUtil;

import com.connection.fix.FixUtils;

import control.PriceRule;
import control.PriceValue;
import control.Record;

import orders.editor2.OrderWheelEditorDialog;

import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import orders.AlgoDefinitions.AlgoCondition;
import orders.AlgoDefinitions.AlgoParamDefinition;
import orders.IbAlgos;
import orders.Order;
import orders.OrderData;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

import app.text.tags.FixTag;

import utils.CommonUtils2;

import utils.NumberUtils;

/**
 * One instance serves one order entry host and holds both the read-only rows and the editable
 * controls, which share a single container view.
 */
public class AlgoAttributes {

    /**
     * Stays null until ensureInflated inflates the stub. Its GONE visibility tells showParams to
     * rebuild the rows instead of updating them.
     */
    public ViewGroup rootView;
    /**
     * Holds the AlgoRow views or the editable parameter views, whichever mode was last shown.
     */
    private ViewGroup container;
    private final LayoutInflater inflater ;
    /**
     * Name of the strategy whose controls are currently inflated. It is null after reset, so the
     * next inflateAlgoParams rebuilds.
     */
    public String algoName;
    public final OrderParamBase.ValueListener listener;
    /**
     * Read-only rows keyed by parameter key, filled only by createRows.
     */
    public Map<String, AlgoRow> rows = new HashMap<>();
    /**
     * Every editable control built by inflateAlgoParams, used for default loading, conditions and
     * serialization.
     */
    public final List<AlgoParam> params = new ArrayList<>();
    /**
     * Holds the same objects as params, typed as OrderParamBase for callers. Both lists are filled
     * and cleared together.
     */
    public final List<OrderParamBase<?>> shownParams = new ArrayList<>();
    public final OrderEntryDataHolder dataHolder;
    public final OrderEntryCallbacks host;
    /**
     * Capabilities passed to every TimeAlgoParam instead of the host. It reports manual time
     * support and a new order.
     */
    public static final OrderCapabilities newOrderContext = new OrderCapabilities() {
        @Override public boolean isManualOrderTimeSupported() {
            return true;
        }

        @Override public boolean isNewOrder() {
            return true;
        }
    };


    /**
     * Only the inflater is prepared here. No views exist until ensureInflated runs.
     */
    public AlgoAttributes(OrderEntryCallbacks dialog, OrderEntryDataHolder dataHolder, OrderParamBase.ValueListener listener) {
        host = dialog;
        this.dataHolder = dataHolder;
        this.listener = listener;
        inflater = LayoutInflater.from(dialog.getActivity());
    }

    /**
     * A hidden panel is rebuilt from scratch, clearing rows and views first so stale keys cannot
     * survive, and then shown. A visible panel reuses its rows through updateRows.
     */
    public final void showParams(Map<String, String> params) {
        ensureInflated();
        if (rootView.getVisibility() == View.GONE) {
            rows.clear();
            container.removeAllViews();
            createRows(params);
            rootView.setVisibility(View.VISIBLE);
        } else {
            updateRows(params);
        }
    }

    /**
     * A ViewStub can be inflated only once, so the null check on rootView guards every later call.
     * The panel starts GONE, so the first showParams takes the rebuild branch.
     */
    public final void ensureInflated() {
        if (rootView == null) {
            final ViewStub algoStub = (ViewStub) host.findViewById(ViewIds.algoParamsStub);
            algoStub.setLayoutResource(LayoutIds2.algoParamsPanel);
            rootView = (ViewGroup) algoStub.inflate();
            container = (ViewGroup) rootView.findViewById(ViewIds.algoParamsContainer);
            final TextView algoText = (TextView) rootView.findViewById(ViewIds.algoParamsTitle);
            if (algoText != null) {
                algoText.setText(StringIds.algoParamsTitle);
            }
            rootView.setVisibility(View.GONE);
        }
    }

    /**
     * Each AlgoRow constructor adds its own view to the container, so callers clear the container
     * first to avoid duplicate rows on screen.
     */
    public final void createRows(Map<String, String> params) {
        for (Map.Entry<String, String> param : params.entrySet()) {
            String key = param.getKey();
            AlgoRow row = new AlgoRow(key, param.getValue());
            rows.put(key, row);
        }
    }

    /**
     * Reads the host's current algo name, not the cached algoName field.
     */
    public final boolean hasAlgoName() {
        return CommonUtils2.isNotEmpty(host.getAlgoName());
    }

    /**
     * Passes the current order type to every control. Only BooleanAlgoParam and StringAlgoParam
     * override the default no-op.
     */
    public void refreshConditions() {
        OrderTypeToken orderType = dataHolder.getTypeToken();
        for (AlgoParam param : params) {
            param.applyConditions(orderType);
        }

    }

    /**
     * inflateAlgoParams returns the existing controls unchanged when the strategy is the same, and
     * defaults are loaded only when the caller reports an algo switch.
     */
    public List<OrderParamBase<?>> refreshParams(boolean switchAlgo) {
        List<OrderParamBase<?>> controls = inflateAlgoParams();
        if (switchAlgo) {
            loadDefaults();
        }
        return controls;
    }

    /**
     * Returns null when no algo is selected, and an empty string when no control stores a value.
     * Pair order follows HashMap iteration, not definition order; for example, {A=1, B=x} yields A
     * GS 1 RS B GS x in either order.
     */
    public String serializeParams() {
        if (!hasAlgoName()) {
            return null;
        }
        final Map<String, String> map = new HashMap<>();
        for (AlgoParam p : params) {
            p.storeValue(map);
        }
        final StringBuilder sb = new StringBuilder();
        for (String key : map.keySet()) {
            if (sb.length() > 0) {
                sb.append(FixUtils.RS_STRING);
            }
            sb.append(key);
            sb.append(FixUtils.GS_STRING);
            sb.append(map.get(key));
        }
        return sb.toString();
    }

    /**
     * Hides the panel and forgets the inflated strategy, so the next inflateAlgoParams call
     * rebuilds the controls.
     */
    public final void reset() {
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
        params.clear();
        shownParams.clear();
        algoName = null;
    }

    /**
     * Rebuilds the editable controls only when the host's algo name differs from the cached one.
     * Otherwise it returns the current shownParams list.
     */
    public List<OrderParamBase<?>> inflateAlgoParams() {
        ensureInflated();
        String hostAlgoName = host.getAlgoName();
        if (CommonUtils2.equalStrings(hostAlgoName, algoName)) {  // same algo name, no reinflate
            return shownParams;
        }

        if (container.getChildCount() > 0) {
            container.removeAllViews();  // remove old
        }
        params.clear();
        shownParams.clear();

        // After the old controls are cleared, an absent algo name hides the panel and drops the
        // cached name.
        if (!hasAlgoName()) {
            reset();
            return Collections.emptyList();
        }

        // A missing strategy or one without parameters logs a warning and returns an empty list,
        // leaving algoName unchanged so the lookup is retried on the next call.
        IbAlgos.Strategy strategy = OrderEntryDataHolder.findAlgoStrategyByName(host.getIbAlgoStrategies(), hostAlgoName);
        List<AlgoParamDefinition> algoParams = strategy != null ? strategy.getParams() : Collections.emptyList();
        if (CommonUtils2.isEmptyCollection(algoParams)) {
            CommonUtils2.logWarning("AlgoAttributes.inflateIbalgoContainerAndRows: no parameters for " + strategy);
            return Collections.emptyList();
        }

        // algoName is recorded only once a definition is found.
        rootView.setVisibility(View.VISIBLE);
        algoName = hostAlgoName;

        View control;
        for (AlgoParamDefinition param : algoParams) {

            String type = param.getType();
            control = null;
            // Type matching ignores case. Double and Integer share one numeric control, which
            // tells them apart through its isInteger flag.
            if (CommonUtils2.equalsIgnoreCaseNullable(type, "Boolean")) {
                control = inflater.inflate(LayoutIds2.algoBooleanParam, null);
                BooleanAlgoParam p = new BooleanAlgoParam(param, host, control, ViewIds.paramPanel, ViewIds.paramSwitch, ViewIds.paramLabel, listener);
                params.add(p);
                shownParams.add(p);
            } else if (CommonUtils2.equalsIgnoreCaseNullable(type, "Double") || CommonUtils2.equalsIgnoreCaseNullable(type, "Integer")) {
                control = inflater.inflate(LayoutIds2.algoNumericParam, null);
                NumericAlgoParam p = new NumericAlgoParam(param, dataHolder, host, null, control, ViewIds.numericParamPanel, ViewIds.numericParamTitle, listener, ViewIds.numericParamInput, ViewIds.numericParamIncrement, ViewIds.numericParamDecrement, ViewIds.numericParamHint);
                params.add(p);
                shownParams.add(p);
            } else if (CommonUtils2.equalsIgnoreCaseNullable(type, "String")) {
                control = inflater.inflate(LayoutIds2.algoStringParam, null);
                StringAlgoParam p = new StringAlgoParam(param, host, param.getOptions(), control, ViewIds.stringParamText, ViewIds.stringParamLabel, ViewIds.stringParamSpinner, listener);
                params.add(p);
                shownParams.add(p);
            } else if (CommonUtils2.equalsIgnoreCaseNullable(type, "Time")) {
                control = inflater.inflate(LayoutIds2.algoTimeParam, null);
                // Time controls get the fixed newOrderContext rather than the host's capabilities.
                TimeAlgoParam p = new TimeAlgoParam(param, newOrderContext, host.getActivity(), control, ViewIds.timeParamText,
                        ViewIds.timeParamNotify, listener);
                params.add(p);
                shownParams.add(p);
            }

            // Each layout carries a paramLabel view that receives the definition's label. An
            // unknown type creates no control and is logged.
            if (control != null) {
                container.addView(control);
                final TextView label = (TextView) control.findViewById(ViewIds.paramLabel);
                label.setText(param.getLabel());
            } else {
                CommonUtils2.logErrorMessage("AlgoAttributes.inflateIbalgoContainerAndRows: unknown class name " + type);
            }
        }

        // Every control starts disabled, and enabling them is left to the caller.
        for (final AlgoParam p : params) {
            p.setEnabled(false);
        }
        return shownParams;
    }

    /**
     * An algo order whose parameters arrive as a map object, with an empty parameter string, is
     * shown as read-only rows. An order with a selected algo gets editable controls, filled from
     * its parameter string, or from defaults when switching algos and the string is empty.
     * Anything else, including non-Order data, resets the panel. The returned list is non-empty
     * only in the editable case.
     */
    public List<OrderParamBase<?>> updateFromOrder(OrderData orderData, boolean switchAlgoName) {
        Order order = orderData instanceof Order ? (Order) orderData : null;
        Map<String, String> orderParams = getAlgoParams(order);
        List<OrderParamBase<?>> orderParams2 = Collections.emptyList();
        if (!CommonUtils2.isEmptyMap(orderParams)) {
            showParams(orderParams);
        } else if (order != null && hasAlgoName()) {
            orderParams2 = inflateAlgoParams();

            String sAlgoParams = order.getAlgoParamsString();
            if (switchAlgoName && CommonUtils2.isEmptyText(sAlgoParams)) {
                loadDefaults();
            } else {
                setAlgoParameters(sAlgoParams);
            }
        } else {
            reset();
        }
        return orderParams2;
    }

    /**
     * Keys are compared as sets. For example, rows {A,B} against params {A,C} triggers a full
     * rebuild, while {A,B} against {B,A} only updates the value texts in place.
     */
    public final void updateRows(final Map<String, String> params) {
        if (!CommonUtils2.equalObjects(rows.keySet(), params.keySet())) {
            rows.clear();
            container.removeAllViews();
            createRows(params);
        } else {
            for (final Map.Entry<String, String> param : params.entrySet()) {
                AlgoRow row = rows.get(param.getKey());
                row.setRowValue(param.getValue(), param.getKey());
            }
        }
    }

    /**
     * Inverse of serializeParams: it splits on RS, then each piece on GS. For example, A GS 1 RS B
     * maps A to 1, while the piece B has one part and is logged and skipped.
     */
    public final void setAlgoParameters(String parameters) {
        Map<String, String> map = new HashMap<>();
        if (!CommonUtils2.isEmptyText(parameters)) {
            for (String kv : CommonUtils2.splitToList(parameters, FixUtils.RS_STRING, true)) {
                List<String> kvList = CommonUtils2.splitToList(kv, FixUtils.GS_STRING, true);
                if (kvList.size() == 2) {
                    map.put(kvList.get(0), kvList.get(1));
                } else {
                    CommonUtils2.logErrorMessage("AlgoAttributes.setAlgoParameters: incorrect key/vale par " + kv);
                }
            }
        }
        // Runs even when the map is empty, so every control is offered a value for its key, or the
        // missing-value fallback in applyParamValue.
        for (AlgoParam param : params) {
            param.loadFromMap(map);
        }
    }

    /**
     * Conditions run after defaults, so a condition value on a String parameter overrides its
     * default.
     */
    public void loadDefaults() {
        for (AlgoParam param : params) {
            param.loadDefault();
        }

        refreshConditions();
    }

    /**
     * Contract every editable control implements. storeValue writes through serializeValue, and
     * getDefinition supplies the key and metadata.
     */
    public interface AlgoParam {
        void loadDefault();
        void loadFromMap(Map<String,String> params);
        void setEnabled(boolean enabled);
        void storeValue(Map<String, String> map);
        String serializeValue();
        default void applyConditions(OrderTypeToken orderType) {}
        AlgoParamDefinition getDefinition();
    }

    /**
     * Returns the order's parameter object only for a valid algo order whose parameter string is
     * empty. The object is cast unchecked to a String map. In every other case it returns null,
     * which callers treat as an empty map.
     */
    public static Map<String, String> getAlgoParams(final Order order) {
        Map<String, String> result = null;
        if (order != null && order.isAlgo() && order.isValid()) {
            Object orderParams = order.getAlgoParamsObject();
            if (CommonUtils2.isEmptyText(order.getAlgoParamsString()) && orderParams != null) {
                result = (Map) orderParams;
            }
        }
        return result;
    }

    /**
     * Read-only caption/value row. Its constructor adds its view to the enclosing container.
     */
    public class AlgoRow {
        public TextView valueView;

        public AlgoRow(final String caption, final String value) {
            // The view is inflated with the container as parent so layout params apply, but not
            // attached, because it is added explicitly below.
            final ViewGroup v = (ViewGroup) inflater.inflate(LayoutIds2.algoParamRow, container, false);
            final TextView captionView = (TextView) v.findViewById(ViewIds.paramLabel);
            captionView.setText(caption);
            valueView = (TextView) v.findViewById(ViewIds.algoRowValue);
            setRowValue(value, caption);
            container.addView(v);
            // The caption and value views share the description key caption + "_VALUE".
            BaseUIUtil.setDescriptionPair(captionView, caption, caption + "_VALUE");
        }

        public void setRowValue(final String value, final String caption) {
            valueView.setText(value);
            BaseUIUtil.setDescriptionPair(valueView, value, caption + "_VALUE");
        }
    }

    /**
     * Numeric control for both Double and Integer parameters. Its rules, minimum and maximum are
     * fixed at construction.
     */
    public static class NumericAlgoParam extends BasePriceField implements AlgoParam {

        public final OrderRulesResponse rules;
        public final boolean isInteger;
        public final PriceValue maxValue;
        public final PriceValue minValue;
        public final AlgoParamDefinition definition;

        public NumericAlgoParam(AlgoParamDefinition definition, OrderEntryDataHolder orderState, OrderEntryCallbacks orderOperations, ArrayList<Double> enumerations, View root, int panelResId, int titleResId, ValueListener listener, int inputResId, int incResId, int decResId, int hintResId) {
            super(orderState, orderOperations, enumerations, root, panelResId, titleResId, listener, inputResId, incResId, decResId, hintResId);
            this.definition = definition;
            // isInteger is set before configureInputType and the rules, since both depend on it.
            isInteger = CommonUtils2.equalsIgnoreCaseNullable(definition.getType(), "Integer");
            configureInputType();
            // Integers use the default rules, and decimals use a 0.01 increment. The base class
            // setter is called directly because the override below ignores changes.
            rules = isInteger ? OrderRulesResponse.createDefault() : OrderRulesResponse.createWithIncrement("0.01");
            super.setOrderRules(rules);
            PriceRule priceRules = rules.getPriceRules();
            // The bounds are read from the price rules using the definition's min and max keys.
            minValue = priceRules.getPriceValue(definition.getMinKey());
            maxValue = priceRules.getPriceValue(definition.getMaxKey());
            // When the maximum is zero or Double.MAX_VALUE, setMaxEnabled(true) is called on the
            // rules.
            if (CommonUtils2.isZeroOrMaxDouble(maxValue.getValue())) {
                priceRules.setMaxEnabled(true);
            }

            // Starts at Double.MAX_VALUE, the same marker loadDefault and applyParamValue use when
            // no value is given.
            setValue(Double.MAX_VALUE);
            AlgoAttributes.setupInfoButton(this, definition);
        }

        @Override public int getRowId() {
            return ViewIds.paramPanel;

        }


        /**
         * Ignoring this keeps the rules chosen in the constructor in force.
         */
        @Override public void setOrderRules(OrderRulesResponse rules) {
            // do not allow change
        }

        @Override public AlgoParamDefinition getDefinition() {
            return definition;
        }

        @Override public OrderRulesResponse getOrderRules() {
            return rules;
        }

        /**
         * A default text is parsed with the rules, and a parse failure gives 0.0. Without a
         * default, an optional parameter with a real maximum takes that maximum; for example,
         * optional with max 100 gives 100. Otherwise the value is Double.MAX_VALUE. The local
         * maxValue inside the if shadows the field.
         */
        @Override public void loadDefault() {
            String defaultValue = definition.getDefaultValue();
            Double value;
            boolean maxValueDefined = !CommonUtils2.isZeroOrMaxDouble(maxValue.getValue());
            if (CommonUtils2.isNotEmpty(defaultValue)) {
                PriceValue maxValue =  rules.getPriceRules().parse(defaultValue);
                value = maxValue != null ? maxValue.getValue() : 0.0;
            } else {
                value = maxValueDefined && definition.isOptional() ? maxValue.getValue(): Double.MAX_VALUE;
            }
            setValue(value);
        }

        @Override public void loadFromMap(Map<String, String> params) {
            AlgoAttributes.applyParamValue(this, definition, params);
        }

        @Override public boolean isLocked() {
            return false;
        }

        /**
         * Integer parameters use ValueEditDialog, whose wheel shows plain numbers. Decimals keep
         * the parent dialog.
         */
        @Override public Dialog createDialog(Activity activity, View field, PriceRule rules, PriceValue limMin, PriceValue limMax, boolean singleLine) {
            if (isInteger) {
                return new ValueEditDialog(activity, rules, limMin, limMax, getMinValue(), this, null,
                        getDataHolder().getOrderHost().contentView(), field, false, getDataHolder(), singleLine);
            } else {
                return super.createDialog(activity, field, rules, limMin, limMax, singleLine);
            }
        }

        @Override public void onExternalValue(Object value) {
            // no support
        }

        /**
         * Null or special values serialize as null, which putParamValue omits. Integers are
         * truncated by intValue, so 12.7 becomes "12".
         */
        @Override public String serializeValue() {
            final Double value = readValue();
            return !CommonUtils2.isNullOrSpecialDouble(value) ? isInteger ? Integer.toString(value.intValue()) : formatValue(value) : null;
        }

        @Override public void storeValue(Map<String, String> map) {
            AlgoAttributes.putParamValue(this, map);
        }

        @Override public boolean supportsNegative() {
            return true;
        }

        @Override public Double getDefaultValue() {
            return 0d;
        }

        @Override public int getHintResId() {
            return 0;
        }

        public final void configureInputType() {
            EditText editText = getEditText();
            if (editText != null) {
                int inputType = isInteger ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                editText.setInputType(inputType);
            }
        }

        /**
         * Integer mode shows an empty string for null or special values and truncates the others.
         */
        @Override public String formatValue(Double value) {
            return isInteger ? CommonUtils2.isNullOrSpecialDouble(value) ? "" : String.valueOf(value.intValue()) : super.formatValue(value);
        }

        @Override public boolean isNullAllowed() {
            return definition.isOptional();
        }

        /**
         * An empty value is valid only for optional parameters. A bound of zero or
         * Double.MAX_VALUE is ignored. For example, with min 5 and max 0, 3 fails and 1000 passes.
         * A value equal to the maximum passes.
         */
        @Override public boolean isValueValid(Double value) {
            if (CommonUtils2.isNullOrSpecialDouble(value) && !definition.isOptional()) {
                return false;
            }

            double min = minValue.getValue();
            if (!CommonUtils2.isNullOrSpecialDouble(value) && !CommonUtils2.isZeroOrMaxDouble(min) && value < min) {
                return false;
            }

            double max = maxValue.getValue();
            return CommonUtils2.isNullOrSpecialDouble(value) || CommonUtils2.isZeroOrMaxDouble(max) || !(value > max);
        }

        @Override public PriceValue getMinValue() {
            return minValue;
        }
    }

    /**
     * Editor dialog whose wheel panel formats values with formatPlain instead of price formatting.
     */
    public static class ValueEditDialog extends OrderWheelEditorDialog {

        public ValueEditDialog(Activity activity, PriceRule rules, PriceValue lower, PriceValue upper, PriceValue priceValue, AbstractOrderEntryField<Double> dialog, Record record, ViewGroup par, View field, boolean apply, OrderSideListener parent, boolean singleLine) {
            super(activity, rules, lower, upper, priceValue, dialog, record, par, field, apply, parent, singleLine);
        }

        @Override public OrderWheelPanel createPanel(ViewGroup root, double value, PriceRule rules, Record panelRecord, boolean apply, OrderSideListener listener, AbstractOrderEntryField<Double> item, boolean singleLine) {
            return new OrderWheelPanel(root, value, rules, panelRecord, apply, listener, item, singleLine) {
                @Override public String formatPrice(double value) {
                    return OrderRulesResponse.formatPlain(value);
                }
            };
        }
    }

    /**
     * Time control whose value is a Calendar, serialized as epoch milliseconds.
     */
    public static class TimeAlgoParam extends ManualOrderTimeControl implements AlgoParam {
        public final AlgoParamDefinition definition;

        public TimeAlgoParam(AlgoParamDefinition definition, final OrderCapabilities iBindOrder, Activity activity, final View orderView, int timeTextResId, int notifyTextResId, final ValueListener requestListener) {
            super(iBindOrder, activity, orderView, timeTextResId, notifyTextResId, requestListener);
            this.definition = definition;
            // Starts with no value and the time view hidden.
            setValue(null);
            getTimeView().setVisibility(View.GONE);
            updateTimeVisibility();
            AlgoAttributes.setupInfoButton(this, definition);
        }

        /**
         * The default text is read as epoch milliseconds. When it is absent or unparseable, the
         * current value stays.
         */
        @Override public void loadDefault() {
            Calendar defaultDate = null;
            String defaultValue = definition.getDefaultValue();
            if (CommonUtils2.isNotEmpty(defaultValue)) {
                defaultDate = parseValue(defaultValue);
            }

            if (defaultDate != null) {
                setValue(defaultDate);
            }
        }

        @Override public void loadFromMap(Map<String, String> params) {
            AlgoAttributes.applyParamValue(this, definition, params);
        }

        @Override public AlgoParamDefinition getDefinition() {
            return definition;
        }

        @Override public String serializeValue() {
            Calendar calendar = readValue();
            return calendar != null ? Long.toString(calendar.getTime().getTime()) :  null;
        }

        @Override public void storeValue(Map<String, String> map) {
            AlgoAttributes.putParamValue(this, map);
        }

        /**
         * parseLongRounded reads the text, and a result of zero or Long.MAX_VALUE means no value.
         * For example, "1000" gives a Calendar at 1000 ms after the epoch.
         */
        @Override public Calendar parseValue(String sValue) {
            if (CommonUtils2.isEmptyText(sValue)) {
                return null;
            }

            long timeInMills = NumberUtils.parseLongRounded(sValue);
            if (CommonUtils2.isZeroOrMaxLong(timeInMills)) {
                return null;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeInMills);
            return calendar;
        }

        /**
         * Every assignment also calls onTimeChanged after the base setter.
         */
        @Override public void setValue(Calendar calendar) {
            super.setValue(calendar);
            onTimeChanged();
        }

        @Override public int getHintResId() {
            return 0;
        }

        @Override public void onExternalValue(Object value) {
            // no support
        }
    }

    /**
     * Switch control. disabled is true while a condition for the current order type is active, and
     * it then blocks loading and storing values.
     */
    public static class BooleanAlgoParam extends SwitchOrderParam implements AlgoParam {

        public final AlgoParamDefinition definition;
        public boolean disabled;

        public BooleanAlgoParam(AlgoParamDefinition definition, OrderFragmentCallbacks orderState, final View container, final int layoutResId, final int viewWrapperId, final int titleResId, final ValueListener listener) {
            super(orderState, container, layoutResId, viewWrapperId, titleResId, listener);
            this.definition = definition;
            setValue(Boolean.FALSE);
            AlgoAttributes.setupInfoButton(this, definition);

        }

        @Override public Boolean parseValue(String value) {
            return FixTag.parseBoolean(value);
        }

        @Override public void updateText(Boolean value) {
            // no support
        }

        /**
         * Null is stored as FALSE, so readValue never sees a null from this setter.
         */
        @Override public void setValue(final Boolean value) {
            super.setValue(value != null ? value : Boolean.FALSE);
        }

        /**
         * The default uses Boolean.valueOf, so only "true" in any case yields TRUE, unlike
         * parseValue, which uses FixTag.parseBoolean.
         */
        @Override public void loadDefault() {
            String sValue = definition.getDefaultValue();
            if (CommonUtils2.isNotEmpty(sValue)) {
                setValue(Boolean.valueOf(CommonUtils2.nullToEmpty(sValue)));
            }
        }

        /**
         * Notifications are suppressed while loading, so the listener does not fire for values
         * coming from an order. Disabled switches keep their current value.
         */
        @Override public void loadFromMap(Map<String, String> params) {
            if (!disabled) {
                suppressNotify();
                applyParamValue(this, definition, params);
                enableNotify();
            }
        }

        @Override public boolean isReadOnlyState() {
            return super.isReadOnlyState() && !disabled;
        }

        @Override public AlgoParamDefinition getDefinition() {
            return definition;
        }

        /**
         * The view is updated only when the disabled state changes.
         */
        @Override public void applyConditions(OrderTypeToken type) {
            boolean oldState = disabled;
            boolean newState = enabledConditions(type);
            if (oldState != newState) {
                disabled = newState;
                setReadOnly(!disabled);
            }
        }

        /**
         * Returns true at the first condition that matches this order type and is active.
         * Conditions for other types and inactive ones are skipped.
         */
        private boolean enabledConditions(OrderTypeToken type) {
            final List<AlgoCondition> conditions = definition.getConditions();
            if (CommonUtils2.isNotEmptyCollection(conditions)) {
                for (AlgoCondition condition : conditions) {
                    if (CommonUtils2.equalObjects(condition.getOrderType(), type)) {
                        if (condition.isActive()) {
                            CommonUtils2.logMessageWithFlag(String.format("AlgoSwitchParam.enabledConditions: Hide %s (%s) due '%s'", getDefinition().getLabel(),
                                    getDefinition().getKey(), condition), true);
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Disabled switches are left out of the serialized parameters.
         */
        @Override public void storeValue(Map<String, String> map) {
            if (!disabled) {
                AlgoAttributes.putParamValue(this, map);
            }
        }

        @Override public String serializeValue() {
            return FixTag.formatBoolean(readValue());
        }

        @Override public void onExternalValue(Object value) {
            // no support
        }

        @Override public int getHintResId() {
            return 0;
        }
    }

    /**
     * Spinner control whose value text is sent unchanged.
     */
    public static class StringAlgoParam extends StringSpinnerAdapter implements AlgoParam {

        public final AlgoParamDefinition definition;

        public StringAlgoParam(AlgoParamDefinition definition, OrderEntryView orderView, List<String> options, View container, int textViewId, int labelTextId, int spinnerId, ValueListener listener) {
            super(orderView, options, container, textViewId, labelTextId, spinnerId, listener);
            this.definition = definition;
            AlgoAttributes.setupInfoButton(this, definition);
        }

        @Override public void loadDefault() {
            if (CommonUtils2.isNotEmpty(definition.getDefaultValue())) {
                setValue(definition.getDefaultValue());
            }
        }


        @Override public void loadFromMap(Map<String, String> params) {
            AlgoAttributes.applyParamValue(this, definition, params);
        }

        @Override public void onExternalValue(Object value) {
            // no support
        }

        @Override public String parseValue(String value) {
            return value;
        }

        @Override public String formatValue(String value) {
            return value;
        }

        @Override public int getHintResId() {
            return 0;
        }

        @Override public AlgoParamDefinition getDefinition() {
            return definition;
        }

        /**
         * Among conditions for this order type, the first non-empty value wins; for example, ""
         * then "X" selects "X". A found value is applied and the control made inactive. With no
         * value, the control stays active and its value is untouched.
         */
        @Override public void applyConditions(OrderTypeToken type) {
            String newValue = null;
            List<AlgoCondition> conditions = definition.getConditions();
            if (CommonUtils2.isNotEmptyCollection(conditions)) {
                for (AlgoCondition condition : conditions) {
                    if (CommonUtils2.equalObjects(condition.getOrderType(), type)) {
                        newValue = condition.getValue();
                        CommonUtils2.logMessageWithFlag(String.format("AlgoStringParam.enabledConditions: %s (%s) set '%s' due '%s'", getDefinition()
                                .getLabel(), definition.getKey(), newValue, condition), true);
                        if (CommonUtils2.isNotEmpty(newValue)) {
                            break;
                        }
                    }
                }
            }

            if (CommonUtils2.isNotEmpty(newValue)) {
                setValue(newValue);
            }

            setActive(CommonUtils2.isEmptyText(newValue));
        }

        @Override public void storeValue(Map<String, String> map) {
            AlgoAttributes.putParamValue(this, map);
        }

        /**
         * Sends the displayed text. An empty text is dropped by putParamValue.
         */
        @Override public String serializeValue() {
            return getValueText();
        }
    }

    public static void showInfo(String infoText, View anchorView) {
        BaseUIUtil.showTooltip(anchorView, infoText);
    }

    /**
     * Layouts without an info button are skipped. The button is hidden when the definition has no
     * info text.
     */
    private static void setupInfoButton(OrderParamBase<?> param, AlgoParamDefinition definition) {
        View infoButton = param.getContainer().findViewById(ViewIds.infoButton);
        String infoText = definition.getInfoText();
        if (infoButton != null) {
            if (CommonUtils2.isNotEmpty(infoText)) {
                infoButton.setOnClickListener(v -> showInfo(infoText, v));
            } else {
                infoButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty values are omitted from the map. Others are escaped with BaseUIUtil.escapeValue under
     * the definition's key.
     */
    private static void putParamValue(AlgoParam param, Map<String, String> map) {
        String paramValue = param.serializeValue();
        // do not send parameter if not defined
        if (CommonUtils2.isNotEmpty(paramValue)) {
            map.put(param.getDefinition().getKey(), BaseUIUtil.escapeValue(paramValue));
        }
    }

    /**
     * A missing or empty entry becomes Double.MAX_VALUE for numeric controls and null for the
     * others, which a switch turns into FALSE. The value is written only when isVisible() returns
     * false.
     */
    private static void applyParamValue(OrderParamBase orderParam, AlgoParamDefinition def, Map<String, String> params) {
        String sValue = params.get(def.getKey());

        Object value = CommonUtils2.isNotEmpty(sValue) ? orderParam.parseValue(sValue)
                : orderParam instanceof NumericAlgoParam ? Double.valueOf(Double.MAX_VALUE) : null;

        if (!orderParam.isVisible()) {
            orderParam.setValue(value);
        }
    }
}
