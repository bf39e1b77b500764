/*
 * Builds a SnapshotData from a reply's symbol, bid, ask, last and volume fields and passes it to a
 * SnapshotListener. When the success flag is present and false, only the message text is passed
 * on.
 */
package app.options;

import app.handler.MessageListener;
import app.message.FixFieldMap;
import app.message.MessageProxy;
import app.text.tags.FixTags;

public class SnapshotResponseHandler implements commands.Command {
  private final SnapshotListener listener;

  public SnapshotResponseHandler(SnapshotListener listener) {
    this.listener = listener;
  }

  @Override public void onMessage(MessageProxy target) {
    FixFieldMap map = target.getParsedMessage();
    if (FixTags.successFlag.hasIn(map) && !FixTags.successFlag.isTrue(map)) {
      listener.onError(FixTags.messageText.readValue(map));
    } else {
      // Fields are passed as raw text; no parsing or validation happens here.
      String symbol = FixTags.symbol.readValue(map);
      String bid = FixTags.bid.readValue(map);
      String ask = FixTags.ask.readValue(map);
      String last = FixTags.last.readValue(map);
      String volume = FixTags.volume.readValue(map);
      SnapshotData data = new SnapshotData(symbol, bid, ask, last, volume);
      listener.onSnapshot(data);
    }
  }
}
