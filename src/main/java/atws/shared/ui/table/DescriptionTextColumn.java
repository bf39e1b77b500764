/*
 * Provides a left-aligned, string-sorted description column with its own icon and label ids, and a
 * holder built on SymbolExchangeViewHolder. getValue returns the row's description text only for
 * unselected ThemeUtil rows, and null otherwise. The holder looks up its text and description
 * views through the view's ancestors as well. On bind it writes the description into the symbol
 * slot with the default colour. It hides the exchange text for restricted rows and fills it in for
 * all others.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.resources.AndroidResources;
import app.sorting.ValueComparator;
import atws.shared.util.BaseUIUtil;
import utils.StringUtils;

public class DescriptionTextColumn extends ColumnBase {

    public DescriptionTextColumn(String id, int width) {
        super(id, width, Gravity.LEFT, ViewIds.descriptionLayout, AndroidResources.getString(StringIds.descriptionTitle));
        setIconId(LayoutIds2.iconId);
        setLabelId(LayoutIds2.labelId);
        setComparator(ValueComparator.stringComparator);
    }

    @Override
    public String getName() {
        return AndroidResources.getString(StringIds.descriptionTitle);
    }

    @Override
    public ColumnHolder createHolder(View view) {
        return new DescriptionTextHolder(view);
    }

    @Override
    public Object getValue(BaseRow row) {
        if (row instanceof ThemeUtil && !row.isSelected()) {
            ThemeUtil presetsRow = (ThemeUtil) row;
            // nullToEmpty turns a missing description into "", so a null result means the row was
            // either selected or not a ThemeUtil.
            return new StringBuilder(StringUtils.nullToEmpty(presetsRow.getDescriptionText())).toString();
        } else {
            return null;
        }
    }

    static public class DescriptionTextHolder extends SymbolExchangeViewHolder {

        private final TextView m_textView;
        private final TextView m_descriptionView;

        public DescriptionTextHolder(View v) {
            super(v);
            // Like the symbol and exchange views, these may sit outside the cell layout.
            m_textView = (TextView) BaseUIUtil.findViewInAncestors(v, ViewIds.text);
            // Either lookup can return null; the setters below check for that and then do nothing.
            m_descriptionView = (TextView) BaseUIUtil.findViewInAncestors(v, ViewIds.description);
        }

        public TextView getTextView() {
            return m_textView;
        }

        public void setText(CharSequence text) {
            if (m_textView != null) {
                m_textView.setText(text);
            }
        }

        public void setTextColor(int color) {
            if (m_textView != null) {
                m_textView.setTextColor(color);
            }
        }

        public void setDescription(String description) {
            if (m_descriptionView != null) {
                m_descriptionView.setText(description);
            }
        }

        @Override
        public void bindRow(BaseRow item) {
            // Selected rows and rows that are not a ThemeUtil keep whatever was last bound.
            if (item instanceof ThemeUtil && !item.isSelected()) {
                ThemeUtil element = (ThemeUtil) item;
                setSymbolText(element.getDescriptionText());
                setSymbolColor(getDefaultTextColor());

                if (item.isRestricted()) {
                    // Restricted rows show no exchange; the exchange text is only looked up for
                    // the visible case.
                    setExchangeVisibility(View.GONE);
                } else {
                    setExchangeVisibility(View.VISIBLE);
                    setExchangeText(element.getExchangeText(getContext()));
                }
            }
        }
    }
}
