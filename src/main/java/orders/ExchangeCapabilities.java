/*
 * Parses a capability token such as "GLOBEX/IOC,a,OPG". The part before '/' goes to
 * TimeInForce.parse. The comma-separated part after it is sorted into the capability letters "o"
 * and "a" and into OrderTypeToken values; tokens it does not recognise are logged and dropped.
 * Sorting uses rank, through both compareTo and the static comparator, while equals compares only
 * the parsed exchange.
 */
package orders;

import utils.CommonUtils2;
import app.text.DelimitedTokenizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import utils.Predicate2;
import utils.StringList;

/**
 * This class describes what kind of orders could be submitted to exchange.
 * Original data example "GLOBEX/IOC,a,OPG"
 * a - for algos support
 * o -for orders capabilities
 * IOC, OPT,ect... - one of {@link OrderTypeToken} tokens
 */
public class ExchangeCapabilities implements Comparable<ExchangeCapabilities> {

  /**
   * Holds the TimeInForce parsed from the text before '/'.
   */
  public final TimeInForce exchange;
  public final StringList capabilityTokens = new StringList();
  public final List<OrderTypeToken> orderTypeTokens = new ArrayList<OrderTypeToken>();
  public static final Predicate2 orderOnlyFilter = new Predicate2() {
    @Override
    public boolean accept(Object o) {
      return CommonUtils2.equalObjects(o, "o");
    }
  };
  public static final Predicate2 algoFilter = new Predicate2() {
    @Override
    public boolean accept(Object o) {
      return CommonUtils2.equalObjects(o, "a");
    }
  };
  public static final Comparator<ExchangeCapabilities> comparator = new Comparator<ExchangeCapabilities>() { // NOSONAR
    @Override
    public int compare(ExchangeCapabilities o1, ExchangeCapabilities o2) {
      return o1.compareTo(o2);
    }
  };

  /**
   * The ordering key for compareTo; -1 when nothing better is given, as in createDefault.
   */
  public int rank = -1;


  public ExchangeCapabilities(String orderToken, int rank) {
    this(orderToken, rank, false);
  }

  /**
   * The NONE code has no '/', so the default has no capability or order type tokens.
   */
  public static ExchangeCapabilities createDefault() {
    return new ExchangeCapabilities(TimeInForce.NONE.getCode(), -1);
  }

  /**
   * True only when the exchange equals TimeInForce.NONE, as it does for createDefault's result;
   * null gives false.
   */
  public static boolean isOrderOnly(ExchangeCapabilities o) {
    return o != null && CommonUtils2.equalObjects(o.getExchange(), TimeInForce.NONE);
  }

  public ExchangeCapabilities(String orderToken, int rank, boolean algorithms) {
    int ind = orderToken.indexOf('/');
    // Example: "GLOBEX/IOC,a,OPG" gives ind 6, so "GLOBEX" is parsed and "IOC,a,OPG" is tokenized;
    // with no '/', the whole token is parsed and no tokenizer is made.
    exchange = TimeInForce.parse(ind == -1 ? orderToken : orderToken.substring(0, ind), algorithms);
    this.rank = rank;
    DelimitedTokenizer datetimeTokenizer = ind == -1 ? null :
        new DelimitedTokenizer(orderToken.substring(ind + 1), ",");
    if (datetimeTokenizer != null) {
      while (datetimeTokenizer.hasMoreTokens()) {
        String token = datetimeTokenizer.nextToken();
        // "o" and "a" are kept as plain letters that isOrderCapable and isAlgoCapable later look
        // for.
        if (CommonUtils2.equalStrings(token, "o")) {
          capabilityTokens.add("o");
        } else if (CommonUtils2.equalStrings(token, "a")) {
          capabilityTokens.add("a");
        } else {
          OrderTypeToken prefTok = OrderTypeToken.fromCode(token);
          // A code that fromCode maps to the none token is logged and skipped, so it never reaches
          // orderTypeTokens.
          if (!OrderTypeToken.isNoneToken(prefTok)) {
            orderTypeTokens.add(prefTok);
          } else {
            CommonUtils2.logErrorMessage("Unknown TIFs specific capability token '" + token + "' in " + orderToken);
          }
        }
      }
    }
  }

  /**
   * Checks the part of the token before '/'.
   *
   * @param orderToken token, which used for request order.
   * @return <tt>true</tt> if order is valid.
   */
  public static boolean isValidExchange(String orderToken) {
    // Null or empty text is rejected before indexOf runs.
    if (CommonUtils2.isEmptyText(orderToken)) {
      return false;
    }
    int ind = orderToken.indexOf('/');
    orderToken = ind == -1 ? orderToken : orderToken.substring(0, ind);
    return TimeInForce.isSupported(orderToken);
  }

  @Override
  public int compareTo(ExchangeCapabilities o) {
    // Ascending by rank; two capabilities with different exchanges but the same rank compare as 0.
    return Integer.compare(this.rank, o.getRank());
  }

  public boolean isOrderCapable() {
    return capabilityTokens.indexOfFiltered(orderOnlyFilter) >= 0;
  }

  public boolean isAlgoCapable() {
    return capabilityTokens.indexOfFiltered(algoFilter) >= 0;
  }

  public int getRank() {
    return rank;
  }

  public List<OrderTypeToken> getOrderTypeTokens() {
    return orderTypeTokens;
  }

  public TimeInForce getExchange() {
    return exchange;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    ExchangeCapabilities that = (ExchangeCapabilities) o;

    // Rank, capability letters and order type tokens play no part in equality.
    return CommonUtils2.equalObjects(this.exchange, that.getExchange());
  }

  @Override
  public String toString() {
    // Example output: the exchange, then ";", then "capabilities=[...]," and "order types=[...],"
    // only when those lists are non-empty.
    StringBuilder sb = new StringBuilder() //
        .append(exchange) //
        .append(";") //
        .append(capabilityTokens.size() > 0 ? "capabilities=" + capabilityTokens.toString() + "," : "") //
        .append(orderTypeTokens.size() > 0 ? "order types=" + orderTypeTokens.toString() + "," : ""); //
    return sb.toString();
  }
}
