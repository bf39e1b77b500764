package ui;

import AlvoVik.CheckScanAccount;

import lorvavia.core.ErrorCallback;

/** Receives the direct debit transactions of one state, or the error that stopped the request. */
public interface TradePageCounterAdapter extends ErrorCallback {
    void onTransactions(CheckScanAccount[] transactions);
}
