/*
 * Builds outgoing market data messages with message type "i". Each message gets a new id and a
 * query field, and its body is written from a list of market requests by MarketRequest.writeAll.
 * create and createAlt both go through build and differ only in the isGate flag, which build never
 * reads, so they produce the same message.
 */
package app.columnids;

import java.util.List;

import app.message.FixMessage;
import app.text.tags.FixTags;
import mktdata.MarketRequest;

/**
 * Builds market data requests
 */

public class MarketDataRequest extends FixMessage {
   public MarketDataRequest(){
      this("");
   }

   public MarketDataRequest(String msgType){
      super(msgType);
   }

   public static MarketDataRequest create(String query, final List<MarketRequest> requests){
      return build(query, requests, true);
   }

   public static MarketDataRequest createAlt(String query, final List<MarketRequest> requests){
      return build(query, requests, false);
   }

   public static MarketDataRequest build(String query, final List<MarketRequest> requests, boolean isGate) {
      String msgType = "i"; // market data, as MessageTypes names it, gate or not

      // The anonymous subclass holds the requests list itself, not a copy, so the body reflects
      // whatever the list contains when writeBody2 runs.
      MarketDataRequest r = new MarketDataRequest(msgType){
         @Override
         public void writeBody2(StringBuffer buf){
            MarketRequest.writeAll(requests, buf);
         }
      };
      r.addNewId();
      r.addField(FixTags.QUERY.create(query));
      return r;
   }

   /**
    * Always builds with isGate true. When isFlagSet is set, it appends an extra flag with an empty
    * value, then the given flag value; otherwise the result matches create.
    */
   public static MarketDataRequest buildWithExtras(String query, final List<MarketRequest> requests, boolean isFlagSet, String flagValue) {
      MarketDataRequest r = build(query, requests, true);

      if (isFlagSet) {
         r.addField(FixTags.EXTRA_FLAG.create(""));
         r.addField(FixTags.EXTRA_VALUE.create(flagValue));
      }

      return r;
   }
}
