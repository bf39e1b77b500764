/*
 * Builds an "AP" request message carrying a new id, a request type, a tag list, an account code
 * and a negated flag, plus an optional record value.
 */
package orders;

import account.AllocationAccount;
import app.message.FixMessage;
import utils.CommonUtils2;
import app.text.tags.FixTags;
import control.Record;

/**
 * "AP" request for the given tags of an account.
 */
public class BuyingPowerRequest extends FixMessage {

  public BuyingPowerRequest() {
    super("AP");
  }

  /**
   * The tags go out as one semicolon-separated string.
   */
  public static BuyingPowerRequest createBuyingPower(AllocationAccount p, Record instrument, boolean flag) {
    return create("BuyingPower;AvailableFunds;DepositOnCreditHold", p, instrument, flag);
  }

  public static BuyingPowerRequest create(String tags, AllocationAccount p, Record instrument, boolean flag) {
    BuyingPowerRequest m = new BuyingPowerRequest();
    m.addNewId();
    m.addField(FixTags.REQUEST_TYPE.create("A"));
    m.addField(FixTags.TAGS.create(tags));
    // A null account gives a null account code value rather than skipping the field.
    m.addField(FixTags.ACCOUNT_CODE.create(p != null ? p.getDisplayId() : null));
    // The stored flag is the opposite of the argument: passing true writes false.
    m.addField(FixTags.NEGATED_FLAG.create(!flag));

    String sData = instrument != null ? instrument.getRecordValue() : null;
    // The record value field is added only when the value has text.
    if (CommonUtils2.isNotEmpty(sData)) {
      m.addField(FixTags.RECORD_VALUE.create(sData));
    }
    return m;
  }
}
