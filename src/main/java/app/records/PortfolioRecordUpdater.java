/*
 * A record updater that also supplies the portfolio and settings that RecordRouter.setSource
 * reads.
 */
package app.records;

import app.columnids.FlagSet;

import portfolio.TagSet;

public interface PortfolioRecordUpdater extends RecordUpdater {
    TagSet getPortfolio();

    FlagSet getSettings();
}
