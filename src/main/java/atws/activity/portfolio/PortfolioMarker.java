/*
 * Empty final class with no members, state or behaviour.
 */
package atws.activity.portfolio;

public final class PortfolioMarker {
}
