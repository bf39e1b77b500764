package compliance;

import android.view.View;
import android.widget.TextView;

import app.accountdata.AccountRecord;
import app.model.BaseRow;

import atws.app.R;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.TableColumn;

/**
 * The one column of an account page row: it shows the item's name and its key.
 */
public class AccountRowDelegate extends TableColumn<AccountRecord> {

    public AccountRowDelegate() {
        super();
        // a whole-row column: its holder is made on the row view itself
        setDynamic(false);
    }

    @Override
    public ColumnHolder createHolder(View rowView) {
        return new AccountRowHolder(rowView);
    }

    private static class AccountRowHolder extends ColumnHolder {
        private final TextView m_name;
        private final TextView m_value;

        AccountRowHolder(View rowView) {
            super(rowView);
            m_name = rowView.findViewById(R.id.name);
            m_value = rowView.findViewById(R.id.value);
        }

        @Override
        public void bindRow(BaseRow row) {
            AccountRecord record = (AccountRecord) row;
            m_name.setText(record.getName());
            m_value.setText(record.getKey());
        }
    }
}
