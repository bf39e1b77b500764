/*
 * Receives the links map grouped by sub-type, or a reply or error text through report.
 */
package app.links;

import java.util.List;
import java.util.Map;

public interface LinksListener {

	void onLinks(Map<String, List<Link>> map);

	void report(String error);
}
