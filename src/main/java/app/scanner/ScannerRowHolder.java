/*
 * Binds one ScannerRow2 to its views, choosing from the row's type which of two text cells shows
 * the model text and in which theme color and alignment. Colors, icons and view lookups are
 * resolved once in the constructor and reused on every bind. Each bind sets the extra row, side
 * icon and arrow view explicitly, so a recycled holder carries none of that state over from its
 * previous row.
 */
package app.scanner;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ids.AttrIds;
import app.ids.DrawableIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.resources.AndroidResources;

import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.RowTextProvider;
import atws.shared.ui.table.TableCellHolder;
import atws.shared.util.BaseUIUtil;

public class ScannerRowHolder extends ColumnHolder {

    public final RowTextProvider model;
    public final TableCellHolder textColumn;
    public final TableCellHolder valueColumn;
    public final ImageView iconView;
    public final ImageView arrowView;
    public final int cellWidth;

    public final int warnColor;
    public final int normalColor;
    public final int alertColor;

    public Drawable upIcon;
    public Drawable downIcon;
    public final View extraRow;

    public ScannerRowHolder(View root, RowTextProvider tableModel, int percentCellWidth) {
        super(root);
        // Width is screen pixels times the percent, divided by 100, then doubled, in integer math.
        // Example: 1080 px wide at 90 gives 1080*90/100 = 972, times 2 = 1944.
        cellWidth = BaseUIUtil.getDisplayMetricsForContext(root.getContext()).widthPixels * percentCellWidth / 100 * 2;
        this.model = tableModel;

        // Both cells return null text; the displayed text comes from getCellText through the
        // model.
        textColumn = new TableCellHolder(root, ViewIds.Rh) {

            @Override
            public String getCellText(BaseRow row) {
                return null;
            }
        };
        valueColumn = new TableCellHolder(root, ViewIds.b4) {

            @Override
            public String getCellText(BaseRow row) {
                return null;
            }
        };

        iconView = (ImageView) root.findViewById(ViewIds.Tf);
        arrowView = (ImageView) root.findViewById(ViewIds.Tb);

        warnColor = BaseUIUtil.getThemeColor(root.getContext(), AttrIds.M);
        normalColor = BaseUIUtil.getThemeColor(root.getContext(), AttrIds.K0);
        alertColor = BaseUIUtil.getThemeColor(root.getContext(), AttrIds.O0);
        upIcon = AndroidResources.getDrawable(DrawableIds.s);
        downIcon = AndroidResources.getDrawable(DrawableIds.U1);
        extraRow = root.findViewById(ViewIds.vi);
    }

    @Override
    public void bindRow(BaseRow row) {
        final ScannerRow2 scannerRow = (ScannerRow2) row;
        final TableCellHolder currentColumn = textColumn;
        currentColumn.getTextView().setVisibility(View.VISIBLE);
        String displayText = getCellText(row);
        TextView tv = currentColumn.getTextView();
        // Resets the paint to the cell's base size before autoscaling, so shrinking done for a
        // previous row does not carry over.
        tv.getPaint().setTextSize(currentColumn.getTextSize());
        extraRow.setVisibility(View.GONE);
        final int type = scannerRow.type;
        // Type 2 also shows the extra row, then falls into type 1: value cell shown left-aligned
        // in warn color, text cell hidden. Type 0 shows the text cell start-aligned in normal
        // color; types 3 and 4 centre it in alert color. Other types keep the text cell visible
        // with its previous color.
        switch (type) {
            case 2:
                extraRow.setVisibility(View.VISIBLE);
                // fall through: shown like a data row
            case 1:
                valueColumn.getTextView().setVisibility(View.VISIBLE);
                currentColumn.getTextView().setVisibility(View.GONE);
                valueColumn.getTextView().setTextColor(warnColor);
                valueColumn.getTextView().setText(displayText);
                valueColumn.getTextView().setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                break;
            case 0:
                valueColumn.getTextView().setVisibility(View.GONE);
                currentColumn.getTextView().setTextColor(normalColor);
                currentColumn.getTextView().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                break;
            case 3:
            case 4:
                valueColumn.getTextView().setVisibility(View.GONE);
                currentColumn.getTextView().setTextColor(alertColor);
                currentColumn.getTextView().setGravity(Gravity.CENTER);
                break;
            default:
                break;
        }
        // The text cell is scaled and filled for every type, even when it is hidden.
        BaseUIUtil.setTextAutoScaled(currentColumn.getTextView(), displayText, cellWidth);
        currentColumn.getTextView().setText(displayText);
        // Selected rows hide the icon; others show the up or down icon depending on isBlob.
        if (row.isSelected()) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(scannerRow.isBlob() ? upIcon : downIcon);
        }
        arrowView.setVisibility(View.GONE);


    }

    public final String getCellText(BaseRow row) {
        return model.getText(row);
    }

}
