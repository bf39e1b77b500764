/*
 * Shows a contract's description in a table column, with an optional label under it holding the
 * company name. The column asks the table only for the company-name market field. Each row view
 * gets a holder whose label is switched on by the constructor flag or by the persistent
 * show-company-name setting. On bind, the holder first sets the label's visibility from that
 * choice. The base bind then calls bindDescription, which hides and blanks the label when the name
 * is empty.
 */
package atws.activity.selectcontract;

import android.view.View;
import android.widget.TextView;

import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.table.CellHolderInterface;
import atws.shared.ui.table.DescriptionColumn;
import atws.shared.ui.table.LeftAlignedColumn;
import atws.shared.ui.table.TableAdapterListener;
import atws.shared.util.BaseUIUtil;

import app.ids.ViewIds;
import app.model.BaseRow;
import app.model.DisplayItem;

import utils.CommonUtils2;

import app.columnids.MarketField;

public class ContractRow extends LeftAlignedColumn implements TableAdapterListener {

    /**
     * When true, the label is shown whatever the persisted company-name setting says.
     */
    public final boolean showDetails;

    public ContractRow() {
        this(false);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.COMPANY_NAME};
    }

    public ContractRow(boolean showDetails) {
        this.showDetails = showDetails;
    }

    @Override
    public CellHolderInterface createHolder(View tr) {
        // The setting is read each time a holder is made, so a change affects only holders created
        // afterwards.
        return new ContractRowHolder(tr, showDetails||TwsPersistentSettings.instance.isShowCompanyName());
    }

    public static class ContractRowHolder extends DescriptionColumn.DescriptionHolder {

        public final boolean showLabel;
        private final TextView m_labelView;

        public ContractRowHolder(View root, boolean showLabel) {
            super(root);
            this.showLabel = showLabel;
            // A null root leaves the label view null.
            m_labelView = root == null ? null : (TextView) root.findViewById(ViewIds.label);
        }

        /** The label under the row that shows the company name. */
        public TextView getLabelView() {
            return m_labelView;
        }

        @Override
        public void bindRow(BaseRow row) {
            // Visibility is set before the base bind so rows recycled from the other mode are
            // corrected; bindDescription may still hide the label when the name is empty.
            BaseUIUtil.setVisible(getLabelView(), showLabel);
            super.bindRow(row);
        }

        @Override
        public void bindDescription(DisplayItem displayItem) {
            TextView label = getLabelView();
            String companyName = displayItem.getSource().getCompanyName();
            // Both conditions must hold. For example, showLabel true with an empty name still
            // gives GONE and blank text, so a recycled row never keeps an earlier company name.
            if (!CommonUtils2.isEmptyText(companyName) && showLabel) {
                label.setVisibility(View.VISIBLE);
                label.setText(CommonUtils2.nullToEmpty(companyName));
            } else {
                label.setVisibility(View.GONE);
                label.setText("");
            }
        }

        /**
         * Cell text is ignored here; what the row shows comes from the description and label
         * bindings.
         */
        @Override
        public void setCellText(CharSequence text) {

        }

        @Override
        public void setCellTextSize(int textSize) {
            // do nothing
        }
    }
}
