/*
 * Single method for switching the portfolio to a named page, with a flag for restoring the first
 * page.
 */
package atws.activity.portfolio;

public interface PortfolioPageSwitcher {
    boolean switchToPortfolioPage(PortfolioPageNames targetPage, boolean isRestoreFirstPage);
}
