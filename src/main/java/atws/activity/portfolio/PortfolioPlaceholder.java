/*
 * Declares an empty final class with no fields or methods.
 */
package atws.activity.portfolio;

public final class PortfolioPlaceholder {
}
