package request;

import app.message.MessageProxy;
import app.text.tags.FixTags;

/**
 * Receives the reply to one request sent to the server. The dispatcher calls onMessage for each
 * reply and onTimeout when none came in time; a reply that carries an error text goes to the
 * failure hooks, any other to the result hooks.
 * <p>
 * Subclasses override the hook their request needs: the result hooks are called in the chain
 * onResult, onResponse, onSuccess, handleResult, handleMessage, onDone, onUpdate, and the failure
 * hooks in the chain onFailWithResponse, onFail, onError, onFailure, reportError, handleError,
 * fail, onRequestFailed, so whichever one a subclass overrides receives the reply.
 */
public abstract class RequestCallback {

  public void onMessage(MessageProxy message) {
    String error = message != null ? FixTags.ERROR_TEXT.readFrom2(message.getParsedMessage()) : null;
    if (error != null && !error.isEmpty()) {
      onFailWithResponse(error, message);
    } else {
      onResult(message);
    }
  }

  /** No reply came in time. */
  public void onTimeout() {
    onRequestTimeout();
  }

  public void onRequestTimeout() {
    onFail("timeout");
  }

  public void onResult(MessageProxy message) {
    onResponse(message);
  }

  public void onResponse(MessageProxy message) {
    onSuccess(message);
  }

  public void onSuccess(MessageProxy message) {
    handleResult(message);
  }

  public void handleResult(MessageProxy message) {
    handleMessage(message);
  }

  public void handleMessage(MessageProxy message) {
    onDone(message);
  }

  public void onDone(MessageProxy message) {
    onUpdate(message);
  }

  /** The last result hook: a reply that no subclass takes is only logged. */
  public void onUpdate(MessageProxy message) {
    utils.CommonUtils2.logMessage(getClass().getSimpleName() + " reply not handled: " + (message != null ? message.toSummary() : null));
  }

  public void onFailWithResponse(String error, MessageProxy message) {
    onFail(error);
  }

  public void onFail(String error) {
    onError(error);
  }

  public void onError(String error) {
    onFailure(error);
  }

  public void onFailure(String error) {
    reportError(error);
  }

  public void reportError(String error) {
    handleError(error);
  }

  public void handleError(String error) {
    fail(error);
  }

  public void fail(String error) {
    onRequestFailed(error);
  }

  /** The last failure hook: the failure is logged where no subclass takes it. */
  public void onRequestFailed(String error) {
    utils.CommonUtils2.logErrorMessage(getClass().getSimpleName() + " request failed: " + error);
  }
}
