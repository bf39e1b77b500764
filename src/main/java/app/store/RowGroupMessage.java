package app.store;

import app.message.FixMessage;

/**
 * A message holding one titled group of rows, read by RowGroup.
 */
public class RowGroupMessage extends FixMessage {
   public RowGroupMessage(FixMessage message) {
      super(message);
   }
}
