/*
 * Reads a quote reply's symbol, trading symbol, exchange, bid and ask into a QuoteData for a
 * QuoteListener, or reports the message text when the success flag is present and false.
 */
package app.options;

import app.handler.MessageListener;
import app.message.FixFieldMap;
import app.message.MessageProxy;
import app.text.tags.FixTags;

public class QuoteResponseHandler implements commands.Command {
  private final QuoteListener<QuoteData> listener;

  public QuoteResponseHandler(QuoteListener<QuoteData> listener) {
    this.listener = listener;
  }

  @Override public void onMessage(MessageProxy target) {
    FixFieldMap map = target.getParsedMessage();
    if (FixTags.successFlag.hasIn(map) && !FixTags.successFlag.isTrue(map)) {
      listener.onError(FixTags.messageText.readValue(map));
    } else {
      deliverQuote(map);
    }
  }

  /**
   * Values pass through as text without checks, so a missing tag reaches QuoteData as whatever
   * readValue returns for it.
   */
  private void deliverQuote(FixFieldMap map) {
    String symbol = FixTags.symbol.readValue(map);
    String displayValue = FixTags.tradingSymbol.readValue(map);
    String exchange = FixTags.quoteExchange.readValue(map);
    String bid = FixTags.quoteBid.readValue(map);
    String ask = FixTags.quoteAsk.readValue(map);
    QuoteData data = new QuoteData(symbol, displayValue, exchange, bid, ask);
    listener.onQuote(data);
  }
}
