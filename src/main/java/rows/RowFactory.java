/*
 * Adds creating a portfolio row from a position to a table subscriber.
 */
package rows;

import portfolio.Position;

public interface RowFactory
        extends TableSubscriber {
    PortfolioRow createRow(Position position);
}
