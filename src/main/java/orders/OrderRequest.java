/*
 * Builds an "AP" request message with a new id, a contract conidex and an account code.
 */
package orders;

import account.AllocationAccount;
import app.message.FixMessage;
import app.text.tags.FixTags;

/**
 * "AP" request for the given contract and account.
 */
public class OrderRequest extends FixMessage {
  public OrderRequest() {
    super("AP");
  }

  public static OrderRequest create(String conidex, AllocationAccount p) {
    OrderRequest m = new OrderRequest();
    m.addNewId();
    m.addField(FixTags.CONIDEX.create(conidex));
    // A null account writes a null account code value.
    m.addField(FixTags.ACCOUNT_CODE.create(p != null ? p.getDisplayId() : null));
    return m;
  }
}
