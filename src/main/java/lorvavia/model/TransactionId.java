/*
 * Tracks whether a transaction id has been started, logging each start and flagging repeated
 * starts.
 */
package lorvavia.model;

import java.util.concurrent.atomic.AtomicBoolean;

import host.AppContext;

public class TransactionId {
  public final AtomicBoolean started = new AtomicBoolean();
  public String transactionId;

  public TransactionId(String transactionId) {
    this.transactionId = transactionId;
  }

  public String getTransactionId() {
    return transactionId;
  }

  /**
   * getAndSet makes the first call return false and every later one true, even across threads.
   * Repeats are logged as errors with a fresh stack trace.
   */
  public boolean startTransaction(){
    boolean wasStarted = started.getAndSet(true);
    if(wasStarted) {
      AppContext.getHost().err("IBK:duplicate call of transaction start for id:"+ transactionId, new Exception());
    } else {
      AppContext.getHost().log("IBK:starting transaction:"+ transactionId, true);
    }
    return wasStarted;
  }

  public boolean isStarted() {
    return started.get();
  }

  @Override
  public String toString() {
    return "TRID " + transactionId + " st:" + isStarted();
  }

}
