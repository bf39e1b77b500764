package scanner;

import app.message.FixFieldMap;
import app.message.FixMessage;
import app.message.FixToken;
import app.message.FixTokenizer;
import app.message.MessageProxy;
import app.store.RowGroupMessage;
import app.text.tags.FixTags;
import commands.Command;
import utils.CommonUtils2;
import utils.StringUtils;

/**
 * Reads a scanner reply: a failure list (";"-separated) or an error text goes to onFail, otherwise
 * every field of the reply is kept, in order, as the row group message handed to onData.
 */
public class ScannerCommand implements Command {
   /** Separates the problems of the failure list. */
   public static final String PROBLEM_SEPARATOR = ";";

   public final ScannerCallback callback;

   public ScannerCommand(ScannerCallback callback) {
      this.callback = callback;
   }

   @Override
   public void onMessage(MessageProxy message) {
      FixFieldMap map = message.getParsedMessage();
      if (FixTags.FAILURE_LIST.hasIn(map)) {
         callback.onFail(StringUtils.split(FixTags.FAILURE_LIST.readFrom2(map), PROBLEM_SEPARATOR).toArray(new String[0]));
      } else if (FixTags.ERROR_TEXT.hasIn(map)) {
         callback.onFail(new String[]{FixTags.ERROR_TEXT.readFrom2(map)});
      } else {
         callback.onData(new RowGroupMessage(toFixMessage(message)));
      }
   }

   /** The reply's fields as a message; a tag the client does not know is logged and skipped. */
   public static FixMessage toFixMessage(MessageProxy message) {
      FixMessage result = new FixMessage("?");
      FixTokenizer tokenizer = new FixTokenizer(message.getMessage());
      while (tokenizer.hasNext()) {
         FixToken token = tokenizer.nextToken();
         FixTags.FixTagDescription tag = FixTags.resolveTag(token.getTag());
         if (tag != null) {
            result.addField(tag.parseValue(token.getValue()));
         } else {
            CommonUtils2.logErrorMessage("ScannerCommand: failed to recognize tag " + token);
         }
      }
      return result;
   }

   @Override
   public String toString() {
      return "ScannerCommand[" + hashCode() + ", callback=" + callback + "]";
   }
}
