package atws.activity.contractdetails2;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.contract3.ContractDescription2;

import control.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a section's market data fields, one label and value per field, added to the given
 * container. The gap filler gets no row.
 */
public class PipListener {

    public final SectionHost host;
    public final ContractDescription2 owner;
    private final List<ContractDetailsMarketField> m_fields = new ArrayList<>();
    private final List<TextView> m_valueViews = new ArrayList<>();
    private final List<LinearLayout> m_rows = new ArrayList<>();

    public PipListener(SectionHost host, ContractDescription2 owner, List<ContractDetailsMarketField> fields, ViewGroup container) {
        this.host = host;
        this.owner = owner;
        Activity activity = host.activity();
        for (ContractDetailsMarketField field : fields) {
            if (field == ContractDetailsMarketField.GAP_FILLER) {
                continue;
            }
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView label = new TextView(activity);
            label.setText(field.labelResourceId());
            row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView value = new TextView(activity);
            row.addView(value, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            container.addView(row);
            m_fields.add(field);
            m_rows.add(row);
            m_valueViews.add(value);
        }
    }

    /**
     * Shows each field's value of the record; a field hidden for the record hides its row, and a
     * field that supports colouring takes the given colour.
     */
    public void updateFlags(Record record, int color) {
        for (int i = 0; i < m_fields.size(); i++) {
            ContractDetailsMarketField field = m_fields.get(i);
            boolean visible = field.visibleInUI(record);
            m_rows.get(i).setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
            if (visible) {
                TextView value = m_valueViews.get(i);
                value.setText(field.recordValue(record));
                if (field.supportColoring()) {
                    value.setTextColor(color);
                }
            }
        }
    }
}
