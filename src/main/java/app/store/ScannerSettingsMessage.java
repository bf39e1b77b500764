package app.store;

import app.message.FixMessage;
import app.text.tags.FixTags;

/**
 * Asks for the scanner settings: the instrument columns and, when withEntries is set, the saved
 * scanner entries. The reply goes to a ScannerSettingsHandler. The message type "ScannerSettings"
 * is a placeholder until the server's is known; so is carrying withEntries in FULL_REFRESH (as
 * FilterMessage and PortfolioMessage carry their "all"/"full" flags).
 */
public class ScannerSettingsMessage extends FixMessage {
   public static final String TYPE = "ScannerSettings";

   public ScannerSettingsMessage() {
      super(TYPE);
   }

   public static ScannerSettingsMessage create(boolean withEntries) {
      ScannerSettingsMessage message = new ScannerSettingsMessage();
      message.addNewId();
      message.addField(FixTags.FULL_REFRESH.create(withEntries));
      return message;
   }
}
