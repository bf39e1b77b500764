/*
 * Shows initial and maintenance margin for long and short positions, in four value rows. Each row
 * falls back to the side-neutral field when its side-specific field is not visible.
 * MarginSubscription feeds record updates to updateFromRecordUi, which hides the whole section
 * when the record carries no margin info. Otherwise it binds every row. Rows hold views of the
 * current view hierarchy, so they are built in onViewCreatedGuarded and discarded in
 * onDestroyViewGuarded.
 */
package atws.activity.contractdetails4.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.contractdetails.ContractDetailsModel;
import atws.activity.contractdetails2.ContractDetailsMarketField;
import atws.activity.contractdetails4.ContractDetails4BaseFragment;
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;

import control.MktDataChangeSet;
import control.Record;

import subscriptions.AsxSubscription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContractDetails4MarginSectionFragment extends ContractDetails4BaseFragment<AsxSubscription> {
    /**
     * Each row holds a TextView from the current view. It is filled on view creation and emptied
     * on view destruction, so a recreated view starts with four fresh rows.
     */
    private final List<MarginRow> m_marginDataList = new ArrayList<>();

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contract_details_4_margin_section, container, false);
    }

    @Override
    public void onDestroyViewGuarded() {
        // Cleared before super so rows never outlive the views they point to; otherwise the next
        // onViewCreatedGuarded would append four more rows.
        m_marginDataList.clear();
        super.onDestroyViewGuarded();
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Info icon opens the "android_margin_info" link.
        BaseUIUtil.setLinkWithIcon(view.findViewById(R.id.margin_info_icon), "android_margin_info", null, true);
        // Each row pairs a side-specific field with the generic field of the same kind; for
        // example, long initial falls back to MARGIN_INITIAL.
        m_marginDataList.addAll(Arrays.asList(new MarginRow(view,
                        ContractDetailsMarketField.MARGIN_INITIAL_LONG,
                        ContractDetailsMarketField.MARGIN_INITIAL,
                        R.id.long_initial_value
                ),
                new MarginRow(view,
                        ContractDetailsMarketField.MARGIN_INITIAL_SHORT,
                        ContractDetailsMarketField.MARGIN_INITIAL,
                        R.id.short_initial_value
                ),
                new MarginRow(view,
                        ContractDetailsMarketField.MARGIN_MAINTENANCE_LONG,
                        ContractDetailsMarketField.MARGIN_MAINTENANCE,
                        R.id.long_maintenance_value
                ),
                new MarginRow(view,
                        ContractDetailsMarketField.MARGIN_MAINTENANCE_SHORT,
                        ContractDetailsMarketField.MARGIN_MAINTENANCE,
                        R.id.short_maintenance_value
                )
        ));
    }

    @Override
    public void updateFromRecordUi(Record record, MktDataChangeSet changeSet) {
        JSONObject bondMetricsJson = record.getMarginInfo();
        // Only the presence of margin info is checked here; a null result hides the whole section,
        // and the rows read their values from the record itself.
        BaseUIUtil.setVisible(getView(), bondMetricsJson != null);
        // Rows are left untouched while hidden, so they keep their last values until margin info
        // returns.
        if (bondMetricsJson != null) {
            for (MarginRow row : m_marginDataList) {
                row.bindRecord(record);
            }
        }
    }

    @Override
    public AsxSubscription createSubscriptionImpl(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic fragmentLogic, ContractDetailsModel contractDetailsData, Object... originalBundle) {
        // The subscription takes the section descriptor from the fragment logic along with the
        // model.
        return new MarginSubscription(key, fragmentLogic, contractDetailsData, fragmentLogic.getSectionDescriptor());
    }

    @Override
    public String loggerName() {
        return "ContractDetails4MarginSectionFragment";
    }

    public static class MarginSubscription extends AsxSubscription {

        public MarginSubscription(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic sectionData, ContractDetailsModel contractDetailsData, ContractDetails4SectionDescriptor sectionDescriptor) {
            super(key, sectionData, contractDetailsData, sectionDescriptor);
        }

        @Override
        public String loggerName() {
            return "ContractDetails4MarginSectionSubscription";
        }
    }

    /**
     * One displayed margin value: a TextView and the field pair that feeds it.
     */
    public static class MarginRow {
        public final TextView valueView;
        public final ContractDetailsMarketField primaryField;
        public final ContractDetailsMarketField fallbackField;

        public MarginRow(View view, ContractDetailsMarketField primaryField, ContractDetailsMarketField fallbackField, int idValue) {
            this.primaryField = primaryField;
            this.fallbackField = fallbackField;
            this.valueView = view.findViewById(idValue);
        }

        public void bindRecord(Record r) {
            // Visibility is checked on both fields separately from the value lookup, so the row
            // shows if either field is visible.
            boolean visible = primaryField.visibleInUI(r);
            boolean fallbackVisible = fallbackField.visibleInUI(r);
            BaseUIUtil.setVisible(valueView, visible || fallbackVisible);
            // The primary field wins when visible. If it is hidden and the fallback is visible,
            // the fallback value is shown. If both are hidden, the view is hidden but its text is
            // still set from the fallback.
            String text = visible
                    ? primaryField.recordValue(r)
                    : fallbackField.recordValue(r)
            ;
            valueView.setText(text);
        }
    }
}
