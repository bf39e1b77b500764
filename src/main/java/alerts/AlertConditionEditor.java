/*
 * Backs the screen that edits one alert condition, reaching views, the activity and the launching
 * intent through the ConditionEditView host. initViews must run first: it reads the condition, its
 * index, type, logic bind and edit mode from the intent, assigns the subscription, fields and
 * date-time picker, and fills the spinners. updateRowVisibility then shows the rows for the chosen
 * type. hasChanges and buildCondition read the user's choices back. buildResultIntent checks them
 * and packs the rebuilt condition with the original bind and index. Contract picks return through
 * handleActivityResult, which updates the shared subscription or closes the editor when no
 * contract exists.
 */
package alerts;

import app.resources.AndroidResources;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import alert.AlertInfo;
import alert.CodeEnum;
import alert.OrderTypeFilter;
import alert.ReportType;

import atws.shared.activity.orders.OrderParamBase;
import atws.shared.util.RequestCodes;
import atws.shared.util.SelectContractIntents;

import app.orders.Contract;

import control.PriceValue;

import java.text.ParseException;
import java.util.Calendar;


import app.locale.LocalizedStrings;

import atws.app.R;
import app.ids.StringIds;

import app.contract3.SecType;

import utils.CommonUtils2;

import utils.DateFormats;

public class AlertConditionEditor {

    /**
     * Supplies views, the activity, the intent, the caption, the selected price and percent, and
     * the subscription.
     */
    public final ConditionEditView host;

    /**
     * Symbol part of a trade condition; an empty field stands for "*" once built by
     * buildSymbolText.
     */
    public EditText symbolField;
    public EditText exchangeField;

    // alert condition type from intent
    public ReportType alertType;
    // condition index from intent
    public int conditionIndex;
    // condition bind from intent
    public String conditionBind;
    // condition from intent
    public AlertCondition condition;
    // edit mode from intent
    public boolean editMode;

    /**
     * Taken from the host in initViews; it holds the contract id and description for price
     * conditions and receives the percent index.
     */
    public ConditionSubscriptionHost subscription;
    /**
     * Created in initViews for every condition type, but given a value only for TIME conditions.
     */
    public ManualOrderTimeBase dateTimePicker;

    /**
     * Order matters: index 1 ("<=") is the default operator that initViews selects for a new
     * percent-change condition.
     */
    public static final String[] operators = {">=", "<="};

    /**
     * Each array lists the layout rows that updateRowVisibility makes visible for one condition
     * type; operator_row is shared by price and percent change.
     */
    public static final int[] priceRowIds = new int[]{
            R.id.price_contract_row, R.id.price_method_row, R.id.operator_row, R.id.price_value_row
    };

    public static final int[] exchangeRowIds = new int[]{
            R.id.trade_symbol_row, R.id.trade_exchange_row, R.id.trade_sec_type_row
    };

    public static final int[] percentRowIds = new int[]{
            R.id.operator_row, R.id.percent_row
    };

    public static final int[] timeRowIds = new int[]{
            R.id.time_row
    };

    public AlertConditionEditor(ConditionEditView host) {
        this.host = host;
    }

    public <T extends View> T findView(int id) {
        return host.findViewById(id);
    }

    public Activity getActivity() {
        return host.getActivity();
    }

    public final Intent getHostIntent() {
        return host.getIntent();
    }

    /**
     * Trims, then maps an empty result to "*". For example, "  " gives "*" and " IBM " gives
     * "IBM".
     */
    public static String toWildcard(String str) {
        str = str.trim();
        return str.equals("") ? "*" : str;
    }

    /**
     * Inverse of toWildcard for display, so a stored "*" shows as an empty field and the hint
     * appears.
     */
    public static String fromWildcard(String str) {
        str = str.trim();
        return str.equals("*") ? "" : str;
    }

    /**
     * Produces "symbol@exchange", for example "IBM@*" when the exchange field is blank; initViews
     * splits this form back at the first '@'.
     */
    public String buildSymbolText() {
        return toWildcard(symbolField.getText().toString()) + '@' + toWildcard(exchangeField.getText().toString());
    }

