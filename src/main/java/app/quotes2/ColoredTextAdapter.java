/*
 * A left-aligned quotes column that shows each row's title in a colour chosen by a type key. The
 * holder it creates hides the text of selected rows. Other rows go through the normal description
 * binding, which calls bindDescription. That method picks the title text, falling back to the
 * company name, and then colours it with colorFor, using the item's security type or else the
 * record's colour name.
 */
package app.quotes2;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.table.CellHolderInterface;
import atws.shared.ui.table.DescriptionColumn;
import atws.shared.ui.table.LeftAlignedColumn;
import atws.shared.util.BaseUIUtil;

import control.ColumnDataSource;

import contract.item.QuotePersistentItem;

import app.model.BaseRow;
import app.model.DisplayItem;

import app.contract3.SecType;

import app.ids.AttrIds;

import app.resources.AndroidResources;

import utils.CommonUtils2;

import utils.HtmlFormatter;

public class ColoredTextAdapter extends LeftAlignedColumn {
    /**
     * Resolved once, when the adapter is created. It is used when no key is found and when a key
     * is not a parseable colour.
     */
    public final int grayColor = AndroidResources.getColor(R.color.GRAY);

    @Override
    public CellHolderInterface createHolder(View view) {
        return new DescriptionColumn.DescriptionHolder(view) {
            @Override
            public void bindRow(BaseRow row) {
                // A selected row keeps its space but shows no text, capped at one line. The
                // superclass binding is skipped entirely for it.
                if (row.isSelected()) {
                    getTextView().setVisibility(View.INVISIBLE);
                    getTextView().setMaxLines(1);
                } else {
                    super.bindRow(row);
                }
            }

            @Override
            public void bindDescription(DisplayItem row) {
                final TextView d = getTextView();
                String text = row.getTitle5();
                final QuotePersistentItem item = row.getSource();
                // The company name is used only when the title is empty, the "show company name"
                // setting is on, and a source item exists.
                if (CommonUtils2.isEmptyText(text) && TwsPersistentSettings.instance.isShowCompanyName() && item != null) {
                    text = item.getCompanyName();
                }
                // With no text at all the view is set to GONE, so it takes no space. Colour is not
                // updated in that case.
                if (CommonUtils2.isEmptyText(text)) {
                    getTextView().setVisibility(View.GONE);
                } else {
                    d.setVisibility(View.VISIBLE);
                    // Forced left-to-right and start-aligned, so titles lay out the same way under
                    // right-to-left locales.
                    d.setTextDirection(View.TEXT_DIRECTION_LTR);
                    d.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                    d.setText(HtmlFormatter.fromHtml(text));
                    // The item's security type is preferred. The record's colour name is used only
                    // when the item is absent or its type is empty.
                    String typeKey = item != null ? item.getSecType() : null;
                    if (CommonUtils2.isEmptyText(typeKey)) {
                        ColumnDataSource record = row.record();
                        if (record != null) {
                            typeKey = record.getColorName();
                        }
                    }
                    d.setTextColor(!CommonUtils2.isEmptyText(typeKey) ? colorFor(typeKey) : grayColor);
                }
            }

            /**
             * The title's colour for its key. A security type colours as the column chooser's
             * cells do: the internal types (stock, forex, index, crypto, ...) in the secondary
             * text colour, the others in the primary one. Any other key is the record's colour
             * name; one that names no colour gives gray.
             */
            public int colorFor(String typeKey) {
                if (SecType.fromCode(typeKey) == SecType.UNKNOWN) {
                    try {
                        return Color.parseColor(typeKey);
                    } catch (IllegalArgumentException e) {
                        return grayColor;
                    }
                }
                return BaseUIUtil.getThemeColorForView(getTextView(),
                        DisplayItem.isInternalTag(typeKey) ? AttrIds.secondaryTextColor : AttrIds.primaryTextColor);
            }
        };
    }
}
