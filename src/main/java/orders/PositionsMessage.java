package orders;

import account.AllocationAccount;
import app.message.FixMessage;
import app.text.tags.FixTags;
import control.Record;

/**
 * Asks for the positions of an account, for the record's contract only when forContract is set.
 * The reply goes to a PositionCallbackAdapter.
 */
public class PositionsMessage extends FixMessage {
  /** No message type is named for this request in the code; this one is ours. */
  public static final String TYPE = "Positions";

  public PositionsMessage() {
    super(TYPE);
  }

  /** A null account sends a null account code, as OrderRequest does. */
  public static PositionsMessage create(AllocationAccount account, Record record, boolean forContract) {
    PositionsMessage message = new PositionsMessage();
    message.addNewId();
    message.addField(FixTags.ACCOUNT_CODE.create(account != null ? account.getAccountNumber() : null));
    if (forContract && record != null) {
      message.addField(FixTags.CONIDEX.create(record.getConidEx()));
    }
    return message;
  }
}
