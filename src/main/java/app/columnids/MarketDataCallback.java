/*
 * Receives market data replies: gives a status, and gets either errors or responses.
 */
package app.columnids;

public interface MarketDataCallback {
   int getStatus();
   void onError(String description);
   void onResponse(MarketDataRequest response);
}
