/*
 * Drop-down order parameter holding a decision maker, with choices coming from the
 * DecisionMakerManager singleton. When an order arrives, onExternalValue takes its decision maker.
 * A string is resolved through parseValue; otherwise the manager's current selection is shown, or
 * the empty decision maker when that selection is empty, but only while the manager lists any
 * decision makers. onCreate makes the control read-only whenever the manager has decision makers.
 * The nested adapter draws a special row type whose text opens the decision-maker screen through
 * the item callback.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;
import orders.DecisionMakerManager;
import orders.Order;
import app.resources.AndroidResources;
import utils.CommonUtils2;

public abstract class DecisionMakerParamControl extends OrderDropDown<DecisionMakerManager.DecisionMaker> {
    public static final DecisionMakerManager.DecisionMaker PLACEHOLDER =
            new DecisionMakerManager.DecisionMaker("", AndroidResources.getString(StringIds.decision_maker_placeholder));

    public DecisionMakerParamControl(OrderEntryView parent, View viewToSwitchOnDisable, OrderParamBase.ValueListener callback) {
        // The item list starts empty, and the three ids tie the control to its edit, value and
        // label views.
        super(parent, new ArrayList<>(), viewToSwitchOnDisable,
                ViewIds.decision_maker_edit, ViewIds.decision_maker_value,
                ViewIds.decision_maker_label, callback);
    }

    @Override
    public void onExternalValue(Object value) {
        // The argument is cast to Order without a check, so callers must pass an Order; the local
        // is then reused for the order's decision maker.
        value = ((Order) value).getDecisionMaker();
        if (value instanceof String) {
            setValue(parseValue((String) value));
        } else {
            final DecisionMakerManager manager = DecisionMakerManager.INSTANCE;
            final List<DecisionMakerManager.DecisionMaker> decisionMakers = manager.getDecisionMakers();
            final DecisionMakerManager.DecisionMaker selected = manager.getSelected();
            // With no decision makers known, nothing is set and the control keeps whatever value
            // it already had.
            if (!decisionMakers.isEmpty()) {
                // An empty selection is shown as the shared EMPTY_DECISION_MAKER rather than the
                // selected object itself.
                if (DecisionMakerManager.DecisionMaker.isEmpty(selected)) {
                    setValue(DecisionMakerManager.EMPTY_DECISION_MAKER);
                } else {
                    setValue(selected);
                }
            }

        }
    }

    @Override
    public ItemAdapterCallback.DropDownAdapterBase<DecisionMakerManager.DecisionMaker> createAdapter(Activity activity, List<DecisionMakerManager.DecisionMaker> items, ItemAdapterCallback<DecisionMakerManager.DecisionMaker> callback) {
        return new DecisionMakerAdapter(activity, LayoutIds2.decision_maker_dropdown_item, items, callback);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The control is read-only exactly when the manager reports a non-empty list of decision
        // makers. This runs after the base onCreate so it takes effect on the built views.
        setReadOnly(!CommonUtils2.isEmptyCollection(DecisionMakerManager.INSTANCE.getDecisionMakers()));
    }

    @Override
    public DecisionMakerManager.DecisionMaker createItem(String displayText) {
        // Typed text is ignored: every call returns the same EMPTY_DECISION_MAKER instance.
        return DecisionMakerManager.EMPTY_DECISION_MAKER;
    }

    @Override
    public DecisionMakerManager.DecisionMaker parseValue(String value) {
        // The string is resolved by the manager's lookup, so the result is whatever
        // findDecisionMaker returns for it.
        return DecisionMakerManager.INSTANCE.findDecisionMaker(value);
    }

    @Override
    public String formatValue(DecisionMakerManager.DecisionMaker value) {
        // A null decision maker formats to null rather than to an empty string.
        return value != null ? value.getName() : null;
    }


    public static class DecisionMakerAdapter extends ItemAdapterCallback.DropDownAdapterBase<DecisionMakerManager.DecisionMaker> {

        public DecisionMakerAdapter(
                Context context,
                int itemLayoutId,
                List<DecisionMakerManager.DecisionMaker> items,

                ItemAdapterCallback<DecisionMakerManager.DecisionMaker> itemAdapterCallback) {

            super(context, itemLayoutId, items, itemAdapterCallback);
        }

        @Override
        public String getItemText(int position) {
            final int viewType = getItemViewType(position);
            // Rows of the DECISION_MAKER type show that row type's fixed display string; all other
            // rows use the base item text.
            return (viewType == DropDownRowType.DECISION_MAKER.id())
                    ? DropDownRowType.DECISION_MAKER.displayString()
                    : super.getItemText(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            if (type == DropDownRowType.DECISION_MAKER.id()) {
                // A recycled row view is reused; a row layout is inflated only when none is
                // supplied.
                if (convertView == null) {
                    convertView = getInflater().inflate(LayoutIds2.decision_maker_row, null);
                }
                final TextView textView = (TextView) convertView.findViewById(ViewIds.decision_maker_row_text);
                textView.setText(getItemText(position));
                // The click listener is set on every bind, so a recycled row still opens the
                // decision-maker screen.
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getItemCallback().getCallbacks().openDecisionMaker();
                    }
                });
                return convertView;
            }
            // Every other row type is drawn by the base adapter.
            return super.getView(position, convertView, parent);
        }
    }
}
