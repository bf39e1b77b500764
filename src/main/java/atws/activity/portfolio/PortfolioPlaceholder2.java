/*
 * An empty final class with no members or behavior.
 */
package atws.activity.portfolio;

public final class PortfolioPlaceholder2 {
}
