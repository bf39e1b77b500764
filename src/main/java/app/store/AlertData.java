package app.store;

/**
 * Told how a load of the scanner settings ended: with the settings loaded, or with the reason it
 * failed.
 */
public interface AlertData {
   void onError(String message);

   void onLoaded(MarketHoursAdapter result);
}
