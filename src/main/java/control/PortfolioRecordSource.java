/*
 * RecordSource that also exposes a portfolio TagSet.
 */
package control;

import portfolio.TagSet;

public interface PortfolioRecordSource extends RecordSource {
    TagSet getPortfolio();
}
