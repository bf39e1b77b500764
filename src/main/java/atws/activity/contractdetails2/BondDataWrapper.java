/*
 * Builds one row per bond field inside one or two column views and refreshes those rows from a
 * Record. The constructor clears the columns, puts the first half of the fields into the first
 * column and the rest into the last, and creates a name/value row or an icon row for every field
 * according to the DataType. Rows start hidden; updateRows shows a value row when its text is
 * non-empty and an icon row when its value parses as true.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import atws.activity.contractdetails.BondDataField;
import atws.app.R;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.util.BaseUIUtil;

import app.snapshot.TextFieldHolder;
import app.text.CommonUtils2;

import control.Record;

import java.util.ArrayList;
import java.util.List;

public class BondDataWrapper {
    public final List<ViewGroup> columns = new ArrayList<ViewGroup>();
    public ArrayList<BondDataRow> rows = new ArrayList<BondDataWrapper.BondDataRow>();

    public enum DataType {
        VALUE_TYPE, BOOLEAN_TYPE
    }

    public BondDataWrapper(Activity activity, final View rootView, final List<BondDataField> fieldIds,
            DataType type) {
        View column1 = rootView.findViewById(R.id.bond_data_column1);
        columns.add((ViewGroup) column1);
        View column2 = rootView.findViewById(R.id.bond_data_column2);
        // The second column is optional; with only one, every row goes to the first column.
        if (column2 != null) {
            columns.add((ViewGroup) column2);
        }
        for (ViewGroup col : columns) {
            col.removeAllViews();
        }

        for (int i = 0; i < fieldIds.size(); i++) {
            final BondDataField field = fieldIds.get(i);
            // The double division stops integer rounding from shifting rows. Example with 5 fields
            // and 2 columns: 5 / 2 = 2.5, so indices 0–2 go to the first column and 3–4 to the
            // second.
            ViewGroup column = i < (double) fieldIds.size() / columns.size() ? columns.get(0) : columns.get(columns
                    .size() - 1);
            final View rowView = activity.getLayoutInflater().inflate(
                    type == DataType.VALUE_TYPE ? R.layout.bond_data_name_value : R.layout.contract_details_pic_value,
                    column, false);
            column.addView(rowView);
            rows.add(type == DataType.VALUE_TYPE ? new BondDataValueRow(rowView, field) : new BondDataPicRow(rowView,
                    field));
        }        
    }

    /**
     * Boolean.parseBoolean is true only for "true" ignoring case; null or any other text counts as
     * false, so the result is true only if at least one row's value is "true".
     */
    public boolean hasTrueValue(Record record) {
        for (BondDataRow row : rows) {
            if (Boolean.parseBoolean(row.getValue(record))) {
                return true;
            }
        }
        return false;
    }

    public void updateRows(Record rec) {
        for (BondDataRow row : rows) {
            row.updateFromRecord(rec);
        }
    }

    public interface BondDataRow {
        void updateFromRecord(Record rec);

        String getValue(Record rec);
    }

    public class BondDataPicRow implements BondDataRow {
        public final View rowView;
        public BondDataField field;

        public BondDataPicRow(View rowView, BondDataField field) {
            this.rowView = rowView;
            this.field = field;
            TextView labelElm = BaseUIUtil.findTextView(rowView, R.id.label);
            int resource = field.labelResourceId();
            // A resource id of zero or less means no label, and the label is cleared rather than
            // left at its layout text.
            if (resource > 0) {
                labelElm.setText(resource);
            } else {
                labelElm.setText("");
            }
            ImageView imageElm = (ImageView) rowView.findViewById(R.id.icon);
            int img = field.imgResourceId();
            // With no image resource the icon keeps whatever the layout defines.
            if (img > 0) {
                imageElm.setImageResource(img);
            }
            rowView.setVisibility(View.GONE);
        }

        @Override
        public String getValue(Record r) {
            // When getR3() is null the value is null, which parseBoolean treats as false, so the
            // row stays hidden.
            return r.getR3() != null ? field.value(r) : null;        
        }

        @Override
        public void updateFromRecord(Record rec) {            
            String value = getValue(rec);
            BaseUIUtil.setVisible(rowView, Boolean.parseBoolean(value));
        }
    }

    public class BondDataValueRow extends TextFieldHolder implements BondDataRow {
        public final View rowView;
        public BondDataField field;

        public BondDataValueRow(View rowView, BondDataField field) {
            // The superclass binds the R.id.value text view in normal privacy mode, and setText
            // below writes into it.
            super(rowView, R.id.value, PrivacyDisplayMode.NORMAL);
            this.rowView = rowView;
            this.field = field;
            TextView labelElm = BaseUIUtil.findTextView(getRootView(), R.id.label);
            int resource = field.labelResourceId();
            if (resource > 0) {
                labelElm.setText(resource);
            } else {
                labelElm.setText("");
            }
            rowView.setVisibility(View.GONE);
        }

        @Override
        public String getValue(Record r) {
            return field.value(r);
        }

        @Override
        public void updateFromRecord(Record rec) {
            String value = getValue(rec);
            setText(value);
            // Empty or missing values hide the whole row, label included.
            BaseUIUtil.setVisible(rowView, !CommonUtils2.isEmptyText(value));
        }


    }
}
