package uportfolio;

import portfolio.Partition;

/**
 * Told about the updates of one portfolio subscription.
 */
public interface UPortfolioListener {

    void onVisibilityChanged(UPortfolio portfolio, boolean isVisible);

    void onPartitionChanged(UPortfolio portfolio, Partition partition);
}
