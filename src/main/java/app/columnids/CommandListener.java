/*
 * Callback that gets contract roll replies one by one, then a completion signal.
 */
package app.columnids;

import app.contract3.ContractRollReply;

public interface CommandListener {
   void onResult(ContractRollReply reply);
   void onComplete();
}
