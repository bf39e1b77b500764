package core;

import AlvoVik.CheckRequestSummary;

import lorvavia.core.ErrorCallback;

/** Receives one direct debit request summary, or the error that stopped the request. */
public interface LoginLanguage extends ErrorCallback {
    void onSummary(CheckRequestSummary summary);
}
