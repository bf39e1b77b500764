/*
 * Passes position responses to an OrderCallbackSink. An error goes to the sink's onInfo and marks
 * the adapter done, while each response's symbol, exchange and account code go to the sink's
 * onError. isDone reports completion to ClientConfig.
 */
package orders;

import app.message.MessageProxy;
import app.text.tags.FixTags;
import request.AppBase;
import fa.ClientConfig;
import request.RequestCallback;

public class PositionCallbackAdapter extends RequestCallback implements ClientConfig.Completable, AppBase {

  public boolean done = false;

  public final OrderCallbackSink listener;

  public PositionCallbackAdapter(OrderCallbackSink listener) {
    this.listener = listener;
  }

  @Override
  public boolean isDone() {
    // With no listener the adapter counts as done from the start.
    return done || listener == null;
  }

  @Override
  public void onError(String error) {
    if (listener != null) {
      listener.onInfo(error);
    }
    // Set even when there is no listener; responses never set it.
    done = true;
  }

  @Override
  public void onResponse(MessageProxy message) {
    String symbol = FixTags.POSITION_SYMBOL.readFrom2(message.getParsedMessage());
    String exchange = FixTags.POSITION_EXCHANGE.readFrom2(message.getParsedMessage());
    // The third value passed on is read from the ACCOUNT_CODE tag.
    String orderId = FixTags.ACCOUNT_CODE.readFrom2(message.getParsedMessage());
    if (listener != null) {
      listener.onError(symbol, exchange, orderId);
    }
  }

  @Override
  public String getName() {
    return "POSITION_FOR_ACCOUNT";
  }
}
