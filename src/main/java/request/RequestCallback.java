package request;

import app.message.MessageProxy;
import app.text.tags.FixTags;
import commands.Command;

/**
 * Receives the reply to one request sent to the server. The dispatcher calls onMessage for each
 * reply and onTimeout when none came in time; a reply that carries an error text goes to onError,
 * any other to onResponse.
 */
public abstract class RequestCallback implements Command {

  @Override
  public void onMessage(MessageProxy message) {
    String error = message != null ? FixTags.ERROR_TEXT.readFrom2(message.getParsedMessage()) : null;
    if (error != null && !error.isEmpty()) {
      onError(error);
    } else {
      onResponse(message);
    }
  }

  /** No reply came in time. */
  public void onTimeout() {
    onError("timeout");
  }

  /** A reply that no subclass takes is only logged. */
  public void onResponse(MessageProxy message) {
    utils.CommonUtils2.logMessage(getClass().getSimpleName() + " reply not handled: " + (message != null ? message.toSummary() : null));
  }

  /** The failure is logged where no subclass takes it. */
  public void onError(String error) {
    utils.CommonUtils2.logErrorMessage(getClass().getSimpleName() + " request failed: " + error);
  }
}
