package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.resources.AndroidResources;
import app.sorting.ValueComparator;
import utils.StringUtils;

/**
 * Text-based description column, sorted as strings.
 */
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
        // Only unselected ThemeUtil rows have a description; others return null.
        if (row instanceof ThemeUtil && !row.isSelected()) {
            ThemeUtil presetsRow = (ThemeUtil) row;
            return new StringBuilder(StringUtils.escapeOrNull(presetsRow.getDescriptionText())).toString();
        } else {
            return null;
        }
    }

    static public class DescriptionTextHolder extends SymbolExchangeViewHolder {

        public DescriptionTextHolder(View v) {
            super(v);
        }

        @Override
        public void bindRow(BaseRow item) {
            if (item instanceof ThemeUtil && !item.isSelected()) {
                ThemeUtil element = (ThemeUtil) item;
                setSymbolText(element.getDescriptionText());
                // Colour is set from getWidth(), as the code stands.
                setSymbolColor(getDefaultTextColor());

                // Restricted rows hide the exchange text instead of binding it.
                if (item.isRestricted()) {
                    setExchangeVisibility(View.GONE);
                } else {
                    setExchangeVisibility(View.VISIBLE);
                    setExchangeText(element.getExchangeText(getContext()));
                }
            }
        }
    }
}
