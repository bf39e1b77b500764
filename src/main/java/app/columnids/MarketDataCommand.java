/*
 * Routes one parsed server message to a market data callback. An error tag goes to onError; a
 * market data tag builds a response that goes to onResponse; any other message is only logged as a
 * warning. Quote fields are filled in only when the callback reports status 1 or 2. To fill them,
 * the raw message is split into groups on the market data tag, and each recognised tag in each
 * group becomes a field on the response.
 */
package app.columnids;

import app.message.FixFieldMap;
import app.message.FixParser;
import app.message.FixToken;
import app.message.MessageProxy;
import app.text.tags.FixTags;

import commands.Command;
import app.handler.MessageListener;
import messaging.ServerCommand;

import utils.CommonUtils2;
import utils.VectorList;

/**
 * Convenience class for parsing server responses
 *
 */
public class MarketDataCommand implements MessageListener, Command, ServerCommand {

   public final MarketDataCallback processor;
   public MarketDataCommand(MarketDataCallback processor){
      this.processor = processor;
   }

   @Override
   public void onMessage(MessageProxy message){
      FixFieldMap parsedMessage = message.getParsedMessage();
      // The error check runs first, so a message that carries both error and market data tags
      // reaches only onError.
      if (FixTags.ERROR.hasIn(parsedMessage)){
         processor.onError(FixTags.ERROR.readFrom2(parsedMessage));
         return;
      }

      if (FixTags.MARKET_DATA.hasIn(parsedMessage)){
         MarketDataRequest response = new MarketDataRequest();

         // quotes are only read for status 1 and 2
         int status = processor.getStatus();
         if (status == 1 || status == 2){
            populateQuotes(response, message);
         }
         // For any other status the callback still gets a response, just with no quote fields.
         processor.onResponse(response);
      } else {
         CommonUtils2.logWarning("can't recognize response [" + message + "]");
      }
   }

   public static void populateQuotes(MarketDataRequest response, MessageProxy message){
      // split line by group
      VectorList groups = FixParser.splitGroupsByTags(new int[]{FixTags.MARKET_DATA.getId()}, message.getMessage(), false);

      // walk tags in group
      for (int j = 0, jz = groups.size(); j < jz; j++){
         // Each group is a list of FixToken items, each holding one tag and its value.
         VectorList lst = (VectorList) groups.get(j);
         // think of this as list of ids and value
         for (int i = 0, z = lst.size(); i < z; i++){
            FixToken item = (FixToken) lst.get(i);
            FixTags.FixTagDescription id = FixTags.resolveTag(item.getTag());
            // An unknown tag is logged and skipped, and the rest of the group is still read.
            if (id != null){
               // build appropriate value in appropriate field
               response.addField(id.parseValue(item.getValue()));
            } else {
               CommonUtils2.logErrorMessage("mktdata.MarketDataCommand.handleQuotes: failed to recognize tag " + item);
            }
         }
      }
   }

   @Override
   public String toString(){
      // hashCode tells apart instances that share the same callback.
      return "MarketDataCommand["+ hashCode() +", m_processor=" + processor + "]";
   }
}
