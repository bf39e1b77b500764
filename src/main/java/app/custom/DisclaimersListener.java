/*
 * Receives the disclaimer map, keyed by upper-cased field name, once loading completes.
 */
package app.custom;

import java.util.Map;

public interface DisclaimersListener {
	void onDisclaimers(final Map<String, String> disclaimers);
}