    /**
     * Only switches rows on and never hides any, so rows of other types keep their layout
     * visibility. A price condition without a contract opens the picker instead and shows no rows
     * until a contract arrives.
     */
    public void updateRowVisibility() {
        int[] ids = new int[]{};

        if (alertType == ReportType.PERCENT_CHANGE) {
            ids = percentRowIds;
        } else if (alertType == ReportType.PRICE) {
            if (subscription.getConidEx() == null) {
                openContractPicker();
            } else {
                ids = priceRowIds;
                TextView view = findView(R.id.contract_field);
                // The contract can be changed only for a new condition; in edit mode the field is
                // disabled and gets no click listener.
                view.setEnabled(!editMode);
                if (!editMode) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openContractPicker();
                        }
                    });
                }
                view.setText(subscription.getContractDescription());
            }
        } else if (alertType == ReportType.TRADE) {
            ids = exchangeRowIds;
        } else if (alertType == ReportType.TIME) {
            ids = timeRowIds;
        }

        for (int id : ids) {
            findView(id).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the trigger-method spinner filled from CodeEnum.values() in initViews.
     */
    public CodeEnum selectedExchange() {
        return (CodeEnum) ((Spinner) findView(R.id.trigger_method_spinner)).getSelectedItem();
    }

    public String selectedOperator() {
        return (String) ((Spinner) findView(R.id.operator_spinner)).getSelectedItem();
    }

    public String getDateTimeText() {
        return dateTimePicker.getValueText();
    }

    public OrderTypeFilter selectedSecType() {
        return (OrderTypeFilter) ((Spinner) findView(R.id.sec_type_spinner)).getSelectedItem();
    }

    /**
     * Skipped while the activity is finishing. The result comes back to handleActivityResult under
     * RequestCodes.SELECT_CONTRACT.
     */
    public final void openContractPicker() {
        if (!getActivity().isFinishing()) {
            final Intent intent = createContractIntent();
            intent.putExtra("atws.form.selectcontract.returnToParent", true);
            intent.putExtra("atws.form.selectcontract.secTypeFilter", new String[]{SecType.BAG.getCode()});
            startForResult(intent, RequestCodes.SELECT_CONTRACT);
        }
    }

    public void startForResult(Intent intent, int requestCode) {
        getActivity().startActivityForResult(intent, requestCode);
    }

    public Intent createContractIntent() {
        return SelectContractIntents.baseIntent(getActivity());
    }

    /**
     * Fills all controls; it must run before every other method here that touches the fields, the
     * subscription or the picker.
     */
    public void initViews(Bundle savedInstanceState) {
        subscription = host.getTheSubscription();

        Intent intent = getHostIntent();

        condition = intent.getParcelableExtra("CONDITION_PARCELABLE");
        conditionIndex = intent.getIntExtra("CONDITION_INDEX", -1);
        // A passed condition decides the type; otherwise the CONDITION_TYPE extra does, with PRICE
        // as the default.
        int type = condition != null ? condition.getCondition().getType()
                : intent.getIntExtra("CONDITION_TYPE", ReportType.PRICE.getId());
        this.alertType = ReportType.fromId(type);

        conditionBind = condition != null ? condition.getCondition().getLogicBind() : intent.getStringExtra("LOGIC_BIND");
        editMode = intent.getBooleanExtra("EDIT_MODE", false);

        host.setCaption(alertType.getLabel());

        // Seeds the shared subscription with the stored contract and value, so updateRowVisibility
        // finds a contract and skips the picker.
        if (alertType == ReportType.PRICE && condition != null) {
            AlertInfo.AlertCondition cond = condition.getCondition();
            subscription.setContractData(cond.getConidEx(), cond.getContractDescription(), cond.getValue());
        }

        if (alertType == ReportType.PERCENT_CHANGE && condition != null) {
            // The stored percent value must be an integer string; Integer.parseInt throws
            // NumberFormatException otherwise.
            subscription.onIndexChanged(Integer.parseInt(condition.getCondition().getValue()));
        }

        ArrayAdapter<CodeEnum> adapter = new ArrayAdapter<CodeEnum>(getActivity(),
                android.R.layout.simple_spinner_item, CodeEnum.values());
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        Spinner spinner = findView(R.id.trigger_method_spinner);
        spinner.setAdapter(adapter);
        if (alertType == ReportType.PRICE && condition != null) {
            spinner.setSelection(adapter.getPosition(CodeEnum.fromCode(condition.getCondition().getTriggerMethod())));
        }
        spinner.setEnabled(!editMode);

        ArrayAdapter<String> operatorAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.simple_spinner_item_small, operators);
        operatorAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_small);
        spinner = findView(R.id.operator_spinner);
        spinner.setAdapter(operatorAdapter);
        // An existing price or percent condition restores its operator; a new percent-change
        // condition defaults to "<=".
        if ((alertType == ReportType.PRICE || alertType == ReportType.PERCENT_CHANGE) && condition != null) {
            spinner.setSelection(operatorAdapter.getPosition(condition.getCondition().getOperator()));
        } else if (alertType == ReportType.PERCENT_CHANGE) {
            spinner.setSelection(1);
        }
        spinner.setEnabled(!editMode);

        ArrayAdapter<OrderTypeFilter> secTypeAdapter = new ArrayAdapter<OrderTypeFilter>(getActivity(),
                android.R.layout.simple_spinner_item, OrderTypeFilter.values());
        secTypeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        // The local spinner variable now points at the sec-type spinner, which is the one the
        // trade branch below selects on.
        spinner = findView(R.id.sec_type_spinner);
        spinner.setAdapter(secTypeAdapter);

        symbolField = findView(R.id.symbol_edit);
        symbolField.setHint(LocalizedStrings.translate(LocalizedStrings.anyWatermark));
        exchangeField = findView(R.id.exchange_edit);
        exchangeField.setHint(LocalizedStrings.translate(LocalizedStrings.anyWatermark));


        if (alertType == ReportType.TRADE && condition != null) {
            AlertInfo.AlertCondition cond = condition.getCondition();
            spinner.setSelection(secTypeAdapter.getPosition(OrderTypeFilter.fromString(cond.getValue())));
            String value = cond.getConidEx();
            // Expects the stored value in the "symbol@exchange" form from buildSymbolText; "IBM@*"
            // fills "IBM" and an empty exchange field.
            int index = value.indexOf("@");
            symbolField.setText(fromWildcard(value.substring(0, index)));
            exchangeField.setText(fromWildcard(value.substring(index + 1)));
        }

        // Built for every type so that saveState and getDateTimeText can always reach it.
        dateTimePicker = new ManualOrderTimeBase(getActivity(), findView(R.id.time_row),
                R.id.date_field, R.id.time_field, Integer.MAX_VALUE, OrderParamBase.ValueListener.NO_OP) {
        };
        // The picker value comes from saved instance state first, then from the existing
        // condition, and otherwise defaults to this time tomorrow.
        if (alertType == ReportType.TIME) {
            if (savedInstanceState != null) {
                String dateTime = savedInstanceState.getString("conditionDateTime");
                if (dateTime != null) {
                    Calendar cal = Calendar.getInstance();
                    try {
                        // A text that fails to parse is ignored, and the picker keeps whatever
                        // value it already has.
                        cal.setTime(DateFormats.parse(dateTime));
                        dateTimePicker.setValue(cal);
                    } catch (ParseException e) {
                        // nothing to do
                    }
                }
            } else if (condition != null) {
                Calendar date = ManualOrderTimeBase.parseDateTime(condition.getCondition().getValue());
                dateTimePicker.setValue(date);
            } else {
                // set to next day
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, 1);
                dateTimePicker.setValue(cal);
            }
        }
    }

    /**
     * Stores the picker text that initViews reads back under the same key when a TIME editor is
     * recreated.
     */
    public void saveState(Bundle outState) {
        String dateTime = getDateTimeText();
        if (dateTime != null) {
            outState.putString("conditionDateTime", dateTime);
        }
    }

    /**
     * Compares the stored condition with the current controls field by field for its type. A new
     * condition (none passed in) or an unknown type always counts as changed.
     */
    public boolean hasChanges() {
        if (condition != null) {
            AlertInfo.AlertCondition cond = condition.getCondition();
            int type = cond.getType();

            if (type == ReportType.PRICE.getId()) {
                PriceValue price = host.getSelectedPrice();
                return !(
                        CommonUtils2.equalStrings(cond.getConidEx(), subscription.getConidEx()) &&
                                CommonUtils2.equalObjects(cond.getTriggerMethod(), selectedExchange().getCode()) &&
                                CommonUtils2.equalStrings(cond.getOperator(), selectedOperator()) &&
                                CommonUtils2.equalStrings(cond.getValue(), price == null ? null : price.toString())
                );
            } else if (type == ReportType.TRADE.getId()) {
                return !(
                        CommonUtils2.equalStrings(cond.getConidEx(), buildSymbolText()) &&
                                CommonUtils2.equalStrings(cond.getValue(), selectedSecType().getTypeName())
                );
            } else if (type == ReportType.PERCENT_CHANGE.getId()) {
                return !(
                        CommonUtils2.equalStrings(cond.getOperator(), selectedOperator()) &&
                                CommonUtils2.equalStrings(cond.getValue(), String.valueOf(host.getSelectedPercent()))
                );
            } else if (type == ReportType.TIME.getId()) {
                return !CommonUtils2.equalStrings(cond.getValue(), getDateTimeText());
            }
        }
        return true;
    }

    /**
     * Only price conditions are checked: they need a non-null, non-zero price. A failure reports
     * its message through the subscription.
     */
    public final boolean isValidCondition() {
        PriceValue price = host.getSelectedPrice();
        boolean valid = (alertType != ReportType.PRICE || (price != null && price.getValue() != 0.0));
        if (!valid) {
            subscription.showError(AndroidResources.getString(StringIds.price_required));
        }
        return valid;
    }

    /**
     * Returns null when the condition fails validation. The bind and index are passed back so the
     * alert screen can set the bind and replace the condition at the same index.
     */
    public Intent buildResultIntent() {
        if (isValidCondition()) {
            Intent intent = new Intent();
            intent.putExtra("atws.activity.alerts.Condition", buildCondition());
            intent.putExtra("atws.activity.alerts.ConditionBind", conditionBind);
            intent.putExtra("atws.activity.alerts.ConditionIndex", conditionIndex);
            return intent;
        }
        return null;
    }

    /**
     * Starts from a trigger method of UNKNOWN and a logic bind of "n", then fills the fields of
     * the current type. The real bind travels separately in the result intent.
     */
    public final AlertCondition buildCondition() {
        AlertInfo.AlertCondition cond = new AlertInfo.AlertCondition();
        cond.setType(alertType.getId());
        cond.setTriggerMethod(CodeEnum.UNKNOWN.getCode());
        cond.setLogicBind("n");

        if (alertType == ReportType.PERCENT_CHANGE) {
            cond.setOperator( selectedOperator());
            cond.setValue( String.valueOf(host.getSelectedPercent()));
        } else if (alertType == ReportType.PRICE) {
            cond.setConidEx(subscription.getConidEx());
            cond.setContractDescription(subscription.getContractDescription());
            cond.setOperator( selectedOperator());
            cond.setTriggerMethod(selectedExchange().getCode());
            // The selected price is non-null on this path when called from buildResultIntent,
            // because isValidCondition has already required it.
            cond.setValue(host.getSelectedPrice().toString());
        } else if (alertType == ReportType.TRADE) {
            cond.setConidEx( buildSymbolText());
            cond.setValue(selectedSecType().getTypeName());
        } else if (alertType == ReportType.TIME) {
            // Time conditions are always stored with ">=".
            cond.setOperator( ">=");
            cond.setValue(getDateTimeText());
        }

        return new AlertCondition(cond);
    }

    /**
     * Closes the editor only when no contract has ever been chosen, so a price editor is never
     * left without one.
     */
    public void finishIfNoContract() {
        if (subscription.getConidEx() == null) {
            finishActivity();
        }
    }

    public void finishActivity() {
        getActivity().finish();
    }

    public void refreshDateTime() {
        dateTimePicker.refresh();
    }

    /**
     * Handles only contract-picker results. An OK result with a contract replaces the
     * subscription's contract; an OK result without one, or a cancel, closes the editor only when
     * no contract exists yet.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCodes.SELECT_CONTRACT) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                final Bundle bundle = data.getExtras();
                Contract contract = bundle == null ? null : Contract.fromIntent(data);
                if (contract != null) {
                    subscription.onContractChanged(contract);
                } else {
                    finishIfNoContract();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                finishIfNoContract();
            } else if (resultCode == 10) {
                // result code 10 closes the editor
                finishActivity();
            }
        }
    }
}
