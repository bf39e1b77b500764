/*
 * Forwards each changed record to a single replaceable RecordUpdater, and reports the portfolio
 * and settings flags it holds as the PortfolioRecordSource.
 */
package app.records;

import app.columnids.FlagSet;

import control.PortfolioRecordSource;
import control.Record;

import portfolio.TagSet;

public class RecordRouter implements PortfolioRecordSource {
    public RecordUpdater listener;
    public FlagSet settings;
    public TagSet portfolio;

    public RecordRouter() {
        this(null, FlagSet.EMPTY);
    }

    public void setListener(RecordUpdater listener) {
        this.listener = listener;
    }

    /**
     * Unlike the constructor, this stores the source's settings without copying them. A null
     * source clears the listener but keeps the previous settings and portfolio.
     */
    public void setSource(PortfolioRecordUpdater source) {
        listener = source;
        if (source != null) {
            settings = source.getSettings();
            portfolio = source.getPortfolio();
        }
    }

    @Override
    public TagSet getPortfolio() {
        return portfolio;
    }

    @Override
    public void onRecordChanged(Record record) {
        // Changes that arrive while no listener is set are dropped, not kept for later.
        if (listener != null) {
            listener.updateFromRecord(record);
        }
    }

    /**
     * Hands the record's current state to the listener, as a newly set listener has not seen it;
     * the subscription to the record is made elsewhere.
     */
    public void attachRecord(Record record) {
        onRecordChanged(record);
    }

    @Override
    public FlagSet getContract() {
        return settings;
    }

    public RecordRouter(RecordUpdater listener, FlagSet settings) {
        this(listener, settings, TagSet.EMPTY);
    }

    public RecordRouter(RecordUpdater listener, FlagSet settings, TagSet portfolio) {
        this.listener = listener;
        // The flags are copied, so later changes to the caller's FlagSet do not reach this router.
        this.settings = new FlagSet(settings);
        this.portfolio = portfolio;
    }
}
