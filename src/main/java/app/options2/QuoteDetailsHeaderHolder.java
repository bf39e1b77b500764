/*
 * Fills a quote header from a Record. The symbol line combines the contract description with the
 * record's colored text, and the prices block is shown only when the record has a bid.
 * RecordTextUpdater then fills the last price, change and change percent through the three
 * view-list hooks.
 */
package app.options2;

import utils.CommonUtils2;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.RecordTextUpdater;
import atws.shared.util.BaseUIUtil;

import control.Record;

import app.contract3.ContractDescription2;

import java.util.List;

public class QuoteDetailsHeaderHolder extends RecordTextUpdater {

    public final TextView symbolView;

    public final View pricesContainer;

    public final TextView lastPriceView;

    public final TextView changePriceView;

    public final TextView changePercentView;

    public QuoteDetailsHeaderHolder(View itemView) {
        super(itemView);
        symbolView = (TextView) BaseUIUtil.findViewOrThrow(itemView, R.id.symbol);
        pricesContainer = BaseUIUtil.findViewOrThrow(itemView, R.id.pricesContainer);
        lastPriceView = (TextView) BaseUIUtil.findViewOrThrow(itemView, R.id.last_price);
        changePriceView = (TextView) BaseUIUtil.findViewOrThrow(itemView, R.id.change_price);
        changePercentView = (TextView) BaseUIUtil.findViewOrThrow(itemView, R.id.change_percent);
    }

    public final void bindPricesVisibility(Record rec) {
        BaseUIUtil.setVisible(pricesContainer, CommonUtils2.isNotEmpty(rec.getBid()));
        // Calls the superclass update directly, because calling the overridden updateFromRecord
        // here would recurse back into this method.
        super.updateFromRecord(rec);
    }

    public final void bindSymbol(Record rec) {
        String description = ContractDescription2.descriptionFromRecord(rec);
        CharSequence symbol = BaseUIUtil.getRecordTextWithColor(symbolView.getContext(), rec);
        CharSequence text = BaseUIUtil.appendBoldNote(description, symbol);
        symbolView.setText(text);
    }

    /**
     * Change percent is the secondary view, change price the primary view, and last price the
     * state view.
     */
    @Override
    public List<TextView> getSecondaryViews() {
        return toViewList(changePercentView);
    }

    @Override
    public List<TextView> getPrimaryViews() {
        return toViewList(changePriceView);
    }

    @Override
    public List<TextView> getStateViews() {
        return toViewList(lastPriceView);
    }

    @Override
    public void updateFromRecord(Record rec) {
        bindSymbol(rec);
        bindPricesVisibility(rec);
    }

    @Override
    public String getTagName() {
        return "QuoteDetailsHeaderHolder";
    }
}
