/*
 * Builds the request messages for option data. Each request is an "OD" message whose clientOrderId
 * field holds a one-letter kind and which then gets a new id from addNewId; each factory method
 * appends the fields its kind needs.
 */
package app.options;

import utils.CommonUtils2;
import java.util.List;

import app.message.FixMessage;
import app.text.tags.FixTags;

public class OptionRequest extends FixMessage {

  public OptionRequest(String type) {
    super("OD");
    addField(FixTags.clientOrderId.create(type));
    addNewId();
  }

  /**
   * Request with a symbol and a number for each pair.
   */
  public static OptionRequest forSeries(List<LabelValuePair> contracts) {
    // Pairs go out in list order as symbol then number, so field order carries the pairing; an
    // empty list yields a request with only its kind and id.
    OptionRequest position = new OptionRequest("I");
    for (LabelValuePair pair : contracts) {
      position.addField(FixTags.symbol.create(pair.getKey()));
      position.addField(FixTags.numericValue.create(pair.getValue()));
    }
    return position;
  }

  /**
   * Request for particular contract
   */
  public static OptionRequest forContract(String contractId) {
    OptionRequest position = new OptionRequest("C");
    position.addField(FixTags.contract.create(contractId));
    return position;
  }

  /**
   * Request for the option expirations of a security; the trading class is sent only when set.
   */
  public static OptionRequest forOptionChain(String symbol, String exchange,
      String currentExchange) {
    OptionRequest position = new OptionRequest("E");
    position.addField(FixTags.symbol.create(symbol));
    position.addField(FixTags.exchange.create(exchange));
    // A blank value leaves the field out rather than sending it empty.
    if (CommonUtils2.isNotBlank(currentExchange)) {
      position.addField(FixTags.tradingClass.create(currentExchange));
    }
    return position;
  }

  /**
   * forPrice accepts any Number while forSize takes an int; both put the value in the same numeric
   * field.
   */
  public static OptionRequest forPrice(String symbol, Number value) {
    OptionRequest position = new OptionRequest("P");
    position.addField(FixTags.symbol.create(symbol));
    position.addField(FixTags.numericValue.create(value));
    return position;
  }

  public static OptionRequest forSize(String symbol, int size) {
    OptionRequest position = new OptionRequest("S");
    position.addField(FixTags.symbol.create(symbol));
    position.addField(FixTags.numericValue.create(size));
    return position;
  }

  public static OptionRequest forReference(String symbol) {
    OptionRequest position = new OptionRequest("R");
    position.addField(FixTags.symbol.create(symbol));
    return position;
  }
}
