/*
 * Receives either error text or the parsed link and phone lists from TickerDataParser.
 */
package tickerdata;

import java.util.List;

import app.links.Link;

public interface TickerListener {
    void onMessage(String message);
    void onDataLoaded(List<Link> links, List<Link> phones);
}
