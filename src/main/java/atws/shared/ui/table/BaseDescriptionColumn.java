package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import atws.app.R;
import app.model.BaseRow;
import app.model.DisplayItem;
import utils.CommonUtils2;

/**
 * Cells that show the symbol of a row over its description.
 */
public abstract class BaseDescriptionColumn {

    public static class DescriptionViewHolder extends SymbolExchangeViewHolder {
        private final TextView m_descriptionView;

        public DescriptionViewHolder(View view) {
            super(view);
            m_descriptionView = view == null ? null : (TextView) view.findViewById(R.id.description);
        }

        public TextView getDescriptionView() {
            return m_descriptionView;
        }

        /** Selected rows and rows that are not DisplayItem are left as previously bound. */
        @Override
        public void bindRow(BaseRow row) {
            if (row instanceof DisplayItem && !row.isSelected()) {
                DisplayItem item = (DisplayItem) row;
                setSymbolText(item.getName());
                bindDescription(item);
            }
        }

        public void bindDescription(DisplayItem item) {
            if (m_descriptionView != null) {
                m_descriptionView.setText(CommonUtils2.nullToEmpty(item.getDescription()));
            }
        }
    }
}
