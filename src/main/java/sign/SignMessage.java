/*
 * Builds an "N" message whose body is the display rows to sign. A reply is split into one
 * SignResponse for each field map the parser returns for the TEXT and ERROR tags.
 */
package sign;

import app.message.FixFieldMap;
import app.message.FixMessage;
import app.message.FixParser;
import app.message.MessageProxy;
import app.text.tags.FixTags;

import utils.VectorList;

public class SignMessage extends FixMessage {
  /**
   * Tag ids handed to FixParser.parseByTags when reading a reply.
   */
  public static final int[] signTypes = new int[]{
      FixTags.TEXT.getId(),
      FixTags.ERROR.getId()
  };

  public SignMessage() {
    super("N");
  }

  public static SignMessage create(final VectorList signDisplay) {
    // The body consists of the display rows to be signed
    SignMessage msg = new SignMessage() {
      @Override
      public void writeBody2(StringBuffer buffer) {
        SignDisplayRow.appendAll(signDisplay, buffer);
      }
    };

    msg.addNewId();
    return msg;
  }

  /**
   * Yields an empty list when the parser returns no field maps, and keeps the parser's order
   * otherwise.
   */
  public static VectorList parseResponses(MessageProxy msgProxy) {
    VectorList responses = new VectorList();
    VectorList fields = FixParser.parseByTags(signTypes, msgProxy.getMessage());
    int size = fields.size();

    for (int i = 0; i < size; i++) {
      FixFieldMap fieldMap = (FixFieldMap) fields.get(i);
      SignResponse response = new SignResponse(fieldMap);
      responses.add(response);
    }

    return responses;
  }
}
