package messages;

import app.message.MessageProxy;

/**
 * The server's reply to an account change request.
 */
public class AccountChangeReply {
  private final MessageProxy m_message;

  public AccountChangeReply(MessageProxy message) {
    m_message = message;
  }

  public MessageProxy getMessage() {
    return m_message;
  }
}
