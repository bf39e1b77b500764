package amc.datamodel.trades;

import account.AllocationAccount;
import app.columnids.FieldBitSet;
import app.quote.SymbolKey;
import app.text.tags.FixTags;
import atws.shared.util.ResultCallback;
import control.Control;
import control.OrderSide;
import trade.Trade;
import trade.TradeBatch;
import trade.TradeBatchListener;
import trade.TradeBatchListenerAdapter;
import trades.TradesMessage;
import utils.CommonUtils2;

import app.columnids.FlagSet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The trades of the selected account: requested with the fields the owner asks for, kept as the
 * batches of the reply come, filtered by the symbol of the filter; the listener hears each change
 * on the UI thread.
 */
public abstract class TradesDataModel implements TradeBatchListener {

    public enum TradesUpdateEvents { LOADING, UPDATE }

    private final List<Trade> m_trades = new CopyOnWriteArrayList<>();
    private ResultCallback<TradesUpdateEvents> m_listener;
    private volatile boolean m_dataLoaded;
    private volatile String m_requestId;
    private volatile SymbolKey m_filter;

    /** The fields the trades are requested with. */
    public abstract FlagSet createRequestType();

    public abstract void runOnUiThread(Runnable runnable);

    public abstract void showError(String message);

    public void setListener(ResultCallback<TradesUpdateEvents> listener) {
        m_listener = listener;
    }

    /** Drops the trades held and requests the account's trades anew. */
    public void loadTrades(SymbolKey filter) {
        unsubscribe();
        m_filter = filter;
        clearTrades();
        notifyListener(TradesUpdateEvents.LOADING);
        Control control = Control.getInstance();
        AllocationAccount account = control.getAccount();
        TradesMessage request = TradesMessage.create(null, account != null ? account.getAccountNumber() : null, null);
        FlagSet fields = createRequestType();
        if (fields != null) {
            request.addField(FixTags.REQUESTED_FIELDS.create(FieldBitSet.toBase64(FieldBitSet.fromFieldSet(fields))));
        }
        m_requestId = control.sendMessage(request, new TradeBatchListenerAdapter(this));
    }

    public void unsubscribe() {
        String requestId = m_requestId;
        m_requestId = null;
        if (requestId != null) {
            Control.getInstance().removeCommand(requestId);
        }
    }

    public void clearTrades() {
        m_trades.clear();
        m_dataLoaded = false;
    }

    public List<Trade> getTradesList() {
        return new ArrayList<>(m_trades);
    }

    /** True once the last batch of the reply came. */
    public boolean isDataLoaded() {
        return m_dataLoaded;
    }

    public boolean hasSellTrades() {
        for (Trade trade : m_trades) {
            if (trade.getSide() != null && OrderSide.fromChar(trade.getSide()).isSell()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBatch(TradeBatch tradeBatch) {
        SymbolKey filter = m_filter;
        String symbol = SymbolKey.isEmpty(filter) ? null : filter.getSymbol();
        for (Trade trade : tradeBatch.getTrades()) {
            if (CommonUtils2.isEmptyText(symbol) || symbol.equalsIgnoreCase(trade.getSymbol())) {
                m_trades.add(trade);
            }
        }
        if (!tradeBatch.isPartial()) {
            m_dataLoaded = true;
        }
        notifyListener(TradesUpdateEvents.UPDATE);
    }

    @Override
    public void onError(final String error) {
        m_dataLoaded = true;
        notifyListener(TradesUpdateEvents.UPDATE);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showError(error);
            }
        });
    }

    private void notifyListener(final TradesUpdateEvents event) {
        final ResultCallback<TradesUpdateEvents> listener = m_listener;
        if (listener != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.deliver(event);
                }
            });
        }
    }
}
