/*
 * Callbacks that OrderActionsPanel's buttons invoke when tapped.
 */
package app.snapshot;

public interface OrderActionsListener {
    void addTickerToWatchlist();
    void exerciseOption();
    void openOptionsChainScreen();
    void openWebAppOptionsChainScreen();
    void openCalteLorScreen();

    void openAlraFen();
}
