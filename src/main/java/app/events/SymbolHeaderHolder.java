/*
 * Fills the chain's symbol header with the given symbol and the record's exchange, and passes
 * header clicks to the host. When the selected chain has no selection model, it also registers for
 * exchange, symbol and description updates from the record. Each update rewrites the exchange text
 * on the UI thread.
 */
package app.events;

import android.view.View;
import android.widget.TextView;

import atws.shared.activity.combo.OptionChainView;
import atws.shared.util.BaseUIUtil;

import app.columnids.FlagSet;
import app.columnids.MarketField;

import control.Record;

import app.ids.ViewIds;

import app.records.RecordRouter;
import app.records.RecordUpdater;

public class SymbolHeaderHolder implements RecordUpdater, View.OnClickListener {
    public static final FlagSet COLUMNS = new FlagSet(MarketField.EXCHANGE, MarketField.SYMBOL, MarketField.DESCRIPTION);
    public final OptionChainHost host;
    public final View container;
    public final TextView symbolText;

    public SymbolHeaderHolder(OptionChainHost host, View view, Record record, String name) {
        this.host = host;
        container = view.findViewById(ViewIds.header_container);
        container.setOnClickListener(this);
        symbolText = (TextView) container.findViewById(ViewIds.exchange_text);
        TextView idLabel = (TextView) container.findViewById(ViewIds.symbol_label);
        BaseUIUtil.setDescriptionPair(idLabel, name, "SYMBOL");
        idLabel.setText(BaseUIUtil.formatSymbol(name));
        String symbol = record.getExchange();
        BaseUIUtil.setDescriptionPair(symbolText, symbol, "EXCHANGE");
        symbolText.setText(symbol);
        OptionChainView combo = host.getSubscription();
        onTradableChanged(combo.isShowingCalls());
        // Record updates are subscribed only when the chain has no selection model. Otherwise the
        // header keeps the exchange it was built with.
        if (combo.getSelectionModel() == null) {
            combo.addRowListener(new RecordRouter(this, COLUMNS));
        }
    }

    public void onTradableChanged(boolean showCalls) {
    }

    @Override
    public void onClick(View view) {
        host.onHeaderClicked();
    }

    @Override
    public void updateFromRecord(Record record) {
        // The text change is posted through the host so it runs on the UI thread, whichever thread
        // delivers the update.
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String symbol = record.getExchange();
                symbolText.setText(symbol);
            }
        });
    }

    public static TextView getSymbolText(SymbolHeaderHolder holder) {
        return holder.symbolText;
    }
}
