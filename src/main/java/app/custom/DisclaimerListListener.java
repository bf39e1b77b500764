/*
 * Receives parsed custom-string reply entries, each holding a value or an error.
 */
package app.custom;

import java.util.List;

public interface DisclaimerListListener {

	void onDisclaimerList(final List<CustomString> list);
}
