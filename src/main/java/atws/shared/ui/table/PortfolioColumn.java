/*
 * Portfolio grid cell that opens the exchanges dialog when clicked. formatCell stores the
 * position's symbol and the computed text, and the click handler shows the pair from the latest
 * format call. Subclasses supply only the text through computeText.
 */
package atws.shared.ui.table;

import android.view.View;

import app.navigation.AppPlatformHolder;
import app.columns.PortfolioColumn.PortfolioCellHolder;
import app.snapshot.BboExchangesDialog;
import app.text.tags.FixTags;
import utils.CommonUtils2;

import portfolio.Position;

/**
 * Implements columns for Portfolio Grid.
 */
public abstract class PortfolioColumn extends PortfolioCellHolder {

    public String symbol;
    public String displayText;

    public PortfolioColumn(View row, int id, int wiPrc) {
        super(row, id, wiPrc);
    }

    @Override
    public Runnable getClickAction() {
        return new Runnable() {
            @Override
            public void run() {
                // The fields are read when the click runs, so a click shows whatever the last
                // formatCell stored.
                BboExchangesDialog.show(AppPlatformHolder.getCurrentActivity(), symbol, displayText);
            }
        };
    }

    @Override
    public String formatCell(Position position) {
        // The position's symbol is stored as the symbol passed to the dialog.
        symbol = FixTags.SYMBOL.getFrom(position);
        // A null result from computeText is stored and shown as an empty string.
        displayText = CommonUtils2.nullToEmpty(computeText(position));
        return displayText;
    }

    public abstract String computeText(Position position);

    @Override
    public boolean isClickable() {
        return true;
    }
}
