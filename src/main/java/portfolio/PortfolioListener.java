/*
 * Listener whose two callbacks default to doing nothing; override only what is needed.
 */
package portfolio;

public interface PortfolioListener {
	default void onUpdate(String flag) {
	}

	default void onEvent(RecentQuotesCounters.CounterValues txt) {
	}
}
